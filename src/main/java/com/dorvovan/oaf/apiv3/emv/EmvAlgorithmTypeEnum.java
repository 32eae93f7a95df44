package com.dorvovan.oaf.apiv3.emv;

/**
 * Two algorithm families, RSA and SM, as bare constants.
 */
public enum EmvAlgorithmTypeEnum {
    RSA, SM
}
