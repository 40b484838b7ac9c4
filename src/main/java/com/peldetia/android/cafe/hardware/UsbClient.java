/*
 * Opens a cash drawer over USB serial: it scans attached devices for one vendor/product pair and
 * writes a single byte through a Prolific serial port on the first match.
 */
package com.peldetia.android.cafe.hardware;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.peldetia.android.cafe.hardware.usbDriver.ProlificSerialDriver;
import com.welnetia.sdk.DishManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsbClient {

    /**
     * Returns true as soon as a matching device is found, even when opening it failed (the error
     * is only logged), and false when no device matches; only the first match is used.
     */
    public static boolean openCashDrawer(Context context ) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (deviceList != null) {
            Iterator<Map.Entry<String, UsbDevice>> deviceIterator = deviceList.entrySet().iterator();
            String res = null;

            Map.Entry<String, UsbDevice> entry = null;
            while (deviceIterator.hasNext()) {
                entry = deviceIterator.next();

                UsbDevice drawerDevice = entry.getValue();
                if( drawerDevice.getVendorId() == 1659 && drawerDevice.getProductId() == 8963) {
                    res = open(manager, drawerDevice);
                    if (TextUtils.isEmpty(res)){
                        DishManager.eventInfo("CashDrawer",  "Open Cash Drawer");
                    } else  {
                        DishManager.eventInfo("CashDrawer",  "Open Cash Drawer Error: " + res);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns null on success, or error text: the exception class and message for any thrown
     * failure, or a fixed permission message when the first port is null.
     */
    private static String open(UsbManager usbManager, UsbDevice device ) {
        try {
            UsbDeviceConnection connection = usbManager.openDevice(device);
            ProlificSerialDriver driver = new ProlificSerialDriver(device);
            ProlificSerialDriver.ProlificSerialPort port = (ProlificSerialDriver.ProlificSerialPort ) driver.getPorts().get(0);
            if( port != null ) {
                port.open(connection);
                try {
                    // Uses 9600 baud, 8 data bits, 1 stop bit and parity argument 0; the single
                    // 0xFF byte is written with a timeout argument of 100, and the finally block
                    // closes the port even when the write fails.
                    port.setParameters(9600, 8, 1, 0);

                    byte[] bytes = new byte[]{(byte)0xFF};
                    port.write(bytes, 100);
                } finally {
                    port.close();
                }
            } else {
                return "Permission is required.";
            }
        } catch (Exception ex){
            return ex.getClass().toString() + " :" + ex.getMessage();
        }
        return null;
    }
}
