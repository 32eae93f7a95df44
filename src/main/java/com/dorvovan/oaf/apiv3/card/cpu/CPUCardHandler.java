/*
 * Contract for driving one card slot: UID read, power on and off, APDU exchange, activation and
 * removal.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

public interface CPUCardHandler {

    String readUid();

    boolean powerOn(byte[] atr);

    void powerOff();

    int exchangeAPDUCmd(APDUEntity apduObj);

    byte[] exchangeAPDUCmd(byte[] cmdApdu);

    byte[] exchangeAPDUCmdForIdentityCard(byte[] commandData);

    boolean active();

    boolean remove();
}
