// Stand-in for a callback data class of the EMV kernel com.dorvovan.libpboc (a native library on the device).
package com.dorvovan.libpboc.callback;

public class InputPwdInfo {
    private final int iccEncryptWay;   // 0 offline plaintext PIN, 1 online enciphered PIN
    private final int pinTryCount;

    public InputPwdInfo(int iccEncryptWay, int pinTryCount) {
        this.iccEncryptWay = iccEncryptWay;
        this.pinTryCount = pinTryCount;
    }

    public int getIccEncryptWay() {
        return iccEncryptWay;
    }

    public int getPinTryCount() {
        return pinTryCount;
    }
}
