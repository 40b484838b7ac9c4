/*
 * Computes a one-byte XOR of the first bytesCount bytes, returning 0 for null, empty or too-short
 * arrays.
 */
package com.peldetia.android.cafe.payment.NetsTerminal.data;

public class Crc {
  public static byte calc(byte[] msg, int bytesCount) {
    if (msg == null || msg.length <= 0 || msg.length < bytesCount) {
      return 0;
    }
    byte crc = 0x00;
    for (int i =0; i < bytesCount; i++) {
      crc ^=msg[i];
    }
    return crc;
  }
}
