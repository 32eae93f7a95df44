/*
 * Gson target for each row of the MovimentoDiario and MovimentoPeriodo replies. It has no getters,
 * and the field Sorteio reads the capitalised key Sorteio.
 */
package br.com.b2.b2gaming.retorno;

import com.google.gson.annotations.SerializedName;

public class DadoMovimento {

    @SerializedName("id_partida")
    private int idPartida;

    private String Sorteio;

    @SerializedName("data_partida")
    private String dataPartida;

    private int cartelas;

    private double doacoes;

    private double comissao;

    private double premios;
}
