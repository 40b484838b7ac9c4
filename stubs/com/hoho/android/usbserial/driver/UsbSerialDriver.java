// Stand-in for usb-serial-for-android UsbSerialDriver (not served here): only the members this
// app calls. A driver for one attached USB device and its serial ports.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
