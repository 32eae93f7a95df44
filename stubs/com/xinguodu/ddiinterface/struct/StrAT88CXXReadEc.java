// Stand-in for the POS driver's AT88SC153/AT88SC1608 error counter struct (com.xinguodu.ddiinterface.struct), used by Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec.
package com.xinguodu.ddiinterface.struct;

public class StrAT88CXXReadEc {
    private int type;
    private byte index;
    private int mode;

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
}
