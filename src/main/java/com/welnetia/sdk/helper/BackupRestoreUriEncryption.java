/*
 * Applies the same AES backup encryption as the path-based helper, but the backup side goes
 * through the Storage Access Framework. The source is a single-document URI, and the encrypted
 * copy is created as a new document in a tree URI whose string is returned. Restore and cleanup
 * still take filesystem paths and write the plaintext beside the encrypted file. Cipher choice
 * follows DishManager's enhanced-security flag: in CBC mode encrypt prefixes the random IV and
 * getCbcDecryptCipher reads it back before the copy loop, so the flag must match between backup
 * and restore.
 */
package com.welnetia.sdk.helper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackupRestoreUriEncryption {
    public final static String TAG = BackupRestoreUriEncryption.class.getSimpleName();
    final static int BLOCK_SIZE = 4096;
    private Context mContext;

    public BackupRestoreUriEncryption(Context context) {
        mContext = context;
    }

    /**
     * The mContext parameter, not the field, is used here. Returns the new document's URI string
     * on success, and null if anything in the try throws, including createFile returning null,
     * which fails in encrypt at getUri. Returns backupFilePath unchanged when encryption is off,
     * debug mode is on, or the source is a directory or missing.
     */
    public String doBackupEncryption(Context mContext, String backupTreeFilePath, String backupFilePath, String zipPassword, byte[] keySeedBytes) {
        DocumentFile backupDocFile = DocumentFile.fromSingleUri(mContext, Uri.parse(backupFilePath));

        if (ConfigBackupRestore.BACKUP_ENCRYPTION && !PrefManager.isDebug() && !backupDocFile.isDirectory() && backupDocFile.exists()) {
            // Example: a source named "data.zip" with password "user_42" gives the display name
            // "data.zip.crypt42"; the digits after the last underscore form the suffix that
            // restore looks for.
            String newFileName = backupDocFile.getName() + "." + Constant.EXTENSION_CRYPT_BASE;
            String[] zipPwdSplit = zipPassword.split("_");
            newFileName += zipPwdSplit[zipPwdSplit.length - 1];

            String resFilePath = null;
            try {
                DocumentFile treeDocumentFile = DocumentFile.fromTreeUri(mContext, Uri.parse(backupTreeFilePath));
                resFilePath = encrypt(mContext, backupDocFile, treeDocumentFile.createFile("*/*", newFileName), keySeedBytes);

                if (!TextUtils.isEmpty(resFilePath)) {
                    // The source document is deleted only after encryption returned a URI.
                    backupDocFile.delete();
                    return resFilePath;
                }
            } catch (Exception e) {
                DishManager.eventError(TAG, "Encryption has Encountered " + e.getClass().getName() + ":" + e.getMessage());
                return null;
            }
        }

        return backupFilePath;
    }

    /**
     * Takes a filesystem path, not a URI. Files whose path holds "crypt" plus digits are decrypted
     * with SEED_1 and the plain path is returned; failures give null, and other inputs come back
     * unchanged.
     */
    public String doRestoreDecryption(String backupFilePath) {
        if (ConfigBackupRestore.BACKUP_ENCRYPTION) {
            File backupFileObject = new File(backupFilePath);

            if (!backupFileObject.isDirectory() && backupFileObject.exists() && backupFilePath.contains("." + Constant.EXTENSION_CRYPT_BASE)) {
                byte[] keySeedBytes = null;

                Pattern pattern = Pattern.compile(Constant.EXTENSION_CRYPT_REGEX);
                Matcher isCrypt = pattern.matcher(backupFilePath);

                if (isCrypt.find()) {
                    keySeedBytes = Constant.SEED_1;
                }

                if (keySeedBytes != null) {
                    try {
                        String resFilePath = decrypt(backupFilePath, keySeedBytes);
                        return resFilePath;
                    } catch (Exception e) {
                        DishManager.eventError(TAG, "Decryption has Encountered " + e.getClass().getName() + ":" + e.getMessage());
                        return null;
                    }
                }
            }
        }

        return backupFilePath;
    }

    /**
     * Removes the plain file only when restore produced a separate one, that is when the two paths
     * differ. Returns whether a delete was issued.
     */
    public boolean deleteDecryptedFile(String backupFilePath, String decryptedZipFilePath) {
        if (ConfigBackupRestore.BACKUP_ENCRYPTION && !backupFilePath.equals(decryptedZipFilePath)) {
            File backupFileObject = new File(decryptedZipFilePath);

            if (!backupFileObject.isDirectory() && backupFileObject.exists()) {
                FileHelper.deleteFile(decryptedZipFilePath);
                return true;
            }
        }

        return false;
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte, high nibble first; for example, byte 0x0F gives
     * "0F".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Builds an AES cipher straight from the key bytes, using plain "AES" or CBC according to the
     * enhanced-security flag. CBC encryption gets a provider-generated IV, and errors are logged
     * and give null.
     */
    public Cipher getCipher(byte[] keySeedBytes, boolean isEncryption) {
        try {
            SecretKeySpec sks = new SecretKeySpec(keySeedBytes, "AES");
            Cipher cipher;
            if (!DishManager.getEnhancedSecurity()) {
                cipher = Cipher.getInstance("AES");
            } else {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            }
            if (isEncryption) {
                cipher.init(Cipher.ENCRYPT_MODE, sks);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, sks);
            }

            return cipher;
        } catch (Exception e) {
            DishManager.eventError(TAG, "AES secret key spec error");
        }

        return null;
    }

    /**
     * Reads exactly one block (16 bytes) of IV, looping because read may return fewer bytes than
     * asked. A stream that ends early gives null instead of throwing. On success the stream is
     * left at the first ciphertext byte.
     */
    private Cipher getCbcDecryptCipher(byte[] keySeedBytes, InputStream inputStream) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[cipher.getBlockSize()];
            int read = 0;
            while (read < iv.length) {
                int n = inputStream.read(iv, read, iv.length - read);
                if (n == -1) {
                    return null;
                }
                read += n;
            }
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keySeedBytes, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (Exception e) {
            DishManager.eventError(TAG, "AES secret key spec error");
        }

        return null;
    }

    /**
     * Copies the input document through the cipher into the output document using the content
     * resolver, and returns the output URI string, or null when no cipher exists. Any exception is
     * printed and rethrown, so doBackupEncryption logs it and returns null.
     */
    public String encrypt(Context mContext, DocumentFile inputDocumentFile, DocumentFile outputDocumentFile, byte[] keySeedBytes) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = mContext.getContentResolver().openInputStream(inputDocumentFile.getUri());
            outputStream = mContext.getContentResolver().openOutputStream(outputDocumentFile.getUri());

            Cipher cipher = getCipher(keySeedBytes, true);
            if (cipher == null) {
                DishManager.eventError(TAG, "Failed to initialize the ciphering engine!");
                return null;
            }

            // The IV header goes before any ciphertext, where decrypt's IV read expects it.
            if (cipher.getIV() != null) {
                outputStream.write(cipher.getIV());
            }

            CipherOutputStream cos = new CipherOutputStream(outputStream, cipher);
            byte[] b = new byte[BLOCK_SIZE];
            int i = inputStream.read(b);
            while (i != -1) {
                cos.write(b, 0, i);
                i = inputStream.read(b);
            }

            // Closing cos writes the padded final block and closes outputStream; without it the
            // last block is lost.
            cos.flush();
            cos.close();

            return outputDocumentFile.getUri().toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String decrypt(String inputFile, byte[] keySeedBytes) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(inputFile);
            // Enhanced mode consumes the IV header from fis; otherwise a plain AES decrypt cipher
            // is used. Output goes to inputFile minus its crypt suffix, for example
            // "data.zip.crypt42" to "data.zip", overwriting any existing file.
            Cipher cipher = DishManager.getEnhancedSecurity() ? getCbcDecryptCipher(keySeedBytes, fis) : getCipher(keySeedBytes, false);
            if (cipher == null) {
                DishManager.eventError(TAG, "Failed to initialize the ciphering engine!");
                return null;
            }

            String outputFile = inputFile.replaceAll(Constant.EXTENSION_CRYPT_REGEX, "");

            fos = new FileOutputStream(outputFile);

            CipherOutputStream cos = new CipherOutputStream(fos, cipher);
            byte[] b = new byte[BLOCK_SIZE];

            int i = fis.read(b);
            while (i != -1) {
                cos.write(b, 0, i);
                i = fis.read(b);
            }

            cos.flush();
            cos.close();

            return outputFile;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
