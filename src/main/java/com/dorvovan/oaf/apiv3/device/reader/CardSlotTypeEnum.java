package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Names the slot where a CardInfoEntity's card was found.
 */
public enum CardSlotTypeEnum {
    ICC1,
    ICC2,
    ICC3,
    PSAM1,
    PSAM2,
    PSAM3,
    RF,
    SWIPE
}
