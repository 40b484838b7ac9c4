/*
 * Encrypts and decrypts byte arrays with AES under a key derived from a seed string passed to
 * init, which must run before either operation. Each call picks the cipher mode from
 * DishManager.getEnhancedSecurity: CBC with padding, whose generated IV is stored in front of the
 * output, or plain "AES" with no IV prefix. Both operations return null on empty input or on any
 * failure, logging the error instead of throwing.
 */
package com.peldetia.android.cafe.backupRestoreApp.helper.encryption;

import android.content.Context;

import com.peldetia.android.cafe.updateApp.tracking.Logging;
import com.welnetia.sdk.DishManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES128 implements IEncryption {
    public static final String TAG = AES128.class.getSimpleName();

    /**
     * Set by init. While it is null, cipher.init throws and both operations return null.
     */
    private SecretKeySpec mSecretKeySpec;
    private String mSeed;
    private Context mContext;

    public AES128(Context context) {
        mContext = context;
    }

    /**
     * Keeps the seed for getSeed and builds the key. On failure the error is only logged, and any
     * earlier key stays in place.
     */
    public void init(String seed) {
        try {
            mSeed = seed;

            //derive the 128-bit AES secret key from the seed string: the first 16 bytes of its SHA-256 digest
            byte[] raw = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(mSeed.getBytes()), 16);
            mSecretKeySpec = new SecretKeySpec(raw, "AES");
        } catch (Exception ex) {
            Logging.writeErrorLog(TAG, "AES secret key spec error");
        }
    }

    public String getSeed() {
        return mSeed;
    }

    /**
     * The transformation is chosen at call time, so encryption and decryption must see the same
     * getEnhancedSecurity value for the byte layouts to match.
     */
    Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher cipher;
        try {
            if (DishManager.getEnhancedSecurity()) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } else {
                cipher = Cipher.getInstance("AES");
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException ignore) {
            // fall back to plain "AES" when the padded transformation is unavailable
            cipher = Cipher.getInstance("AES");
        }
        return cipher;
    }

    @Override
    public byte[] doDecrypt(byte[] encrypted) {
        if (encrypted != null && encrypted.length > 0) {
            try {
                Cipher cipher = getCipher();
                // The branch follows the transformation the cipher actually has, including the
                // plain "AES" fallback, not the setting itself.
                if (cipher.getAlgorithm().contains("CBC")) {
                    // the IV is stored in front of the ciphertext
                    int ivLength = cipher.getBlockSize();
                    // With a 16-byte AES block, a 48-byte input splits into a 16-byte IV and 32
                    // bytes of ciphertext. An input shorter than one block makes IvParameterSpec
                    // throw, and null is returned.
                    cipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec, new IvParameterSpec(encrypted, 0, ivLength));
                    return cipher.doFinal(encrypted, ivLength, encrypted.length - ivLength);
                }
                cipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec);
                return cipher.doFinal(encrypted);

            } catch (Exception ex) {
                Logging.writeErrorLog(TAG, "AES decryption error");
            }
        }
        return null;
    }

    @Override
    public byte[] doEncrypt(byte[] output) {
        if (output != null && output.length > 0) {
            try {
                Cipher cipher = getCipher();
                // No IV is passed, so in CBC mode the provider generates one and getIV returns it.
                // A mode without an IV gives null from getIV.
                cipher.init(Cipher.ENCRYPT_MODE, mSecretKeySpec);
                byte[] iv = cipher.getIV();
                byte[] body = cipher.doFinal(output);
                if (iv == null) {
                    return body;
                }
                // store the IV in front of the ciphertext
                byte[] result = new byte[iv.length + body.length];
                System.arraycopy(iv, 0, result, 0, iv.length);
                System.arraycopy(body, 0, result, iv.length, body.length);
                return result;
            } catch (Exception ex) {
                Logging.writeErrorLog(TAG, "AES encryption error");
            }
        }
        return null;
    }
}
