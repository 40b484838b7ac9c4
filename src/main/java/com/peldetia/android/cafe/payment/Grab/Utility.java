/*
 * Helpers for the Grab payment code: a connectivity check, an HMAC-SHA256 signature encoded as
 * Base64, and a raw SHA-256 digest.
 */
package com.peldetia.android.cafe.payment.Grab;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utility {

    /**
     * To check if there is network connected.
     *
     * @param context
     * @return true, connected. false disconnected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            Log.e("Utility.isNetwork", "context is null");
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not connected, both give false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String generateHashWithHmac256(String message, String key) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            // Key and message bytes use the platform default charset, unlike SHA256 below, which
            // uses UTF-8.
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            // Any failure, including a null key or message, is printed and turns into a null
            // result.
            return Utility.encode(sha256_HMAC.doFinal(message.getBytes()));
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static String encode(byte[] data){
        // Base64.DEFAULT ends the output with a newline and trim removes it, so the 32-byte HMAC
        // becomes a single 44-character line.
        return Base64.encodeToString(data, Base64.DEFAULT).trim();
    }

    /**
     * Unlike the HMAC helper, this one passes failures on to the caller; the result is the raw
     * 32-byte digest.
     */
    public static byte[] SHA256(String message) throws Exception{
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(message.getBytes("UTF-8"));
        return digest.digest();
    }
}
