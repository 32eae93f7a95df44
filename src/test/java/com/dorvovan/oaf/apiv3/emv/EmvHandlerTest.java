/*
 * Runs EmvHandler transactions and configuration calls against simulated Ddi cards. Each flow test
 * puts a card with one or more applications into Ddi, loads matching AIDs, opens the slot and
 * starts a flow. The handler then calls ouvinte on its own thread; ouvinte answers most steps at
 * once and pushes the rest to eventos, along with onOnlineProc and each onFinish result code.
 * proximo reads the next event; for a result code it waits for the handler to turn the card off,
 * so a second flow in the same test reopens the slot first.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.card.slot.SlotStateRegistry;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.xinguodu.ddiinterface.Ddi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.ICC1;
import static com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.RF;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EmvHandlerTest {
    private static final String AID1 = "A0000003330101", AID2 = "A0000003330102", AID3 = "A0000003330103";
    private static final String TRACK2 = "6225880112345678D2512201123456789F";
    private static final byte[] ATR = ByteUtils.hexString2ByteArray("3B6800000073C84013009000");
    private DeviceEngine engine;
    private CardReader reader;
    private EmvHandler emv;
    /**
     * Holds the events the test waits on: strings for steps left unanswered, and Integer result
     * codes from onFinish.
     */
    private final BlockingQueue<Object> eventos = new LinkedBlockingQueue<>();
    /**
     * Records in order the steps the handler went through. It is synchronized because the
     * callbacks run on the handler's thread.
     */
    private final List<String> passos = Collections.synchronizedList(new ArrayList<String>());
    private volatile CardInfoEntity cartao;
    private volatile List<String> nomes;
    private volatile EmvProcessResultEntity resultado;
    /**
     * When responderSenha is false, the PIN step is pushed to eventos instead of answered.
     * ignorarSenha is the first argument of the PIN answer, and confirmarSelecao is the answer
     * given after final selection.
     */
    private volatile boolean responderSenha = true;
    private volatile boolean ignorarSenha;
    private volatile boolean confirmarSelecao = true;
    // the step ("selecao", "aviso" or "retirar") left unanswered, given to eventos instead
    private volatile String semResposta;

    private final OnEmvProcessListener ouvinte = new OnEmvProcessListener() {
        public void onRequestAmount() {
            emv.onSetRequestAmountResponse("1");
        }

        public void onSelApp(List<String> names, List<CandidateAppInfoEntity> apps, boolean first) {
            passos.add("app");
            nomes = names;
            // Index 1 picks the second name offered, CREDITO, which is why AID2 ends up selected
            // in transacaoOffline.
            emv.onSetSelAppResponse(1);
        }

        public void onConfirmEcSwitch() {
            emv.onSetConfirmEcSwitchResponse(false);
        }

        public void onConfirmCardNo(CardInfoEntity info) {
            passos.add("cartao");
            cartao = info;
            emv.onSetConfirmCardNoResponse(true);
        }

        public void onCardHolderInputPin(boolean plain, int tries) {
            passos.add(plain ? "senha offline" : "senha online");
            if (responderSenha) {
                emv.onSetPinInputResponse(ignorarSenha, true);
            } else {
                eventos.add("senha");
            }
        }

        public void onCertVerify(String name, String no) {
            emv.onSetCertVerifyResponse(true);
        }

        public void onOnlineProc() {
            // The online step is never answered here; the tests reply through
            // onSetOnlineProcResponse.
            eventos.add("online");
        }

        public void onReadCardAgain() {
            emv.onSetReadCardAgainResponse(true);
        }

        public void onAfterFinalSelectedApp() {
            if ("selecao".equals(semResposta)) {
                eventos.add("selecao");
            } else {
                emv.onSetAfterFinalSelectedAppResponse(confirmarSelecao);
            }
        }

        public void onFinish(int retCode, EmvProcessResultEntity result) {
            // resultado is written before the code is queued, so it is already set when the test
            // sees the code.
            resultado = result;
            eventos.add(retCode);
        }

        public void onPrompt(PromptEnum prompt) {
            passos.add(prompt.name());
            if ("aviso".equals(semResposta)) {
                eventos.add("aviso");
            } else {
                emv.onSetPromptResponse(true);
            }
        }

        public void onRemoveCard() {
            passos.add("retirar");
            if ("retirar".equals(semResposta)) {
                eventos.add("retirar");
            } else {
                emv.onSetRemoveCardResponse();
            }
        }
    };

    @Before
    public void setUp() {
        Ddi.reiniciar();
        // SlotStateRegistry is a singleton that outlives each test, and proximo reads it, so both
        // slots start inactive.
        SlotStateRegistry.getInstance().setActive(ICC1, false);
        SlotStateRegistry.getInstance().setActive(RF, false);
        engine = new DeviceEngine(RuntimeEnvironment.getApplication());
        reader = engine.getCardReader();
        emv = engine.getEmvHandler("teste");
        // Clears the AIDs and CAPKs reached by the plain methods and those reached by the new*
        // methods, so no configuration carries over between tests.
        emv.delAllAid();
        emv.newDelAllAid();
        emv.delAllCapk();
        emv.newDelAllCapk();
    }

    private static String tlv(String tag, String value) {
        // TlvUtils.getTLVData builds tag, length and value. The result is kept as hex so that TLVs
        // can be nested by concatenating strings.
        return ByteUtils.byteArray2HexString(TlvUtils.getTLVData(tag, ByteUtils.hexString2ByteArray(value)));
    }

    private static byte[] hex(String s) {
        return ByteUtils.hexString2ByteArray(s);
    }

    private static byte[] fci(String aid, String label, String data) {
        // Builds an FCI template 6F holding the DF name 84 and a proprietary template A5. A5 holds
        // the label 50 and the issuer data BF0C, which carries the card's data objects.
        return hex(tlv("6F", tlv("84", aid) + tlv("A5", tlv("50", ByteUtils.byteArray2HexString(label.getBytes()))
                + tlv("BF0C", data))));
    }

    private static String aid(String aid, int floorLimit) {
        // Builds an AID entry as 9F06 plus a 4-byte 9F1B floor limit; for example, 10000 becomes
        // 00002710.
        return tlv("9F06", aid) + tlv("9F1B", String.format("%08X", floorLimit));
    }

    // a contact card with two applications, both configured
    private void cartaoDeContato(int floorLimit) {
        Ddi.inserirCartao(0, Ddi.Cartao.contato(ATR)
                .comAplicacao(hex(AID1), fci(AID1, "DEBITO", tlv("57", TRACK2)))
                .comAplicacao(hex(AID2), fci(AID2, "CREDITO", tlv("57", TRACK2) + tlv("5A", "6225880112345678"))));
        assertEquals(0, emv.setAidParaList(Arrays.asList(aid(AID1, floorLimit), aid(AID2, floorLimit))));
        reader.open(ICC1);
    }

    private static EmvTransDataEntity transacao(EmvChannelTypeEnum canal, String valor) {
        EmvTransDataEntity t = new EmvTransDataEntity();
        t.setChannelType(canal);
        // FULL selects the complete flow; quickPass replaces it with QPASS.
        t.setProcType(EmvTransFlowEnum.FULL);
        t.setTransAmt(valor);
        t.setTransDate("250101");
        t.setTransTime("120000");
        return t;
    }

    // the next event; after onFinish, once the handler has turned the card off
    private Object proximo() throws InterruptedException {
        Object evento = eventos.poll(5, TimeUnit.SECONDS);
        // Waits only after a result code, at most 200 x 10 ms = 2 s, until both ICC1 and RF are
        // inactive. The event is returned either way.
        for (int i = 0; evento instanceof Integer && i < 200 && (SlotStateRegistry.getInstance().isActive(ICC1)
                || SlotStateRegistry.getInstance().isActive(RF)); i++) {
            Thread.sleep(10);
        }
        return evento;
    }

    @Test
    public void transacaoOffline() throws Exception {
        cartaoDeContato(10000);
        assertEquals(0, emv.emvProcess(transacao(EmvChannelTypeEnum.FROM_ICC, "5000"), ouvinte));
        // The amount of 5000 is under the floor limit of 10000, so the card approves offline. The
        // flow ends with -8007, the code filterResult gives for kernel results 201 and 211.
        assertEquals(-8007, proximo());
        assertEquals(Arrays.asList("app", "cartao", "senha offline", "OFFLINE_PIN_CORRECT"), passos);
        // Names come in the order of the card's applications. The choice of index 1 shows up below
        // as AID2 in tags 84 and 9F06.
        assertEquals(Arrays.asList("DEBITO", "CREDITO"), nomes);
        // track 2 of the card confirmed
        assertEquals("6225880112345678", cartao.getCardNo());
        // tk2 is TRACK2 with its trailing F pad removed.
        assertEquals("6225880112345678D251220112345678" + "9", cartao.getTk2());
        assertEquals("2512", cartao.getExpiredDate());
        assertEquals("201", cartao.getServiceCode());
        assertTrue(cartao.isICC());
        assertEquals(Collections.singletonList(TRACK2), TlvUtils.decodingTLV(cartao.getTlvData(), "57"));
        assertEquals(Collections.singletonList(AID2), TlvUtils.decodingTLV(cartao.getTlvData(), "84"));
        assertArrayEquals(hex(AID2), emv.getTlv(hex("9F06"), EmvDataSourceEnum.FROM_KERNEL));
        // A 9F27 of 0x40 is the TC cryptogram type of an offline approval.
        assertArrayEquals(new byte[]{0x40}, emv.getTlv(hex("9F27"), EmvDataSourceEnum.FROM_KERNEL));
    }

    @Test
    public void transacaoOnlineAprovadaERecusada() throws Exception {
        cartaoDeContato(1000);
        emv.emvProcess(transacao(EmvChannelTypeEnum.FROM_ICC, "5000"), ouvinte);
        // The floor limit of 1000 is under 5000, so the flow goes online after an online PIN step.
        assertEquals("online", proximo());
        assertEquals(Arrays.asList("app", "cartao", "senha online"), passos);
        EmvOnlineResultEntity host = new EmvOnlineResultEntity();
        host.setRejCode("00");
        host.setAuthCode("123456");
        // Reject code 00 approves. The flow ends with 0, and tag 89 holds the authorisation code
        // as ASCII bytes.
        emv.onSetOnlineProcResponse(0, host);
        assertEquals(0, proximo());
        assertArrayEquals("123456".getBytes(), emv.getTlv(hex("89"), EmvDataSourceEnum.FROM_KERNEL));

        // The handler turned the card off at the end of the last flow, so the slot is opened
        // again.
        reader.open(ICC1);
        emv.emvProcess(transacao(EmvChannelTypeEnum.FROM_ICC, "5000"), ouvinte);
        assertEquals("online", proximo());
        host.setRejCode("05");
        emv.onSetOnlineProcResponse(0, host);
        // Reject code 05 declines, and the flow ends with -8021.
        assertEquals(-8021, proximo());
    }

    @Test
    public void cancelarEncerraCom8020() throws Exception {
        cartaoDeContato(10000);
        responderSenha = false;
        emv.emvProcess(transacao(EmvChannelTypeEnum.FROM_ICC, "5000"), ouvinte);
        // The PIN step is left waiting, and cancelling then ends the flow with -8020.
        assertEquals("senha", proximo());
        emv.emvProcessCancel();
        assertEquals(-8020, proximo());
    }

    @Test
    public void cancelarNaSelecaoFinalNoAvisoENaRetiradaEncerraCom8020() throws Exception {
        cartaoDeContato(10000);
        for (String passo : new String[]{"selecao", "aviso"}) {
            semResposta = passo;
            // Each pass reopens ICC1 because the previous flow turned the card off.
            reader.open(ICC1);
            emv.emvProcess(transacao(EmvChannelTypeEnum.FROM_ICC, "5000"), ouvinte);
            assertEquals(passo, proximo());
            emv.emvProcessCancel();
            assertEquals(passo, -8020, proximo());
        }
        // The remove-card step comes only in the contactless flow, so a type A card with the same
        // application is used.
        Ddi.aproximarCartao(Ddi.Cartao.tipoA(hex("04A1B2C3"), (byte) 0x20, hex("0400"), hex("0578807002"))
                .comAplicacao(hex(AID1), fci(AID1, "DEBITO", tlv("57", TRACK2))));
        reader.open(RF);
        semResposta = "retirar";
        emv.emvProcess(transacao(EmvChannelTypeEnum.FROM_PICC, "5000"), ouvinte);
        assertEquals("retirar", proximo());
        emv.emvProcessCancel();
        assertEquals(-8020, proximo());
    }

    @Test
    public void recusaAposSelecaoFinalEncerraCom8020() throws Exception {
        cartaoDeContato(10000);
        confirmarSelecao = false;
        emv.emvProcess(transacao(EmvChannelTypeEnum.FROM_ICC, "5000"), ouvinte);
        assertEquals(-8020, proximo());
        // Declining after final selection ends the flow before the card-number step, leaving only
        // app in passos.
        assertEquals(Collections.singletonList("app"), passos);
    }

    @Test
    public void semContatoComLimitesDinamicos() throws Exception {
        // the payWave floor limit of the card's program ID keeps it offline, over the AID's floor limit of 0
        Ddi.aproximarCartao(Ddi.Cartao.tipoA(hex("04A1B2C3"), (byte) 0x20, hex("0400"), hex("0578807002"))
                .comAplicacao(hex(AID1), fci(AID1, "DEBITO", tlv("57", TRACK2) + tlv("9F5A", "3101"))));
        // On its own, an AID floor limit of 0 would send every amount online.
        emv.newSetAidParaList(Collections.singletonList(hex(aid(AID1, 0))));
        DynamicReaderLimitEntity drl = new DynamicReaderLimitEntity();
        drl.setAppProgID(hex("3101"));
        drl.setReaderContactlessFloorLimit(hex("000000010000"));
        drl.setReaderContactlessTransLimit(hex("000000100000"));
        drl.setReaderCVMReqLimit(hex("000000010000"));
        drl.setReaderContactlessFloorLimitCheck(true);
        // An empty list is refused with -2. The list set just before stays in use, as the next
        // flow shows.
        assertEquals(0, emv.setDynamicReaderLimitList(Collections.singletonList(drl)));
        assertEquals(-2, emv.setDynamicReaderLimitList(new ArrayList<DynamicReaderLimitEntity>()));
        reader.open(RF);
        ignorarSenha = true;
        emv.emvProcess(transacao(EmvChannelTypeEnum.FROM_PICC, "5000"), ouvinte);
        assertEquals(-8007, proximo());
        // With only one application there is no app step. The flow asks for the card number, then
        // the offline PIN (answered with ignorarSenha set), then card removal, and it reports that
        // a signature is needed.
        assertEquals(Arrays.asList("cartao", "senha offline", "retirar"), passos);
        assertTrue(emv.getSignNeed());

        // without its floor limit check, the AID's floor limit of 0 takes it online
        drl.setReaderContactlessFloorLimitCheck(false);
        // The same entry is set again, this time with its check turned off.
        assertEquals(0, emv.setDynamicReaderLimitList(Collections.singletonList(drl)));
        reader.open(RF);
        emv.emvProcess(transacao(EmvChannelTypeEnum.FROM_PICC, "5000"), ouvinte);
        assertEquals("online", proximo());
    }

    @Test
    public void logDeCargaDeCartaoSemContato() throws Exception {
        Ddi.aproximarCartao(Ddi.Cartao.tipoA(hex("04A1B2C3"), (byte) 0x20, hex("0400"), hex("0578807002"))
                .comAplicacao(hex(AID3), fci(AID3, "EC", tlv("DF4F", "9A039F2103")
                        + tlv("DF61", "9F79000000001000000000002000250102083000"))));
        // Only AID3 is configured. The card's load-log format DF4F and record DF61 give the
        // after-balance read below.
        emv.setAidParaList(Collections.singletonList(aid(AID3, 0)));
        reader.open(RF);
        // Reading the load log uses the same listener and ends with onFinish code 0.
        emv.getEmvCardLoadLog(EmvChannelTypeEnum.FROM_PICC, ouvinte);
        assertEquals(0, proximo());
        assertEquals("000000002000", resultado.getEmvLoadLog().get(0).getAfter());
    }

    // a quick pass over the floor limit: UnionPay's (qPBOC) ends with its online result, any other goes online
    private void quickPass(String aid) {
        Ddi.aproximarCartao(Ddi.Cartao.tipoA(hex("04A1B2C3"), (byte) 0x20, hex("0400"), hex("0578807002"))
                .comAplicacao(hex(aid), fci(aid, "QUICK", tlv("57", TRACK2))));
        // A floor limit of 3000 against an amount of 9000 puts each quick pass over the limit.
        emv.newSetAidParaList(Collections.singletonList(hex(aid(aid, 3000))));
        reader.open(RF);
        EmvTransDataEntity t = transacao(EmvChannelTypeEnum.FROM_PICC, "9000");
        t.setProcType(EmvTransFlowEnum.QPASS);
        emv.emvProcess(t, ouvinte);
    }

    @Test
    public void quickPassOnlineSoForaDaUnionPay() throws Exception {
        quickPass(AID1);
        assertEquals(-8003, proximo());
        quickPass("A0000000031010");
        assertEquals("online", proximo());
    }

    /**
     * Every field of this AidEntity is set, so the getter-by-getter comparison below checks that
     * each one survives the round trip.
     */
    private static AidEntity aidEntity() {
        AidEntity a = new AidEntity();
        a.setAid(AID1);
        a.setAsi(1);
        a.setAppVerNum("0030");
        a.setTacDefault("D84000A800");
        a.setTacOnline("D84004F800");
        a.setTacDenial("0010000000");
        a.setFloorLimit(20000);
        a.setThreshold(500);
        a.setMaxTargetPercent(99);
        a.setTargetPercent(20);
        a.setDDOL("9F3704");
        a.setOnlinePinCap(1);
        a.setTransLimit(100000);
        a.setContactlessCvmLimit(30000);
        a.setContactlessTransLimit(200000);
        a.setContactlessFloorLimit(5000);
        return a;
    }

    /**
     * Every field of this CapkEntity is set; its RID matches the hex RID deleted later.
     */
    private static CapkEntity capkEntity(int idx) {
        CapkEntity c = new CapkEntity();
        c.setRid("A000000333");
        c.setCapkIdx(idx);
        c.setExpireDate("20301231");
        c.setHashInd(1);
        c.setArithInd(1);
        c.setModulus("C696034213D7D8546984579D1D0F0EA519CFF8DEFFC429354CF3A871A6F7183F");
        c.setExponent("03");
        c.setCheckSum("B0C2C6E2A6386933CD17C239496BF48C57E389164F2A");
        return c;
    }

    @Test
    public void configuracaoDeAidsECapks() throws Exception {
        // initTermConfig takes TLV bytes and refuses null with -2.
        assertEquals(0, emv.initTermConfig(hex(tlv("9F1A", "0076"))));
        assertEquals(-2, emv.initTermConfig(null));
        AidEntity a = aidEntity();
        // setAidParaList accepts AidEntity objects, TLV hex strings and TLV bytes in one list. Any
        // other element type makes it return -2.
        assertEquals(0, emv.setAidParaList(Arrays.asList(a, aid(AID2, 0), hex(aid(AID3, 0)))));
        assertEquals(-2, emv.setAidParaList(Collections.singletonList(1)));
        assertEquals(3, emv.getAidListNum());
        AidEntity lida = emv.getAidList().get(0);
        // Compares each getter declared by AidEntity itself, leaving out inherited ones such as
        // getClass, between the entity set and the one read back.
        for (Method m : AidEntity.class.getMethods()) {
            if (m.getName().startsWith("get") && m.getDeclaringClass() == AidEntity.class) {
                assertEquals(m.getName(), m.invoke(a), m.invoke(lida));
            }
        }
        assertTrue(emv.delOneAid(hex(AID2)));
        // A second delete of the same AID finds nothing and returns false.
        assertFalse(emv.delOneAid(hex(AID2)));
        assertEquals(2, emv.getAidListNum());
        emv.delAllAid();
        assertEquals(0, emv.getAidListNum());
        // After delAllAid, newSetAidParaList adds one AID, and newGetAidListNum counts it.
        assertEquals(0, emv.newSetAidParaList(Collections.singletonList(a)));
        assertEquals(1, emv.newGetAidListNum());
        assertEquals(AID1, emv.newGetAidList().get(0).getAid());
        assertTrue(emv.newDelOneAid(hex(AID1)));
        assertEquals(0, emv.newGetAidListNum());

        CapkEntity c = capkEntity(0x08);
        // A CAPK may also be given as TLV hex of its RID (9F06) and index (9F22).
        assertEquals(0, emv.setCAPKList(Arrays.asList(c, ByteUtils.byteArray2HexString(hex(tlv("9F06", "A000000333") + tlv("9F22", "09"))))));
        assertEquals(2, emv.getCapkListNum());
        CapkEntity lido = emv.getCapkList().get(0);
        for (Method m : CapkEntity.class.getMethods()) {
            if (m.getName().startsWith("get") && m.getDeclaringClass() == CapkEntity.class) {
                assertEquals(m.getName(), m.invoke(c), m.invoke(lido));
            }
        }
        assertTrue(emv.delOneCapk(hex("A000000333"), 0x09));
        assertEquals(1, emv.getCapkListNum());
        emv.delAllCapk();
        // After delAllCapk the list getter returns null rather than an empty list.
        assertNull(emv.getCapkList());
        assertEquals(0, emv.newSetCAPKList(Arrays.asList(c, capkEntity(0x0B))));
        assertEquals(2, emv.newGetCapkListNum());
        assertTrue(emv.newDelOneCapk(hex("A000000333"), 0x0B));
        // Deleting index 0x0B leaves 0x08 first in the list.
        assertEquals(0x08, emv.newGetCapkList().get(0).getCapkIdx());
        emv.newDelAllCapk();
        assertEquals(0, emv.newGetCapkListNum());
    }

    @Test
    public void dadosSaldoELogs() throws Exception {
        assertEquals(0, emv.initTermConfig(hex(tlv("9F1A", "0076") + tlv("5F2A", "0986"))));
        assertEquals(0, emv.setTlv(hex("9F35"), hex("22")));
        assertArrayEquals(hex("0076"), emv.getTlv(hex("9F1A"), EmvDataSourceEnum.FROM_KERNEL));
        // getTlvByTags concatenates the TLVs of the tags it holds and skips 9F99, which was never
        // set.
        assertEquals("9F1A0200769F350122", emv.getTlvByTags(new String[]{"9F1A", "9F35", "9F99"}));
        emv.emvDebugLog(true);

        // the card's EC balance, transaction log and load log, of the application selected first
        String dados = tlv("9F79", "000000005000") + tlv("9F51", "0156")
                + tlv("9F4F", "9A039F21039F02065F2A029C01") + tlv("DF60", "250101120000000000001000015600")
                + tlv("DF4F", "9A039F2103") + tlv("DF61", "9F79000000001000000000002000250102083000");
        Ddi.inserirCartao(0, Ddi.Cartao.contato(ATR)
                .comAplicacao(hex(AID1), fci(AID1, "DEBITO", tlv("57", TRACK2)))
                .comAplicacao(hex(AID3), fci(AID3, "EC", dados)));
        emv.setAidParaList(Arrays.asList(aid(AID1, 0), aid(AID3, 0)));
        // The length byte must match the AID: 4 is refused with -2, while 7 selects AID3 to be
        // tried first.
        assertEquals(-2, emv.selectAidFirst(false, (byte) 4, hex(AID3)));
        assertEquals(0, emv.selectAidFirst(false, (byte) 7, hex(AID3)));

        // Each of the three reads ends with the card turned off, so ICC1 is reopened before each
        // one.
        reader.open(ICC1);
        emv.emvGetEcBalance(EmvChannelTypeEnum.FROM_ICC, ouvinte);
        assertEquals(0, proximo());
        // The balance comes from 9F79 and the currency from 9F51 of the EC application.
        assertArrayEquals(hex("000000005000"), resultado.getEcBalance());
        assertArrayEquals(hex("0156"), resultado.getCurrencyCode());

        reader.open(ICC1);
        emv.getEmvCardLog(EmvChannelTypeEnum.FROM_ICC, ouvinte);
        assertEquals(0, proximo());
        EmvCardLogEntity log = resultado.getEmvLog().get(0);
        // The log date 250101 comes back with 20 prefixed. The other fields are cut from the DF60
        // record following the 9F4F format.
        assertEquals("20250101", log.getTransDate());
        assertEquals("000000001000", log.getAmt());
        assertEquals("0156", log.getCurCode());
        assertEquals("00", log.getServeType());

        reader.open(ICC1);
        emv.getEmvCardLoadLog(EmvChannelTypeEnum.FROM_ICC, ouvinte);
        assertEquals(0, proximo());
        EmvCardLoadLogEntity carga = resultado.getEmvLoadLog().get(0);
        // P1 of the load log comes back in lower-case hex.
        assertEquals("9f", carga.getP1());
        assertEquals("000000002000", carga.getAfter());
        assertEquals("083000", carga.getTransTime());
        // None of these three reads called the recorded steps: selection, card number, PIN, prompt
        // or removal.
        assertTrue(passos.isEmpty());

        assertEquals(0, emv.clearLog());
        // After clearLog, tag 9F79 from the card reads as null.
        assertNull(emv.getTlv(hex("9F79"), EmvDataSourceEnum.FROM_CARD));
    }

    @Test
    public void codigosDoKernel() throws Exception {
        // filterResult is private, so it is reached by reflection. It maps a kernel code and two
        // flags to an API result.
        Method filtro = EmvHandlerImpl.class.getDeclaredMethod("filterResult", int.class, boolean.class, boolean.class);
        filtro.setAccessible(true);
        // Each pair is a kernel code and its expected result with both flags false. Code 7, not
        // otherwise listed, gives -1.
        int[][] codigos = {{1, 0}, {202, 0}, {214, 0}, {203, -8019}, {201, -8007}, {211, -8007}, {-242, -8027},
                {-109, -8027}, {-231, -8015}, {-202, -8025}, {-225, -8017}, {-224, -8016}, {-223, -8001},
                {-209, -8021}, {-221, -8028}, {-215, -8024}, {-214, -8013}, {-213, -8014}, {-211, -8010},
                {-210, -8020}, {-207, -8012}, {-204, -8009}, {7, -1}};
        for (int[] c : codigos) {
            assertEquals("kernel " + c[0], c[1], filtro.invoke(emv, c[0], false, false));
        }
        // The flags change the result: 201 with the first flag set gives -8006, and 211 with both
        // set gives -8002.
        assertEquals(-8006, filtro.invoke(emv, 201, true, false));
        assertEquals(-8002, filtro.invoke(emv, 211, true, true));
    }
}
