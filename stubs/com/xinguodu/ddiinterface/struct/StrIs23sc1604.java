// Stand-in for the POS driver's AT88SC101/AT88SC102/IS23SC1604 access struct (type 0, 1, 2) (com.xinguodu.ddiinterface.struct), used by Ddi.ddi_iccpsam_ioctl_IS23SC1604_read, _write and _erase.
package com.xinguodu.ddiinterface.struct;

public class StrIs23sc1604 {
    private int addr;
    private int le;
    private int zoneId;
    private int type;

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

    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
