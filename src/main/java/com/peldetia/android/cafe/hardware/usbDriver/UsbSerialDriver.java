/*
 * Declares what a USB serial driver exposes: its device and the ports on it.
 */
package com.peldetia.android.cafe.hardware.usbDriver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    List<UsbSerialPort> getPorts();

    UsbDevice getDevice();
}
