// Stand-in for the EMV level 2 kernel com.dorvovan.libpboc.EmvL2 (a native library on the device).
// It keeps the AIDs, CAPKs, dynamic reader limits and terminal data it is given, in memory, and runs a short flow
// on the card of the POS driver stand-in (Ddi): it selects each configured AID on the card (contact slot 0 or the
// contactless field); the data of the application it reads from the FCI the card answers (5A PAN, 57 track 2,
// 9F17 PIN try counter, 9F79/9F51/DF79/DF71 EC balances and currencies, 9F5A payWave program ID, 9F4F/DF4F log
// formats, and here each DF60 a transaction log record, each DF61 a load log record).
// Flow 1: application selection (asked when several configured AIDs match), confirmation after the final selection,
// card number confirmation, PIN entry (online PIN when going online, else offline plaintext PIN, then a prompt),
// remove card (contactless); online (203) when the amount exceeds the selected AID's floor limit 9F1B (the payWave
// floor limit of a matching dynamic reader limit with its floor limit check on, contactless) or when forced,
// approved offline (201) otherwise. An empty tag reads all the data, as TLV. Flow 2 approves (1) or declines (-209) by
// the online result. Like the kernel, it waits for each answer it asked for, at most the driver's timeout.
// Its own codes: -213 card communication failed, -207 no application of the card is configured, -210 cancelled.
package com.dorvovan.libpboc;

import android.util.Log;

