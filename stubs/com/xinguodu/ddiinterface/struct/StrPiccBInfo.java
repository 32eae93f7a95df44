// Stand-in for the POS driver's type B card information struct (com.xinguodu.ddiinterface.struct), filled by Ddi.ddi_rf_ioctl_picc_info.
package com.xinguodu.ddiinterface.struct;

public class StrPiccBInfo {
    private int atqb_len;
    private byte[] atqb = new byte[16];
    private int attr_rsp_len;
    private byte[] attr_rsp = new byte[64];

    public int getAtqb_len() {
        return atqb_len;
    }

    public byte[] getAtqb() {
        return atqb;
    }

    public void setAtqb(byte[] atqb) {
        this.atqb = atqb;
        this.atqb_len = atqb.length;
    }

    public int getAttr_rsp_len() {
        return attr_rsp_len;
    }

    public byte[] getAttr_rsp() {
        return attr_rsp;
    }

    public void setAttr_rsp(byte[] attr_rsp) {
        this.attr_rsp = attr_rsp;
        this.attr_rsp_len = attr_rsp.length;
    }
}
