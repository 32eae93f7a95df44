/*
 * Retrofit call that posts to financeiro under the client's base URL. The body's class is fully
 * qualified because its simple name clashes with the imported response type.
 */
package br.com.b2.b2gaming.interfaces;

import br.com.b2.b2gaming.retorno.MovimentoDiario;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface MovimentoDiarioInterface {

    @POST("financeiro")
    Call<MovimentoDiario> financeiro(@Body br.com.b2.b2gaming.envio.MovimentoDiario movimentoDiario);
}
