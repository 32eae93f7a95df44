package com.dorvovan.oaf.apiv3.emv;

/**
 * Three transaction flows, FULL, SIMPLE and QPASS, as bare constants.
 */
public enum EmvTransFlowEnum {
    FULL, SIMPLE, QPASS
}
