package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Holds a type B contactless card's atqb and attrResp bytes as public fields.
 */
public class TypeBInfoEntity {
    public byte[] atqb;
    public byte[] attrResp;
}
