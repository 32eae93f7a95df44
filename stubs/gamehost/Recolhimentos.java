// Part of the stand-in of the game operator's API (see ServidorApi): the collection (recolhe): statement, collection and the last receipt.
package gamehost;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Recolhimentos {
    /** Recolhimentos feitos desde o início do servidor, na ordem em que foram feitos. */
    static final List<JsonObject> recolhimentos = new ArrayList<>();

    /** Um recolhimento igual ao último (mesmo PDV, produto e valor) dentro deste prazo é tomado como repetido. */
    static final long PRAZO_REPETIDO_MS = 60_000;

    static Object responder(String caminho, JsonObject corpo) {
        switch (caminho) {
            case "/extrato":
                return extrato(corpo);
            case "/recebimento":
                return recebimento(corpo);
            case "/ultimo-recebimento":
                return ultimoRecebimento(corpo);
        }
        return null;
    }

    static void limpar() {
        recolhimentos.clear();
    }

    /** O produto das vendas que o app chama "bingo" (cartelas) ou "credito". */
    static String produtoDasVendas(String produto) {
        return produto.equals("credito") ? "CREDITO" : "KENO";
    }

    static JsonObject ultimo(String token, String produto) {
        for (int i = recolhimentos.size() - 1; i >= 0; i--) {
            JsonObject r = recolhimentos.get(i);
            if (r.get("token").getAsString().equals(token) && r.get("produto").getAsString().equals(produto)) return r;
        }
        return null;
    }

    /**
     * O extrato em aberto do PDV num produto: as vendas feitas depois do último recolhimento (as do arquivo de dados
     * marcadas "recolhida" já foram recolhidas antes), somadas por dia
     * (doações, prêmios, comissão pelo percentual "comissao" do usuário, resultado), o saldo que o último
     * recolhimento deixou (saldo_anterior) e esse saldo mais os resultados (saldo_atual).
     */
    static JsonObject extratoAberto(JsonObject usuario, String produto) {
        String token = usuario.get("token").getAsString();
        JsonObject config = usuario.getAsJsonObject("config");
        BigDecimal percentual = config.has("comissao") ? config.get("comissao").getAsBigDecimal() : BigDecimal.ZERO;
        List<JsonObject> vendas = new ArrayList<>();
        for (JsonObject v : ServidorApi.vendasDoToken(token)) {
            if (v.get("produto").getAsString().equals(produtoDasVendas(produto)) && !v.has("recolhida")) vendas.add(v);
        }
        JsonObject ultimo = ultimo(token, produto);
        int fechadas = ultimo == null ? 0 : ultimo.get("vendas_fechadas").getAsInt();
        BigDecimal saldoAnterior = ultimo == null ? BigDecimal.ZERO : ultimo.get("saldo_depois").getAsBigDecimal();

        Map<String, BigDecimal[]> dias = new TreeMap<>();
        for (JsonObject v : vendas.subList(Math.min(fechadas, vendas.size()), vendas.size())) {
            BigDecimal[] dia = dias.computeIfAbsent(v.get("data").getAsString(),
                    d -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            dia[0] = dia[0].add(v.get("valor").getAsBigDecimal());
            dia[1] = dia[1].add(v.get("premio").getAsBigDecimal());
        }
        JsonArray dados = new JsonArray();
        BigDecimal saldoAtual = saldoAnterior;
        for (Map.Entry<String, BigDecimal[]> dia : dias.entrySet()) {
            BigDecimal doacoes = dia.getValue()[0], premios = dia.getValue()[1];
            BigDecimal comissao = doacoes.multiply(percentual).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
            BigDecimal resultado = doacoes.subtract(premios).subtract(comissao);
            String[] ymd = dia.getKey().split("-");
            JsonObject linha = new JsonObject();
            linha.addProperty("data_venda", ymd[2] + "/" + ymd[1] + "/" + ymd[0]);
            linha.addProperty("doacoes", doacoes.doubleValue());
            linha.addProperty("premios", premios.doubleValue());
            linha.addProperty("comissao", comissao.doubleValue());
            linha.addProperty("resultado", resultado.doubleValue());
            dados.add(linha);
            saldoAtual = saldoAtual.add(resultado);
        }
        JsonObject extrato = new JsonObject();
        extrato.addProperty("saldo_anterior", saldoAnterior.doubleValue());
        extrato.addProperty("saldo_atual", saldoAtual.doubleValue());
        extrato.add("dados", dados);
        extrato.addProperty("vendas", vendas.size());
        return extrato;
    }

    static JsonObject extrato(JsonObject corpo) {
        JsonObject usuario = ServidorApi.usuarioPorToken(ServidorApi.texto(corpo, "token"));
        if (usuario == null) return ServidorApi.falha("Token inválido");
        JsonObject extrato = extratoAberto(usuario, ServidorApi.texto(corpo, "produto"));
        extrato.remove("vendas");
        extrato.addProperty("status", true);
        return extrato;
    }

    static JsonObject agente(String login, String senha) {
        if (ServidorApi.dados.has("agentes")) {
            for (JsonElement a : ServidorApi.dados.getAsJsonArray("agentes")) {
                JsonObject agente = a.getAsJsonObject();
                if (agente.get("login").getAsString().equals(login) && agente.get("senha").getAsString().equals(senha)) return agente;
            }
        }
        return null;
    }

    /**
     * Recolhe o valor (negativo quando o PDV recebe) do extrato em aberto: confere o agente, fecha as vendas do
     * extrato e deixa como saldo o saldo atual menos o valor. Um pedido repetido recebe o corpo "false".
     */
    static JsonElement recebimento(JsonObject corpo) {
        String token = ServidorApi.texto(corpo, "token"), produto = ServidorApi.texto(corpo, "produto");
        JsonObject usuario = ServidorApi.usuarioPorToken(token);
        if (usuario == null) return ServidorApi.falha("Token inválido");
        JsonObject agente = agente(ServidorApi.texto(corpo, "login_agente"), ServidorApi.texto(corpo, "senha_agente"));
        if (agente == null) return ServidorApi.falha("Login ou senha do agente inválidos");
        BigDecimal valor;
        try {
            valor = new BigDecimal(ServidorApi.texto(corpo, "valor"));
        } catch (NumberFormatException e) {
            return ServidorApi.falha("Valor inválido");
        }
        long agora = System.currentTimeMillis();
        JsonObject ultimo = ultimo(token, produto);
        if (ultimo != null && ultimo.get("recolhido").getAsBigDecimal().compareTo(valor) == 0
                && agora - ultimo.get("momento").getAsLong() < PRAZO_REPETIDO_MS) {
            return new JsonPrimitive(false);
        }

        JsonObject anterior = extratoAberto(usuario, produto);
        BigDecimal saldoDepois = anterior.get("saldo_atual").getAsBigDecimal().subtract(valor);
        JsonObject extrato = anterior.deepCopy();
        extrato.addProperty("saldo_atual", saldoDepois.doubleValue());
        extrato.remove("vendas");

        JsonObject resposta = new JsonObject();
        resposta.addProperty("status", true);
        resposta.addProperty("msg", "Recebimento realizado");
        resposta.addProperty("versao", ServidorApi.versaoAtende(ServidorApi.texto(corpo, "versao"),
                ServidorApi.dados.get("versao_minima").getAsString()));
        resposta.addProperty("recibo", String.format("%06d", recolhimentos.size() + 1));
        resposta.addProperty("agente", agente.get("nome").getAsString());
        resposta.addProperty("pdv", usuario.get("estabelecimento").getAsString());
        resposta.addProperty("data_hora", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(agora)));
        resposta.addProperty("recolhido", valor.doubleValue());
        JsonObject extratoAnterior = anterior.deepCopy();
        extratoAnterior.remove("vendas");
        resposta.add("extrato_anterior", extratoAnterior);
        resposta.add("extrato", extrato);

        JsonObject recolhimento = new JsonObject();
        recolhimento.addProperty("token", token);
        recolhimento.addProperty("produto", produto);
        recolhimento.addProperty("recolhido", valor);
        recolhimento.addProperty("momento", agora);
        recolhimento.addProperty("vendas_fechadas", anterior.get("vendas").getAsInt());
        recolhimento.addProperty("saldo_depois", saldoDepois);
        recolhimento.add("resposta", resposta);
        recolhimentos.add(recolhimento);
        return resposta;
    }

    /** O último recolhimento do PDV no produto, como foi respondido (sem o aviso de versão). */
    static JsonObject ultimoRecebimento(JsonObject corpo) {
        JsonObject ultimo = ultimo(ServidorApi.texto(corpo, "token"), ServidorApi.texto(corpo, "produto"));
        if (ultimo == null) return ServidorApi.falha("Nenhum recebimento para reimprimir");
        JsonObject resposta = ultimo.getAsJsonObject("resposta").deepCopy();
        resposta.remove("versao");
        resposta.remove("extrato_anterior");
        return resposta;
    }
}
