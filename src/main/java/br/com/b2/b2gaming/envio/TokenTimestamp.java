/*
 * Request body for RecolheInterface.reimprimir: a token plus a long timestamp, written as a JSON
 * number.
 */
package br.com.b2.b2gaming.envio;

public class TokenTimestamp {

    private final String token;

    private final long timestamp;

    public TokenTimestamp(String token, long timestamp) {
        this.token = token;
        this.timestamp = timestamp;
    }
}
