package com.peldetia.android.cafe.hardware.usbDriver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB device.
 */
public interface UsbSerialPort {

    void open(UsbDeviceConnection connection) throws IOException;

    /**
     * Line settings: baud rate, data bits (5..8), stop bits (1 or 2), parity (0 = none).
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Writes all of src; fails when a transfer does not complete within timeoutMillis.
     */
    void write(byte[] src, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
