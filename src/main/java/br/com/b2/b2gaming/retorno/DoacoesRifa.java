/*
 * Reply of DoacoesInterface.doarRifa. Unlike retorno Doacoes, it reads validacao as an int and has
 * no getters.
 */
package br.com.b2.b2gaming.retorno;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DoacoesRifa {

    private boolean status;

    private String msg;

    private List<Cartela> cartelas;

    private double doado;

    private String pin;

    private int validacao;

    @SerializedName("url_consulta")
    private String urlConsulta;
}
