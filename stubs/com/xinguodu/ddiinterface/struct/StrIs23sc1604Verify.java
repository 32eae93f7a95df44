// Stand-in for the POS driver's AT88SC101/AT88SC102/IS23SC1604 security code struct (com.xinguodu.ddiinterface.struct), used by Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify and _updatesc.
package com.xinguodu.ddiinterface.struct;

public class StrIs23sc1604Verify {
    private byte[] key;
    private int mode;
    private int zone;
    private int type;

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
