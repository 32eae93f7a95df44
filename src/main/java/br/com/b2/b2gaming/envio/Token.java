/*
 * Request body carrying only the token, used by the reimprimir, listar-partidas and extrato calls.
 */
package br.com.b2.b2gaming.envio;

public class Token {

    private final String token;

    public Token(String token) {
        this.token = token;
    }
}
