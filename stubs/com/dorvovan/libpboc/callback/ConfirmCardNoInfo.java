// Stand-in for a callback data class of the EMV kernel com.dorvovan.libpboc (a native library on the device).
package com.dorvovan.libpboc.callback;

public class ConfirmCardNoInfo {
    private final String cardNo;

    public ConfirmCardNoInfo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardNo() {
        return cardNo;
    }
}
