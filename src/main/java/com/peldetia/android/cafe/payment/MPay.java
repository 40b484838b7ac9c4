/*
 * Starts a card payment by opening an mpayconnect callback URL through an Intent, and turns the
 * query string of the returning callback into receipt text. requestPayment sends the amount and
 * the formatted order number, with success, failure and cancel callbacks on the welnetia scheme.
 * onIntent decodes the returned query and prints the known fields as labelled lines. It then adds
 * a signature note chosen from a Malaysia or Singapore table by read mode and CVM mode. The two
 * tables are static and are built lazily by MPAYInitialize on first use.
 */
package com.peldetia.android.cafe.payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.peldetia.android.cafe.helper.UrlHelper;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MPay {
    public final static String key = "YOUR_MPAY_API_KEY";

    public final static String url_payment = "mpayconnect://x-callback-url/payment/1.0?";
    public final static String schema = "welnetia";

    final static String TAG = "MPAY";

    /**
     * Sent as the testMode parameter of every payment request.
     */
    public final static String testMode = "1";

    /**
     * Any exception is caught, so this returns false if encoding fails or no activity accepts the
     * Intent. True only means the payment app was launched, not that the payment succeeded.
     */
    public static boolean requestPayment(Activity callingActivity, String tableNum, long orderID, double value) {
        try {
            String argument = "x-source=" + "mpayconnect";
            argument += "&api-key=" + key;
            // Double.toString gives forms such as 12.5 rather than 12.50.
            argument += "&amount=" + Double.toString(value);
            argument += "&amountOther=" + Double.toString(0.0);
            argument += "&image=";
            argument += "&description=WelneTia";
            argument += "&reference=" + DishManager.formatOrderNo(orderID);
            argument += "&transactionType=0200";
            argument += "&subTranType=00";
            argument += "&sendReceipt=0";
            argument += "&sendNotification=1";
            argument += "&testMode=" + testMode;
            argument += "&x-success=" + schema + "://success";
            argument += "&x-failure=" + schema + "://failure";
            argument += "&x-cancel=" + schema + "://cancel";
            // The whole parameter string is encoded as one value after the '?', so its '&' and '='
            // are escaped too; the unencoded form goes in the UrlScheme extra.
            String url = url_payment + URLEncoder.encode(argument, "utf-8");

            Uri aUri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, aUri);
            it.addCategory(Intent.CATEGORY_DEFAULT);

            it.putExtra("UrlScheme", url_payment + argument);
            it.putExtra("CALLBACK", "com.peldetia.android.cafe.Cafe");
            callingActivity.startActivity(it);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Returns null when the key is absent; a key that is present with a null value also gives
     * null.
     */
    static String getParameters(Map<String, String> params, String key) {
        if (params.containsKey(key)) {
            return params.get(key);
        }
        return null;
    }

    /**
     * Appends "label: value" for a non-empty value and returns that value; absent or empty keys
     * add nothing and return null. A newline goes before every line but the first. readMode codes
     * 01 to 04 are shown as words, and other codes appear as they are.
     */
    static String printParameter(Map<String, String> params, StringBuilder sb, String key, String resName) {
        if (params.containsKey(key)) {
            String value = params.get(key);
            if (!TextUtils.isEmpty(value)) {
                if (key.compareTo("readMode") == 0) {
                    if (value.compareTo("01") == 0) {
                        value = "Chip";
                    } else if (value.compareTo("02") == 0) {
                        value = "Magswipe Fallback";
                    } else if (value.compareTo("03") == 0) {
                        value = "Magswipe";
                    } else if (value.compareTo("04") == 0) {
                        value = "Contactless";
                    }

                }
                if (sb.length() > 1) {
                    sb.append("\n");
                }
                sb.append(resName + ": " + value);
                return value;
            }
        }
        return null;
    }

    /**
     * Builds both tables once; the null check on MPAYMalaysia guards both, since they are filled
     * together.
     */
    static void MPAYInitialize() {
        if (MPAYMalaysia == null) {
            MPAYMalaysia = new ArrayList<>();
            MPAYSingapore = new ArrayList<>();

            MPAYMalaysia.add(new MPAYSignature("01", "01", "PIN Verified\nNo Signature Required"));
            MPAYMalaysia.add(new MPAYSignature("01", "02", "No Signature Required"));
            MPAYMalaysia.add(new MPAYSignature("02", "02", "No Signature Required"));
            MPAYMalaysia.add(new MPAYSignature("03", "02", "No Signature Required"));
            MPAYMalaysia.add(new MPAYSignature("04", "00", "No Signature Required"));
            MPAYMalaysia.add(new MPAYSignature("04", "01", "PIN Verified\nNo Signature Required"));
            MPAYSingapore.add(new MPAYSignature("01", "02", "No Signature Required"));
            MPAYSingapore.add(new MPAYSignature("02", "02", "No Signature Required"));
            MPAYSingapore.add(new MPAYSignature("03", "02", "No Signature Required"));
            MPAYSingapore.add(new MPAYSignature("04", "00", "No Signature Required"));
            MPAYSingapore.add(new MPAYSignature("04", "02", "No Signature Required"));
        }
    }

    public static String onIntent(String url, Order order) {

        // Only the part after the first '?' is decoded. If there is no '?', or decoding fails, the
        // full string goes to splitQuery as it is.
        String query[] = url.split("\\?");
        if (query != null) {
            if (query.length > 1) try {
                url = URLDecoder.decode(query[1], "UTF-8");
            } catch (Exception e) {
            }

            StringBuilder sb = new StringBuilder();
            Map<String, String> params = UrlHelper.splitQuery(url);
            if (params != null) {

                // The order of these calls sets the line order on the receipt.
                printParameter(params, sb, "readMode", "ENT TYPE");
                printParameter(params, sb, "bankMid", "MID");
                printParameter(params, sb, "MID", "MPAY MID");
                printParameter(params, sb, "bankTid", "TID");
                printParameter(params, sb, "MID", "MPAY TID");
                printParameter(params, sb, "traceNo", "TRACE No");
                printParameter(params, sb, "aid", "AID");
                printParameter(params, sb, "reference", "TRAN REF ID");
                printParameter(params, sb, "rrn", "RREF NUM");
                printParameter(params, sb, "authCode", "APPR CODE");
                printParameter(params, sb, "saleDateTime", "Date/Time");
                printParameter(params, sb, "appLabel", "Card Type");
                printParameter(params, sb, "cardName", "Name");
                printParameter(params, sb, "maskedCardNo", "Card No");
                printParameter(params, sb, "amount", "Payable amount");

                // The header is inserted after the fields so the first-line newline rule in
                // printParameter is not thrown off.
                sb.insert(0, "\nPayment Information:" + "\n\n");
                try {
                    MPAYInitialize();
                    String readMode = getParameters(params, "readMode");
                    String cvnMode = getParameters(params, "cvmMode");
                    String signatureInfo = null;

                    boolean sg = false;

                    // The region comes from the first payment detail: a type whose text contains
                    // "sg" picks the Singapore table. An empty payment list throws, which is
                    // logged, and the receipt is returned without a signature note.
                    List lPayDetail = order.getPaidMode().getList();
                    if (((PaymentDetail) lPayDetail.get(0)).getType().toString().contains("sg")) {
                        sg = true;
                    }
                    if (sg) {
                        // The first matching row wins. For example, readMode 04 with cvmMode 01
                        // gives "PIN Verified\nNo Signature Required" in the Malaysia table. The
                        // same pair matches nothing in the Singapore table, so no note is added.
                        for (MPAYSignature signature : MPAYSingapore) {
                            signatureInfo = signature.check(readMode, cvnMode);
                            if (signatureInfo != null) {
                                break;
                            }
                        }
                    } else {
                        for (MPAYSignature signature : MPAYMalaysia) {
                            signatureInfo = signature.check(readMode, cvnMode);
                            if (signatureInfo != null) {
                                break;
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(signatureInfo)) {
                        sb.append("\n" + "------------------------" + "\n" + signatureInfo + "\n");
                    }
                } catch (Exception e) {
                    DishManager.eventError(TAG, "onNewIntent signature has encountered " + e.getClass().toString() + ":" + e.getMessage());
                }
                // The agreement text is appended whenever the parameters parse, even when the
                // signature lookup failed.
                sb.append("\n\n" + "I AGREED TO PAY ABOVE TOTAL AMOUNT\n" + "ACCORDING TO THE CARD ISSUER AGREEMENT.");
                return sb.toString();
            }
        }
        // Reached only when splitQuery gives no map.
        return null;
    }

    static ArrayList<MPAYSignature> MPAYMalaysia;
    static ArrayList<MPAYSignature> MPAYSingapore;

    /**
     * One row of a signature table: an exact readMode and cvmMode pair, and the note printed for
     * it.
     */
    static class MPAYSignature {
        String readMode;
        String cvmMode;
        String signature;

        MPAYSignature(String readMode, String cvmMode, String signature) {
            this.readMode = readMode;
            this.cvmMode = cvmMode;
            this.signature = signature;
        }

        /**
         * Either code being null means no match, so missing callback fields never select a note.
         */
        String check(String readMode, String cvnMode) {
            if (readMode != null && cvnMode != null) {
                if (readMode.compareTo(this.readMode) == 0 && cvnMode.compareTo(this.cvmMode) == 0) {
                    return signature;
                }
            }
            return null;
        }
    }


}
