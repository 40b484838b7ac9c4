// Stand-in for usb-serial-for-android ProlificSerialDriver (not served here): only the members
// this app calls. A single-port driver for USB serial adapters: the port claims the device's
// interface, sets the line with the standard CDC SET_LINE_CODING request and writes through the
// bulk OUT endpoint. No chip-specific (vendor) initialisation is done.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ProlificSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final ProlificSerialPort port;

    public ProlificSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new ProlificSerialPort(device, 0);
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.<UsbSerialPort>singletonList(port);
    }

    public class ProlificSerialPort implements UsbSerialPort {

        private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
        private static final int SET_LINE_CODING = 0x20;

        private final UsbDevice device;
        private final int portNumber;
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint writeEndpoint;

        public ProlificSerialPort(UsbDevice device, int portNumber) {
            this.device = device;
            this.portNumber = portNumber;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            if (connection == null) {
                throw new IOException("Connection is null");
            }
            if (device.getInterfaceCount() <= portNumber) {
                throw new IOException("Device has no interface " + portNumber);
            }
            UsbInterface intf = device.getInterface(portNumber);
            if (!connection.claimInterface(intf, true)) {
                throw new IOException("Could not claim interface " + portNumber);
            }
            UsbEndpoint out = null;
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint ep = intf.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    out = ep;
                }
            }
            if (out == null) {
                connection.releaseInterface(intf);
                throw new IOException("No bulk OUT endpoint");
            }
            this.connection = connection;
            this.usbInterface = intf;
            this.writeEndpoint = out;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            if (baudRate <= 0 || dataBits < 5 || dataBits > 8) {
                throw new IllegalArgumentException("Invalid line settings");
            }
            // Line coding: baud rate (4 bytes, little endian), stop bits (0 = one, 2 = two),
            // parity (0 none, 1 odd, 2 even, 3 mark, 4 space), data bits.
            byte[] coding = new byte[] {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits };
            int sent = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                    usbInterface.getId(), coding, coding.length, 5000);
            if (sent != coding.length) {
                throw new IOException("Setting line parameters failed: " + sent);
            }
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            checkOpen();
            int offset = 0;
            while (offset < src.length) {
                int length = Math.min(src.length - offset, writeEndpoint.getMaxPacketSize());
                int written = connection.bulkTransfer(writeEndpoint, src, offset, length, timeoutMillis);
                if (written <= 0) {
                    throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
                }
                offset += written;
            }
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            try {
                connection.releaseInterface(usbInterface);
            } finally {
                connection.close();
                connection = null;
                usbInterface = null;
                writeEndpoint = null;
            }
        }

        private void checkOpen() throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
        }
    }
}
