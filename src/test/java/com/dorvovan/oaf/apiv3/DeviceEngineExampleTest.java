/*
 * Searches for a card in the contact, contactless and magnetic slots with a DeviceEngine and
 * exchanges one APDU with the card it finds. Ddi holds the card placed in slot 0, searchCard
 * reports the find through the listener into a queue, and the CPU card handler for that slot
 * powers the card on, sends a SELECT command and powers it off. The test passes when the card is
 * found in ICC1 and the reply equals the registered application data.
 */
package com.dorvovan.oaf.apiv3;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.OnCardInfoListener;
import com.xinguodu.ddiinterface.Ddi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Example: the DeviceEngine searches a card in ICC1, RF and SWIPE and exchanges an APDU with the card found,
// on the stand-in POS driver (stubs/com/xinguodu/ddiinterface/Ddi.java).
// Run: mvn -q test -Dtest=DeviceEngineExampleTest
@RunWith(RobolectricTestRunner.class)
public class DeviceEngineExampleTest {

    @Test
    public void searchesACardAndExchangesAnApdu() throws Exception {
        // a chip card with a payment application in the contact slot
        Ddi.reiniciar();
        // Slot 0 is the one found as ICC1; the card answers with the given ATR, and selecting the
        // given application returns the data that follows it.
        Ddi.inserirCartao(0, Ddi.Cartao.contato(ByteUtils.hexString2ByteArray("3B6800000073C84013009000"))
                .comAplicacao(ByteUtils.hexString2ByteArray("A0000000031010"),
                        ByteUtils.hexString2ByteArray("6F0E8407A0000000031010A503500156")));

        DeviceEngine engine = new DeviceEngine(RuntimeEnvironment.getApplication());
        final BlockingQueue<CardInfoEntity> found = new ArrayBlockingQueue<>(1);
        // Only a zero retCode adds to the queue; its capacity of one means a second successful
        // callback would make add throw.
        int ret = engine.getCardReader().searchCard(
                new HashSet<>(Arrays.asList(CardSlotTypeEnum.ICC1, CardSlotTypeEnum.RF, CardSlotTypeEnum.SWIPE)), 10,
                new OnCardInfoListener() {
                    @Override
                    public void onCardInfo(int retCode, CardInfoEntity info) {
                        if (retCode == 0) {
                            found.add(info);
                        }
                    }
                });
        assertEquals(0, ret);
        // poll returns null if no card is reported within five seconds.
        CardInfoEntity info = found.poll(5, TimeUnit.SECONDS);
        System.out.println("Card found in " + info.getCardSlot());

        CPUCardHandler card = engine.getCPUCardHandler(info.getCardSlot());
        // powerOn writes the ATR length into the first byte and the ATR after it, so the
        // twelve-byte ATR here fills atr[1] to atr[12] with atr[0] equal to 12.
        byte[] atr = new byte[64];
        assertTrue(card.powerOn(atr));
        byte[] response = card.exchangeAPDUCmd(ByteUtils.hexString2ByteArray("00A4040007A000000003101000"));
        card.powerOff();
        System.out.println("ATR " + ByteUtils.byteArray2HexString(Arrays.copyOfRange(atr, 1, atr[0] + 1))
                + ", SELECT answered " + ByteUtils.byteArray2HexString(response));

        assertEquals(CardSlotTypeEnum.ICC1, info.getCardSlot());
        // The expected reply is the registered application data followed by the bytes 90 00.
        assertEquals("6F0E8407A0000000031010A5035001569000", ByteUtils.byteArray2HexString(response));
    }
}
