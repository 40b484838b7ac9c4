/*
 * Receives an intent, reacts to it, and closes at once without showing anything. When a
 * DishManager exists, a USB-attached action shows a toast naming the device. Any other action is
 * passed to the manager UI's processNfc.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;

public class NfcActivity extends Activity {
    final static String TAG = "NfcActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DishManager manager = DishManager.getInstance();
        if (manager != null) {
            Intent intent = getIntent();
            if (intent != null) {
                // The choice is made by a substring match on the action text.
                if (intent.getAction().contains("USB_DEVICE_ATTACHED")) {
                    try {
                        UsbDevice dev = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        StringBuilder device_name = new StringBuilder();
                        // Manufacturer and product names need API 21. They are joined as
                        // maker/product, and either one appears alone, with no slash, when the
                        // other is empty.
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (!TextUtils.isEmpty(dev.getManufacturerName())) {
                                device_name.append(dev.getManufacturerName());
                            }
                            if (!TextUtils.isEmpty(dev.getProductName())) {
                                if (device_name.length() != 0) {
                                    device_name.append("/");
                                }
                                device_name.append(dev.getProductName());
                            }
                        }
                        // If no name was found, the numeric IDs are used as vendor/product, for
                        // example 1234/5678.
                        if (device_name.length() == 0) {
                            device_name.append(Integer.toString(dev.getVendorId()) + "/" + Integer.toString(dev.getProductId()));
                        }
                        AlertUtils.showToast(this, getString(R.string.msg_usb_attached_device, device_name.toString()));
                    } catch (Exception e) {
                        // ignore
                    }

                } else {
                    manager.getUI().processNfc(this, intent);
                }
            }
        }

        // finish() runs on every path, including when there is no manager or no intent.
        this.finish();
    }
}
