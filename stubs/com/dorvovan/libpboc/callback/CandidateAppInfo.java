// Stand-in for a callback data class of the EMV kernel com.dorvovan.libpboc (a native library on the device).
package com.dorvovan.libpboc.callback;

// An application of the card the terminal supports, from its FCI
public class CandidateAppInfo {
    private final byte[] aid;
    private final byte icti;
    private final String langPrefer;
    private final byte priority;
    private final String preferName;

    public CandidateAppInfo(byte[] aid, byte icti, String langPrefer, byte priority, String preferName) {
        this.aid = aid;
        this.icti = icti;
        this.langPrefer = langPrefer;
        this.priority = priority;
        this.preferName = preferName;
    }

    public byte[] getAid() {
        return aid;
    }

    public byte getIcti() {
        return icti;
    }

    public String getLangPrefer() {
        return langPrefer;
    }

    public byte getPriority() {
        return priority;
    }

    public String getPreferName() {
        return preferName;
    }
}
