// Stand-in for the POS driver's AT24C01..AT24C64 access struct (type 0..6) (com.xinguodu.ddiinterface.struct), used by Ddi.ddi_iccpsam_ioctl_AT24CXX_read and _write.
package com.xinguodu.ddiinterface.struct;

public class StrAT24CXX {
    private int addr;
    private int type;
    private int le;

    public int getAddr() {
        return addr;
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLe() {
        return le;
    }

    public void setLe(int le) {
        this.le = le;
    }
}
