// Stand-in for the ZJ USB printer SDK UsbController (com.zj.usbsdk, not served here): only the
// members this app calls. USB printers are not driven here: getDev finds no device, so callers
// report "no USB printer". Bytes passed to sendByte are kept in memory (getSentBytes()).
package com.zj.usbsdk;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class UsbController {

    private static final String TAG = "UsbController";

    private final Activity activity;
    private final Handler handler;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /** handler may be null; it would be told of connect (what 0) and disconnect (what 1). */
    public UsbController(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /** No USB printer support here: there is never a device to return. */
    public UsbDevice getDev(int vendorId, int productId) {
        return null;
    }

    public boolean isHasPermission(UsbDevice device) {
        if (device == null || activity == null) {
            return false;
        }
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        return manager != null && manager.hasPermission(device);
    }

    public void getPermission(UsbDevice device) {
        Log.w(TAG, "USB printer permission not requested: USB printers are not available here");
    }

    public synchronized void sendByte(byte[] data, UsbDevice device) {
        if (data != null) {
            sent.write(data, 0, data.length);
        }
    }

    /** Nothing to release: no USB connection is ever opened. */
    public void close() {
    }

    public synchronized byte[] getSentBytes() {
        return sent.toByteArray();
    }
}
