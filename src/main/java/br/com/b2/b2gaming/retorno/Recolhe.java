/*
 * Statement reply of RecolheInterface.extrato, also nested twice inside RetornoRecolhe. Balances
 * are doubles and the rows are DadoRecolhe.
 */
package br.com.b2.b2gaming.retorno;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Recolhe {

    private boolean status;

    private String msg;

    @SerializedName("saldo_atual")
    private double saldoAtual;

    @SerializedName("saldo_anterior")
    private double saldoAnterior;

    private List<DadoRecolhe> dados;
}
