package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Public byte fields of a type A contactless card: UID, SAK, ATQA and ATS.
 */
public class TypeAInfoEntity {
    public byte[] uid;
    public byte sak;
    public byte[] atqa;
    public byte[] ats;
}
