// Stands in for DantSu's ESCPOS-ThermalPrinter-Android library (com.dantsu.escposprinter), which is not
// served by any package registry. Written from the app's calls, with only the members the app uses.
package com.dantsu.escposprinter;

/**
 * Java charset used to encode the printed text, and the ESC/POS code page (ESC t n) that matches it.
 */
public class EscPosCharsetEncoding {

    final String charsetName;

    final byte[] charsetCommand;

    public EscPosCharsetEncoding(String charsetName, int escPosCharsetId) {
        this.charsetName = charsetName;
        this.charsetCommand = new byte[]{0x1B, 0x74, (byte) escPosCharsetId};
    }
}
