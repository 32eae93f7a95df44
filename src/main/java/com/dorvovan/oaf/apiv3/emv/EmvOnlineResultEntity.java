/*
 * Holds the host's answer to an online transaction. A caller fills it through its setters and
 * hands it to EmvHandler.onSetOnlineProcResponse together with the response code.
 */
package com.dorvovan.oaf.apiv3.emv;

// The host's answer to an online transaction
public class EmvOnlineResultEntity {
    String rejCode;
    String authCode;
    /**
     * The byte array is stored as given and is not copied.
     */
    byte[] recvField55;

    public String getRejCode() {
        return rejCode;
    }

    public void setRejCode(String rejCode) {
        this.rejCode = rejCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public byte[] getRecvField55() {
        return recvField55;
    }

    public void setRecvField55(byte[] recvField55) {
        this.recvField55 = recvField55;
    }
}
