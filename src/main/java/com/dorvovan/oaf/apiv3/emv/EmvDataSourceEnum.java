package com.dorvovan.oaf.apiv3.emv;

/**
 * Says whether a data item comes from the card or from the kernel.
 */
public enum EmvDataSourceEnum {
    FROM_CARD, FROM_KERNEL
}
