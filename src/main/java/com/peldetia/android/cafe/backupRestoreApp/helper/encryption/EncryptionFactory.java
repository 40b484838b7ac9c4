/*
 * Maps an integer code to an encryption processor: code 1 gives a new AES128 bound to the context,
 * and any other code gives null.
 */
package com.peldetia.android.cafe.backupRestoreApp.helper.encryption;

import android.content.Context;

public class EncryptionFactory {

    public static final int AES128 = 1;

    public static IEncryption getEncryptionProcessor(int which, Context context) {
        switch (which) {
            case AES128:
                return new AES128(context);
            default:
                return null;
        }
    }
}
