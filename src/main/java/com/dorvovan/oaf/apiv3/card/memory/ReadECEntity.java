/*
 * Mutable request for MemoryCardHandler.readEC, naming the card type, mode and zone. Values are
 * stored unchecked and default to 0 or null.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

// Which error counter of a memory card to read
public class ReadECEntity {
    private CardTypeEnum cardType;
    private int mode;
    private int zone;

    public CardTypeEnum getCardType() {
        return cardType;
    }

    public void setCardType(CardTypeEnum cardType) {
        this.cardType = cardType;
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
