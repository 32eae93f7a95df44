/*
 * Holds what an EMV process gives back: card logs, load logs, two currency and balance pairs, and
 * script results. Only code in the emv package fills it, and its getters return the stored lists
 * and arrays as they are.
 */
package com.dorvovan.oaf.apiv3.emv;

import java.util.List;

// What an EMV process gives back
public class EmvProcessResultEntity {
    List<EmvCardLogEntity> emvLog;
    List<EmvCardLoadLogEntity> emvLoadLog;
    /**
     * The first currency code pairs with ecBalance, and the second currency code pairs with
     * secondEcBalance.
     */
    byte[] currencyCode;
    byte[] ecBalance;
    byte[] secondCurrencyCode;
    byte[] secondEcBalance;
    byte[] scriptResult;

    public List<EmvCardLogEntity> getEmvLog() {
        return emvLog;
    }

    public List<EmvCardLoadLogEntity> getEmvLoadLog() {
        return emvLoadLog;
    }

    public byte[] getCurrencyCode() {
        return currencyCode;
    }

    public byte[] getEcBalance() {
        return ecBalance;
    }

    public byte[] getSecondCurrencyCode() {
        return secondCurrencyCode;
    }

    public byte[] getSecondEcBalance() {
        return secondEcBalance;
    }

    public byte[] getScriptResult() {
        return scriptResult;
    }
}
