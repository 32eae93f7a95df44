/*
 * One row of the dados list in the retorno Recolhe statement. Its fields are filled only by Gson
 * and have no getters.
 */
package br.com.b2.b2gaming.retorno;

import com.google.gson.annotations.SerializedName;

public class DadoRecolhe {

    @SerializedName("data_venda")
    private String dataVenda;

    private double doacoes;

    private double premios;

    private double comissao;

    private double resultado;
}
