package com.dorvovan.oaf.apiv3.device.reader;

// The card a search found
public class CardInfoEntity {
    CardSlotTypeEnum cardSlot;
    String cardNo;
    String tk1;
    String tk2;
    String tk3;
    String expiredDate;
    String serviceCode;
    boolean isICC;
    String tlvData;

    public CardSlotTypeEnum getCardSlot() {
        return cardSlot;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getTk1() {
        return tk1;
    }

    public String getTk2() {
        return tk2;
    }

    public String getTk3() {
        return tk3;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public boolean isICC() {
        return isICC;
    }

    // the EMV data of the card (TLV hex) when an EMV process confirms its number
    public String getTlvData() {
        return tlvData;
    }
}
