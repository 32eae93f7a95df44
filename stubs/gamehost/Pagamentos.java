// Part of the stand-in of the game operator's API (see ServidorApi): prize payment of credits and the PIX calls.
// A credit is one that /credito/comprar sold (ServidorApi.vendas, produto CREDITO). Its ticket code is the PIN followed
// by the three-digit validation code, as the app splits the scanned code; a credit is found by its PIN and its
// validation code each as sold. Its prize is a rule of the data
// file (section "premio_credito"): the value of the credit times "multiplicador"; the balance is the value itself
// (the stand-in plays no games with it). Paying records the prize in the sale's "premio", which marks it paid.
// PIX (section "pix"): the wallet balances by phone, and a QR payload (BR Code) made from the request.
package gamehost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Pagamentos {
    static Object responder(String caminho, JsonObject corpo) {
        switch (caminho) {
            case "/consultar-credito":
                return consultarCredito(corpo);
            case "/pagar-premio":
                return corpo.has("pincode") ? pagarPremio(corpo) : null;
            case "/wallet/consultar-saldo":
                return consultarSaldo(corpo);
            case "/pix/gerar-qrcode":
                return gerarQrcode(corpo);
        }
        return null;
    }

    /** A venda do crédito do PIN e do código de validação pedidos, ou null. */
    static JsonObject credito(JsonObject corpo) {
        for (JsonObject venda : ServidorApi.vendas) {
            if (!venda.get("produto").getAsString().equals("CREDITO")) continue;
            JsonObject resposta = venda.getAsJsonObject("resposta");
            if (ServidorApi.texto(corpo, "pincode").equals(resposta.get("pin").getAsString())
                    && ServidorApi.texto(corpo, "validacao").equals(resposta.get("validacao").getAsString())) return venda;
        }
        return null;
    }

    static double premio(JsonObject venda) {
        return venda.get("valor").getAsDouble() * ServidorApi.dados.getAsJsonObject("premio_credito").get("multiplicador").getAsDouble();
    }

    /** O crédito achado, ou a falha que a consulta e o pagamento respondem. */
    static JsonObject falhaDoCredito(JsonObject corpo, JsonObject venda) {
        if (ServidorApi.usuarioPorToken(ServidorApi.texto(corpo, "token")) == null) return ServidorApi.falha("Token inválido");
        if (venda == null) return ServidorApi.falha("Crédito não encontrado");
        if (venda.get("premio").getAsDouble() > 0) return ServidorApi.falha("O prêmio deste crédito já foi pago");
        return null;
    }

    static JsonObject consultarCredito(JsonObject corpo) {
        JsonObject venda = credito(corpo);
        JsonObject falha = falhaDoCredito(corpo, venda);
        if (falha != null) return falha;
        JsonObject dados = new JsonObject();
        dados.addProperty("valor_doado", venda.get("valor").getAsDouble());
        dados.addProperty("saldo_doado", venda.get("valor").getAsDouble());
        dados.addProperty("saldo_premio", premio(venda));
        JsonObject resposta = new JsonObject();
        resposta.addProperty("status", true);
        resposta.add("dados", dados);
        return resposta;
    }

    static JsonObject pagarPremio(JsonObject corpo) {
        JsonObject venda = credito(corpo);
        JsonObject falha = falhaDoCredito(corpo, venda);
        if (falha != null) return falha;
        venda.addProperty("premio", premio(venda));
        JsonObject resposta = new JsonObject();
        resposta.addProperty("status", true);
        resposta.addProperty("msg", "Prêmio pago");
        resposta.addProperty("valor", premio(venda));
        return resposta;
    }

    /** O saldo da carteira do telefone (id_usuario), em "dados". */
    static JsonObject consultarSaldo(JsonObject corpo) {
        if (ServidorApi.usuarioPorToken(ServidorApi.texto(corpo, "token")) == null) return ServidorApi.falha("Token inválido");
        JsonElement saldo = ServidorApi.dados.getAsJsonObject("pix").getAsJsonObject("carteiras").get(ServidorApi.texto(corpo, "id_usuario"));
        if (saldo == null) return ServidorApi.falha("Telefone sem carteira");
        JsonObject resposta = new JsonObject();
        resposta.addProperty("status", true);
        resposta.addProperty("dados", saldo.getAsDouble());
        return resposta;
    }

    /** A cobrança PIX do valor pedido para a carteira do telefone: o texto do QR no formato BR Code, com o CRC16 no fim. */
    static JsonObject gerarQrcode(JsonObject corpo) {
        JsonObject usuario = ServidorApi.usuarioPorToken(ServidorApi.texto(corpo, "token"));
        if (usuario == null) return ServidorApi.falha("Token inválido");
        JsonObject pix = ServidorApi.dados.getAsJsonObject("pix");
        String telefone = ServidorApi.texto(corpo, "id_usuario");
        if (!pix.getAsJsonObject("carteiras").has(telefone)) return ServidorApi.falha("Telefone sem carteira");
        double valor = corpo.get("valor").getAsDouble();
        if (valor < pix.get("valor_minimo").getAsDouble() || valor > pix.get("valor_maximo").getAsDouble()) {
            return ServidorApi.falha("Valor fora dos limites do PIX");
        }
        String nome = usuario.get("estabelecimento").getAsString();
        String conta = campo("00", "br.gov.bcb.pix") + campo("01", ServidorApi.texto(corpo, "conta_pix"));
        String qrcode = campo("00", "01") + campo("26", conta) + campo("52", "0000") + campo("53", "986")
                + campo("54", String.format(Locale.US, "%.2f", valor)) + campo("58", "BR")
                + campo("59", nome.length() > 25 ? nome.substring(0, 25) : nome) + campo("60", "SAO PAULO")
                + campo("62", campo("05", "W" + telefone)) + "6304";
        JsonObject dados = new JsonObject();
        dados.addProperty("qrcode", qrcode + String.format("%04X", crc16(qrcode)));
        dados.addProperty("data", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        dados.addProperty("nome_pdv", nome);
        JsonObject resposta = new JsonObject();
        resposta.addProperty("status", true);
        resposta.addProperty("msg", "QR Code gerado");
        resposta.add("dados", dados);
        return resposta;
    }

    static String campo(String id, String valor) {
        return id + String.format("%02d", valor.length()) + valor;
    }

    /** CRC16-CCITT (polinômio 0x1021, início 0xFFFF), o que fecha um BR Code. */
    static int crc16(String texto) {
        int crc = 0xFFFF;
        for (byte b : texto.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }
}
