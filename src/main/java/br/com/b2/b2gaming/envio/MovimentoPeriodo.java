/*
 * Request body for MovimentoPeriodoInterface.financeiroPeriodo, with keys data_inicial and
 * data_final. Both dates are plain strings, so their format is whatever the caller supplies.
 */
package br.com.b2.b2gaming.envio;

import com.google.gson.annotations.SerializedName;

public class MovimentoPeriodo {

    @SerializedName("data_inicial")
    private final String dataInicial;

    @SerializedName("data_final")
    private final String dataFinal;

    private final String token;

    public MovimentoPeriodo(String dataInicial, String dataFinal, String token) {
        this.dataInicial = dataInicial;
        this.dataFinal = dataFinal;
        this.token = token;
    }
}
