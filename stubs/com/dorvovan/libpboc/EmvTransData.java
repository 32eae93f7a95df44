// Stand-in for the transaction data of the EMV kernel com.dorvovan.libpboc (a native library on the device).
package com.dorvovan.libpboc;

public class EmvTransData {
    public byte algType;            // 0 RSA, 1 SM
    public byte procType;           // 0 full, 1 simple, 2 qPass, 3 EC balance, 4 card logs
    public byte[] traceNo;          // 4 bytes BCD
    public byte[] transAmt;         // 12 ASCII digits
    public byte[] cashbackAmt;      // 12 ASCII digits
    public byte[] transDate;        // YYMMDD BCD
    public byte[] transTime;        // HHMMSS BCD
    public byte[] merName;
    public byte[] merId;            // 15 ASCII
    public byte[] termId;           // 8 ASCII
    public byte b9C;                // transaction type
    public byte isSupportEC;
    public byte channelType;        // 0 contact, 1 contactless
    public byte isForceOnline;
    public byte isDefaultEC;
    public byte isSupportCDCVM;
    public byte isSupportQpassFreePwd;
    public int supportQpassTypes;   // -1 all, else bits QPBOC 0, PAYWAVE 1, PAYPASS 2, AMEX 3, DISCOVER 4, JCB 5
    public byte isQpbocForGlobal;
}
