/*
 * Pins the mapping rules: CardTypeMapper's SAK-to-card-type and slot-to-index tables, and
 * TrackDataParser's extraction of expiry, service code and chip flag from track 2.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    @Test
    public void sakAndSlotMapping() {
        assertEquals(RfCardTypeEnum.ULTRALIGHT, CardTypeMapper.rfCardTypeOf((byte) 0x00));
        assertEquals(RfCardTypeEnum.S50, CardTypeMapper.rfCardTypeOf((byte) 0x08));
        assertEquals(RfCardTypeEnum.S70, CardTypeMapper.rfCardTypeOf((byte) 0x18));
        assertEquals(RfCardTypeEnum.TYPE_A_CPU, CardTypeMapper.rfCardTypeOf((byte) 0x20));
        assertEquals(RfCardTypeEnum.S50_PRO, CardTypeMapper.rfCardTypeOf((byte) 0x28));
        assertEquals(RfCardTypeEnum.S70_PRO, CardTypeMapper.rfCardTypeOf((byte) 0x38));
        assertEquals(RfCardTypeEnum.MEMORY_OTHER, CardTypeMapper.rfCardTypeOf((byte) 0x88));
        // ICC2 and RF both map to index 0, while each PSAM slot maps to its own number.
        assertEquals(0, CardTypeMapper.slotIndexOf(CardSlotTypeEnum.ICC2));
        assertEquals(0, CardTypeMapper.slotIndexOf(CardSlotTypeEnum.RF));
        assertEquals(1, CardTypeMapper.slotIndexOf(CardSlotTypeEnum.PSAM1));
        assertEquals(3, CardTypeMapper.slotIndexOf(CardSlotTypeEnum.PSAM3));
    }

    @Test
    public void track2Fields() {
        // The expiry is the 4 digits after the separator, and the service code is the next 3.
        assertEquals("2512", TrackDataParser.extractExpiry("4761739001010119=25122011143804400000"));
        assertEquals("201", TrackDataParser.extractServiceCode("4761739001010119=25122011143804400000"));
        // The separator may be '=', 'D' or 'd'.
        assertEquals("101", TrackDataParser.extractServiceCode("6226090000000048d2512101"));
        // Service code 601 counts as a chip card and 101 does not. CardSearchTest shows that 201
        // counts too.
        assertTrue(TrackDataParser.isIcCard("6226090000000048D2512601"));
        assertFalse(TrackDataParser.isIcCard("6226090000000048D2512101"));
        // A single digit after the expiry is too short for a service code, so the result is null.
        // No separator, or empty input, gives a null expiry.
        assertNull(TrackDataParser.extractServiceCode("6226090000000048=25121"));
        assertNull(TrackDataParser.extractExpiry("6226090000000048"));
        assertNull(TrackDataParser.extractExpiry(""));
    }
}
