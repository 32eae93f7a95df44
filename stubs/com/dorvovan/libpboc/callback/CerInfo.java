// Stand-in for a callback data class of the EMV kernel com.dorvovan.libpboc (a native library on the device).
package com.dorvovan.libpboc.callback;

// The cardholder's certificate (PBOC: type and number of an identity document)
public class CerInfo {
    private final String cerName;
    private final String cerNo;

    public CerInfo(String cerName, String cerNo) {
        this.cerName = cerName;
        this.cerNo = cerNo;
    }

    public String getCerName() {
        return cerName;
    }

    public String getCerNo() {
        return cerNo;
    }
}
