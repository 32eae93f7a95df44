// Stand-in for the POS driver's AT88SC153/AT88SC1608 access struct (type 1, 2) (com.xinguodu.ddiinterface.struct), used by Ddi.ddi_iccpsam_ioctl_AT88SCXX_read and _write.
package com.xinguodu.ddiinterface.struct;

public class StrAT88CXX {
    private int addr;
    private int le;
    private int type;
    private int zone;

    public int getAddr() {
        return addr;
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public int getLe() {
        return le;
    }

    public void setLe(int le) {
        this.le = le;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