import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.TlvUtils;
import com.xinguodu.ddiinterface.Ddi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EmvL2 {

    public interface OnEmvL2Listener {
        void onRequestAmount();

        void onSelApp(AppInfo appInfo);

        void onConfirmEcSwitch();

        void onConfirmCardNo(ConfirmCardNoInfo cardNoInfo);

        void onCardHolderInputPin(InputPwdInfo pwdInfo);

        void onCertVerify(CerInfo cerInfo);

        void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo);

        void onAfterFinalSelectedApp();

        void onPrompt(int msgId);

        void onRemoveCard();
    }

    private static final EmvL2 INSTANCE = new EmvL2();

    public static EmvL2 getInstance() {
        return INSTANCE;
    }

    // questions the kernel waits on
    private static final int VALOR = 1, APLICACAO = 2, EC = 3, NUMERO_CARTAO = 4, SENHA = 5, CERTIFICADO = 6,
            LER_DE_NOVO = 7, APOS_SELECAO = 8, AVISO = 9, RETIRAR_CARTAO = 10;

    private final Map<String, byte[]> aids = new LinkedHashMap<>();
    private final Map<String, byte[]> newAids = new LinkedHashMap<>();
    private final Map<String, byte[]> capks = new LinkedHashMap<>();
    private final Map<String, byte[]> newCapks = new LinkedHashMap<>();
    private DynamicReaderLimit[] limites = new DynamicReaderLimit[0];
    private final Map<String, byte[]> terminal = new ConcurrentHashMap<>();
    private String appId;
    private boolean debug;
    private byte[] aidPrimeiro;

    // the card's data and the transaction's
    private final Map<String, byte[]> cartao = new ConcurrentHashMap<>();
    private final Map<String, byte[]> dados = new ConcurrentHashMap<>();
    private final List<byte[]> registros = new ArrayList<>();
    private final List<byte[]> registrosCarga = new ArrayList<>();
    private volatile boolean picc;
    private volatile boolean aguardandoOnline;
    private volatile boolean assinatura;
    private volatile int erroQpboc;

    private final Object respostas = new Object();
    private int pergunta;
    private boolean respondida;
    private Object resposta;

    public int init() {
        return 0;
    }

    public void setAppId(String dirPath) {
        appId = dirPath;
        log("parameters of " + dirPath);
    }

    public void emvDebugLog(boolean isDebug) {
        debug = isDebug;
    }

    private void log(String msg) {
        if (debug) {
            Log.d("EmvL2", msg);
        }
    }

    // ---------- configuration ----------

    public void setTerminalAttribute(byte[] tlv, int len) {
        for (String[] tv : tlv(Arrays.copyOf(tlv, len))) {
            terminal.put(tv[0], hex(tv[1]));
        }
    }

    public int setIccConfigTLV(byte[] tag, byte[] value, int len) {
        byte[] v = Arrays.copyOf(value, len);
        terminal.put(hex(tag), v);
        dados.put(hex(tag), v);
        return 1;
    }

    private static int guardar(Map<String, byte[]> lista, byte[] tlv, int len, boolean capk) {
        byte[] blob = Arrays.copyOf(tlv, len);
        String aid = valor(blob, "9F06");
        String indice = valor(blob, "9F22");
        if (aid == null || (capk && indice == null)) {
            return 0;
        }
        lista.put(capk ? aid + indice : aid, blob);
        return 1;
    }

    public synchronized int setAid(byte[] tlv, int len) {
        return guardar(aids, tlv, len, false);
    }

    public synchronized int newSetAid(byte[] tlv, int len) {
        return guardar(newAids, tlv, len, false);
    }

    public synchronized int setCapk(byte[] tlv, int len) {
        return guardar(capks, tlv, len, true);
    }

    public synchronized int newSetCapk(byte[] tlv, int len) {
        return guardar(newCapks, tlv, len, true);
    }

    public synchronized int setDrl(DynamicReaderLimit[] drl) {
        if (drl == null) {
            return 0;
        }
        limites = drl.clone();
        return 1;
    }

    public synchronized void delAllAid() {
        aids.clear();
    }

    public synchronized void delAllCapk() {
        capks.clear();
    }

    public synchronized void newDelAllAid() {
        newAids.clear();
    }

    public synchronized void newDelAllCapk() {
        newCapks.clear();
    }

    public synchronized int delOneAid(byte[] aid, int len) {
        return aids.remove(hex(Arrays.copyOf(aid, len))) != null ? 1 : 0;
    }

    public synchronized int newDelOneAid(byte[] aid, int len) {
        return newAids.remove(hex(Arrays.copyOf(aid, len))) != null ? 1 : 0;
    }

    public synchronized int delOneCapk(byte[] rid, int capkIdx) {
        return capks.remove(hex(rid) + String.format("%02X", capkIdx)) != null ? 1 : 0;
    }

    public synchronized int newDelOneCapk(byte[] rid, int capkIdx) {
        return newCapks.remove(hex(rid) + String.format("%02X", capkIdx)) != null ? 1 : 0;
    }

    public synchronized int getAidNum() {
        return aids.size();
    }

    public synchronized int getCapkNum() {
        return capks.size();
    }

    public synchronized int newGetAidNum() {
        return newAids.size();
    }

    public synchronized int newGetCapkNum() {
        return newCapks.size();
    }

    public synchronized List<byte[]> getAidList() {
        return new ArrayList<>(aids.values());
    }

    public synchronized List<byte[]> getCapkList() {
        return new ArrayList<>(capks.values());
    }

    public synchronized List<byte[]> newGetAidList() {
        return new ArrayList<>(newAids.values());
    }

    public synchronized List<byte[]> newGetCapkList() {
        return new ArrayList<>(newCapks.values());
    }

    public synchronized int selectAidFirst(boolean supportQpass, byte len, byte[] aid) {
        aidPrimeiro = Arrays.copyOf(aid, len);
        return 0;
    }

    // ---------- data ----------

    public byte[] getIccReadTLV(byte[] tag, boolean fromCard) {
        String t = hex(tag);
        if (t.isEmpty()) {
            Map<String, byte[]> todos = new LinkedHashMap<>(fromCard ? cartao : terminal);
            if (!fromCard) {
                todos.putAll(cartao);
                todos.putAll(dados);
            }
            StringBuilder tlv = new StringBuilder();
            for (Map.Entry<String, byte[]> e : todos.entrySet()) {
                tlv.append(hex(TlvUtils.getTLVData(e.getKey(), e.getValue())));
            }
            return tlv.length() == 0 ? null : hex(tlv.toString());
        }
        byte[] v = fromCard ? cartao.get(t) : dados.containsKey(t) ? dados.get(t)
                : cartao.containsKey(t) ? cartao.get(t) : terminal.get(t);
        return v == null ? null : v.clone();
    }

    public synchronized List<byte[]> readEcLog(boolean isPicc, byte[] logFormat) {
        return log(cartao.get("9F4F"), registros, logFormat);
    }

    public synchronized List<byte[]> readEcLoadLog(boolean isPicc, byte[] logFormat) {
        return log(cartao.get("DF4F"), registrosCarga, logFormat);
    }

    private static List<byte[]> log(byte[] formato, List<byte[]> registros, byte[] logFormat) {
        if (formato == null) {
            return null;
        }
        Arrays.fill(logFormat, (byte) 0);
        System.arraycopy(formato, 0, logFormat, 0, Math.min(formato.length, logFormat.length));
        return new ArrayList<>(registros);
    }

    // the data the kernel kept of the last transaction
    public synchronized void clearLog() {
        cartao.clear();
        dados.clear();
        registros.clear();
        registrosCarga.clear();
    }

    public int getQPBOCErrCode() {
        return erroQpboc;
    }

    public int getEmvContectLessMode() {
        return 0;
    }

    public boolean getSignNeed() {
        return assinatura;
    }

    // ---------- answers ----------

    private void responder(int questao, Object valor) {
        synchronized (respostas) {
            if (pergunta == questao) {
                pergunta = 0;
                resposta = valor;
                respondida = true;
                respostas.notifyAll();
            }
        }
    }

    // asks (the listener may answer at once, on this thread) and waits for the answer; null when none came
    private Object perguntar(int questao, Runnable chamada) {
        synchronized (respostas) {
            pergunta = questao;
            respondida = false;
            resposta = null;
        }
        chamada.run();
        synchronized (respostas) {
            long fim = System.currentTimeMillis() + Ddi.ddi_sys_get_timeout();
            while (!respondida) {
                long falta = fim - System.currentTimeMillis();
                if (falta <= 0) {
                    pergunta = 0;
                    log("no answer to " + questao);
                    return null;
                }
                try {
                    respostas.wait(falta);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return resposta;
        }
    }

    public void onSetRequestAmountResponse(String amount) {
        responder(VALOR, amount);
    }

    public void onSetSelAppResponse(int index) {
        responder(APLICACAO, index);
    }

    public void onSetConfirmEcSwitchResponse(boolean confirm) {
        responder(EC, confirm);
    }

    public void onSetConfirmCardNoResponse(boolean confirm) {
        responder(NUMERO_CARTAO, confirm);
    }

    public void onSetPinInputResponse(boolean bypass, boolean confirm) {
        responder(SENHA, new boolean[]{bypass, confirm});
    }

    public void onSetCertVerifyResponse(boolean confirm) {
        responder(CERTIFICADO, confirm);
    }

    public void onSetReadCardAgainResponse(boolean again) {
        responder(LER_DE_NOVO, again);
    }

    public void onSetAfterFinalSelectedAppResponse(boolean confirm) {
        responder(APOS_SELECAO, confirm);
    }

    public void onSetPromptResponse(boolean bContinue) {
        responder(AVISO, bContinue);
    }

    public void onSetRemoveCardResponse() {
        responder(RETIRAR_CARTAO, true);
    }

    // ---------- the flow ----------

    public int emvProcessFlow1(EmvTransData data, final OnEmvL2Listener listener) {
        synchronized (this) {
            clearLog();
        }
        picc = data.channelType == 1;
        aguardandoOnline = false;
        assinatura = false;
        erroQpboc = 0;
        colocar("9F02", bcd(data.transAmt));
        colocar("9F03", bcd(data.cashbackAmt));
        colocar("9A", data.transDate);
        colocar("9F21", data.transTime);
        colocar("9F41", data.traceNo);
        colocar("9F16", data.merId);
        colocar("9F1C", data.termId);
        colocar("9F4E", data.merName);
        dados.put("9C", new byte[]{data.b9C});
        log("flow 1, process type " + data.procType + (picc ? ", contactless" : ", contact"));

        // application selection: each configured AID the card selects
        Map<String, byte[]> configuradas;
        byte[] primeiro;
        synchronized (this) {
            configuradas = new LinkedHashMap<>(aids);
            configuradas.putAll(newAids);
            primeiro = aidPrimeiro;
        }
        final List<CandidateAppInfo> candidatos = new ArrayList<>();
        final List<String> nomes = new ArrayList<>();
        List<byte[]> fcis = new ArrayList<>();
        List<byte[]> parametros = new ArrayList<>();
        int escolhida = -1;
        // Each configured AID is selected directly. No PPSE directory is read first, as EMV
        // contactless selection requires.
        for (byte[] parametro : configuradas.values()) {
            byte[] aid = hex(valor(parametro, "9F06"));
            byte[] fci = selecionar(aid);
            if (fci == null) {
                return -213;
            }
            if (fci.length == 0) {
                continue;
            }
            String rotulo = valor(fci, "9F12") != null ? valor(fci, "9F12") : valor(fci, "50");
            String nome = rotulo == null ? hex(aid) : new String(hex(rotulo));
            String prioridade = valor(fci, "87");
            String icti = valor(fci, "9F11");
            String idioma = valor(fci, "5F2D");
            candidatos.add(new CandidateAppInfo(aid, icti == null ? 0 : hex(icti)[0],
                    idioma == null ? null : new String(hex(idioma)), prioridade == null ? 0 : hex(prioridade)[0], nome));
            nomes.add(nome);
            fcis.add(fci);
            parametros.add(parametro);
            if (primeiro != null && Arrays.equals(primeiro, aid)) {
                escolhida = candidatos.size() - 1;
            }
        }
        if (candidatos.isEmpty()) {
            return -207;
        }
        if (escolhida < 0 && candidatos.size() == 1) {
            escolhida = 0;
        }
        if (escolhida < 0) {
            Object indice = perguntar(APLICACAO, new Runnable() {
                @Override
                public void run() {
                    listener.onSelApp(new AppInfo(candidatos, nomes, true));
                }
            });
            if (indice == null || (Integer) indice < 0 || (Integer) indice >= candidatos.size()) {
                return -210;
            }
            escolhida = (Integer) indice;
        }
        Object confirmada = perguntar(APOS_SELECAO, new Runnable() {
            @Override
            public void run() {
                listener.onAfterFinalSelectedApp();
            }
        });
        if (!Boolean.TRUE.equals(confirmada)) {
            return -210;
        }
        byte[] aid = candidatos.get(escolhida).getAid();
        byte[] parametro = parametros.get(escolhida);
        synchronized (this) {
            for (String[] tv : tlv(fcis.get(escolhida))) {
                if (tv[0].equals("DF60")) {
                    registros.add(hex(tv[1]));
                } else if (tv[0].equals("DF61")) {
                    registrosCarga.add(hex(tv[1]));
                } else {
                    cartao.put(tv[0], hex(tv[1]));
                }
            }
        }
        dados.put("9F06", aid);
        dados.put("84", aid);
        log("application " + hex(aid));
        if (data.procType == 3 || data.procType == 4) {
            return 1;
        }

        // the card number
        String pan = cartao.containsKey("5A") ? hex(cartao.get("5A")) : null;
        if (pan == null && cartao.containsKey("57")) {
            pan = hex(cartao.get("57")).split("D")[0];
        }
        if (pan == null) {
            return -213;
        }
        final String numero = pan.replace("F", "");
        Object confirma = perguntar(NUMERO_CARTAO, new Runnable() {
            @Override
            public void run() {
                listener.onConfirmCardNo(new ConfirmCardNoInfo(numero));
            }
        });
        if (!Boolean.TRUE.equals(confirma)) {
            return -210;
        }

        // terminal risk management: the floor limit
        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];
        long valor = data.transAmt == null ? 0 : Long.parseLong(new String(data.transAmt).trim());
        String piso = valor(parametro, "9F1B");
        long limite = piso == null ? 0 : Long.parseLong(piso, 16);
        if (picc && cartao.containsKey("9F5A")) {
            for (DynamicReaderLimit drl : limites) {
                if (Arrays.equals(Arrays.copyOf(drl.appProgID, drl.appProgIDlen), cartao.get("9F5A"))
                        && (drl.paywaveRCP[0] & 0x04) != 0) {
                    limite = Long.parseLong(hex(drl.paywaveFloorLimit));
                }
            }
        }
        if (valor > limite) {
            tvr[3] |= (byte) 0x80;
        }
        final boolean online = valor > limite || data.isForceOnline == 1;
        tsi[0] |= 0x08;

        // cardholder verification: PIN
        final int tentativas = cartao.containsKey("9F17") ? cartao.get("9F17")[0] & 0xFF : 3;
        // The PIN never reaches the card: no VERIFY command is sent and the try counter is not
        // lowered. Under EMV, an offline PIN is checked by the card through VERIFY.
        Object senha = perguntar(SENHA, new Runnable() {
            @Override
            public void run() {
                listener.onCardHolderInputPin(new InputPwdInfo(online ? 1 : 0, tentativas));
            }
        });
        if (senha == null || !((boolean[]) senha)[1]) {
            return -210;
        }
        tsi[0] |= 0x40;
        if (((boolean[]) senha)[0]) {
            tvr[2] |= 0x08;
            assinatura = true;
        } else if (!online) {
            perguntar(AVISO, new Runnable() {
                @Override
                public void run() {
                    listener.onPrompt(2);
                }
            });
        }
        dados.put("95", tvr);
        dados.put("9B", tsi);

        if (picc) {
            perguntar(RETIRAR_CARTAO, new Runnable() {
                @Override
                public void run() {
                    listener.onRemoveCard();
                }
            });
        }
        // No GENERATE AC is sent: 9F27 is set here. Under EMV, a kernel takes the cryptogram
        // information data from the card's answer to that command.
        if (online) {
            dados.put("9F27", new byte[]{(byte) 0x80});
            aguardandoOnline = true;
            log("online");
            return 203;
        }
        dados.put("9F27", new byte[]{0x40});
        dados.put("8A", "Y1".getBytes());
        log("approved offline");
        return 201;
    }

    /**
     * Only records the host's answer. No second GENERATE AC or issuer script goes to the card, as
     * EMV completion would send.
     */
    public int emvProcessFlow2(byte onlineOk, byte[] rejCode, byte[] authCode, byte[] field55) {
        if (!aguardandoOnline) {
            return -1;
        }
        aguardandoOnline = false;
        colocar("8A", rejCode);
        colocar("89", authCode);
        if (field55 != null) {
            for (String[] tv : tlv(field55)) {
                dados.put(tv[0], hex(tv[1]));
            }
        }
        boolean aprovada = onlineOk == 1 && (rejCode == null || "00".equals(new String(rejCode)));
        log(aprovada ? "approved online" : "declined online");
        if (!aprovada) {
            dados.put("9F27", new byte[]{0x00});
            erroQpboc = picc ? 2 : 0;
            return -209;
        }
        dados.put("9F27", new byte[]{0x40});
        return 1;
    }

    // SELECT by AID: the FCI, empty when the card has no such application, null when the card doesn't answer
    private byte[] selecionar(byte[] aid) {
        byte[] apdu = new byte[6 + aid.length];
        apdu[1] = (byte) 0xA4;
        apdu[2] = 0x04;
        apdu[4] = (byte) aid.length;
        System.arraycopy(aid, 0, apdu, 5, aid.length);
        byte[] r = new byte[300];
        int[] rl = new int[1];
        int ret = picc ? Ddi.ddi_rf_exchange_apdu(apdu, apdu.length, r, rl, r.length)
                : Ddi.ddi_iccpsam_exchange_apdu(0, apdu, apdu.length, r, rl, r.length);
        if (ret != 0 || rl[0] < 2) {
            return null;
        }
        if (r[rl[0] - 2] != (byte) 0x90 || r[rl[0] - 1] != 0x00) {
            return new byte[0];
        }
        return Arrays.copyOf(r, rl[0] - 2);
    }

    private void colocar(String tag, byte[] value) {
        if (value != null) {
            dados.put(tag, value);
        }
    }

    // 12 ASCII digits -> 6 bytes BCD
    private static byte[] bcd(byte[] digitos) {
        return digitos == null ? null : hex(new String(digitos));
    }

    private static String valor(byte[] dados, String tag) {
        for (String[] tv : tlv(dados)) {
            if (tv[0].equals(tag)) {
                return tv[1];
            }
        }
        return null;
    }

    // the primitive objects of BER-TLV data, templates opened, as {tag, value} in hex
    private static List<String[]> tlv(byte[] d) {
        List<String[]> lista = new ArrayList<>();
        tlv(d, 0, d.length, lista);
        return lista;
    }

    private static void tlv(byte[] d, int pos, int fim, List<String[]> lista) {
        while (pos < fim) {
            if (d[pos] == 0x00 || d[pos] == (byte) 0xFF) {
                pos++;
                continue;
            }
            int inicio = pos;
            boolean construido = (d[pos] & 0x20) != 0;
            if ((d[pos++] & 0x1F) == 0x1F) {
                while (pos < fim && (d[pos++] & 0x80) != 0) {
                }
            }
            if (pos >= fim) {
                return;
            }
            String tag = hex(Arrays.copyOfRange(d, inicio, pos));
            int len = d[pos++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int i = 0; i < n && pos < fim; i++) {
                    len = (len << 8) | (d[pos++] & 0xFF);
                }
            }
            if (pos + len > fim) {
                return;
            }
            if (construido) {
                tlv(d, pos, pos + len, lista);
            } else {
                lista.add(new String[]{tag, hex(Arrays.copyOfRange(d, pos, pos + len))});
            }
            pos += len;
        }
    }

    private static String hex(byte[] b) {
        return ByteUtils.byteArray2HexString(b);
    }

    private static byte[] hex(String s) {
        return ByteUtils.hexString2ByteArray(s);
    }
}
