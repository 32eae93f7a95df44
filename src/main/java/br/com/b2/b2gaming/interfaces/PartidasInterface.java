/*
 * Retrofit call that posts a Token to listar-partidas and parses the JSON reply into Partidas.
 */
package br.com.b2.b2gaming.interfaces;

import br.com.b2.b2gaming.envio.Token;
import br.com.b2.b2gaming.retorno.Partidas;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PartidasInterface {

    @POST("listar-partidas")
    Call<Partidas> partidas(@Body Token token);
}
