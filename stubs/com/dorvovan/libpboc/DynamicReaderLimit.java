// Stand-in for the payWave dynamic reader limit of the EMV kernel com.dorvovan.libpboc (a native library on the device).
package com.dorvovan.libpboc;

public class DynamicReaderLimit {
    public byte appProgIDlen;
    public byte[] appProgID = new byte[16];
    public byte[] paywaveRCP = new byte[2];          // reader configuration parameters
    public byte[] paywaveTransLimit = new byte[6];   // BCD amounts
    public byte[] paywaveCVMLimit = new byte[6];
    public byte[] paywaveFloorLimit = new byte[6];
}
