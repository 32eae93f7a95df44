// Part of the stand-in of the game operator's API (see ServidorApi): raffle and credit sales: /rifa (the raffles of
// dados.json "rifas"), the banners of the raffles (/rifas/<id>/banner_celular.jpg, small generated PNGs),
// /rifa/comprar (draws free numbers of a raffle) and /credito/comprar (a credit with its PIN and validation code).
package gamehost;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

class RifasCreditos {
    static final String HOST = "http://api.gamehost.example";
    static final Random sorteio = new Random();

    static Object responder(String caminho, JsonObject corpo) {
        switch (caminho) {
            case "/rifa":
                return listarRifas(corpo);
            case "/rifa/comprar":
                return comprarRifa(corpo);
            case "/credito/comprar":
                return comprarCredito(corpo);
        }
        if (caminho.matches("/rifas/\\d+/banner_celular\\.jpg")) {
            JsonObject rifa = rifaPorId(Integer.parseInt(caminho.split("/")[2]));
            return rifa == null ? null : banner(rifa.get("id_rifa").getAsInt());
        }
        return null;
    }

    /** As rifas do arquivo de dados, com a data do sorteio formatada e as URLs do banner. */
    static JsonElement listarRifas(JsonObject corpo) {
        if (ServidorApi.usuarioPorToken(ServidorApi.texto(corpo, "token")) == null) return ServidorApi.falha("Token inválido");
        JsonArray lista = new JsonArray();
        for (JsonElement r : ServidorApi.dados.getAsJsonArray("rifas")) {
            JsonObject rifa = r.getAsJsonObject().deepCopy();
            rifa.addProperty("extracao_data_f", dataSorteio(rifa));
            rifa.addProperty("url_img", HOST + "/rifas/" + rifa.get("id_rifa").getAsInt());
            rifa.addProperty("banner_celular", HOST + "/rifas/" + rifa.get("id_rifa").getAsInt() + "/banner_celular.jpg");
            lista.add(rifa);
        }
        return lista;
    }

    /** Sorteia `quantidade` números ainda livres da rifa e registra a venda. */
    static JsonObject comprarRifa(JsonObject corpo) {
        String token = ServidorApi.texto(corpo, "token");
        JsonObject usuario = ServidorApi.usuarioPorToken(token);
        if (usuario == null) return ServidorApi.falha("Token inválido");
        if (!usuario.getAsJsonObject("config").get("rifa").getAsString().equals("true")) {
            return ServidorApi.falha("Venda de rifas não habilitada para este PDV");
        }
        JsonObject rifa = rifaPorId(Integer.parseInt(ServidorApi.texto(corpo, "id_rifa")));
        if (rifa == null) return ServidorApi.falha("Rifa não encontrada");
        int quantidade = corpo.get("quantidade").getAsInt();
        if (quantidade < 1) return ServidorApi.falha("Informe a quantidade de números");

        int total = rifa.get("qtde_numeros").getAsInt();
        Set<String> vendidos = new HashSet<>();
        for (JsonObject venda : ServidorApi.vendas) {
            if (venda.get("produto").getAsString().equals("RIFA") && venda.get("id_partida").getAsInt() == rifa.get("id_rifa").getAsInt()) {
                Collections.addAll(vendidos, venda.getAsJsonObject("resposta").getAsJsonObject("rifa").get("numeros").getAsString().split(","));
            }
        }
        String formato = "%0" + String.valueOf(total - 1).length() + "d";
        List<String> livres = new ArrayList<>();
        for (int n = 0; n < total; n++) {
            if (!vendidos.contains(String.format(formato, n))) livres.add(String.format(formato, n));
        }
        if (quantidade > livres.size()) return ServidorApi.falha("Restam apenas " + livres.size() + " números nesta rifa");
        Collections.shuffle(livres, sorteio);
        List<String> numeros = new ArrayList<>(livres.subList(0, quantidade));
        Collections.sort(numeros);

        double valor = rifa.get("valor").getAsDouble();
        String hash = Long.toHexString(sorteio.nextLong() & 0xffffffffffL).toUpperCase();
        JsonObject resposta = resposta(usuario, 2, quantidade * valor, usuario.getAsJsonObject("config").get("url").getAsString() + "/rifa/" + hash);
        resposta.addProperty("numeros", String.join(",", numeros));
        resposta.addProperty("valor", valor);
        resposta.addProperty("hash_rifa", hash);
        resposta.addProperty("pin", "");
        resposta.addProperty("validacao", "");
        resposta.addProperty("telefone", ServidorApi.texto(corpo, "telefone"));
        JsonObject vendida = new JsonObject();
        vendida.addProperty("numeros", String.join(",", numeros));
        vendida.addProperty("descricao", rifa.get("descricao").getAsString());
        vendida.addProperty("extracao_data", dataSorteio(rifa));
        vendida.addProperty("hash_rifa", hash);
        resposta.add("rifa", vendida);
        ServidorApi.registrarVenda(token, "RIFA", rifa.get("id_rifa").getAsInt(), quantidade * valor, resposta);
        return resposta;
    }

