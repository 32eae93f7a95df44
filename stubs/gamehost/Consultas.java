// Part of the stand-in of the game operator's API (see ServidorApi): the look-up of a card, the winners of a partida, prize validation and the change of password.
package gamehost;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Consultas {
    static final String[] COLUNAS = {"b", "i", "n", "g", "o"};
    /** Os prêmios na ordem em que saem: quadra (4 números de uma linha), quina (a linha toda) e keno (a cartela toda). */
    static final String[] PREMIOS = {"QUADRA", "QUINA", "CARTELA"};
    static final String[] CHAVES_PREMIO = {"premio_quadra", "premio_quina", "premio_cartela"};

    static Object responder(String caminho, JsonObject corpo) {
        switch (caminho) {
            case "/listar-cartela":
                return listarCartela(corpo);
            case "/ganhadores-partida":
                return ganhadores(corpo);
            case "/pagar-premio":
                return corpo.has("id_cartela") ? pagarPremio(corpo) : null;
            case "/alterar-senha":
                return alterarSenha(corpo);
        }
        return null;
    }

    /** A cartela pedida, vendida pelo PDV do token, seguida das outras cartelas da mesma venda. */
    static JsonObject listarCartela(JsonObject corpo) {
        long idPartida = Long.parseLong(ServidorApi.texto(corpo, "id_partida"));
        String idCartela = ServidorApi.texto(corpo, "id_cartela");
        for (JsonObject venda : ServidorApi.vendasDoToken(ServidorApi.texto(corpo, "token"))) {
            List<JsonObject> daVenda = cartelas(venda, idPartida);
            JsonObject pedida = null;
            for (JsonObject c : daVenda) if (c.get("id_cartela").getAsString().equals(idCartela)) pedida = c;
            if (pedida == null) continue;
            daVenda.remove(pedida);
            daVenda.add(0, pedida);
            JsonArray sorteados = sorteados(idPartida);
            Set<Integer> saidos = new HashSet<>();
            if (sorteados != null) for (JsonElement n : sorteados) saidos.add(n.getAsInt());
            Map<String, List<String>> premiadas = premiadas(idPartida);
            JsonArray lista = new JsonArray();
            for (JsonObject c : daVenda) {
                JsonObject cartela = c.deepCopy();
                // os prêmios, como as marcas dos números, só vêm de uma partida já sorteada
                for (int p = 0; sorteados != null && p < PREMIOS.length; p++) {
                    List<String> ganhos = premiadas.get(c.get("id_cartela").getAsString());
                    cartela.addProperty(CHAVES_PREMIO[p], ganhos != null && ganhos.contains(PREMIOS[p]) ? valorPremio(idPartida, p) : 0.0);
                }
                if (sorteados != null) {
                    for (int l = 1; l <= 3; l++) {
                        for (String col : COLUNAS) cartela.addProperty(col + l + "_flag", saidos.contains(c.get(col + l).getAsInt()));
                    }
                }
                lista.add(cartela);
            }
            JsonObject resposta = new JsonObject();
            resposta.addProperty("status", true);
            resposta.addProperty("data_hora_partida", pedida.get("data_hora_partida").getAsString());
            resposta.addProperty("pdv", pedida.get("nome_pdv").getAsString());
            resposta.add("cartelas", lista);
            return resposta;
        }
        return ServidorApi.falha("Cartela não encontrada");
    }

    /** Os ganhadores da partida, de todos os PDVs; pdv_logado marca os do PDV do token. Sem sorteio, a lista vem vazia. */
    static JsonObject ganhadores(JsonObject corpo) {
        String token = ServidorApi.texto(corpo, "token");
        if (ServidorApi.usuarioPorToken(token) == null) return ServidorApi.falha("Sessão expirada, entre novamente");
        String partida = ServidorApi.texto(corpo, "partida");
        if (!partida.matches("\\d+")) return ServidorApi.falha("Informe o número do sorteio");
        long idPartida = Long.parseLong(partida);
        Map<String, List<String>> premiadas = premiadas(idPartida);
        JsonArray dados = new JsonArray();
        for (int p = 0; p < PREMIOS.length; p++) {
            for (JsonObject venda : todasAsVendas()) {
                for (JsonObject c : cartelas(venda, idPartida)) {
                    List<String> ganhos = premiadas.get(c.get("id_cartela").getAsString());
                    if (ganhos == null || !ganhos.contains(PREMIOS[p])) continue;
                    JsonObject linha = new JsonObject();
                    linha.addProperty("dt_partida", c.get("data_hora_partida").getAsString());
                    linha.addProperty("premio", PREMIOS[p]);
                    linha.addProperty("id_cartela", c.get("id_cartela").getAsString());
                    linha.addProperty("nome_pdv", c.get("nome_pdv").getAsString());
                    linha.addProperty("valor", valorPremio(idPartida, p));
                    linha.addProperty("pdv_logado", venda.get("token").getAsString().equals(token) ? 1 : 0);
                    linha.addProperty("pago", c.has("pago") && c.get("pago").getAsBoolean() ? 1 : 0);
                    dados.add(linha);
                }
            }
        }
        JsonObject resposta = new JsonObject();
        resposta.addProperty("status", true);
        resposta.add("dados", dados);
        return resposta;
    }

    /** Valida o prêmio de uma cartela premiada do PDV do token pelo código (hash) impresso nela; paga uma vez só. */
    static JsonObject pagarPremio(JsonObject corpo) {
        long idPartida = Long.parseLong(ServidorApi.texto(corpo, "id_sorteio"));
        String idCartela = ServidorApi.texto(corpo, "id_cartela");
        for (JsonObject venda : ServidorApi.vendasDoToken(ServidorApi.texto(corpo, "token"))) {
            for (JsonObject c : cartelas(venda, idPartida)) {
                if (!c.get("id_cartela").getAsString().equals(idCartela)) continue;
                if (!premiadas(idPartida).containsKey(idCartela)) return ServidorApi.falha("Cartela não premiada");
                if (!c.get("hash").getAsString().equalsIgnoreCase(ServidorApi.texto(corpo, "hash").trim())) return ServidorApi.falha("Código de validação inválido");
                if (c.has("pago") && c.get("pago").getAsBoolean()) return ServidorApi.falha("Prêmio já pago");
                c.addProperty("pago", true);
                JsonObject resposta = new JsonObject();
                resposta.addProperty("status", true);
                resposta.addProperty("msg", "Prêmio validado com sucesso");
                return resposta;
            }
        }
        return ServidorApi.falha("Cartela não encontrada");
    }

    /** Troca a senha do usuário do token: o próximo login pede a nova, e o primeiro acesso fica feito. */
    static JsonObject alterarSenha(JsonObject corpo) {
        JsonObject usuario = ServidorApi.usuarioPorToken(ServidorApi.texto(corpo, "token"));
        String nova = ServidorApi.texto(corpo, "nova_senha");
        if (usuario == null) return ServidorApi.falha("Sessão expirada, entre novamente");
        if (nova.isEmpty()) return ServidorApi.falha("Informe a nova senha");
        if (!nova.equals(ServidorApi.texto(corpo, "confirma_senha"))) return ServidorApi.falha("Nova Senha e Confirmar Nova Senha estão diferentes");
        usuario.addProperty("senha", nova);
        usuario.getAsJsonObject("config").addProperty("primeiro_acesso", 0);
        JsonObject resposta = new JsonObject();
        resposta.addProperty("status", true);
        resposta.addProperty("msg", "Senha alterada com sucesso");
        return resposta;
    }

    /** As cartelas de keno da venda na partida (nenhuma se a venda é de outro produto ou partida). */
    static List<JsonObject> cartelas(JsonObject venda, long idPartida) {
        List<JsonObject> lista = new ArrayList<>();
        if (!venda.get("produto").getAsString().equals("KENO") || venda.get("id_partida").getAsLong() != idPartida) return lista;
        for (JsonElement c : venda.getAsJsonObject("resposta").getAsJsonArray("cartelas")) lista.add(c.getAsJsonObject());
        return lista;
    }

    static List<JsonObject> todasAsVendas() {
        List<JsonObject> lista = new ArrayList<>();
        if (ServidorApi.dados.has("vendas")) {
            for (JsonElement v : ServidorApi.dados.getAsJsonArray("vendas")) lista.add(v.getAsJsonObject());
        }
        lista.addAll(ServidorApi.vendas);
        return lista;
    }

    /** Os números sorteados da partida, na ordem, ou null se ela ainda não foi sorteada. */
    static JsonArray sorteados(long idPartida) {
        JsonObject sorteados = ServidorApi.dados.getAsJsonObject("sorteados");
        return sorteados != null && sorteados.has(String.valueOf(idPartida)) ? sorteados.getAsJsonArray(String.valueOf(idPartida)) : null;
    }

    /**
     * Os prêmios de cada cartela vendida na partida (id_cartela -> prêmios). Os números saem na ordem sorteada;
     * cada prêmio vai para as cartelas que o completam primeiro, e então passa-se ao seguinte.
     */
    static Map<String, List<String>> premiadas(long idPartida) {
        Map<String, List<String>> premiadas = new HashMap<>();
        JsonArray sorteados = sorteados(idPartida);
        if (sorteados == null) return premiadas;
        List<JsonObject> cartelas = new ArrayList<>();
        for (JsonObject venda : todasAsVendas()) cartelas.addAll(cartelas(venda, idPartida));
        Set<Integer> saidos = new HashSet<>();
        int premio = 0;
        for (JsonElement numero : sorteados) {
            saidos.add(numero.getAsInt());
            while (premio < PREMIOS.length) {
                boolean saiu = false;
                for (JsonObject c : cartelas) {
                    if (!completou(c, saidos, premio)) continue;
                    premiadas.computeIfAbsent(c.get("id_cartela").getAsString(), k -> new ArrayList<>()).add(PREMIOS[premio]);
                    saiu = true;
                }
                if (!saiu) break;
                premio++;
            }
        }
        return premiadas;
    }

    static boolean completou(JsonObject cartela, Set<Integer> saidos, int premio) {
        int total = 0, melhorLinha = 0;
        for (int l = 1; l <= 3; l++) {
            int acertos = 0;
            for (String col : COLUNAS) if (saidos.contains(cartela.get(col + l).getAsInt())) acertos++;
            total += acertos;
            melhorLinha = Math.max(melhorLinha, acertos);
        }
        return premio == 2 ? total == 15 : melhorLinha >= 4 + premio;
    }

    /** O valor do prêmio na partida (premio_quadra, premio_quina ou premio_cartela de "partidas"). */
    static double valorPremio(long idPartida, int premio) {
        for (JsonElement p : ServidorApi.dados.getAsJsonArray("partidas")) {
            if (p.getAsJsonObject().get("id_partida").getAsLong() == idPartida) return p.getAsJsonObject().get(CHAVES_PREMIO[premio]).getAsDouble();
        }
        return 0.0;
    }
}
