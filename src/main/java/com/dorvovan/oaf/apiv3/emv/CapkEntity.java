/*
 * A getter-and-setter holder for one certification authority key record. rid and capkIdx identify
 * the record, modulus and exponent carry the key as strings, and hashInd, arithInd, expireDate and
 * checkSum travel with it unchanged. The fields are package-private and hold null or 0 until set.
 */
package com.dorvovan.oaf.apiv3.emv;

// A certification authority public key
public class CapkEntity {
    String rid;
    int capkIdx;
    String expireDate;
    int hashInd;
    int arithInd;
    /**
     * modulus and exponent are only stored; nothing here parses them or checks them against
     * checkSum.
     */
    String modulus;
    String exponent;
    String checkSum;

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public int getCapkIdx() {
        return capkIdx;
    }

    public void setCapkIdx(int capkIdx) {
        this.capkIdx = capkIdx;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public int getHashInd() {
        return hashInd;
    }

    public void setHashInd(int hashInd) {
        this.hashInd = hashInd;
    }

    public int getArithInd() {
        return arithInd;
    }

    public void setArithInd(int arithInd) {
        this.arithInd = arithInd;
    }

    public String getModulus() {
        return modulus;
    }

    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }
}
