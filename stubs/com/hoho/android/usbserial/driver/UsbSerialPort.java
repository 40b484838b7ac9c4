// Stand-in for usb-serial-for-android UsbSerialPort (not served here): only the members this app
// calls. One serial port of a USB device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    /** Line settings: baud rate, data bits (5..8), stop bits (STOPBITS_1 = 1), parity (PARITY_NONE = 0). */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Writes all of src; fails when a transfer does not complete within timeoutMillis. */
    void write(byte[] src, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
