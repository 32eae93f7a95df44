/*
 * Request body for MovimentoDiarioInterface.financeiro: the date string and the token, written as
 * they are by Gson.
 */
package br.com.b2.b2gaming.envio;

public class MovimentoDiario {

    private final String data;

    private final String token;

    public MovimentoDiario(String data, String token) {
        this.data = data;
        this.token = token;
    }
}
