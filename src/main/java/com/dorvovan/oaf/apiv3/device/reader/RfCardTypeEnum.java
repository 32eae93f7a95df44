package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Lists contactless card kinds, type A and type B CPU cards among them.
 */
public enum RfCardTypeEnum {
    ULTRALIGHT,
    S50,
    S70,
    TYPE_A_CPU,
    S50_PRO,
    S70_PRO,
    MEMORY_OTHER,
    TYPE_B_CPU,
    FELICA
}
