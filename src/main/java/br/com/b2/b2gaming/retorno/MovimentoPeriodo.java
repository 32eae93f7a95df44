/*
 * Reply of financeiro-periodo, mapping only its dados list of DadoMovimento rows; Gson skips any
 * other keys.
 */
package br.com.b2.b2gaming.retorno;

import java.util.List;

public class MovimentoPeriodo {

    private List<DadoMovimento> dados;
}
