/*
 * Checks CardReader slot calls against simulated Ddi cards: presence and ETU for the contact slot,
 * card type and info for type A and type B cards, and FeliCa detection. FeliCa detection depends
 * on support being switched on and on the system code matching the card. Each test starts from
 * Ddi.reiniciar and a new DeviceEngine.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.xinguodu.ddiinterface.Ddi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.ICC1;
import static com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.RF;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardReaderSlotTest {
    private CardReader reader;

    @Before
    public void setUp() {
        Ddi.reiniciar();
        reader = new DeviceEngine(RuntimeEnvironment.getApplication()).getCardReader();
    }

    @Test
    public void contactSlotSeesItsCardAndTakesTheEtu() {
        assertFalse(reader.isCardExist(ICC1));
        // The Ddi status for index 0, which backs ICC1 here, reads 0 before a card is inserted and
        // again after close.
        assertEquals(0, Ddi.ddi_iccpsam_get_status(0));
        Ddi.inserirCartao(0, Ddi.Cartao.contato(new byte[]{0x3B, 0x00}));
        assertTrue(reader.isCardExist(ICC1));
        // setETU passes the value on to the slot, so 0x5D is read back from Ddi.etu(0).
        reader.setETU(ICC1, 0x5D);
        assertEquals(0x5D, Ddi.etu(0));
        reader.close(ICC1);
        assertEquals(0, Ddi.ddi_iccpsam_get_status(0));
    }

    @Test
    public void contactlessCardsGiveTheirTypeAndInfo() {
        Ddi.aproximarCartao(Ddi.Cartao.tipoA(new byte[]{4, 1, 2, 3}, (byte) 0x08, new byte[]{4, 0}, null));
        assertTrue(reader.isCardExist(RF));
        // SAK 0x08 maps to S50, the same mapping ReaderRulesTest checks on CardTypeMapper.
        assertEquals(RfCardTypeEnum.S50, reader.getRfCardType(RF));
        TypeAInfoEntity typeA = new TypeAInfoEntity();
        assertEquals(0, reader.getRfCardInfo(typeA));
        assertArrayEquals(new byte[]{4, 1, 2, 3}, typeA.uid);
        assertEquals(0x08, typeA.sak);
        assertArrayEquals(new byte[]{4, 0}, typeA.atqa);
        // Asking for type B info while a type A card is present returns -1.
        assertEquals(-1, reader.getRfCardInfo(new TypeBInfoEntity()));

        byte[] atqb = {0x50, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0x71, (byte) 0x85};
        // Bringing a second card near replaces the first. Its attrib response 0x10 comes back in
        // attrResp.
        Ddi.aproximarCartao(Ddi.Cartao.tipoB(atqb, new byte[]{0x10}));
        assertEquals(RfCardTypeEnum.TYPE_B_CPU, reader.getRfCardType(RF));
        TypeBInfoEntity typeB = new TypeBInfoEntity();
        assertEquals(0, reader.getRfCardInfo(typeB));
        assertArrayEquals(atqb, typeB.atqb);
        assertArrayEquals(new byte[]{0x10}, typeB.attrResp);

        reader.close(RF);
        // After close the reader reports no RF card type at all.
        assertNull(reader.getRfCardType(RF));
    }

    @Test
    public void felicaCardNeedsFelicaSupportAndItsSystemCode() {
        Ddi.aproximarCartao(Ddi.Cartao.felica(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, new byte[]{(byte) 0x88, (byte) 0xB4}));
        // A FeliCa card is not detected until setSupportFelica(true). Even then, detection needs
        // the system code the card holds, 88 B4, and not 12 FC.
        assertFalse(reader.isCardExist(RF));
        reader.setSupportFelica(true);
        reader.setFelicaRequestCode((byte) 0x01);
        reader.setFelicaSystemCode(new byte[]{0x12, (byte) 0xFC});
        assertFalse(reader.isCardExist(RF));
        reader.setFelicaSystemCode(new byte[]{(byte) 0x88, (byte) 0xB4});
        assertTrue(reader.isCardExist(RF));
        assertEquals(RfCardTypeEnum.FELICA, reader.getRfCardType(RF));
    }
}
