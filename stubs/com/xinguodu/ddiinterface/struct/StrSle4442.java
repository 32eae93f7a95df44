// Stand-in for the POS driver's SLE4442 access struct (com.xinguodu.ddiinterface.struct), used by Ddi.ddi_iccpsam_ioctl_sle4442_read and _write.
package com.xinguodu.ddiinterface.struct;

public class StrSle4442 {
    private int addr;
    private int le;
    private int area;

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

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }
}
