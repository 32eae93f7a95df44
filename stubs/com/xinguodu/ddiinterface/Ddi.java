// Stand-in for the POS terminal driver com.xinguodu.ddiinterface.Ddi (a native library on the device):
// a simulated reader with a contact slot (0) and PSAM slots (1..3), a contactless field and a magnetic
// stripe head. A test or example places cards with inserirCartao, aproximarCartao and passarCartao;
// the driver calls answer from those cards. Return codes: 0 ok, negative on failure.
package com.xinguodu.ddiinterface;

import com.xinguodu.ddiinterface.struct.StrAT24CXX;
import com.xinguodu.ddiinterface.struct.StrAT88CXX;
import com.xinguodu.ddiinterface.struct.StrAT88CXXReadEc;
import com.xinguodu.ddiinterface.struct.StrAT88CXXVerify;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604ReadRc;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604Verify;
import com.xinguodu.ddiinterface.struct.StrPiccAInfo;
import com.xinguodu.ddiinterface.struct.StrPiccBInfo;
import com.xinguodu.ddiinterface.struct.StrRfIdcApdu;
import com.xinguodu.ddiinterface.struct.StrSle4428;
import com.xinguodu.ddiinterface.struct.StrSle4442;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Ddi {

    // ==================== Simulated cards ====================

    /** A card: contact (ATR) or contactless (type A, type B, FeliCa); CPU cards answer APDUs for their applications. */
    public static class Cartao {
        static final int CONTATO = 0, TIPO_A = 1, TIPO_B = 2, FELICA = 3;
        final int tipo;
        byte[] atr;
        byte[] uid;
        byte sak;
        byte[] atqa;
        byte[] ats;
        byte[] atqb;
        byte[] attrResp;
        byte[] codigoSistema;
        final Map<String, byte[]> aplicacoes = new HashMap<>();

        private Cartao(int tipo) {
            this.tipo = tipo;
        }

        public static Cartao contato(byte[] atr) {
            Cartao c = new Cartao(CONTATO);
            c.atr = atr;
            return c;
        }

        /** SAK 0x20 is an ISO 14443-4 (CPU) card; other SAKs are memory cards (Mifare...). */
        public static Cartao tipoA(byte[] uid, byte sak, byte[] atqa, byte[] ats) {
            Cartao c = new Cartao(TIPO_A);
            c.uid = uid;
            c.sak = sak;
            c.atqa = atqa;
            c.ats = ats;
            return c;
        }

        /** ATQB = 0x50, PUPI (4 bytes, the UID), application data, protocol info. */
        public static Cartao tipoB(byte[] atqb, byte[] attrResp) {
            Cartao c = new Cartao(TIPO_B);
            c.atqb = atqb;
            c.attrResp = attrResp;
            c.uid = Arrays.copyOfRange(atqb, 1, 5);
            return c;
        }

        public static Cartao felica(byte[] idm, byte[] codigoSistema) {
            Cartao c = new Cartao(FELICA);
            c.uid = idm;
            c.codigoSistema = codigoSistema;
            return c;
        }

        /** A memory card for the contact slot (chip "AT88SC102", "SLE4442", "AT24C02"...), see "Memory cards" below. */
        public static Cartao memoria(String chip, int tamanho, byte[] codigo) {
            return new CartaoMemoria(chip, tamanho, codigo);
        }

        /** An application the card selects by its AID, answering with its FCI. */
        public Cartao comAplicacao(byte[] aid, byte[] fci) {
            aplicacoes.put(Arrays.toString(aid), fci);
            return this;
        }

        boolean isCpu() {
            return tipo == CONTATO || tipo == TIPO_B || (tipo == TIPO_A && sak == 0x20);
        }

        // ISO 7816-4 response (data + SW1 SW2) to a command APDU
        byte[] responder(byte[] apdu, int len) {
            if (len < 4) {
                return sw(null, 0x6700);
            }
            boolean temLe = false;
            int le = 0;
            byte[] dados = new byte[0];
            if (len == 5) {
                temLe = true;
                le = apdu[4] & 0xFF;
            } else if (len > 5) {
                int lc = apdu[4] & 0xFF;
                if (len != 5 + lc && len != 6 + lc) {
                    return sw(null, 0x6700);
                }
                dados = Arrays.copyOfRange(apdu, 5, 5 + lc);
                if (len == 6 + lc) {
                    temLe = true;
                    le = apdu[5 + lc] & 0xFF;
                }
            }
            if ((apdu[0] & 0xFC) != 0x00 && (apdu[0] & 0xFC) != 0x80) {
                return sw(null, 0x6E00);
            }
            if (apdu[1] != (byte) 0xA4) {
                return sw(null, 0x6D00);
            }
            if (apdu[2] != 0x04) {
                return sw(null, 0x6A86);
            }
            byte[] fci = aplicacoes.get(Arrays.toString(dados));
            if (fci == null) {
                return sw(null, 0x6A82);
            }
            // without Le the command expects no data back
            return sw(temLe ? Arrays.copyOf(fci, Math.min(fci.length, le == 0 ? 256 : le)) : null, 0x9000);
        }

        private static byte[] sw(byte[] dados, int sw) {
            int n = dados == null ? 0 : dados.length;
            byte[] r = dados == null ? new byte[2] : Arrays.copyOf(dados, n + 2);
            r[n] = (byte) (sw >> 8);
            r[n + 1] = (byte) sw;
            return r;
        }
    }

    private static final Cartao[] cartoesIcc = new Cartao[4];
    private static final boolean[] iccAberto = new boolean[4];
    private static final boolean[] iccLigado = new boolean[4];
    private static final int[] etu = new int[4];
    private static Cartao cartaoRf;
    private static boolean rfAberto;
    private static int tiposRf;           // poll order of the field: 0x01 type A, 0x02 type B, 0x04 FeliCa; 0 = off
    private static boolean rfAtivo;
    private static byte[] felicaCodigoSistema;
    private static byte felicaCodigoRequisicao;
    private static boolean magAberto;
    private static boolean magBruto;
    private static String[] trilhas;

    /** Inserts a card into slot 0 (ICC) or 1..3 (PSAM); null takes it out. */
    public static synchronized void inserirCartao(int slot, Cartao cartao) {
        cartoesIcc[slot] = cartao;
        iccLigado[slot] = false;
    }

    public static synchronized void removerCartao(int slot) {
        inserirCartao(slot, null);
    }

    /** Puts a contactless card in the field; null takes it away. */
    public static synchronized void aproximarCartao(Cartao cartao) {
        cartaoRf = cartao;
        rfAtivo = false;
    }

    public static synchronized void afastarCartao() {
        aproximarCartao(null);
    }

    /** Swipes a magnetic card (tracks without sentinels, null for an empty track); the head keeps it until read. */
    public static synchronized void passarCartao(String tk1, String tk2, String tk3) {
        trilhas = new String[]{tk1, tk2, tk3};
    }

    /** ETU last set on a contact slot. */
    public static synchronized int etu(int slot) {
        return etu[slot];
    }

    /** Takes every card away and closes everything. */
    public static synchronized void reiniciar() {
        for (int i = 0; i < 4; i++) {
            cartoesIcc[i] = null;
            iccAberto[i] = iccLigado[i] = false;
            etu[i] = 0;
        }
        cartaoRf = null;
        rfAberto = rfAtivo = magAberto = magBruto = false;
        tiposRf = 0;
        felicaCodigoSistema = null;
        trilhas = null;
    }

    private static int devolver(byte[] resposta, byte[] rapdu, int[] rapduLen, int rapduSize) {
        if (resposta.length > rapduSize) {
            return -1;
        }
        System.arraycopy(resposta, 0, rapdu, 0, resposta.length);
        rapduLen[0] = resposta.length;
        return 0;
    }

    // ==================== ICC / PSAM ====================

    public static synchronized int ddi_iccpsam_open(int slot) {
        if (slot < 0 || slot > 3) {
            return -1;
        }
        iccAberto[slot] = true;
        return 0;
    }

    public static synchronized int ddi_iccpsam_close(int slot) {
        if (slot < 0 || slot > 3) {
            return -1;
        }
        iccAberto[slot] = iccLigado[slot] = false;
        return 0;
    }

    /** atr[0] = ATR length, the ATR from atr[1]. */
    public static synchronized int ddi_iccpsam_poweron(int slot, byte[] atr) {
        if (slot < 0 || slot > 3 || !iccAberto[slot] || cartoesIcc[slot] == null) {
            return -1;
        }
        byte[] cardAtr = cartoesIcc[slot].atr;
        atr[0] = (byte) cardAtr.length;
        System.arraycopy(cardAtr, 0, atr, 1, cardAtr.length);
        iccLigado[slot] = true;
        return 0;
    }

    public static synchronized int ddi_iccpsam_poweroff(int slot) {
        if (slot < 0 || slot > 3) {
            return -1;
        }
        iccLigado[slot] = false;
        return 0;
    }

    /** 0 slot closed, 1 no card, 2 card present, 3 card powered. */
    public static synchronized int ddi_iccpsam_get_status(int slot) {
        if (slot < 0 || slot > 3) {
            return -1;
        }
        if (!iccAberto[slot]) {
            return 0;
        }
        if (cartoesIcc[slot] == null) {
            return 1;
        }
        return iccLigado[slot] ? 3 : 2;
    }

    public static synchronized int ddi_iccpsam_exchange_apdu(int slot, byte[] capdu, int capduLen, byte[] rapdu,
                                                             int[] rapduLen, int rapduSize) {
        if (slot < 0 || slot > 3 || !iccLigado[slot] || cartoesIcc[slot] == null) {
            return -1;
        }
        return devolver(cartoesIcc[slot].responder(capdu, capduLen), rapdu, rapduLen, rapduSize);
    }

    public static synchronized int ddi_iccpsam_ioctl_etud(byte slot, byte value) {
        if (slot < 0 || slot > 3 || !iccAberto[slot]) {
            return -1;
        }
        etu[slot] = value & 0xFF;
        return 0;
    }

    // ==================== Contactless (RF) ====================

    // the card in the field if the field polls its type (a FeliCa card also needs the system code set, FFFF = any)
    private static Cartao cartaoNoCampo() {
        if (!rfAberto || cartaoRf == null) {
            return null;
        }
        switch (cartaoRf.tipo) {
            case Cartao.TIPO_A:
                return (tiposRf & 0x01) != 0 ? cartaoRf : null;
            case Cartao.TIPO_B:
                return (tiposRf & 0x02) != 0 ? cartaoRf : null;
            case Cartao.FELICA:
                boolean codigo = felicaCodigoSistema == null
                        || Arrays.equals(felicaCodigoSistema, cartaoRf.codigoSistema)
                        || Arrays.equals(felicaCodigoSistema, new byte[]{(byte) 0xFF, (byte) 0xFF});
                return (tiposRf & 0x04) != 0 && codigo ? cartaoRf : null;
            default:
                return null;
        }
    }

    public static synchronized int ddi_rf_open() {
        rfAberto = true;
        return 0;
    }

    public static synchronized int ddi_rf_close() {
        rfAberto = rfAtivo = false;
        tiposRf = 0;
        return 0;
    }

    public static synchronized int ddi_rf_poweron(byte typeOrder) {
        if (!rfAberto) {
            return -1;
        }
        tiposRf = typeOrder;
        return 0;
    }

    public static synchronized int ddi_rf_poweroff() {
        tiposRf = 0;
        rfAtivo = false;
        return 0;
    }

    /** 0 field off, 1 no card, 3 type A CPU, 4 type B CPU, 5 type A memory card, 7 FeliCa; a CPU card found is activated. */
    public static synchronized int ddi_rf_get_status() {
        if (!rfAberto || tiposRf == 0) {
            return 0;
        }
        Cartao c = cartaoNoCampo();
        if (c == null) {
            rfAtivo = false;
            return 1;
        }
        if (c.isCpu()) {
            rfAtivo = true;
        }
        switch (c.tipo) {
            case Cartao.TIPO_B:
                return 4;
            case Cartao.FELICA:
                return 7;
            default:
                return c.isCpu() ? 3 : 5;
        }
    }

    public static synchronized int ddi_rf_activate() {
        Cartao c = cartaoNoCampo();
        if (c == null || !c.isCpu()) {
            return -1;
        }
        rfAtivo = true;
        return 0;
    }

    /** Deactivates the card in the field. */
    public static synchronized int ddi_rf_remove() {
        if (!rfAberto) {
            return -1;
        }
        rfAtivo = false;
        return 0;
    }

    public static synchronized int ddi_rf_exchange_apdu(byte[] capdu, int capduLen, byte[] rapdu, int[] rapduLen,
                                                        int rapduSize) {
        Cartao c = cartaoNoCampo();
        if (c == null || !rfAtivo) {
            return -1;
        }
        return devolver(c.responder(capdu, capduLen), rapdu, rapduLen, rapduSize);
    }

    public static synchronized int ddi_rf_ioctl_Sak(byte[] sak) {
        Cartao c = cartaoNoCampo();
        if (c == null || c.tipo != Cartao.TIPO_A) {
            return -1;
        }
        sak[0] = c.sak;
        return 0;
    }

    /** uid[0] = UID length, the UID from uid[1]. */
    public static synchronized int ddi_rf_ioctl_Uid(byte[] uid) {
        Cartao c = cartaoNoCampo();
        if (c == null) {
            return -1;
        }
        uid[0] = (byte) c.uid.length;
        System.arraycopy(c.uid, 0, uid, 1, c.uid.length);
        return 0;
    }

    public static synchronized int ddi_rf_ioctl_picc_info(StrPiccAInfo info) {
        Cartao c = cartaoNoCampo();
        if (c == null || c.tipo != Cartao.TIPO_A) {
            return -1;
        }
        info.setUid(c.uid);
        info.setSak(c.sak);
        info.setAtqa(c.atqa);
        if (c.ats != null) {
            info.setAts(c.ats);
        }
        return 0;
    }

    public static synchronized int ddi_rf_ioctl_picc_info(StrPiccBInfo info) {
        Cartao c = cartaoNoCampo();
        if (c == null || c.tipo != Cartao.TIPO_B) {
            return -1;
        }
        info.setAtqb(c.atqb);
        if (c.attrResp != null) {
            info.setAttr_rsp(c.attrResp);
        }
        return 0;
    }

    /** APDU to an identity card (type B) in the field. */
    public static synchronized int ddi_rf_ioctl_idc_apdu(StrRfIdcApdu in, StrRfIdcApdu out) {
        Cartao c = cartaoNoCampo();
        if (c == null || c.tipo != Cartao.TIPO_B || !rfAtivo) {
            return -1;
        }
        byte[] resposta = c.responder(in.getApdu(), in.getLen());
        out.setLen(resposta.length);
        out.setApdu(resposta);
        return 0;
    }

    public static synchronized int ddi_rf_iotrl_felica_set_syscode(byte[] systemCode) {
        felicaCodigoSistema = systemCode.clone();
        return 0;
    }

    public static synchronized int ddi_rf_iotrl_felica_set_reqcode(byte requestCode) {
        felicaCodigoRequisicao = requestCode;
        return 0;
    }

    // ==================== Magnetic stripe ====================

    public static synchronized int ddi_mag_open() {
        magAberto = true;
        return 0;
    }

    public static synchronized int ddi_mag_close() {
        magAberto = false;
        return 0;
    }

    /** cmd 0x15: raw track data (with start and end sentinels) when in[0] is 1. */
    public static synchronized int ddi_mag_ioctl_for_java(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        if (cmd != 0x15 || inLen < 1) {
            return -1;
        }
        magBruto = in[0] != 0;
        outLen[0] = 0;
        return 0;
    }

    /** Tracks of the card swiped, zero-terminated ASCII; returns the tracks read (bit 0 track 1 ... bit 2 track 3), 0 none. */
    public static synchronized int ddi_mag_read(byte[] tk1, byte[] tk2, byte[] tk3) {
        if (!magAberto || trilhas == null) {
            return 0;
        }
        byte[][] saida = {tk1, tk2, tk3};
        int lidas = 0;
        for (int i = 0; i < 3; i++) {
            Arrays.fill(saida[i], (byte) 0);
            if (trilhas[i] != null) {
                String t = magBruto ? (i == 0 ? "%" : ";") + trilhas[i] + "?" : trilhas[i];
                System.arraycopy(t.getBytes(), 0, saida[i], 0, t.length());
                lidas |= 1 << i;
            }
        }
        trilhas = null;
        return lidas;
    }

    // ==================== Memory cards ====================
    // A memory card sits in the contact slot (0); these calls take no slot. Each zone (zone id, area, protect
    // flag; AT24Cxx have one) holds tamanho bytes, erased (0xFF) at first. A reset powers the card on (AT24Cxx
    // need none) and memory_poweroff off. A wrong security code spends an attempt; a right one gives back all
    // attempts (3 SLE4442, 8 SLE4428, 4 others) and lets updatesc change the code until the next reset.

    static class CartaoMemoria extends Cartao {
        final String chip;
        final int tamanho;
        byte[] codigo;
        final int maxTentativas;
        int tentativas;
        boolean verificado;
        final Map<Integer, byte[]> zonas = new HashMap<>();

        CartaoMemoria(String chip, int tamanho, byte[] codigo) {
            super(4);
            this.chip = chip;
            this.tamanho = tamanho;
            this.codigo = codigo;
            maxTentativas = tentativas = chip.equals("SLE4442") ? 3 : chip.equals("SLE4428") ? 8 : 4;
        }

        byte[] zona(int zona) {
            byte[] z = zonas.get(zona);
            if (z == null) {
                z = new byte[tamanho];
                Arrays.fill(z, (byte) 0xFF);
                zonas.put(zona, z);
            }
            return z;
        }
    }

    // chips by the driver's type number; the AT88SCXX reset numbers them from 0, its other calls from 1
    private static final String[] IS23SC1604 = {"AT88SC101", "AT88SC102", "IS23SC1604"};
    private static final String[] AT88SCXX = {null, "AT88SC153", "AT88SC1608"};
    private static final String[] AT24CXX = {"AT24C01", "AT24C02", "AT24C04", "AT24C08", "AT24C16", "AT24C32", "AT24C64"};

    private static String chip(String[] familia, int tipo) {
        return tipo >= 0 && tipo < familia.length ? familia[tipo] : null;
    }

    // the memory card of that chip in the contact slot, if powered on
    private static CartaoMemoria memoria(String chip) {
        Cartao c = cartoesIcc[0];
        if (!(c instanceof CartaoMemoria) || !((CartaoMemoria) c).chip.equals(chip)) {
            return null;
        }
        return iccLigado[0] || chip.startsWith("AT24C") ? (CartaoMemoria) c : null;
    }

    private static int ligar(String... chips) {
        Cartao c = cartoesIcc[0];
        if (!(c instanceof CartaoMemoria) || !Arrays.asList(chips).contains(((CartaoMemoria) c).chip)) {
            return -1;
        }
        ((CartaoMemoria) c).verificado = false;
        iccLigado[0] = true;
        return 0;
    }

    private static int ler(CartaoMemoria c, int zona, int addr, int le, byte[] out, int[] outLen) {
        if (c == null || addr < 0 || le < 0 || addr + le > c.tamanho || le > out.length) {
            return -1;
        }
        System.arraycopy(c.zona(zona), addr, out, 0, le);
        outLen[0] = le;
        return 0;
    }

    private static int gravar(CartaoMemoria c, int zona, int addr, byte[] dados, int len) {
        if (c == null || dados == null || len < 0 || len > dados.length || addr < 0 || addr + len > c.tamanho) {
            return -1;
        }
        System.arraycopy(dados, 0, c.zona(zona), addr, len);
        return 0;
    }

    private static int verificar(CartaoMemoria c, byte[] codigo, int[] tentativas) {
        if (c == null || c.codigo == null) {
            return -1;
        }
        c.verificado = c.tentativas > 0 && Arrays.equals(codigo, c.codigo);
        c.tentativas = c.verificado ? c.maxTentativas : Math.max(0, c.tentativas - 1);
        tentativas[0] = c.tentativas;
        return c.verificado ? 0 : -1;
    }

    private static int contador(CartaoMemoria c, int[] count) {
        if (c == null || c.codigo == null) {
            return -1;
        }
        count[0] = c.tentativas;
        return 0;
    }

    private static int trocarCodigo(CartaoMemoria c, byte[] codigo) {
        if (c == null || !c.verificado || codigo == null) {
            return -1;
        }
        c.codigo = codigo.clone();
        return 0;
    }

    public static synchronized int ddi_iccpsam_ioctl_IS23SC1604_reset() {
        return ligar(IS23SC1604);
    }

    public static synchronized int ddi_iccpsam_ioctl_AT88SCXX_reset(byte type) {
        return ligar(chip(AT88SCXX, type + 1));
    }

    public static synchronized int ddi_iccpsam_ioctl_sle4428_reset() {
        return ligar("SLE4428");
    }

    public static synchronized int ddi_iccpsam_ioctl_sle4442_reset() {
        return ligar("SLE4442");
    }

    public static synchronized int ddi_iccpsam_ioctl_memory_poweroff() {
        iccLigado[0] = false;
        return 0;
    }

    /** out gets le bytes from addr of the zone; outLen[0] = bytes read. */
    public static synchronized int ddi_iccpsam_ioctl_IS23SC1604_read(StrIs23sc1604 s, byte[] out, int[] outLen) {
        return ler(memoria(chip(IS23SC1604, s.getType())), s.getZoneId(), s.getAddr(), s.getLe(), out, outLen);
    }

    public static synchronized int ddi_iccpsam_ioctl_AT88SCXX_read(StrAT88CXX s, byte[] out, int[] outLen) {
        return ler(memoria(chip(AT88SCXX, s.getType())), s.getZone(), s.getAddr(), s.getLe(), out, outLen);
    }

    public static synchronized int ddi_iccpsam_ioctl_sle4428_read(StrSle4428 s, byte[] out, int[] outLen) {
        return ler(memoria("SLE4428"), s.getProtect(), s.getAddr(), s.getLe(), out, outLen);
    }

    public static synchronized int ddi_iccpsam_ioctl_sle4442_read(StrSle4442 s, byte[] out, int[] outLen) {
        return ler(memoria("SLE4442"), s.getArea(), s.getAddr(), s.getLe(), out, outLen);
    }

    public static synchronized int ddi_iccpsam_ioctl_AT24CXX_read(StrAT24CXX s, byte[] out, int[] outLen) {
        return ler(memoria(chip(AT24CXX, s.getType())), 0, s.getAddr(), s.getLe(), out, outLen);
    }

    public static synchronized int ddi_iccpsam_ioctl_IS23SC1604_write(StrIs23sc1604 s, byte[] data, int len) {
        return gravar(memoria(chip(IS23SC1604, s.getType())), s.getZoneId(), s.getAddr(), data, len);
    }

    public static synchronized int ddi_iccpsam_ioctl_AT88SCXX_write(StrAT88CXX s, byte[] data, int len) {
        return gravar(memoria(chip(AT88SCXX, s.getType())), s.getZone(), s.getAddr(), data, len);
    }

    public static synchronized int ddi_iccpsam_ioctl_sle4428_write(StrSle4428 s, byte[] data, int len) {
        return gravar(memoria("SLE4428"), s.getProtect(), s.getAddr(), data, len);
    }

    public static synchronized int ddi_iccpsam_ioctl_sle4442_write(StrSle4442 s, byte[] data, int len) {
        return gravar(memoria("SLE4442"), s.getArea(), s.getAddr(), data, len);
    }

    public static synchronized int ddi_iccpsam_ioctl_AT24CXX_write(StrAT24CXX s, byte[] data, int len) {
        return gravar(memoria(chip(AT24CXX, s.getType())), 0, s.getAddr(), data, len);
    }

    /** Sets le bytes from addr of the zone back to 0xFF. */
    public static synchronized int ddi_iccpsam_ioctl_IS23SC1604_erase(StrIs23sc1604 s) {
        byte[] apagados = new byte[Math.max(s.getLe(), 0)];
        Arrays.fill(apagados, (byte) 0xFF);
        return gravar(memoria(chip(IS23SC1604, s.getType())), s.getZoneId(), s.getAddr(), apagados, apagados.length);
    }

    /** attempts[0] = attempts left, also when the code is wrong (-1). */
    public static synchronized int ddi_iccpsam_ioctl_IS23SC1604_verify(StrIs23sc1604Verify s, int[] attempts) {
        return verificar(memoria(chip(IS23SC1604, s.getType())), s.getKey(), attempts);
    }

    public static synchronized int ddi_iccpsam_ioctl_AT88SCXX_verify(StrAT88CXXVerify s, int[] attempts) {
        return verificar(memoria(chip(AT88SCXX, s.getType())), s.getKey(), attempts);
    }

    public static synchronized int ddi_iccpsam_ioctl_sle4428_verify(byte[] pwd, int[] attempts) {
        return verificar(memoria("SLE4428"), pwd, attempts);
    }

    public static synchronized int ddi_iccpsam_ioctl_sle4442_verify(byte[] pwd, int[] attempts) {
        return verificar(memoria("SLE4442"), pwd, attempts);
    }

    /** count[0] = the error counter: attempts left. */
    public static synchronized int ddi_iccpsam_ioctl_IS23SC1604_readec(StrIs23sc1604ReadRc s, int[] count) {
        return contador(memoria(chip(IS23SC1604, s.getType())), count);
    }

    public static synchronized int ddi_iccpsam_ioctl_AT88SCXX_readec(StrAT88CXXReadEc s, int[] count) {
        return contador(memoria(chip(AT88SCXX, s.getType())), count);
    }

    public static synchronized int ddi_iccpsam_ioctl_sle4428_readec(int[] count) {
        return contador(memoria("SLE4428"), count);
    }

    public static synchronized int ddi_iccpsam_ioctl_sle4442_readec(int[] count) {
        return contador(memoria("SLE4442"), count);
    }

    /** New security code, after the present one was verified. */
    public static synchronized int ddi_iccpsam_ioctl_IS23SC1604_updatesc(StrIs23sc1604Verify s) {
        return trocarCodigo(memoria(chip(IS23SC1604, s.getType())), s.getKey());
    }

    public static synchronized int ddi_iccpsam_ioctl_AT88SCXX_updatesc(StrAT88CXXVerify s) {
        return trocarCodigo(memoria(chip(AT88SCXX, s.getType())), s.getKey());
    }

    public static synchronized int ddi_iccpsam_ioctl_sle4428_updatesc(byte[] pwd) {
        return trocarCodigo(memoria("SLE4428"), pwd);
    }

    public static synchronized int ddi_iccpsam_ioctl_sle4442_updatesc(byte[] pwd) {
        return trocarCodigo(memoria("SLE4442"), pwd);
    }

    // ==================== System / EMV ====================

    private static int tempoLimite = 30000;

    /** Time limit (ms) of the driver's waits; the EMV kernel waits for an answer at most this long. */
    public static synchronized int ddi_sys_set_timeout(int ms) {
        tempoLimite = ms;
        return 0;
    }

    public static synchronized int ddi_sys_get_timeout() {
        return tempoLimite;
    }

    // ==================== Thermal printer ====================

    // false: a firmware without the adjust-spacing print call, as older terminals have
    private static volatile boolean impressoraAjustaEspacamento = true;

    /** Simulates a printer firmware with (true, the start) or without (false) the adjust-spacing print call. */
    public static void impressoraComAjusteEspacamento(boolean tem) {
        impressoraAjustaEspacamento = tem;
    }

    /** Prints a 1-bit BMP of any height; 0 ok, -1 when the buffer holds no 1-bit BMP of len bytes. */
    public static synchronized int ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(byte[] bmp, int len) {
        if (!impressoraAjustaEspacamento) {
            throw new UnsatisfiedLinkError("ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing");
        }
        if (bmp == null || len < 62 || len > bmp.length || bmp[0] != 'B' || bmp[1] != 'M' || bmp[28] != 1) {
            return -1;
        }
        int tamanho = (bmp[2] & 0xFF) | (bmp[3] & 0xFF) << 8 | (bmp[4] & 0xFF) << 16 | (bmp[5] & 0xFF) << 24;
        return tamanho <= len ? 0 : -1;
    }
}
