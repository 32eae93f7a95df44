/*
 * One application that is a candidate for selection. Its fields have no setters, so only code in
 * the emv package fills them, and callers read them through getters that return the stored array
 * and strings as they are.
 */
package com.dorvovan.oaf.apiv3.emv;

// An application the card and the terminal both support
public class CandidateAppInfoEntity {
    byte[] aid;
    byte icti;
    String langPrefer;
    byte priority;
    String preferName;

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
