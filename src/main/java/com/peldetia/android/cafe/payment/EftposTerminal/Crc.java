/*
 * XORs bytes 0 to len-1 onto a start value of data[0]; e.g. {1,2,3} with len 2 gives 1^1^2 = 2,
 * and null, empty or len >= data.length gives 0.
 */
package com.peldetia.android.cafe.payment.EftposTerminal;

public class Crc {
    public static byte calc(byte[] data, int len) {
        if (data == null || data.length == 0) {
            return 0;
        }
        if (len >= data.length) {
            return 0;
        }

        byte crc = data[0];
        for (int i = 0; i < len; i++) {
            crc ^= data[i];
        }
        return crc;
    }

}
