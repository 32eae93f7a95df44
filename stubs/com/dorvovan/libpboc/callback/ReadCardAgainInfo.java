// Stand-in for a callback data class of the EMV kernel com.dorvovan.libpboc (a native library on the device).
package com.dorvovan.libpboc.callback;

public class ReadCardAgainInfo {
    private final byte mode;

    public ReadCardAgainInfo(byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return mode;
    }
}
