package com.dorvovan.oaf.apiv3.emv;

// in the order of the kernel's error codes
public enum QpbocErrCodeEnum {
    NONE, USE_CONTACT, DECLINED
}
