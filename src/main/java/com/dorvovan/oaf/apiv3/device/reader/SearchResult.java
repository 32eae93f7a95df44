/*
 * An unchanging result passed from a slot monitor to its callback: the listener to tell, a return
 * code and the card found. DriverSlotMonitor builds it with code 0.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class SearchResult {
    private final OnCardInfoListener listener;
    private final int retCode;
    private final CardInfoEntity cardInfo;

    /**
     * The constructor is package-private, so results come only from reader-package code.
     */
    SearchResult(OnCardInfoListener listener, int retCode, CardInfoEntity cardInfo) {
        this.listener = listener;
        this.retCode = retCode;
        this.cardInfo = cardInfo;
    }

    public OnCardInfoListener getListener() {
        return listener;
    }

    public int getRetCode() {
        return retCode;
    }

    public CardInfoEntity getCardInfo() {
        return cardInfo;
    }
}
