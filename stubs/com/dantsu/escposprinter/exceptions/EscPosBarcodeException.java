// Stands in for DantSu's ESCPOS-ThermalPrinter-Android library (com.dantsu.escposprinter), which is not
// served by any package registry. Written from the app's calls, with only the members the app uses.
package com.dantsu.escposprinter.exceptions;

public class EscPosBarcodeException extends Exception {

    public EscPosBarcodeException(String message) {
        super(message);
    }
}
