/*
 * A mutable set of payWave dynamic reader limits for one application program ID, handed to
 * EmvHandler.setDynamicReaderLimitList in a list. Each of the three limit checks pairs a boolean
 * flag with a byte-array limit, and the setters store values without checking them.
 */
package com.dorvovan.oaf.apiv3.emv;

// payWave dynamic reader limits of one application program ID
public class DynamicReaderLimitEntity {
    /**
     * The setters and getters keep the caller's array itself, so a later change to that array
     * shows through this object.
     */
    byte[] appProgID;
    boolean statusCheck;
    boolean authOfZeroCheck;
    /**
     * A plain int with no range enforced here. It stays 0 until set.
     */
    int authOfZeroCheckOption;
    boolean readerContactlessTransLimitCheck;
    boolean readerCVMReqLimitCheck;
    boolean readerContactlessFloorLimitCheck;
    /**
     * The limits are raw bytes whose format is not checked here. Each one stays null until set,
     * even when its flag is true.
     */
    byte[] readerContactlessTransLimit;
    byte[] readerCVMReqLimit;
    byte[] readerContactlessFloorLimit;

    public byte[] getAppProgID() {
        return appProgID;
    }

    public void setAppProgID(byte[] appProgID) {
        this.appProgID = appProgID;
    }

    public boolean isStatusCheck() {
        return statusCheck;
    }

    public void setStatusCheck(boolean statusCheck) {
        this.statusCheck = statusCheck;
    }

    public boolean isAuthOfZeroCheck() {
        return authOfZeroCheck;
    }

    public void setAuthOfZeroCheck(boolean authOfZeroCheck) {
        this.authOfZeroCheck = authOfZeroCheck;
    }

    public int getAuthOfZeroCheckOption() {
        return authOfZeroCheckOption;
    }

    public void setAuthOfZeroCheckOption(int authOfZeroCheckOption) {
        this.authOfZeroCheckOption = authOfZeroCheckOption;
    }

    public boolean isReaderContactlessTransLimitCheck() {
        return readerContactlessTransLimitCheck;
    }

    public void setReaderContactlessTransLimitCheck(boolean readerContactlessTransLimitCheck) {
        this.readerContactlessTransLimitCheck = readerContactlessTransLimitCheck;
    }

    public boolean isReaderCVMReqLimitCheck() {
        return readerCVMReqLimitCheck;
    }

    public void setReaderCVMReqLimitCheck(boolean readerCVMReqLimitCheck) {
        this.readerCVMReqLimitCheck = readerCVMReqLimitCheck;
    }

    public boolean isReaderContactlessFloorLimitCheck() {
        return readerContactlessFloorLimitCheck;
    }

    public void setReaderContactlessFloorLimitCheck(boolean readerContactlessFloorLimitCheck) {
        this.readerContactlessFloorLimitCheck = readerContactlessFloorLimitCheck;
    }

    public byte[] getReaderContactlessTransLimit() {
        return readerContactlessTransLimit;
    }

    public void setReaderContactlessTransLimit(byte[] readerContactlessTransLimit) {
        this.readerContactlessTransLimit = readerContactlessTransLimit;
    }

    public byte[] getReaderCVMReqLimit() {
        return readerCVMReqLimit;
    }

    public void setReaderCVMReqLimit(byte[] readerCVMReqLimit) {
        this.readerCVMReqLimit = readerCVMReqLimit;
    }

    public byte[] getReaderContactlessFloorLimit() {
        return readerContactlessFloorLimit;
    }

    public void setReaderContactlessFloorLimit(byte[] readerContactlessFloorLimit) {
        this.readerContactlessFloorLimit = readerContactlessFloorLimit;
    }
}
