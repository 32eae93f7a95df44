/*
 * Mutable request for MemoryCardHandler.earse. Every setter stores its value unchecked, so unset
 * ints stay 0 and cardType stays null.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

// What to erase on a memory card: length bytes from an address of a zone
public class EraseEntity {
    private CardTypeEnum cardType;
    private int address;
    /**
     * A byte count, separate from address; nothing here checks that address plus eraseLen stays
     * inside the zone.
     */
    private int eraseLen;
    private int zone;

    public CardTypeEnum getCardType() {
        return cardType;
    }

    public void setCardType(CardTypeEnum cardType) {
        this.cardType = cardType;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getEraseLen() {
        return eraseLen;
    }

    public void setEraseLen(int eraseLen) {
        this.eraseLen = eraseLen;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
