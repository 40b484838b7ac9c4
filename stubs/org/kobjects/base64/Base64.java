// Stand-in for kobjects Base64 (org.kobjects.base64, ships with ksoap2-android, not served here):
// only the member this app calls. Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks).
package org.kobjects.base64;

public class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base64() {
    }

    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
            int triple = (b0 << 16) | (b1 << 8) | b2;
            sb.append(ALPHABET[(triple >> 18) & 0x3f]);
            sb.append(ALPHABET[(triple >> 12) & 0x3f]);
            sb.append(i + 1 < data.length ? ALPHABET[(triple >> 6) & 0x3f] : '=');
            sb.append(i + 2 < data.length ? ALPHABET[triple & 0x3f] : '=');
        }
        return sb.toString();
    }
}
