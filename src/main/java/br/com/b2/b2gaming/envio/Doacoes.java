/*
 * Immutable request body for DoacoesInterface.doarRifa. Gson writes idPartida and qtdCartelas
 * under their snake_case keys and the other fields under their own names.
 */
package br.com.b2.b2gaming.envio;

import com.google.gson.annotations.SerializedName;

public class Doacoes {

    private final String token;

    @SerializedName("id_partida")
    private final long idPartida;

    @SerializedName("qtd_cartelas")
    private final int qtdCartelas;

    private final String versao;

    private final long timestamp;

    public Doacoes(String token, long idPartida, int qtdCartelas, String versao, long timestamp) {
        this.token = token;
        this.idPartida = idPartida;
        this.qtdCartelas = qtdCartelas;
        this.versao = versao;
        this.timestamp = timestamp;
    }
}
