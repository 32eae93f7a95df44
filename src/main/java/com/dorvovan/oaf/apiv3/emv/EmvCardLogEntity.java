/*
 * A transaction log record read from the card. It is filled only by emv-package code, since its
 * fields have no setters. Dates, times, amounts and codes are strings as stored, and the merchant
 * name is kept as raw bytes.
 */
package com.dorvovan.oaf.apiv3.emv;

// A transaction log record of the card
public class EmvCardLogEntity {
    String transDate;
    String transTime;
    String amt;
    String otherAmt;
    String cntCode;
    String curCode;
    /**
     * Kept as bytes, with no charset applied here.
     */
    byte[] merName;
    String serveType;
    String atc;

    public String getTransDate() {
        return transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public String getAmt() {
        return amt;
    }

    public String getOtherAmt() {
        return otherAmt;
    }

    public String getCntCode() {
        return cntCode;
    }

    public String getCurCode() {
        return curCode;
    }

    public byte[] getMerName() {
        return merName;
    }

    public String getServeType() {
        return serveType;
    }

    public String getAtc() {
        return atc;
    }
}
