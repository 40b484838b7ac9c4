/*
 * Builds the PayNow (Singapore) QR payload for a bill. A payment type takes part when its payment
 * terminal text has a line "paynow#<UEN or mobile>#<merchant name>": a value starting with "+"
 * or made of 8 digits is a mobile number, anything else a UEN. The payload follows the EMVCo
 * merchant QR layout used by SGQR: tag, two-digit length, value, ending with a CRC-16 checksum.
 */
package com.peldetia.android.cafe.payment;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PaymentSetting;

import java.util.Locale;

public class PayNow {

    static final String TERMINAL_KEY = "paynow";

    static final String PROXY_MOBILE = "0";
    static final String PROXY_UEN = "2";

    private String paynowQR = null;
    private String paynowText = null;

    /**
     * Returns false, leaving no QR, when the payment type has no PayNow line or the amount is not
     * above 0. The amount is fixed in the QR and cannot be edited by the payer.
     */
    public boolean generate(DishManager manager, PaymentSetting paymentSetting, Order order, double amount) {
        paynowQR = null;
        paynowText = null;
        if (paymentSetting == null || amount <= 0) {
            return false;
        }
        String line = paymentSetting.getPaymentTerminal(TERMINAL_KEY);
        if (TextUtils.isEmpty(line)) {
            return false;
        }
        String[] values = line.split("#");
        if (values.length < 2 || TextUtils.isEmpty(values[1].trim())) {
            return false;
        }
        String proxy = values[1].trim();
        String merchantName = values.length > 2 && !TextUtils.isEmpty(values[2].trim()) ? values[2].trim() : "NA";
        if (merchantName.length() > 25) {
            merchantName = merchantName.substring(0, 25);
        }
        String proxyType = (proxy.startsWith("+") || proxy.matches("\\d{8}")) ? PROXY_MOBILE : PROXY_UEN;
        if (PROXY_MOBILE.equals(proxyType) && !proxy.startsWith("+")) {
            proxy = "+65" + proxy;
        }

        String merchantAccount = field("00", "SG.PAYNOW")
                + field("01", proxyType)
                + field("02", proxy)
                + field("03", "0");
        String reference = order != null ? Long.toString(order.getReceiptNo()) : "";

        StringBuilder payload = new StringBuilder();
        payload.append(field("00", "01"));
        payload.append(field("01", "12"));
        payload.append(field("26", merchantAccount));
        payload.append(field("52", "0000"));
        payload.append(field("53", "702"));
        payload.append(field("54", String.format(Locale.US, "%.2f", amount)));
        payload.append(field("58", "SG"));
        payload.append(field("59", merchantName));
        payload.append(field("60", "Singapore"));
        if (!TextUtils.isEmpty(reference)) {
            payload.append(field("62", field("01", reference)));
        }
        payload.append("6304");
        payload.append(crc16(payload.toString()));

        paynowQR = payload.toString();
        paynowText = "PayNow " + (manager != null ? manager.formatPrice(amount, true) : String.format(Locale.US, "%.2f", amount))
                + " to " + merchantName;
        return true;
    }

    public String getPaynowQR() {
        return paynowQR;
    }

    public String getPaynowText() {
        return paynowText;
    }

    static String field(String tag, String value) {
        return tag + String.format(Locale.US, "%02d", value.length()) + value;
    }

    /**
     * CRC-16/CCITT-FALSE (polynomial 0x1021, start 0xFFFF) as four upper-case hex digits.
     */
    static String crc16(String data) {
        int crc = 0xFFFF;
        for (byte b : data.getBytes()) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
                crc &= 0xFFFF;
            }
        }
        return String.format(Locale.US, "%04X", crc);
    }
}
