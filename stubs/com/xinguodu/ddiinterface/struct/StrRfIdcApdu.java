// Stand-in for the POS driver's identity-card APDU struct (com.xinguodu.ddiinterface.struct), used by Ddi.ddi_rf_ioctl_idc_apdu.
package com.xinguodu.ddiinterface.struct;

public class StrRfIdcApdu {
    private int len;
    private byte[] apdu;

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public byte[] getApdu() {
        return apdu;
    }

    public void setApdu(byte[] apdu) {
        this.apdu = apdu;
    }
}
