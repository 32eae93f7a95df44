/*
 * Tests CardReader.searchCard, which watches the chosen slots and reports once through
 * OnCardInfoListener. The cases are a tapped card, a swiped card with parsed or raw tracks, a
 * timeout, a stopped search and refused arguments. The listener stores the result code and
 * CardInfoEntity, then releases a one-shot latch the test waits on. tearDown stops any search
 * still running.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.xinguodu.ddiinterface.Ddi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.ICC1;
import static com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.PSAM1;
import static com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.RF;
import static com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.SWIPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardSearchTest {
    private CardReader reader;
    /**
     * These fields are volatile because the listener writes them on the search thread, and the
     * test thread reads them after the latch opens.
     */
    private volatile int retCode;
    private volatile CardInfoEntity info;
    private final CountDownLatch reported = new CountDownLatch(1);
    private final OnCardInfoListener listener = new OnCardInfoListener() {
        @Override
        public void onCardInfo(int ret, CardInfoEntity cardInfo) {
            retCode = ret;
            info = cardInfo;
            reported.countDown();
        }
    };

    @Before
    public void setUp() {
        Ddi.reiniciar();
        reader = new DeviceEngine(RuntimeEnvironment.getApplication()).getCardReader();
    }

    @After
    public void tearDown() {
        reader.stopSearch();
    }

    private static HashSet<CardSlotTypeEnum> slots(CardSlotTypeEnum... slots) {
        return new HashSet<>(Arrays.asList(slots));
    }

    @Test
    public void tappedCardIsReportedAndTheOtherSlotsClosed() throws Exception {
        Ddi.aproximarCartao(Ddi.Cartao.tipoA(new byte[]{4, 1, 2, 3}, (byte) 0x20, new byte[]{4, 0}, null));
        // A return of 0 only means the search started; the result arrives later through the
        // listener.
        assertEquals(0, reader.searchCard(slots(ICC1, RF, SWIPE), 5, listener));
        assertTrue(reported.await(5, TimeUnit.SECONDS));
        assertEquals(0, retCode);
        assertEquals(RF, info.getCardSlot());
        // Once RF reports, the ICC1 slot that was also searched is closed again, so its Ddi status
        // reads 0.
        assertEquals(0, Ddi.ddi_iccpsam_get_status(0));
    }

    @Test
    public void swipedCardGivesItsTracksAndTrack2Fields() throws Exception {
        assertEquals(0, reader.searchCard(slots(ICC1, SWIPE), 5, listener));
        // The swipe happens after the search has started. Track 3 is given as null and comes back
        // null.
        Ddi.passarCartao("B4761739001010119^SILVA/JOAO^2512201", "4761739001010119=25122011143804400000", null);
        assertTrue(reported.await(5, TimeUnit.SECONDS));
        assertEquals(SWIPE, info.getCardSlot());
        assertEquals("B4761739001010119^SILVA/JOAO^2512201", info.getTk1());
        assertNull(info.getTk3());
        // Card number, expiry and service code come from track 2 split at '=': 4761739001010119,
        // then 2512, then 201. Service code 201 makes isICC true.
        assertEquals("4761739001010119", info.getCardNo());
        assertEquals("2512", info.getExpiredDate());
        assertEquals("201", info.getServiceCode());
        assertTrue(info.isICC());
    }

    @Test
    public void rawModeHandsTheTracksAsRead() throws Exception {
        reader.setMagReaderRawData(true);
        // Here the swipe comes before searchCard and is still reported.
        Ddi.passarCartao(null, "4761739001010119=2512101", null);
        assertEquals(0, reader.searchCard(slots(SWIPE), 5, listener));
        assertTrue(reported.await(5, TimeUnit.SECONDS));
        // Raw mode returns track 2 wrapped in ';' and '?' and leaves the card number unparsed.
        assertEquals(";4761739001010119=2512101?", info.getTk2());
        assertNull(info.getCardNo());
    }

    @Test
    public void searchWithoutCardTimesOut() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals(0, reader.searchCard(slots(ICC1, RF), 1, listener));
        assertTrue(reported.await(5, TimeUnit.SECONDS));
        assertEquals(-3, retCode);
        assertNull(info);
        // The timeout is in seconds: 1 gives retCode -3, no info and at least 1000 ms elapsed.
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void stoppedSearchReportsNothing() throws Exception {
        // A timeout of 0 is accepted, unlike -1 below.
        assertEquals(0, reader.searchCard(slots(ICC1), 0, listener));
        reader.stopSearch();
        Ddi.inserirCartao(0, Ddi.Cartao.contato(new byte[]{0x3B, 0x00}));
        // A card inserted after stopSearch must not be reported within 300 ms.
        assertFalse(reported.await(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void badArgumentsAreRefused() {
        // Each bad argument returns -2 at once: a null or empty slot set, a negative timeout, a
        // null listener, or a PSAM slot in the set.
        assertEquals(-2, reader.searchCard(null, 5, listener));
        assertEquals(-2, reader.searchCard(slots(), 5, listener));
        assertEquals(-2, reader.searchCard(slots(ICC1), -1, listener));
        assertEquals(-2, reader.searchCard(slots(ICC1), 5, null));
        assertEquals(-2, reader.searchCard(slots(ICC1, PSAM1), 5, listener));
        // The listener was never called, so the latch still has its count of 1.
        assertEquals(1, reported.getCount());
    }
}
