// Part of the stand-in of the game operator's API (see ServidorApi): the daily (/financeiro) and period (/financeiro-periodo) movement reports.
package gamehost;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Relatorios {
    static Object responder(String caminho, JsonObject corpo) {
        switch (caminho) {
            case "/financeiro":
                return financeiro(corpo);
            case "/financeiro-periodo":
                return financeiroPeriodo(corpo);
        }
        return null;
    }

    /** O movimento de um dia (data yyyy-MM-dd) no produto ("bingo" ou "credito"): uma linha por sorteio (id_partida). */
    static JsonObject financeiro(JsonObject corpo) {
        JsonObject usuario = ServidorApi.usuarioPorToken(ServidorApi.texto(corpo, "token"));
        if (usuario == null) return ServidorApi.falha("Token inválido");
        String data = ServidorApi.texto(corpo, "data");
        Map<Long, BigDecimal[]> sorteios = new TreeMap<>();
        for (JsonObject v : vendas(usuario, ServidorApi.texto(corpo, "produto"), data, data)) {
            somar(sorteios.computeIfAbsent(v.get("id_partida").getAsLong(), id -> novaSoma()), v);
        }
        JsonArray dados = new JsonArray();
        for (Map.Entry<Long, BigDecimal[]> sorteio : sorteios.entrySet()) {
            JsonObject linha = linha(sorteio.getValue(), comissao(usuario));
            linha.addProperty("id_partida", sorteio.getKey());
            linha.addProperty("Sorteio", "Sorteio " + sorteio.getKey());
            dados.add(linha);
        }
        JsonObject resposta = new JsonObject();
        resposta.addProperty("status", true);
        resposta.add("dados", dados);
        return resposta;
    }

    /** O movimento de data_inicial a data_final (yyyy-MM-dd, inclusive) no produto: uma linha por dia e os totais. */
    static JsonObject financeiroPeriodo(JsonObject corpo) {
        JsonObject usuario = ServidorApi.usuarioPorToken(ServidorApi.texto(corpo, "token"));
        if (usuario == null) return ServidorApi.falha("Token inválido");
        String inicial = ServidorApi.texto(corpo, "data_inicial"), fim = ServidorApi.texto(corpo, "data_final");
        if (inicial.compareTo(fim) > 0) return ServidorApi.falha("A data inicial é posterior à data final");
        Map<String, BigDecimal[]> dias = new TreeMap<>();
        for (JsonObject v : vendas(usuario, ServidorApi.texto(corpo, "produto"), inicial, fim)) {
            somar(dias.computeIfAbsent(v.get("data").getAsString(), d -> novaSoma()), v);
        }
        JsonArray dados = new JsonArray();
        BigDecimal[] total = novaSoma();
        BigDecimal comissaoTotal = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal[]> dia : dias.entrySet()) {
            JsonObject linha = linha(dia.getValue(), comissao(usuario));
            String[] ymd = dia.getKey().split("-");
            linha.addProperty("data_partida", ymd[2] + "/" + ymd[1] + "/" + ymd[0]);
            dados.add(linha);
            for (int i = 0; i < total.length; i++) total[i] = total[i].add(dia.getValue()[i]);
            comissaoTotal = comissaoTotal.add(linha.get("comissao").getAsBigDecimal());
        }
        JsonObject totais = new JsonObject();
        totais.addProperty("doacoes", total[1].doubleValue());
        totais.addProperty("premios", total[2].doubleValue());
        totais.addProperty("comissao", comissaoTotal.doubleValue());
        totais.addProperty("saldo", total[1].subtract(total[2]).subtract(comissaoTotal).doubleValue());
        JsonObject resposta = new JsonObject();
        resposta.addProperty("status", true);
        resposta.add("dados", dados);
        resposta.add("totais", totais);
        return resposta;
    }

    /** As vendas do PDV no produto entre as datas (yyyy-MM-dd), as já recolhidas inclusive. */
    static List<JsonObject> vendas(JsonObject usuario, String produto, String inicial, String fim) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonObject v : ServidorApi.vendasDoToken(usuario.get("token").getAsString())) {
            String data = v.get("data").getAsString();
            if (v.get("produto").getAsString().equals(Recolhimentos.produtoDasVendas(produto))
                    && data.compareTo(inicial) >= 0 && data.compareTo(fim) <= 0) lista.add(v);
        }
        return lista;
    }

    /** Cartelas, doações e prêmios somados. */
    static BigDecimal[] novaSoma() {
        return new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
    }

    /** Soma a venda: suas cartelas (as da resposta, ou o campo "cartelas" das vendas do arquivo sem resposta), valor e prêmio. */
    static void somar(BigDecimal[] soma, JsonObject venda) {
        int cartelas = venda.has("resposta") ? venda.getAsJsonObject("resposta").getAsJsonArray("cartelas").size()
                : venda.has("cartelas") ? venda.get("cartelas").getAsInt() : 0;
        soma[0] = soma[0].add(BigDecimal.valueOf(cartelas));
        soma[1] = soma[1].add(venda.get("valor").getAsBigDecimal());
        soma[2] = soma[2].add(venda.get("premio").getAsBigDecimal());
    }

    static BigDecimal comissao(JsonObject usuario) {
        JsonObject config = usuario.getAsJsonObject("config");
        return config.has("comissao") ? config.get("comissao").getAsBigDecimal() : BigDecimal.ZERO;
    }

    /** Uma linha do relatório: cartelas, doações, comissão (o percentual do PDV sobre as doações) e prêmios. */
    static JsonObject linha(BigDecimal[] soma, BigDecimal percentual) {
        JsonObject linha = new JsonObject();
        linha.addProperty("cartelas", soma[0].intValue());
        linha.addProperty("doacoes", soma[1].doubleValue());
        linha.addProperty("comissao", soma[1].multiply(percentual).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP).doubleValue());
        linha.addProperty("premios", soma[2].doubleValue());
        return linha;
    }
}
