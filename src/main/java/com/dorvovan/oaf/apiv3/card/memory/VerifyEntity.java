/*
 * Mutable request for MemoryCardHandler.verify. setPwd keeps the caller's array itself, so
 * changing that array later changes what is presented.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

// A memory card's security code to present
public class VerifyEntity {
    private CardTypeEnum cardType;
    private byte[] pwd;
    /**
     * mode and zone are plain ints passed through unchecked; when unset they are 0.
     */
    private int mode;
    private int zone;

    public CardTypeEnum getCardType() {
        return cardType;
    }

    public void setCardType(CardTypeEnum cardType) {
        this.cardType = cardType;
    }

    public byte[] getPwd() {
        return pwd;
    }

    public void setPwd(byte[] pwd) {
        this.pwd = pwd;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
