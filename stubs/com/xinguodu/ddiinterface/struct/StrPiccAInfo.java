// Stand-in for the POS driver's type A card information struct (com.xinguodu.ddiinterface.struct), filled by Ddi.ddi_rf_ioctl_picc_info.
package com.xinguodu.ddiinterface.struct;

public class StrPiccAInfo {
    private int uid_len;
    private byte[] uid = new byte[10];
    private byte sak;
    private byte[] atqa = new byte[2];
    private int ats_len;
    private byte[] ats = new byte[64];

    public int getUid_len() {
        return uid_len;
    }

    public byte[] getUid() {
        return uid;
    }

    public void setUid(byte[] uid) {
        this.uid = uid;
        this.uid_len = uid.length;
    }

    public byte getSak() {
        return sak;
    }

    public void setSak(byte sak) {
        this.sak = sak;
    }

    public byte[] getAtqa() {
        return atqa;
    }

    public void setAtqa(byte[] atqa) {
        this.atqa = atqa;
    }

    public int getAts_len() {
        return ats_len;
    }

    public byte[] getAts() {
        return ats;
    }

    public void setAts(byte[] ats) {
        this.ats = ats;
        this.ats_len = ats.length;
    }
}
