package com.dorvovan.oaf.apiv3.emv;

/**
 * Chooses between EMV and MSD handling; the constants carry no fields.
 */
public enum EmvModeEnum {
    EMV, MSD
}
