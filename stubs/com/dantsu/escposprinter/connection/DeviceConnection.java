// Stands in for DantSu's ESCPOS-ThermalPrinter-Android library (com.dantsu.escposprinter), which is not
// served by any package registry. Written from the app's calls, with only the members the app uses.
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A link to a printer: bytes are gathered with write() and sent to the device's stream with send().
 */
public abstract class DeviceConnection {

    protected OutputStream outputStream;

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public abstract DeviceConnection disconnect();

    public boolean isConnected() {
        return this.outputStream != null;
    }

    public void write(byte[] bytes) {
        this.data.write(bytes, 0, bytes.length);
    }

    /**
     * The library also sleeps after flushing, longer for more bytes; this stub never waits.
     */
    public void send() throws EscPosConnectionException {
        if (!this.isConnected()) {
            this.data.reset();
            throw new EscPosConnectionException("Unable to send data to device.");
        }
        try {
            this.outputStream.write(this.data.toByteArray());
            this.outputStream.flush();
        } catch (IOException e) {
            throw new EscPosConnectionException(e.getMessage());
        } finally {
            this.data.reset();
        }
    }
}
