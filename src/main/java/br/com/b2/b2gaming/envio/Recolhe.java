/*
 * Immutable request body for RecolheInterface.recebimento. The agent's login and password go under
 * login_agente and senha_agente.
 */
package br.com.b2.b2gaming.envio;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class Recolhe {

    /**
     * Kept as a BigDecimal so Gson writes the amount as a JSON number from its decimal digits,
     * with no binary floating-point rounding.
     */
    private final BigDecimal valor;

    @SerializedName("senha_agente")
    private final String senhaAgente;

    @SerializedName("login_agente")
    private final String loginAgente;

    private final String token;

    private final String versao;

    private final long timestamp;

    public Recolhe(BigDecimal valor, String senhaAgente, String loginAgente, String token, String versao, long timestamp) {
        this.valor = valor;
        this.senhaAgente = senhaAgente;
        this.loginAgente = loginAgente;
        this.token = token;
        this.versao = versao;
        this.timestamp = timestamp;
    }
}
