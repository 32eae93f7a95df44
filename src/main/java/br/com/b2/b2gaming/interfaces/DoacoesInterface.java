package br.com.b2.b2gaming.interfaces;

import br.com.b2.b2gaming.envio.Token;
import br.com.b2.b2gaming.retorno.Doacoes;
import br.com.b2.b2gaming.retorno.DoacoesRifa;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DoacoesInterface {

    // Reimpressao da ultima venda do PDV (cartelas, credito ou rifa)
    @POST("reimprimir")
    Call<Doacoes> reimprimir(@Body Token token);

    // Mesmo corpo e mesma tela de retorno da compra de credito feita pelo CallAPI
    @POST("credito/comprar")
    Call<DoacoesRifa> doarRifa(@Body br.com.b2.b2gaming.envio.Doacoes doacoes);
}
