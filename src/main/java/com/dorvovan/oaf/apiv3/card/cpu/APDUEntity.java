/*
 * Plain mutable holder. The caller sets the command header, lc, dataIn and le, and the response
 * fields swa, swb, dataOut and dataOutLen are read after the exchange. Setters store values
 * without checks, and arrays are kept by reference.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

// A command APDU and, after the exchange, its response
public class APDUEntity {
    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    /**
     * Stored separately from dataIn, so nothing here keeps lc equal to dataIn.length.
     */
    private int lc;
    private byte[] dataIn;
    private int le = -1;    // -1: no Le byte
    /**
     * Status word bytes; an unset entity holds 0 in both.
     */
    private byte swa;
    private byte swb;
    private byte[] dataOut;
    /**
     * Kept apart from dataOut; the two agree only if whoever fills the response sets both.
     */
    private int dataOutLen;

    public byte getCla() {
        return cla;
    }

    public void setCla(byte cla) {
        this.cla = cla;
    }

    public byte getIns() {
        return ins;
    }

    public void setIns(byte ins) {
        this.ins = ins;
    }

    public byte getP1() {
        return p1;
    }

    public void setP1(byte p1) {
        this.p1 = p1;
    }

    public byte getP2() {
        return p2;
    }

    public void setP2(byte p2) {
        this.p2 = p2;
    }

    public int getLc() {
        return lc;
    }

    public void setLc(int lc) {
        this.lc = lc;
    }

    public byte[] getDataIn() {
        return dataIn;
    }

    public void setDataIn(byte[] dataIn) {
        this.dataIn = dataIn;
    }

    public int getLe() {
        return le;
    }

    public void setLe(int le) {
        this.le = le;
    }

    public byte getSwa() {
        return swa;
    }

    public void setSwa(byte swa) {
        this.swa = swa;
    }

    public byte getSwb() {
        return swb;
    }

    public void setSwb(byte swb) {
        this.swb = swb;
    }

    public byte[] getDataOut() {
        return dataOut;
    }

    public void setDataOut(byte[] dataOut) {
        this.dataOut = dataOut;
    }

    public int getDataOutLen() {
        return dataOutLen;
    }

    public void setDataOutLen(int dataOutLen) {
        this.dataOutLen = dataOutLen;
    }
}
