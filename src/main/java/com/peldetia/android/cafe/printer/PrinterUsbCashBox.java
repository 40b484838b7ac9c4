/*
 * Opens a cash drawer attached through a USB serial adapter by sending it a short command with the
 * usb-serial-for-android library. The vendor and product ids come from a colon-separated code and
 * are registered in a custom probe table, so only that device is matched, and it is driven with
 * the Prolific driver. The method returns null on success and otherwise a readable error message,
 * after reporting most failures through DishManager events.
 */
package com.peldetia.android.cafe.printer;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.ProlificSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

/*
*   USB cash box
 */
public class PrinterUsbCashBox {

    /*
    *   Open the usb cash box
     */
    public static String openUSB(Activity activity, String usb_code, int cash_mode) {
        try {
            int vid;
            int pid;

            // The code needs at least three fields, with decimal ids in the second and third. For
            // example, "x:10:20" gives vid 10 and pid 20; the first field is ignored, and too few
            // fields or non-numeric ids end here.
            String[] usb_array = usb_code.split(":");
            try {
                vid = Integer.parseInt(usb_array[1]);
                pid = Integer.parseInt(usb_array[2]);
            }catch (Exception e) {
                return "Failed to read the usb code";
            }

            ProbeTable customTable = new ProbeTable();
            customTable.addProduct(vid, pid, ProlificSerialDriver.class);
            UsbSerialProber prober = new UsbSerialProber(customTable);

            // Find all available drivers from attached devices.
            UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(manager);
            if (availableDrivers.isEmpty()) {
                DishManager.eventError("SERIAL USB","No driver is found!");
                Log.d("SERIAL USB", "No driver is found!");
                return "No Driver is found";
            }

            // Open a connection to the first available driver.
            UsbSerialDriver driver = availableDrivers.get(0);

            // Permission is only checked, not requested, so the caller gets the message and the
            // drawer stays shut.
            if (!manager.hasPermission(driver.getDevice())) {
                DishManager.eventWarning("SERIAL USB", "No permission to access, please reconnect.");
                Log.d("SERIAL USB", "No permission to access.");
                return "No permission to access, please reconnect.";
            }

            UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
            if (connection == null) {
                DishManager.eventError("SERIAL USB", "UsbDeviceConnection is null :-(");
                return "UsbDeviceConnection is null :-(";
            }
            // Send the open command on the first port.
            UsbSerialPort port = driver.getPorts().get(0);
            String sendError = null;
            try {
                port.open(connection);
                // 9600 baud, 8 data bits, 1 stop bit and parity value 0, which is no parity in
                // this library.
                port.setParameters(9600, 8, 1, 0);

                byte buffer[] = new byte[2];
                // The command is the character 'H' followed by a carriage return, written with a
                // 500 ms timeout; the drawer opening is logged only after the write returns
                // without an exception.
                buffer[0] = (byte) 'H';
                buffer[1] = 0x0D;
                port.write(buffer, 500);
                DishManager.logOpenCashDrawer(cash_mode);
            }catch (IOException e) {
                DishManager.eventError("SERIAL USB", "Failed to send data to cash box.");
                sendError = "Failed to send data to cash box.";
                return sendError;
            }finally {
                // The port is closed on every path past this point. If close throws, this catch's
                // return replaces the one from the try or catch above, and it keeps the send error
                // text when there was one.
                try {
                    port.close();
                }catch (Exception e) {
                    DishManager.eventError("SERIAL USB", "Failed to close cash box.");
                    return sendError != null ? sendError : "Failed to close cash box.";
                }
            }
        }catch (Exception e){
            // Any other exception, such as a null usb code or a device with no ports, ends here
            // with its message appended.
            DishManager.eventError("SERIAL USB", "Failed to open cash box:" + e.getMessage());
            return "Failed to open cash box:" + e.getMessage();
        }
        // Reaching this line means the command was written and the port closed, so null signals
        // success.
        return null;
    }
}
