/*
 * A plain parameter holder for one terminal application. Every field is package-private and has a
 * getter and a setter, so code in the emv package can also read and write the fields directly.
 * Nothing here checks or converts the values.
 */
package com.dorvovan.oaf.apiv3.emv;

// Parameters of one application (AID) of the terminal
public class AidEntity {
    /**
     * The application identifier is a string, and setAid stores it as given, with no hex or length
     * check.
     */
    String aid;
    int asi;
    String appVerNum;
    /**
     * The default, online and denial terminal action codes are kept as three separate strings.
     */
    String tacDefault;
    String tacOnline;
    String tacDenial;
    /**
     * floorLimit and threshold are int, while the transaction and contactless limits below are
     * long, so the two groups cover different ranges.
     */
    int floorLimit;
    int threshold;
    /**
     * The two percentages are plain ints, and nothing here limits their range or relates one to
     * the other.
     */
    int maxTargetPercent;
    int targetPercent;
    /**
     * DDOL is the only field named in capitals, so its accessors are getDDOL and setDDOL.
     */
    String DDOL;
    int onlinePinCap;
    /**
     * An instance that was never set reads null for every string and 0 for every number, including
     * these four long limits.
     */
    long transLimit;
    long contactlessCvmLimit;
    long contactlessTransLimit;
    long contactlessFloorLimit;

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public int getAsi() {
        return asi;
    }

    public void setAsi(int asi) {
        this.asi = asi;
    }

    public String getAppVerNum() {
        return appVerNum;
    }

    public void setAppVerNum(String appVerNum) {
        this.appVerNum = appVerNum;
    }

    public String getTacDefault() {
        return tacDefault;
    }

    public void setTacDefault(String tacDefault) {
        this.tacDefault = tacDefault;
    }

    public String getTacOnline() {
        return tacOnline;
    }

    public void setTacOnline(String tacOnline) {
        this.tacOnline = tacOnline;
    }

    public String getTacDenial() {
        return tacDenial;
    }

    public void setTacDenial(String tacDenial) {
        this.tacDenial = tacDenial;
    }

    public int getFloorLimit() {
        return floorLimit;
    }

    public void setFloorLimit(int floorLimit) {
        this.floorLimit = floorLimit;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getMaxTargetPercent() {
        return maxTargetPercent;
    }

    public void setMaxTargetPercent(int maxTargetPercent) {
        this.maxTargetPercent = maxTargetPercent;
    }

    public int getTargetPercent() {
        return targetPercent;
    }

    public void setTargetPercent(int targetPercent) {
        this.targetPercent = targetPercent;
    }

    public String getDDOL() {
        return DDOL;
    }

    public void setDDOL(String DDOL) {
        this.DDOL = DDOL;
    }

    public int getOnlinePinCap() {
        return onlinePinCap;
    }

    public void setOnlinePinCap(int onlinePinCap) {
        this.onlinePinCap = onlinePinCap;
    }

    public long getTransLimit() {
        return transLimit;
    }

    public void setTransLimit(long transLimit) {
        this.transLimit = transLimit;
    }

    public long getContactlessCvmLimit() {
        return contactlessCvmLimit;
    }

    public void setContactlessCvmLimit(long contactlessCvmLimit) {
        this.contactlessCvmLimit = contactlessCvmLimit;
    }

    public long getContactlessTransLimit() {
        return contactlessTransLimit;
    }

    public void setContactlessTransLimit(long contactlessTransLimit) {
        this.contactlessTransLimit = contactlessTransLimit;
    }

    public long getContactlessFloorLimit() {
        return contactlessFloorLimit;
    }

    public void setContactlessFloorLimit(long contactlessFloorLimit) {
        this.contactlessFloorLimit = contactlessFloorLimit;
    }
}
