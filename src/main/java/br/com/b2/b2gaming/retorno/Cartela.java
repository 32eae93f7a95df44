/*
 * Gson target for one entry of the cartelas list in Doacoes and DoacoesRifa. Annotated fields read
 * snake_case keys, the rest read keys of their own names, and absent keys leave 0 or null.
 */
package br.com.b2.b2gaming.retorno;

import com.google.gson.annotations.SerializedName;

public class Cartela {

    @SerializedName("id_cartela")
    private int idCartela;

    @SerializedName("id_partida")
    private int idPartida;

    private String hash;

    @SerializedName("data_hora_partida")
    private String dataHoraPartida;

    @SerializedName("data_venda")
    private String dataVenda;

    @SerializedName("nome_pdv")
    private String nomePdv;

    @SerializedName("valor_cartela")
    private double valorCartela;

    private String codigo;

    private int b1, i1, n1, g1, o1;

    private int b2, i2, n2, g2, o2;

    private int b3, i3, n3, g3, o3;

    /**
     * Only these three fields are exposed; all the others are written solely by Gson.
     */
    public int getIdPartida() {
        return idPartida;
    }

    public String getDataVenda() {
        return dataVenda;
    }

    public String getNomePdv() {
        return nomePdv;
    }
}
