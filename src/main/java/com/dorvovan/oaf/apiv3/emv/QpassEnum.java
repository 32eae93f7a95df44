package com.dorvovan.oaf.apiv3.emv;

/**
 * Contactless scheme kinds, from QPBOC to JCB, as bare constants.
 */
public enum QpassEnum {
    QPBOC, PAYWAVE, PAYPASS, AMEX, DISCOVER, JCB
}
