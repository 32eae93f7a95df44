/*
 * Same pattern for financeiro-periodo: Gson serializes the envio body and parses the reply into
 * the retorno type of the same simple name.
 */
package br.com.b2.b2gaming.interfaces;

import br.com.b2.b2gaming.retorno.MovimentoPeriodo;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface MovimentoPeriodoInterface {

    @POST("financeiro-periodo")
    Call<MovimentoPeriodo> financeiroPeriodo(@Body br.com.b2.b2gaming.envio.MovimentoPeriodo movimentoPeriodo);
}
