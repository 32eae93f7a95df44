package com.dorvovan.oaf.apiv3.emv;

/**
 * Two channels: the contact ICC or the contactless PICC.
 */
public enum EmvChannelTypeEnum {
    FROM_ICC, FROM_PICC
}
