/*
 * Robolectric tests of MemoryCardHandler on slot ICC1 against the card held by Ddi, reset in setUp
 * before each test. inserir places a memory card of the given type carrying the code PSC, and the
 * remaining helpers build the read, write, verify, counter, code update and erase entities passed
 * to the handler. The tests cover power on and off by type, byte addressing by zone, erasing,
 * changing the security code, type matching and the -2 result for refused operations or null
 * arguments.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;
import com.xinguodu.ddiinterface.Ddi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.ICC1;
import static com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum.AT24C02;
import static com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum.AT88SC102;
import static com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum.AT88SC153;
import static com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum.AT88SC1608;
import static com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum.SLE4428;
import static com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum.SLE4442;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MemoryCardTest {
    private static final byte[] PSC = {0x12, 0x34, 0x56};
    private static final byte[] OUTRO = {0x65, 0x43, 0x21};
    /**
     * Bytes that were never written or were erased read back as this value.
     */
    private static final byte FF = (byte) 0xFF;
    private MemoryCardHandler card;

    @Before
    public void setUp() {
        Ddi.reiniciar();
        card = new DeviceEngine(RuntimeEnvironment.getApplication()).getMemoryCardHandler(ICC1);
    }

    private static void inserir(CardTypeEnum tipo) {
        // Slot 0 is the one the handler opens as ICC1; the card type is identified by the enum
        // name.
        Ddi.inserirCartao(0, Ddi.Cartao.memoria(tipo.name(), 256, PSC));
    }

    private static ReadEntity leitura(CardTypeEnum tipo, int zona, int endereco, int tamanho) {
        ReadEntity e = new ReadEntity();
        e.setCardType(tipo);
        e.setZone(zona);
        e.setAddress(endereco);
        e.setReadLen(tamanho);
        return e;
    }

    private static WriteEntity escrita(CardTypeEnum tipo, int zona, int endereco, byte[] dados) {
        WriteEntity e = new WriteEntity();
        e.setCardType(tipo);
        e.setZone(zona);
        e.setAddress(endereco);
        // The length is taken from the array so it always matches the data.
        e.setWriteLen(dados.length);
        e.setWriteData(dados);
        return e;
    }

    private static VerifyEntity codigo(CardTypeEnum tipo, byte[] pwd) {
        VerifyEntity e = new VerifyEntity();
        e.setCardType(tipo);
        e.setPwd(pwd);
        return e;
    }

    private static ReadECEntity contador(CardTypeEnum tipo) {
        ReadECEntity e = new ReadECEntity();
        e.setCardType(tipo);
        return e;
    }

    private static UpdateECEntity novoCodigo(CardTypeEnum tipo, byte[] pwd) {
        UpdateECEntity e = new UpdateECEntity();
        e.setCardType(tipo);
        e.setPwd(pwd);
        return e;
    }

    private static EraseEntity apagamento(CardTypeEnum tipo, int zona, int endereco, int tamanho) {
        EraseEntity e = new EraseEntity();
        e.setCardType(tipo);
        e.setZone(zona);
        e.setAddress(endereco);
        e.setEraseLen(tamanho);
        return e;
    }

    @Test
    public void resetPowersTheCardOfThatTypeAndPowerOffEndsIt() {
        inserir(SLE4428);
        // Resetting with a type other than the inserted card returns -1 and leaves reads failing
        // until a reset of the right type.
        assertEquals(-1, card.reset(SLE4442));
        assertNull(card.read(leitura(SLE4428, 0, 0, 4)));
        assertEquals(0, card.reset(SLE4428));
        assertNotNull(card.read(leitura(SLE4428, 0, 0, 4)));
        card.powerOff();
        assertNull(card.read(leitura(SLE4428, 0, 0, 4)));
    }

    @Test
    public void writtenBytesAreReadBackAtTheirAddressAndZone() {
        inserir(AT88SC1608);
        card.reset(AT88SC1608);
        assertEquals(0, card.write(escrita(AT88SC1608, 2, 10, new byte[]{1, 2, 3})));
        // Reading from address 9 shows one unwritten byte before the three written at 10, and the
        // same addresses in zone 3 remain untouched.
        assertArrayEquals(new byte[]{FF, 1, 2, 3}, card.read(leitura(AT88SC1608, 2, 9, 4)));
        assertArrayEquals(new byte[]{FF, FF, FF}, card.read(leitura(AT88SC1608, 3, 10, 3)));
    }

    @Test
    public void earseClearsTheBytes() {
        inserir(AT88SC102);
        card.reset(AT88SC102);
        card.write(escrita(AT88SC102, 1, 0, new byte[]{1, 2, 3, 4}));
        assertEquals(0, card.earse(apagamento(AT88SC102, 1, 1, 2)));
        // Erasing two bytes from address 1 clears only the middle two of the four written.
        assertArrayEquals(new byte[]{1, FF, FF, 4}, card.read(leitura(AT88SC102, 1, 0, 4)));
    }

    @Test
    public void updateECChangesTheSecurityCode() {
        inserir(AT88SC153);
        card.reset(AT88SC153);
        // The correct code returns 4, the same value readEC reports; after updateEC the old code
        // returns -1 and only the new one is accepted.
        assertEquals(4, card.verify(codigo(AT88SC153, PSC)));
        assertEquals(4, card.readEC(contador(AT88SC153)));
        assertEquals(0, card.updateEC(novoCodigo(AT88SC153, OUTRO)));
        assertEquals(-1, card.verify(codigo(AT88SC153, PSC)));
        assertEquals(4, card.verify(codigo(AT88SC153, OUTRO)));
    }

    @Test
    public void eachCardTypeReachesItsOwnChip() {
        for (CardTypeEnum tipo : CardTypeEnum.values()) {
            Ddi.reiniciar();
            inserir(tipo);
            // AT24C types are skipped because their reset returns -2.
            if (!tipo.name().startsWith("AT24C")) {
                assertEquals(tipo.name(), 0, card.reset(tipo));
            }
            // The first byte is the type's ordinal, so data written for one type differs from
            // every other's.
            byte[] dados = {(byte) tipo.ordinal(), 7};
            assertEquals(tipo.name(), 0, card.write(escrita(tipo, 2, 4, dados)));
            assertArrayEquals(tipo.name(), dados, card.read(leitura(tipo, 2, 4, 2)));
            for (CardTypeEnum outro : CardTypeEnum.values()) {
                if (outro != tipo) {
                    // A read naming any type other than the inserted card must return null.
                    assertNull(tipo + " read as " + outro, card.read(leitura(outro, 2, 4, 2)));
                }
            }
        }
    }

    @Test
    public void sle4442Area1IsReadWholeFromAddressZero() {
        inserir(SLE4442);
        card.reset(SLE4442);
        byte[] area1 = {1, 2, 3, 4, 5, 6, 7, 8};
        card.write(escrita(SLE4442, 1, 0, area1));
        card.write(escrita(SLE4442, 0, 4, area1));
        // Zone 1 of SLE4442 ignores the requested address and length and returns all eight bytes,
        // while zone 0 honours address 4 and length 2.
        assertArrayEquals(area1, card.read(leitura(SLE4442, 1, 4, 16)));
        assertArrayEquals(area1, card.read(leitura(SLE4442, 1, 0, 4)));
        assertArrayEquals(new byte[]{1, 2}, card.read(leitura(SLE4442, 0, 4, 2)));
    }

    @Test
    public void refusedTypesAndMissingArgumentsGiveMinus2() {
        inserir(AT24C02);
        // AT24C02 refuses reset, verify, the counter and code update and erase with -2; erase is
        // also refused for SLE4442 and AT88SC153, and null arguments give -2, except read, which
        // gives null.
        assertEquals(-2, card.reset(AT24C02));
        assertEquals(-2, card.verify(codigo(AT24C02, PSC)));
        assertEquals(-2, card.readEC(contador(AT24C02)));
        assertEquals(-2, card.updateEC(novoCodigo(AT24C02, PSC)));
        assertEquals(-2, card.earse(apagamento(AT24C02, 0, 0, 1)));
        assertEquals(-2, card.earse(apagamento(SLE4442, 0, 0, 1)));
        assertEquals(-2, card.earse(apagamento(AT88SC153, 0, 0, 1)));
        assertEquals(-2, card.reset(null));
        assertEquals(-2, card.write(null));
        assertEquals(-2, card.earse(null));
        assertEquals(-2, card.verify(null));
        assertEquals(-2, card.readEC(null));
        assertEquals(-2, card.updateEC(null));
        assertNull(card.read(null));
    }
}
