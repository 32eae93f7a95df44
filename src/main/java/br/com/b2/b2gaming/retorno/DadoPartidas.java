/*
 * One row of the Partidas list, read-only once Gson fills it. The id and the three premio fields
 * are Strings, so callers get the text as sent and must parse it themselves, while valorAntecipado
 * and valorDia are doubles. Keys missing from the JSON leave null or 0.0.
 */
package br.com.b2.b2gaming.retorno;

import com.google.gson.annotations.SerializedName;

public class DadoPartidas {

    /**
     * A String here, whereas Cartela and DadoMovimento hold id_partida as an int.
     */
    @SerializedName("id_partida")
    private String idPartida;

    @SerializedName("data_partida")
    private String dataPartida;

    @SerializedName("hora_partida")
    private String horaPartida;

    @SerializedName("premio_quadra")
    private String premioQuadra;

    @SerializedName("premio_quina")
    private String premioQuina;

    @SerializedName("premio_cartela")
    private String premioCartela;

    @SerializedName("valor_antecipado")
    private double valorAntecipado;

    @SerializedName("valor_dia")
    private double valorDia;

    public String getIdPartida() {
        return idPartida;
    }

    public String getDataPartida() {
        return dataPartida;
    }

    public String getHoraPartida() {
        return horaPartida;
    }

    public String getPremioQuadra() {
        return premioQuadra;
    }

    public String getPremioQuina() {
        return premioQuina;
    }

    public String getPremioCartela() {
        return premioCartela;
    }

    public double getValorAntecipado() {
        return valorAntecipado;
    }

    public double getValorDia() {
        return valorDia;
    }
}
