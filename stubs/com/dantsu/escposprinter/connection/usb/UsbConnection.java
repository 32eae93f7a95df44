// Stands in for DantSu's ESCPOS-ThermalPrinter-Android library (com.dantsu.escposprinter), which is not
// served by any package registry. Written from the app's calls, with only the members the app uses.
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A printer attached by USB: the bytes go to the bulk OUT endpoint of its printer-class interface.
 */
public class UsbConnection extends DeviceConnection {

    private final UsbManager usbManager;

    private final UsbDevice usbDevice;

    private UsbDeviceConnection usbDeviceConnection;

    public UsbConnection(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public UsbDevice getDevice() {
        return this.usbDevice;
    }

    @Override
    public UsbConnection connect() throws EscPosConnectionException {
        if (this.isConnected()) {
            return this;
        }
        UsbInterface usbInterface = null;
        UsbEndpoint endpoint = null;
        for (int i = 0; this.usbDevice != null && endpoint == null && i < this.usbDevice.getInterfaceCount(); i++) {
            UsbInterface candidate = this.usbDevice.getInterface(i);
            if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                continue;
            }
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint e = candidate.getEndpoint(j);
                if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbInterface = candidate;
                    endpoint = e;
                    break;
                }
            }
        }
        if (endpoint == null) {
            throw new EscPosConnectionException("Unable to find a USB printer endpoint.");
        }
        this.usbDeviceConnection = this.usbManager.openDevice(this.usbDevice);
        if (this.usbDeviceConnection == null || !this.usbDeviceConnection.claimInterface(usbInterface, true)) {
            this.disconnect();
            throw new EscPosConnectionException("Unable to connect to USB device.");
        }
        final UsbDeviceConnection connection = this.usbDeviceConnection;
        final UsbEndpoint out = endpoint;
        this.outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                this.write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (connection.bulkTransfer(out, b, off, len, 5000) < 0) {
                    throw new IOException("USB transfer failed.");
                }
            }
        };
        return this;
    }

    @Override
    public UsbConnection disconnect() {
        this.outputStream = null;
        if (this.usbDeviceConnection != null) {
            this.usbDeviceConnection.close();
            this.usbDeviceConnection = null;
        }
        return this;
    }
}
