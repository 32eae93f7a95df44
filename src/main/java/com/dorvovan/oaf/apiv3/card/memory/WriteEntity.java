/*
 * Mutable request for MemoryCardHandler.write. Like the other memory entities, it stores values
 * unchecked and holds writeData by reference.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

// What to write to a memory card: data at an address of a zone
public class WriteEntity {
    private CardTypeEnum cardType;
    private int address;
    /**
     * Kept separately from writeData, so nothing here ensures writeLen matches writeData.length;
     * for example, writeLen 4 with a 2-byte array is accepted.
     */
    private int writeLen;
    private int zone;
    private byte[] writeData;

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

    public int getWriteLen() {
        return writeLen;
    }

    public void setWriteLen(int writeLen) {
        this.writeLen = writeLen;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public byte[] getWriteData() {
        return writeData;
    }

    public void setWriteData(byte[] writeData) {
        this.writeData = writeData;
    }
}
