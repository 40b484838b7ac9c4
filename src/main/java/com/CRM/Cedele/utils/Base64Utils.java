/*
 * Base64-encodes a string's bytes using the platform default charset.
 */
package com.CRM.Cedele.utils;

import org.kobjects.base64.Base64;

public class Base64Utils {

    public static String getBase64(String data) {
        return Base64.encode(data.getBytes());
    }
}
