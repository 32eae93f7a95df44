/*
 * Three Retrofit calls. extrato takes a bare Token and returns the statement. ultimo-recebimento
 * and recebimento both return RetornoRecolhe, the first from a token and timestamp, the second
 * from the full envio Recolhe body.
 */
package br.com.b2.b2gaming.interfaces;

import br.com.b2.b2gaming.envio.Token;
import br.com.b2.b2gaming.envio.TokenTimestamp;
import br.com.b2.b2gaming.retorno.Recolhe;
import br.com.b2.b2gaming.retorno.RetornoRecolhe;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RecolheInterface {

    @POST("extrato")
    Call<Recolhe> extrato(@Body Token token);

    @POST("ultimo-recebimento")
    Call<RetornoRecolhe> reimprimir(@Body TokenTimestamp tokenTimestamp);

    @POST("recebimento")
    Call<RetornoRecolhe> recebimento(@Body br.com.b2.b2gaming.envio.Recolhe recolhe);
}
