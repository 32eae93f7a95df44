package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Implementations must check retCode before reading info, which may be null.
 */
public interface OnCardInfoListener {
    // retCode 0: card found; -3: search timed out (info null)
    void onCardInfo(int retCode, CardInfoEntity info);
}
