/*
 * Reply of the recebimento and ultimo-recebimento calls. versao is a boolean here though the
 * request sends it as a String, and extrato and extratoAnterior reuse the Recolhe statement shape.
 */
package br.com.b2.b2gaming.retorno;

import com.google.gson.annotations.SerializedName;

public class RetornoRecolhe {

    private boolean status;

    private String msg;

    private boolean versao;

    private String recibo;

    private String agente;

    private String pdv;

    @SerializedName("data_hora")
    private String dataHora;

    private String recolhido;

    private Recolhe extrato;

    @SerializedName("extrato_anterior")
    private Recolhe extratoAnterior;
}
