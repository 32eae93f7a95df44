// Stand-in for the POS driver's AT88SC153/AT88SC1608 security code struct (com.xinguodu.ddiinterface.struct), used by Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify and _updatesc.
package com.xinguodu.ddiinterface.struct;

public class StrAT88CXXVerify {
    private int type;
    private byte index;
    private int mode;
    private byte[] key;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }
}
