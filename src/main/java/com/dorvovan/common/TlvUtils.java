/*
 * Builds and searches BER-TLV byte strings passed around as hex. getTLVData prefixes a value with
 * its tag and length. decodingTLV turns the hex into bytes and lets the recursive decode collect
 * matching values, descending into constructed objects.
 */
package com.dorvovan.common;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// BER-TLV as used by EMV
public class TlvUtils {

    // tag + length (1 byte below 0x80, else 0x81 L / 0x82 LL) + value
    public static byte[] getTLVData(String tag, byte[] value) {
        // A null value encodes as the tag followed by length 00.
        if (value == null) {
            value = new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tagBytes = ByteUtils.hexString2ByteArray(tag);
        out.write(tagBytes, 0, tagBytes.length);
        int len = value.length;
        // Length 5 gives 05, 200 gives 81 C8, and 300 gives 82 01 2C.
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len & 0xFF);
        }
        out.write(value, 0, len);
        return out.toByteArray();
    }

    // Hex values of every occurrence of the tag, constructed templates searched too; never null
    public static List<String> decodingTLV(String tlv, String tag) {
        List<String> values = new ArrayList<>();
        if (tlv == null || tag == null) {
            return values;
        }
        byte[] data = ByteUtils.hexString2ByteArray(tlv);
        // The tag goes through a hex round trip so that lowercase or spaced input matches the
        // uppercase hex produced for each parsed tag.
        decode(data, 0, data.length, ByteUtils.byteArray2HexString(ByteUtils.hexString2ByteArray(tag)), values);
        return values;
    }

    private static void decode(byte[] data, int pos, int end, String tag, List<String> values) {
        while (pos < end) {
            if (data[pos] == 0x00) {   // padding between objects
                pos++;
                continue;
            }
            int tagStart = pos;
            boolean constructed = (data[pos] & 0x20) != 0;
            // When the low five bits are all set, the tag has more bytes; following bytes belong
            // to it while their top bit is set.
            if ((data[pos++] & 0x1F) == 0x1F) {
                while (pos < end && (data[pos++] & 0x80) != 0) {
                }
            }
            // Truncated input ends the search silently and keeps what was already found; the same
            // happens when a value runs past end.
            if (pos >= end) {
                return;
            }
            String currentTag = ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, tagStart, pos));
            int len = data[pos++] & 0xFF;
            // Long form: the low seven bits count the length bytes, so 82 01 2C gives 300.
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int i = 0; i < n && pos < end; i++) {
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            }
            if (pos + len > end) {
                return;
            }
            // A matching object's value is taken whole and not searched inside. For 70 03 84 01 AA
            // with tag 84, 70 is constructed, so its content is decoded and yields AA.
            if (currentTag.equals(tag)) {
                values.add(ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, pos, pos + len)));
            } else if (constructed) {
                decode(data, pos, pos + len, tag, values);
            }
            pos += len;
        }
    }
}
