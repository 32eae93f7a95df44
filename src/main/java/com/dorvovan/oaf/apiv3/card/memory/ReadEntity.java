/*
 * Mutable request for MemoryCardHandler.read. Fields are stored unchecked and default to 0 or
 * null.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

// What to read from a memory card: length bytes from an address of a zone
public class ReadEntity {
    private CardTypeEnum cardType;
    /**
     * Start offset within the zone; address 16 with readLen 4 names bytes 16 to 19.
     */
    private int address;
    /**
     * The number of bytes requested from address; nothing here bounds it against the zone.
     */
    private int readLen;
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

    public int getReadLen() {
        return readLen;
    }

    public void setReadLen(int readLen) {
        this.readLen = readLen;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
