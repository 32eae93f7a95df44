/*
 * Reply of listar-partidas. getDados returns null, not an empty list, when the key is absent, so
 * check it and isStatus before iterating.
 */
package br.com.b2.b2gaming.retorno;

import java.util.List;

public class Partidas {

    private boolean status;

    private String msg;

    private List<DadoPartidas> dados;

    public boolean isStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public List<DadoPartidas> getDados() {
        return dados;
    }
}
