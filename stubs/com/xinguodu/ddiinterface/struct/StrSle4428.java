// Stand-in for the POS driver's SLE4428 access struct (com.xinguodu.ddiinterface.struct), used by Ddi.ddi_iccpsam_ioctl_sle4428_read and _write.
package com.xinguodu.ddiinterface.struct;

public class StrSle4428 {
    private int addr;
    private int le;
    private int protect;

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

    public int getProtect() {
        return protect;
    }

    public void setProtect(int protect) {
        this.protect = protect;
    }
}
