package com.peldetia.android.cafe.hardware.usbDriver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Driver for a Prolific USB serial adapter, giving its ports as this package's types. The USB work
 * is done by the usb-serial library's ProlificSerialDriver, which each port hands its calls to.
 */
public class ProlificSerialDriver implements UsbSerialDriver {

    private final com.hoho.android.usbserial.driver.ProlificSerialDriver driver;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public ProlificSerialDriver(UsbDevice device) {
        driver = new com.hoho.android.usbserial.driver.ProlificSerialDriver(device);
        for (com.hoho.android.usbserial.driver.UsbSerialPort port : driver.getPorts()) {
            ports.add(new ProlificSerialPort(port));
        }
    }

    @Override
    public UsbDevice getDevice() {
        return driver.getDevice();
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    public class ProlificSerialPort implements UsbSerialPort {

        private final com.hoho.android.usbserial.driver.UsbSerialPort port;

        ProlificSerialPort(com.hoho.android.usbserial.driver.UsbSerialPort port) {
            this.port = port;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            port.open(connection);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            port.setParameters(baudRate, dataBits, stopBits, parity);
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            port.write(src, timeoutMillis);
        }

        @Override
        public void close() throws IOException {
            port.close();
        }
    }
}
