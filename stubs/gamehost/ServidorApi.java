// Stand-in of the game operator's API server (http://api.NN.gamehost.example), which can't be had here.
// It answers each endpoint that the app calls from the request and the data file dados.json, and keeps in
// memory what later calls change (sales, payments, passwords). The app reaches it through the JVM's proxy
// settings (http.proxyHost / http.proxyPort), so its own URLs stay as written.
package gamehost;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServidorApi {
    public static final String ARQUIVO_DADOS = "stubs/gamehost/dados.json";

    static HttpServer servidor;
    static JsonObject dados;
    /** Vendas registradas (cartelas, rifas, créditos), na ordem em que foram feitas. */
    static final List<JsonObject> vendas = new ArrayList<>();

    /** Sobe o servidor (uma vez), relê o arquivo de dados, esquece o que foi vendido e aponta o proxy da JVM para ele. */
    public static synchronized int iniciar() throws Exception {
        try (FileReader leitor = new FileReader(ARQUIVO_DADOS)) {
            dados = JsonParser.parseReader(leitor).getAsJsonObject();
        }
        vendas.clear();
        Recolhimentos.limpar();
        if (servidor == null) {
            servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            servidor.createContext("/", ServidorApi::atender);
            servidor.start();
        }
        int porta = servidor.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(porta));
        System.setProperty("http.nonProxyHosts", "");
        return porta;
    }

    static void atender(HttpExchange troca) {
        try {
            InputStream entrada = troca.getRequestBody();
            ByteArrayOutputStream lido = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = entrada.read(buffer)) != -1; ) lido.write(buffer, 0, n);
            String texto = lido.toString("UTF-8");
            JsonObject corpo = texto.trim().startsWith("{") ? JsonParser.parseString(texto).getAsJsonObject() : new JsonObject();
            String consulta = troca.getRequestURI().getRawQuery();
            if (consulta != null) {
                for (String par : consulta.split("&")) {
                    String[] kv = par.split("=", 2);
                    corpo.addProperty(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            Object resposta;
            synchronized (ServidorApi.class) {
                resposta = responder(troca.getRequestURI().getPath(), corpo);
            }
            byte[] bytes;
            if (resposta instanceof byte[]) {
                bytes = (byte[]) resposta;
                troca.getResponseHeaders().add("Content-Type", "image/png");
            } else if (resposta == null) {
                bytes = "{\"status\":false,\"msg\":\"Rota não encontrada\"}".getBytes(StandardCharsets.UTF_8);
                troca.sendResponseHeaders(404, bytes.length);
                escrever(troca, bytes);
                return;
            } else {
                bytes = new Gson().toJson((JsonElement) resposta).getBytes(StandardCharsets.UTF_8);
                troca.getResponseHeaders().add("Content-Type", "application/json");
            }
            troca.sendResponseHeaders(200, bytes.length);
            escrever(troca, bytes);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                troca.sendResponseHeaders(500, -1);
            } catch (Exception ignorada) {
            }
            troca.close();
        }
    }

    static void escrever(HttpExchange troca, byte[] bytes) throws Exception {
        OutputStream saida = troca.getResponseBody();
        saida.write(bytes);
        saida.close();
    }

    /** Resposta do endpoint: um JsonObject, os bytes de uma imagem, ou null para rota desconhecida. */
    static Object responder(String caminho, JsonObject corpo) {
        switch (caminho) {
            case "/login":
                return login(corpo);
            case "/reimprimir":
                return reimprimir(corpo);
        }
        Object resposta = Cartelas.responder(caminho, corpo);
        if (resposta == null) resposta = Consultas.responder(caminho, corpo);
        if (resposta == null) resposta = Relatorios.responder(caminho, corpo);
        if (resposta == null) resposta = Recolhimentos.responder(caminho, corpo);
        if (resposta == null) resposta = RifasCreditos.responder(caminho, corpo);
        if (resposta == null) resposta = Pagamentos.responder(caminho, corpo);
        return resposta;
    }

    /**
     * Registra uma venda do PDV dono do token: produto KENO (cartelas), RIFA ou CREDITO, o valor doado, a data
     * (yyyy-MM-dd) e a resposta que a reimpressão devolve (no formato de retorno.Doacoes).
     */
    public static JsonObject registrarVenda(String token, String produto, long idPartida, double valor, JsonObject resposta) {
        JsonObject venda = new JsonObject();
        venda.addProperty("token", token);
        venda.addProperty("produto", produto);
        venda.addProperty("id_partida", idPartida);
        venda.addProperty("valor", valor);
        venda.addProperty("premio", 0.0);
        venda.addProperty("data", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
        venda.add("resposta", resposta);
        vendas.add(venda);
        return venda;
    }

    /** As vendas do PDV: as do arquivo de dados (campo "vendas", já com token e data) e as feitas desde o início. */
    static List<JsonObject> vendasDoToken(String token) {
        List<JsonObject> lista = new ArrayList<>();
        if (dados.has("vendas")) {
            for (JsonElement v : dados.getAsJsonArray("vendas")) lista.add(v.getAsJsonObject());
        }
        lista.addAll(vendas);
        lista.removeIf(v -> !v.get("token").getAsString().equals(token));
        return lista;
    }

    /** A última venda do token, de qualquer produto, como foi respondida. */
    static JsonObject reimprimir(JsonObject corpo) {
        String token = texto(corpo, "token");
        for (int i = vendas.size() - 1; i >= 0; i--) {
            if (vendas.get(i).get("token").getAsString().equals(token)) return vendas.get(i).getAsJsonObject("resposta");
        }
        return falha("Nenhuma venda para reimprimir");
    }

    static JsonObject login(JsonObject corpo) {
        JsonObject usuario = usuarioPorEmail(texto(corpo, "email"));
        if (usuario == null || !usuario.get("senha").getAsString().equals(texto(corpo, "password"))) {
            return falha("Usuário ou senha inválidos");
        }
        JsonObject resposta = usuario.getAsJsonObject("config").deepCopy();
        resposta.addProperty("status", true);
        resposta.addProperty("versao", versaoAtende(texto(corpo, "versao"), dados.get("versao_minima").getAsString()));
        resposta.addProperty("url_apk", dados.get("url_apk").getAsString());
        resposta.addProperty("token", usuario.get("token").getAsString());
        resposta.addProperty("estabelecimento", usuario.get("estabelecimento").getAsString());
        resposta.addProperty("token_tv", usuario.get("id").getAsString());
        return resposta;
    }

    static boolean versaoAtende(String versao, String minima) {
        String[] v = versao.split("\\."), m = minima.split("\\.");
        for (int i = 0; i < Math.max(v.length, m.length); i++) {
            int a = i < v.length ? Integer.parseInt(v[i]) : 0, b = i < m.length ? Integer.parseInt(m[i]) : 0;
            if (a != b) return a > b;
        }
        return true;
    }

    static JsonObject usuarioPorEmail(String email) {
        for (JsonElement u : dados.getAsJsonArray("usuarios")) {
            if (u.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) return u.getAsJsonObject();
        }
        return null;
    }

    /** O usuário (PDV) dono do token, ou null. */
    static JsonObject usuarioPorToken(String token) {
        for (JsonElement u : dados.getAsJsonArray("usuarios")) {
            if (u.getAsJsonObject().get("token").getAsString().equals(token)) return u.getAsJsonObject();
        }
        return null;
    }

    static JsonObject falha(String msg) {
        JsonObject resposta = new JsonObject();
        resposta.addProperty("status", false);
        resposta.addProperty("msg", msg);
        return resposta;
    }

    static String texto(JsonObject corpo, String campo) {
        return corpo.has(campo) && !corpo.get(campo).isJsonNull() ? corpo.get(campo).getAsString() : "";
    }

    /** Altera a versão mínima exigida (para o aviso de nova versão). */
    public static synchronized void definirVersaoMinima(String versao) {
        dados.addProperty("versao_minima", versao);
    }
}
