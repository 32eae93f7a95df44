/*
 * Carries the inputs of one transaction into EmvHandler.emvProcess. It is a mutable holder: each
 * setter stores its value as given with no checking, object fields stay null and flags stay false
 * until set, and isQpbocForGlobal is a public field with no accessor.
 */
package com.dorvovan.oaf.apiv3.emv;

// Data of a transaction (amounts in minor units, date YYMMDD, time HHMMSS)
public class EmvTransDataEntity {
    /**
     * The channel, flow and algorithm enums are null until set, and nothing here supplies a
     * default.
     */
    EmvChannelTypeEnum channelType;
    EmvTransFlowEnum procType;
    EmvAlgorithmTypeEnum algType;
    /**
     * Amounts, dates and times are strings in the formats named above. Their length and digits are
     * not validated.
     */
    String traceNo;
    String transAmt;
    String cashbackAmt;
    String transDate;
    String transTime;
    /**
     * The merchant name is raw bytes, with no charset applied here.
     */
    byte[] merName;
    String merId;
    String termId;
    /**
     * A single byte, 0 until set.
     */
    byte b9C;
    /**
     * Each of these options is false unless a caller turns it on.
     */
    boolean supportEC;
    boolean forceOnline;
    boolean defaultEC;
    boolean supportCDCVM;
    boolean supportQpassFreePwd;
    /**
     * The array is kept by reference, so changes made to it after setQpassSupport still show.
     */
    QpassEnum[] qpassSupport;
    /**
     * This field is public and has no getter or setter, so callers read and write it directly.
     */
    public boolean isQpbocForGlobal;

    public EmvChannelTypeEnum getChannelType() {
        return channelType;
    }

    public void setChannelType(EmvChannelTypeEnum channelType) {
        this.channelType = channelType;
    }

    public EmvTransFlowEnum getProcType() {
        return procType;
    }

    public void setProcType(EmvTransFlowEnum procType) {
        this.procType = procType;
    }

    public EmvAlgorithmTypeEnum getAlgType() {
        return algType;
    }

    public void setAlgType(EmvAlgorithmTypeEnum algType) {
        this.algType = algType;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public String getTransAmt() {
        return transAmt;
    }

    public void setTransAmt(String transAmt) {
        this.transAmt = transAmt;
    }

    public String getCashbackAmt() {
        return cashbackAmt;
    }

    public void setCashbackAmt(String cashbackAmt) {
        this.cashbackAmt = cashbackAmt;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public byte[] getMerName() {
        return merName;
    }

    public void setMerName(byte[] merName) {
        this.merName = merName;
    }

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getTermId() {
        return termId;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }

    public byte getB9C() {
        return b9C;
    }

    public void setB9C(byte b9C) {
        this.b9C = b9C;
    }

    public boolean isSupportEC() {
        return supportEC;
    }

    public void setSupportEC(boolean supportEC) {
        this.supportEC = supportEC;
    }

    public boolean isForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public boolean isDefaultEC() {
        return defaultEC;
    }

    public void setDefaultEC(boolean defaultEC) {
        this.defaultEC = defaultEC;
    }

    public boolean isSupportCDCVM() {
        return supportCDCVM;
    }

    public void setSupportCDCVM(boolean supportCDCVM) {
        this.supportCDCVM = supportCDCVM;
    }

    public boolean isSupportQpassFreePwd() {
        return supportQpassFreePwd;
    }

    public void setSupportQpassFreePwd(boolean supportQpassFreePwd) {
        this.supportQpassFreePwd = supportQpassFreePwd;
    }

    public QpassEnum[] getQpassSupport() {
        return qpassSupport;
    }

    public void setQpassSupport(QpassEnum[] qpassSupport) {
        this.qpassSupport = qpassSupport;
    }
}
