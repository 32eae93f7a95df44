// Part of the stand-in of the game operator's API (see ServidorApi): bingo cards: /listar-partidas, /vender-cartela, the partidas of the list of draws.
//
// Data (dados.json), also read by Consultas:
//   "partidas": [{"id_partida": 3, "desc_combo": "Keno da Tarde", "minutos": 30, "valor_cartela": 2.0, "valor_dia": 800.0,
//                 "valor_antecipado": 400.0, "premio_cartela": 1000.0, "premio_quadra": 100.0, "premio_quina": 250.0}, ...]
//       "minutos": when the partida is drawn, in minutes from now (negative: already drawn). partida(id) / datada(p)
//       give it as the API sends it, with data_partida (dd/MM), hora_partida (HH:mm), dt_hr_partida
//       (yyyy-MM-dd HH:mm:ss) and data_hora_partida (dd/MM/yyyy HH:mm).
//   "sorteados": {"1": [70, 16, ...]}: the numbers drawn (1-75, in the order drawn) of each partida already drawn.
// A sold cartela (in ServidorApi.vendas, produto KENO, resposta.cartelas[]) holds id_cartela (1, 2 ... per
// partida), id_partida, hash and codigo, valor_cartela, data_hora_partida, data_venda, nome_pdv and its numbers
// b1 i1 n1 g1 o1 .. b3 i3 n3 g3 o3 (column B 1-15, I 16-30, N 31-45, G 46-60, O 61-75, none repeated).
package gamehost;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

class Cartelas {
    static final String HORA = "yyyy-MM-dd HH:mm:ss";
    static final String COLUNAS = "bingo";
    static final Random sorte = new Random();
    /** The data file last seen, and when: its partidas count as changed at that moment. */
    static JsonObject lidos;
    static long lidosEm;

    static Object responder(String caminho, JsonObject corpo) {
        switch (caminho) {
            case "/listar-partidas":
                return listarPartidas(corpo);
            case "/vender-cartela":
                return vender(corpo);
        }
        return null;
    }

    /** The partidas still to be drawn, the next one first; none when nothing changed since ultima_atualizacao. */
    static JsonObject listarPartidas(JsonObject corpo) {
        if (ServidorApi.usuarioPorToken(ServidorApi.texto(corpo, "token")) == null) return ServidorApi.falha("Sessão expirada, entre novamente");
        if (lidos != ServidorApi.dados) {
            lidos = ServidorApi.dados;
            lidosEm = System.currentTimeMillis() / 1000 * 1000;
        }
        Date agora = new Date();
        JsonArray dados = new JsonArray();
        String ultima = ServidorApi.texto(corpo, "ultima_atualizacao");
        boolean mudou;
        try {
            mudou = ultima.isEmpty() || new SimpleDateFormat(HORA).parse(ultima).getTime() < lidosEm;
        } catch (java.text.ParseException e) {
            mudou = true;
        }
        if (mudou) {
            List<JsonObject> proximas = new ArrayList<>();
            for (JsonElement p : ServidorApi.dados.getAsJsonArray("partidas")) {
                if (p.getAsJsonObject().get("minutos").getAsInt() > 0) proximas.add(datada(p.getAsJsonObject()));
            }
            proximas.sort((a, b) -> a.get("dt_hr_partida").getAsString().compareTo(b.get("dt_hr_partida").getAsString()));
            proximas.forEach(dados::add);
        }
        JsonObject resposta = new JsonObject();
        resposta.addProperty("status", true);
        resposta.addProperty("msg", "");
        resposta.add("dados", dados);
        resposta.addProperty("hr_atual", new SimpleDateFormat(HORA).format(agora));
        return resposta;
    }

    /** The partida of the data file with its times turned from minutes into dates, or null. */
    static JsonObject partida(long idPartida) {
        for (JsonElement p : ServidorApi.dados.getAsJsonArray("partidas")) {
            if (p.getAsJsonObject().get("id_partida").getAsLong() == idPartida) return datada(p.getAsJsonObject());
        }
        return null;
    }

