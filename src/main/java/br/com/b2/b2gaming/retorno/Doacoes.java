/*
 * Reply of DoacoesInterface.reimprimir, filled by Gson. Only cartelas, doados, telefone and rifa
 * have getters. doado and doados are separate keys, and getCartelas or getRifa return null when
 * the reply omits them.
 */
package br.com.b2.b2gaming.retorno;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Doacoes {

    private boolean status;

    private String msg;

    private List<Cartela> cartelas;

    @SerializedName("url_consulta")
    private String urlConsulta;

    private double doado;

    private double doados;

    private String pin;

    private String validacao;

    private String telefone;

    private Rifa rifa;

    public List<Cartela> getCartelas() {
        return cartelas;
    }

    public double getDoados() {
        return doados;
    }

    public String getTelefone() {
        return telefone;
    }

    public Rifa getRifa() {
        return rifa;
    }
}
