package com.dorvovan.common;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ConversionsTest {

    @Test
    public void hexConversions() {
        assertEquals("3B00FF", ByteUtils.byteArray2HexString(new byte[]{0x3B, 0x00, (byte) 0xFF}));
        assertEquals("3B 00 FF", ByteUtils.byteArray2HexStringWithSpace(new byte[]{0x3B, 0x00, (byte) 0xFF}));
        assertEquals("", ByteUtils.byteArray2HexString(null));
        assertArrayEquals(new byte[]{0x3B, 0x00, (byte) 0xFF}, ByteUtils.hexString2ByteArray("3b00Ff"));
        assertEquals(0, ByteUtils.hexString2ByteArray("").length);
    }

    @Test
    public void tlvEncodingByValueLength() {
        assertEquals("9F0206000000000100",
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9F02", ByteUtils.hexString2ByteArray("000000000100"))));
        assertEquals("DF0181C8", ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF01", new byte[200])).substring(0, 8));
        assertEquals("5F20820120", ByteUtils.byteArray2HexString(TlvUtils.getTLVData("5F20", new byte[288])).substring(0, 10));
    }

    @Test
    public void tlvDecodingFindsTheTagAtAnyDepth() {
        String fci = "6F0E8407A0000000031010A503500156";
        assertEquals(Collections.singletonList("A0000000031010"), TlvUtils.decodingTLV(fci, "84"));
        assertEquals(Collections.singletonList("56"), TlvUtils.decodingTLV(fci, "50"));
        assertEquals(Collections.emptyList(), TlvUtils.decodingTLV(fci, "9F38"));
        assertEquals(Arrays.asList("01", "03"), TlvUtils.decodingTLV("9F0101010000DF7F01029F010103", "9F01"));
        byte[] longValue = new byte[200];
        longValue[199] = 0x55;
        String encoded = ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF01", longValue));
        assertEquals(ByteUtils.byteArray2HexString(longValue), TlvUtils.decodingTLV("9F0101AA" + encoded, "DF01").get(0));
    }
}