    static JsonObject datada(JsonObject p) {
        JsonObject partida = p.deepCopy();
        Date quando = new Date((System.currentTimeMillis() / 60000 + p.get("minutos").getAsInt()) * 60000);
        partida.addProperty("data_partida", new SimpleDateFormat("dd/MM").format(quando));
        partida.addProperty("hora_partida", new SimpleDateFormat("HH:mm").format(quando));
        partida.addProperty("dt_hr_partida", new SimpleDateFormat(HORA).format(quando));
        partida.addProperty("data_hora_partida", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(quando));
        partida.addProperty("desc_combo", p.get("desc_combo").getAsString() + " - " + partida.get("hora_partida").getAsString());
        return partida;
    }

    /** Sells qtd_cartelas new cartelas of a partida not yet drawn, and records the sale for the reprint and the reports. */
    static JsonObject vender(JsonObject corpo) {
        String token = ServidorApi.texto(corpo, "token");
        JsonObject usuario = ServidorApi.usuarioPorToken(token);
        if (usuario == null) return ServidorApi.falha("Sessão expirada, entre novamente");
        long idPartida = corpo.get("id_partida").getAsLong();
        int quantidade = corpo.get("qtd_cartelas").getAsInt();
        JsonObject partida = partida(idPartida);
        if (partida == null) return ServidorApi.falha("Sorteio " + idPartida + " não encontrado");
        if (partida.get("minutos").getAsInt() <= 0) return ServidorApi.falha("As doações do sorteio " + idPartida + " estão encerradas");
        if (quantidade < 1) return ServidorApi.falha("Informe a quantidade de cartelas");

        int vendidas = 0;
        for (JsonObject venda : ServidorApi.vendas) {
            if (venda.get("produto").getAsString().equals("KENO") && venda.get("id_partida").getAsLong() == idPartida) {
                vendidas += venda.getAsJsonObject("resposta").getAsJsonArray("cartelas").size();
            }
        }
        double valorCartela = partida.get("valor_cartela").getAsDouble();
        String hash = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        String dataVenda = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        JsonArray cartelas = new JsonArray();
        for (int c = 1; c <= quantidade; c++) {
            JsonObject cartela = new JsonObject();
            cartela.addProperty("id_cartela", vendidas + c);
            cartela.addProperty("id_partida", idPartida);
            cartela.addProperty("hash", hash);
            cartela.addProperty("codigo", String.format("%d%06d%04d", idPartida, vendidas + c, sorte.nextInt(10000)));
            cartela.addProperty("valor_cartela", valorCartela);
            cartela.addProperty("data_hora_partida", partida.get("data_hora_partida").getAsString());
            cartela.addProperty("data_venda", dataVenda);
            cartela.addProperty("nome_pdv", usuario.get("estabelecimento").getAsString());
            for (int coluna = 0; coluna < 5; coluna++) {
                List<Integer> numeros = new ArrayList<>();
                for (int n = coluna * 15 + 1; n <= coluna * 15 + 15; n++) numeros.add(n);
                Collections.shuffle(numeros, sorte);
                numeros = new ArrayList<>(numeros.subList(0, 3));
                Collections.sort(numeros);
                for (int linha = 0; linha < 3; linha++) {
                    cartela.addProperty(COLUNAS.charAt(coluna) + String.valueOf(linha + 1), numeros.get(linha));
                }
            }
            cartelas.add(cartela);
        }
        JsonObject resposta = new JsonObject();
        resposta.addProperty("status", true);
        resposta.addProperty("msg", "Doação realizada com sucesso");
        resposta.addProperty("doado", valorCartela * quantidade);
        resposta.addProperty("doados", valorCartela * quantidade);
        resposta.addProperty("url_consulta", usuario.getAsJsonObject("config").get("url").getAsString() + "/cartela/" + hash);
        resposta.add("cartelas", cartelas);
        ServidorApi.registrarVenda(token, "KENO", idPartida, valorCartela * quantidade, resposta);
        return resposta;
    }
}
