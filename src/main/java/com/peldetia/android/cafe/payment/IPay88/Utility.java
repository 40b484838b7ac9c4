/*
 * Helper routines for the payment code: a connectivity check, plus hashing helpers that produce an
 * HMAC-SHA256 value as trimmed Base64, a raw SHA-256 digest and a lowercase hex rendering of
 * bytes.
 */
package com.peldetia.android.cafe.payment.IPay88;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Utility {

  /**
   * Method for checking network availability in the device
   *
   * @param context : Context
   * @return : boolean
   */
  public static boolean isNetworkAvailable(Context context) {
    if (context == null) {
      Log.e("Utility.isNetwork", "context is null");
      return false;
    }

    ConnectivityManager connectivityManager
            = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // API 23 and later read the active network's capabilities and accept Wi-Fi, cellular, Ethernet
    // or Bluetooth transport, while older releases fall back to the NetworkInfo connected flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Network activeNetwork = connectivityManager.getActiveNetwork();
      if (activeNetwork == null)
        return false;

      NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
      if (networkCapabilities == null)
        return false;

      return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
              networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
              networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
              networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
    } else {
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      return (activeNetworkInfo != null
              && activeNetworkInfo.isConnected());
    }

  }

  /**
   * Key and message are turned into bytes with the platform default charset, and any exception is
   * printed and turned into a null return, so callers must handle null.
   */
  public static String generateHashWithHmac256(String message, String key) {
    try {final String hashingAlgorithm = "HmacSHA256"; //or "HmacSHA1", "HmacSHA512"
      Mac sha256_HMAC = Mac.getInstance(hashingAlgorithm);
      SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), hashingAlgorithm);
      sha256_HMAC.init(secretKey);

      byte[] bytes = sha256_HMAC.doFinal(message.getBytes());
String hmac_sha256 = encode(bytes);
      return hmac_sha256;
    }catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  public static String encode(byte[] data) {
    // Base64.DEFAULT appends a line break; trim removes it.
    return Base64.encodeToString(data, Base64.DEFAULT).trim();
  }
  /**
   * Unlike the HMAC helper, this encodes the input as UTF-8 and returns the raw 32-byte digest,
   * which bytesToHex renders as 64 characters.
   */
  public static byte[] SHA256(String in) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    digest.update(in.getBytes("UTF-8"));
    byte[] hash = digest.digest();

    return hash;
  }

  public static String bytesToHex(byte[] bytes) {
    StringBuilder result = new StringBuilder();
    // %02x formats each byte as unsigned with a leading zero, so byte -1 gives "ff" and byte 10
    // gives "0a".
    for (byte byt : bytes) result.append(String.format("%02x", byt));
    return result.toString();
  }


}
