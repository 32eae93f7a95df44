// Stand-in for the POS driver's AT88SC101/AT88SC102/IS23SC1604 error counter struct (com.xinguodu.ddiinterface.struct), used by Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec.
package com.xinguodu.ddiinterface.struct;

public class StrIs23sc1604ReadRc {
    private int type;
    private int mode;
    private int zone;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
