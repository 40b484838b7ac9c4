/*
 * Byte-array encryption contract that AES128 implements for both directions.
 */
package com.peldetia.android.cafe.backupRestoreApp.helper.encryption;

public interface IEncryption {
    byte[] doDecrypt(byte[] encrypted);

    byte[] doEncrypt(byte[] output);
}
