package com.dorvovan.common;

import java.nio.charset.Charset;

public class ByteUtils {

    // "3B6E00..."; null gives ""
    public static String byteArray2HexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    // "3B 6E 00 ..."
    public static String byteArray2HexStringWithSpace(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    // "3b6E00" -> {0x3B, 0x6E, 0x00}; spaces are ignored, null gives an empty array
    public static byte[] hexString2ByteArray(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        hex = hex.replace(" ", "");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    // Text for the driver's dot-matrix fonts: ASCII as is, Chinese in GBK
    public static byte[] string2ASCIIByteArray(String text) {
        if (text == null) {
            return new byte[0];
        }
        return text.getBytes(Charset.forName("GBK"));
    }
}
