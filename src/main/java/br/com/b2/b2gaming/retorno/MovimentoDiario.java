/*
 * Reply of financeiro: a status flag, a message and a list of DadoMovimento rows.
 */
package br.com.b2.b2gaming.retorno;

import java.util.List;

public class MovimentoDiario {

    private boolean status;

    private String msg;

    private List<DadoMovimento> dados;
}
