/*
 * Holds one raffle entry filled from JSON by Gson: extracaoData is read from the "extracao_data"
 * key, and the other fields from keys that match their names exactly. The fields are read only
 * through getters.
 */
package br.com.b2.b2gaming.retorno;

import com.google.gson.annotations.SerializedName;

public class Rifa {

    private String numeros;

    private String descricao;

    @SerializedName("extracao_data")
    private String extracaoData;

    private String hash_rifa;

    public String getNumeros() {
        return numeros;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getExtracaoData() {
        return extracaoData;
    }

    public String getHash_rifa() {
        return hash_rifa;
    }
}
