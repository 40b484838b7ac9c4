package com.welnetia.sdk.twillio.twillio;

import android.util.Base64;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.twillio.interfaces.TwillioSMSListner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends SMS and WhatsApp messages through the Twilio REST API (a form POST to
 * BASE_URL + account + "/Messages.json" with Basic auth), and uploads receipt images to the file
 * host. The account settings are static; once the app runs, the preference "pref_twilio_api_url"
 * replaces BASE_URL.
 */
public class Twillio {

    private static final String TAG = "Twillio";

    public static String BASE_URL = "https://api.twilio.com/2010-04-01/Accounts/";
    public static String ACCOUNT_SID = "YOUR_ACCOUNT_SID";
    public static String AUTH_TOKEN = "YOUR_AUTH_TOKEN";
    public static String FROM_NUMBER = "YOUR_TWILIO_NUMBER";
    public static String WHATSAPP_FROM_NUMBER = "YOUR_TWILIO_WHATSAPP_NUMBER";

    private static OkHttpClient client;

    public static void sendSMSTo(String to, String message, TwillioSMSListner listener) {
        send(FROM_NUMBER, to, message, null, listener);
    }

    public static void twillioToWhatsapp(String to, String message, TwillioSMSListner listener) {
        send("whatsapp:" + WHATSAPP_FROM_NUMBER, "whatsapp:" + to, message, null, listener);
    }

    /**
     * mediaUrl is sent as the message's picture, the message as its caption.
     */
    public static void twillioToWhatsapp(String to, String message, String mediaUrl, TwillioSMSListner listener) {
        send("whatsapp:" + WHATSAPP_FROM_NUMBER, "whatsapp:" + to, message, mediaUrl, listener);
    }

    /**
     * Posts the file as Base64 in a form (name, content, type, encode), the same form
     * Email.uploadFile sends for text, and waits for the answer. True only on HTTP 200.
     */
    public static boolean uploadImage(String url, String name, File file) {
        if (file == null) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }

            FormBody form = new FormBody.Builder()
                    .add("name", name)
                    .add("content", Base64.encodeToString(data, 0, read, Base64.DEFAULT))
                    .add("type", "jpeg")
                    .add("encode", "base64")
                    .build();
            Request request = new Request.Builder().url(url).post(form).build();
            Response response = getClient().newCall(request).execute();
            try {
                return response.code() == 200;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "uploadImage has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void send(String from, String to, String message, String mediaUrl, final TwillioSMSListner listener) {
        Request request;
        try {
            FormBody.Builder form = new FormBody.Builder()
                    .add("From", from)
                    .add("To", to)
                    .add("Body", message == null ? "" : message);
            if (mediaUrl != null && !mediaUrl.isEmpty()) {
                form.add("MediaUrl", mediaUrl);
            }
            request = new Request.Builder()
                    .url(baseUrl() + ACCOUNT_SID + "/Messages.json")
                    .header("Authorization", Credentials.basic(ACCOUNT_SID, AUTH_TOKEN))
                    .post(form.build())
                    .build();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "send has encountered " + e.getMessage());
            if (listener != null) {
                listener.onResponse(false);
            }
            return;
        }

        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "send has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                if (listener != null) {
                    listener.onResponse(false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Twilio answers 201 Created for an accepted message
                boolean success = response.isSuccessful();
                if (!success) {
                    Log.e(TAG, "send has encountered HTTP " + response.code());
                }
                response.close();
                if (listener != null) {
                    listener.onResponse(success);
                }
            }
        });
    }

    /** The REST address from the preferences once the app runs, else BASE_URL. */
    private static String baseUrl() {
        DishManager manager = DishManager.getInstance();
        return manager == null ? BASE_URL : PrefManager.getTwilioApiUrl(manager, BASE_URL);
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
