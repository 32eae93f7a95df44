/*
 * Card reader contract. searchCard takes a set of slots, a timeout and a listener, and stopSearch
 * takes nothing. Most other calls name a single slot, while the Felica and magnetic-stripe setters
 * take none.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import java.util.HashSet;

public interface CardReader {

    // 0 started, -2 bad arguments, -1 failure; the card found goes to the listener
    int searchCard(HashSet<CardSlotTypeEnum> cardSlots, int timeout, OnCardInfoListener listener);

    void stopSearch();

    void open(CardSlotTypeEnum cardSlot);

    void close(CardSlotTypeEnum cardSlot);

    boolean isCardExist(CardSlotTypeEnum cardSlot);

    RfCardTypeEnum getRfCardType(CardSlotTypeEnum cardSlot);

    int getRfCardInfo(TypeAInfoEntity typeA);

    int getRfCardInfo(TypeBInfoEntity typeB);

    void setETU(CardSlotTypeEnum slot, int value);

    void setSupportFelica(boolean support);

    void setFelicaSystemCode(byte[] systemCode);

    void setFelicaRequestCode(byte requestCode);

    void setMagReaderRawData(boolean isRaw);
}
