/*
 * Drives CPU card handlers against the simulated Ddi cards: a contact card is powered on and sent
 * APDUs, a contactless card is found by a search and then used, and a type B card answers
 * identity-card exchanges. Each test first inserts a card into Ddi or brings one near. It then
 * opens or searches the slot and takes the handler from the engine. SlotStateRegistry is a shared
 * singleton, and the tests read its active and persistent flags to see what power-on, power-off
 * and removal did.
 */
package com.dorvovan.oaf.apiv3.card.slot;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.card.cpu.APDUEntity;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.OnCardInfoListener;
import com.xinguodu.ddiinterface.Ddi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.ICC1;
import static com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.RF;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CpuCardTest {
    private static final byte[] AID = ByteUtils.hexString2ByteArray("A0000003330101");
    private static final byte[] FCI = ByteUtils.hexString2ByteArray("6F0C8407A0000003330101A50150");
    private static final String SELECT = "00A4040007A0000003330101";
    /**
     * The singleton is shared by every test and changed by the handlers, so setUp clears its ICC1
     * and RF flags instead of relying on a fresh instance.
     */
    private final SlotStateRegistry registry = SlotStateRegistry.getInstance();
    private DeviceEngine engine;
    private CardReader reader;

    @Before
    public void setUp() {
        Ddi.reiniciar();
        registry.setActive(ICC1, false);
        registry.setActive(RF, false);
        engine = new DeviceEngine(RuntimeEnvironment.getApplication());
        reader = engine.getCardReader();
    }

    @After
    public void tearDown() {
        // Stops any search thread left by searchCard so that it cannot report into the next test.
        reader.stopSearch();
    }

    /**
     * Builds a SELECT by name (INS A4, P1 04) with Lc set to the AID length. An le of 0 asks for
     * response data; -1 leaves Le out, which is why the -1 exchange below gets only the status
     * words.
     */
    private static APDUEntity select(byte[] aid, int le) {
        APDUEntity apdu = new APDUEntity();
        apdu.setIns((byte) 0xA4);
        apdu.setP1((byte) 0x04);
        apdu.setLc(aid.length);
        apdu.setDataIn(aid);
        apdu.setLe(le);
        return apdu;
    }

    @Test
    public void contactCardPowersOnAndAnswersApduEntities() {
        byte[] cardAtr = {0x3B, 0x68, 0x00, 0x00, 0x00, 0x73, (byte) 0xC8, 0x40};
        Ddi.inserirCartao(0, Ddi.Cartao.contato(cardAtr).comAplicacao(AID, FCI));
        CPUCardHandler card = engine.getCPUCardHandler(ICC1);
        reader.open(ICC1);
        byte[] atr = new byte[64];
        assertTrue(card.powerOn(atr));
        // powerOn writes the ATR length into the first byte of the buffer, so this 8-byte ATR
        // gives atr[0] == 8.
        assertEquals(cardAtr.length, atr[0]);
        assertTrue(registry.isActive(ICC1));

        APDUEntity withLe = select(AID, 0);
        // The APDUEntity exchange returns 0 once the exchange took place. The outcome is in
        // SW1/SW2, here 90 00 with the FCI as data.
        assertEquals(0, card.exchangeAPDUCmd(withLe));
        assertEquals((byte) 0x90, withLe.getSwa());
        assertEquals(0x00, withLe.getSwb());
        assertArrayEquals(FCI, withLe.getDataOut());
        assertEquals(FCI.length, withLe.getDataOutLen());

        APDUEntity withoutLe = select(AID, -1);
        assertEquals(0, card.exchangeAPDUCmd(withoutLe));
        assertEquals((byte) 0x90, withoutLe.getSwa());
        assertEquals(0, withoutLe.getDataOutLen());

        // An AID the simulated card does not hold still returns 0, with status 6A 82.
        APDUEntity unknown = select(new byte[]{(byte) 0xA0, 0, 0, 0, 0x04}, 0);
        assertEquals(0, card.exchangeAPDUCmd(unknown));
        assertEquals((byte) 0x6A, unknown.getSwa());
        assertEquals((byte) 0x82, unknown.getSwb());

        card.powerOff();
        assertFalse(registry.isActive(ICC1));
        // After powerOff the byte-array exchange returns null instead of status words.
        assertNull(card.exchangeAPDUCmd(ByteUtils.hexString2ByteArray(SELECT)));
    }

    @Test
    public void contactlessCardFoundBySearchStaysActiveUntilRemoved() throws Exception {
        Ddi.aproximarCartao(Ddi.Cartao.tipoA(new byte[]{4, 0x1A, 0x2B, 0x3C}, (byte) 0x20, new byte[]{4, 0}, null)
                .comAplicacao(AID, FCI));
        final CountDownLatch found = new CountDownLatch(1);
        reader.searchCard(new HashSet<>(Collections.singleton(RF)), 5, new OnCardInfoListener() {
            @Override
            public void onCardInfo(int retCode, CardInfoEntity info) {
                found.countDown();
            }
        });
        // The listener runs on the search thread, so the test waits up to 5 seconds on the latch
        // before checking state.
        assertTrue(found.await(5, TimeUnit.SECONDS));
        // A card found by the search is marked persistent on RF. powerOn below clears that mark
        // while the card stays active.
        assertTrue(registry.isPersistent(RF));

        CPUCardHandler card = engine.getCPUCardHandler(RF);
        // The UID is the hex of the type A uid bytes 04 1A 2B 3C.
        assertEquals("041A2B3C", card.readUid());
        assertTrue(card.powerOn(new byte[64]));
        assertTrue(card.active());
        assertFalse(registry.isPersistent(RF));
        // A SELECT without Le returns just the status word 9000 and no FCI.
        assertEquals("9000", ByteUtils.byteArray2HexString(card.exchangeAPDUCmd(ByteUtils.hexString2ByteArray(SELECT))));

        assertTrue(card.remove());
        assertFalse(registry.isActive(RF));
        // After remove the slot is inactive and exchanges return null until active() is called
        // again. The 6A82 that follows shows that exchanges work once more.
        assertNull(card.exchangeAPDUCmd(ByteUtils.hexString2ByteArray(SELECT)));
        assertTrue(card.active());
        assertEquals("6A82", ByteUtils.byteArray2HexString(card.exchangeAPDUCmd(ByteUtils.hexString2ByteArray("00A4040002A00100"))));
    }

    @Test
    public void identityCardAnswersItsApdus() {
        Ddi.aproximarCartao(Ddi.Cartao.tipoB(new byte[]{0x50, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0x71, (byte) 0x85}, null)
                .comAplicacao(AID, FCI));
        // There is no search or powerOn here; the card is only checked for presence before the
        // identity-card exchanges.
        assertTrue(reader.isCardExist(RF));
        CPUCardHandler card = engine.getCPUCardHandler(RF);
        // For type B the UID is ATQB bytes 1 to 4 (01 02 03 04), which follow the leading 0x50.
        assertEquals("01020304", card.readUid());
        assertEquals("9000", ByteUtils.byteArray2HexString(card.exchangeAPDUCmdForIdentityCard(ByteUtils.hexString2ByteArray(SELECT))));
        // Appending Le 00 to the same SELECT makes the card return the FCI before 9000.
        assertEquals(ByteUtils.byteArray2HexString(FCI) + "9000",
                ByteUtils.byteArray2HexString(card.exchangeAPDUCmdForIdentityCard(ByteUtils.hexString2ByteArray(SELECT + "00"))));
    }
}