    /** Um crédito do valor pedido (qtd_cartelas, em reais), com PIN único e código de validação. */
    static JsonObject comprarCredito(JsonObject corpo) {
        String token = ServidorApi.texto(corpo, "token");
        JsonObject usuario = ServidorApi.usuarioPorToken(token);
        if (usuario == null) return ServidorApi.falha("Token inválido");
        if (!usuario.getAsJsonObject("config").get("credito").getAsString().equals("true")) {
            return ServidorApi.falha("Venda de créditos não habilitada para este PDV");
        }
        int valor = corpo.get("qtd_cartelas").getAsInt();
        if (valor <= 0) return ServidorApi.falha("Valor inválido");

        Set<String> pins = new HashSet<>();
        for (JsonObject venda : ServidorApi.vendas) {
            if (venda.get("produto").getAsString().equals("CREDITO")) pins.add(venda.getAsJsonObject("resposta").get("pin").getAsString());
        }
        String pin;
        do {
            pin = String.format("%08d", sorteio.nextInt(100000000));
        } while (pins.contains(pin));

        int validacao = 100 + sorteio.nextInt(900);
        // the ticket's QR: the payment screen reads the PIN and validation code after its "="
        JsonObject resposta = resposta(usuario, 1, valor, usuario.getAsJsonObject("config").get("url").getAsString() + "/credito?codigo=" + pin + validacao);
        resposta.addProperty("valor", (double) valor);
        resposta.addProperty("pin", pin);
        resposta.addProperty("validacao", validacao);
        resposta.addProperty("telefone", ServidorApi.texto(corpo, "id_usuario"));
        resposta.addProperty("forma_pagamento", ServidorApi.texto(corpo, "forma_pagamento"));
        ServidorApi.registrarVenda(token, "CREDITO", 1, valor, resposta);
        return resposta;
    }

    /** O que rifa e crédito respondem em comum (formato de retorno.Doacoes): a cartela marca o produto em id_partida. */
    static JsonObject resposta(JsonObject usuario, int idPartida, double valor, String urlConsulta) {
        String agora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        JsonObject cartela = new JsonObject();
        cartela.addProperty("id_partida", idPartida);
        cartela.addProperty("hash", urlConsulta.substring(Math.max(urlConsulta.lastIndexOf('/'), urlConsulta.lastIndexOf('=')) + 1));
        cartela.addProperty("data_hora_partida", agora);
        cartela.addProperty("data_venda", agora);
        cartela.addProperty("nome_pdv", usuario.get("estabelecimento").getAsString());
        JsonArray cartelas = new JsonArray();
        cartelas.add(cartela);
        JsonObject resposta = new JsonObject();
        resposta.addProperty("status", true);
        resposta.addProperty("msg", "Venda realizada");
        resposta.add("cartelas", cartelas);
        resposta.addProperty("url_consulta", urlConsulta);
        resposta.addProperty("doado", valor);
        resposta.addProperty("doados", valor);
        return resposta;
    }

    static JsonObject rifaPorId(int id) {
        for (JsonElement r : ServidorApi.dados.getAsJsonArray("rifas")) {
            if (r.getAsJsonObject().get("id_rifa").getAsInt() == id) return r.getAsJsonObject();
        }
        return null;
    }

    /** "2030-12-20 19:00" do arquivo como "20/12/2030 19:00". */
    static String dataSorteio(JsonObject rifa) {
        String[] partes = rifa.get("extracao_data").getAsString().split("[- ]");
        return partes[2] + "/" + partes[1] + "/" + partes[0] + " " + partes[3];
    }

    /** Um banner pequeno, de uma cor por rifa, em PNG. */
    static byte[] banner(int idRifa) {
        try {
            BufferedImage imagem = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 8; y++) imagem.setRGB(x, y, 0x204080 * idRifa);
            }
            ByteArrayOutputStream saida = new ByteArrayOutputStream();
            ImageIO.write(imagem, "png", saida);
            return saida.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
