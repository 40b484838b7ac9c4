/*
 * Encrypts and decrypts byte data with single DES and triple DES in ECB mode without cipher
 * padding, filling a short last block with 0x00 bytes, and computes MD5 digests. The single-DES
 * methods split data into 8-byte blocks and rebuild the output with ByteTool's slice, zero-fill
 * and concat helpers. The triple-DES methods zero-extend the whole input once and run a single
 * doFinal. Each call builds its own key and Cipher, so the shared singleton holds no cipher state
 * between calls.
 */
package com.zendelin.self.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

/**
 * DES/3DES 加解密及MD5摘要工具，使用ECB模式、NoPadding，
 * 原文字节个数不是8的整数倍时补0x00，直到下一个8的整数倍.
 */
public final class DESCoder {
    private DESCoder() {
    }

    private static DESCoder desCoder;

    /**
     * Creates the single instance lazily, and is synchronized so that concurrent first calls build
     * only one.
     */
    public static synchronized DESCoder getInstance() {
        if (desCoder == null) {
            desCoder = new DESCoder();
        }
        return desCoder;
    }

    /**
     * The DES block and key size in bytes, while 16 and 24 are the two-key and three-key
     * triple-DES lengths.
     */
    private static final int KEY_LENGTH = 8;
    private static final int KEY_LENGTH_2 = 16;
    private static final int KEY_LENGTH_3 = 24;

    /**
     * DES 加密
     *
     * @param keyData 密钥字符串
     * @param data 需要加密的数据
     * @return 加密结果
     * @throws Exception 过程中发生的异常
     */
    public byte[] doEncrypt(String keyData, byte[] data) throws Exception {
        // The key string is encoded as GBK bytes. DESKeySpec takes the first 8 bytes and throws
        // InvalidKeyException when there are fewer.
        return this.doEncrypt(keyData.getBytes("GBK"), data);
    }

    /**
     * DES 加密
     *
     * @param keyData 密钥字节数组，长度为8
     * @param data 需要加密的数据
     * @return 加密结果
     * @throws Exception 过程中发生的异常
     */
    public byte[] doEncrypt(byte[] keyData, byte[] data) throws Exception {
        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(keyData);

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(dks);

        // NoPadding makes the cipher reject input that is not a multiple of 8, which is why only
        // full or zero-filled 8-byte blocks reach doFinal below.
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, sr);

        byte[] encryptedData = null;
        int i = 0;
        int dataLen = data.length;
        //不是8的整数倍，要补够8的整数倍
        for (i = 0; i < (dataLen / KEY_LENGTH); i++) {
            // Encrypts each full 8-byte block on its own and appends the result, with concat
            // treating the initial null as empty.
            encryptedData = ByteTool.getInstance().concat(encryptedData,
                    cipher.doFinal(ByteTool.getInstance().intercept(data, i * KEY_LENGTH, KEY_LENGTH)));
        }
        // The tt leftover bytes are right-filled with 0x00 to make one block. 13 input bytes give
        // one full block plus 5 bytes and 3 zeros, for 16 output bytes. Empty data skips both
        // steps and returns null.
        int tt = dataLen % KEY_LENGTH;
        if (tt != 0) {
            encryptedData = ByteTool.getInstance().concat(encryptedData,
                    cipher.doFinal(ByteTool.getInstance()
                           .fillByte(ByteTool.getInstance().intercept(data, i * KEY_LENGTH, tt),
                                    (byte) 0x00, KEY_LENGTH, 2)));
        }
        return encryptedData;
    }

    /**
     * DES 解密.
     *
     * @param keyData 密钥字符串
     * @param data 需要解密的数据
     * @return 解密结果
     * @throws Exception 过程中发生的异常
     */
    public byte[] doDecrypt(String keyData, byte[] data) throws Exception {
        // Uses the same GBK key encoding as the String overload of doEncrypt, so both sides derive
        // the same key bytes.
        return this.doDecrypt(keyData.getBytes("GBK"), data);
    }

    /**
     * DES 解密.
     *
     * @param keyData 密钥字节数组，长度为8
     * @param data 需要解密的数据
     * @return 解密结果
     * @throws Exception 过程中发生的异常
     */
    public byte[] doDecrypt(byte[] keyData, byte[] data) throws Exception {
        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(keyData);

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(dks);

        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, sr);

        byte[] decryptedData = null;
        int i = 0;
        int dataLen = data.length;
        // Decrypts block by block like doEncrypt. The output keeps any 0x00 fill added at
        // encryption, and empty data returns null.
        for (i = 0; i < (dataLen / KEY_LENGTH); i++) {
            decryptedData = ByteTool.getInstance().concat(decryptedData,
                    cipher.doFinal(ByteTool.getInstance().intercept(data, i * KEY_LENGTH, KEY_LENGTH)));
        }

        // Ciphertext from doEncrypt is always a multiple of 8, so this branch only runs for input
        // of other lengths. Such input is zero-filled and decrypted like a full block.
        int tt = dataLen % KEY_LENGTH;
        if (tt != 0) {
            decryptedData = ByteTool.getInstance().concat(decryptedData,
                    cipher.doFinal(ByteTool.getInstance()
                    .fillByte(ByteTool.getInstance().intercept(data, i * KEY_LENGTH, tt),
                            (byte) 0x00, KEY_LENGTH, 2)));
        }
        return decryptedData;
    }

    public static final String KEY_SHA_256 = "SHA-256";

    public static final String KEY_MD5 = "MD5";
    /**
     * MAC算法可选以下多种算法
     * 
     * <pre>
     * HmacMD5 
     * HmacSHA1 
     * HmacSHA256 
     * HmacSHA384 
     * HmacSHA512
     * </pre>
     */
    public static final String KEY_MAC = "HmacMD5";
    public static final String KEY_SHA = "SHA-1";

    /**
     * 3DES加密,3des-ecb, 秘钥分块,填充0x00.
     * 
     * @param keyStr 秘钥
     * @param content 要加密内容
     * @return 加密密文
     * @throws Exception
     *             .
     */
    public byte[] doTripleEncrypt(byte[] keyStr, byte[] content) throws Exception {
        byte[] realKey = new byte[KEY_LENGTH_3];
        // Empty content returns an empty array before the key is examined.
        if (content.length == 0) {
            return new byte[0];
        }
        int len = content.length;
        int paddLen = content.length;
        // Rounds the length up to the next multiple of 8: 13 becomes 13 - 5 + 8 = 16, while 16
        // stays 16.
        if (content.length % KEY_LENGTH != 0) {
            len = content.length - content.length % KEY_LENGTH + KEY_LENGTH;
            paddLen = len;
        }
        byte[] target = null;
        if (paddLen != 0) {
            target = new byte[paddLen];
        }
        for (int i = 0; i < paddLen; i++) {
            target[i] = 0x00;
        }
        // Copying the content into the larger buffer leaves its tail bytes at zero, which supplies
        // the 0x00 fill.
        System.arraycopy(content, 0, target, 0, content.length);

        // A 16-byte key K1K2 is extended to K1K2K1 by repeating its first 8 bytes. Any other
        // length must supply at least 24 bytes, of which the first 24 are used, or arraycopy
        // throws.
        if (keyStr.length == KEY_LENGTH_2) {
            System.arraycopy(keyStr, 0, realKey, 0, keyStr.length);
            System.arraycopy(keyStr, 0, realKey, KEY_LENGTH_2, KEY_LENGTH);
        } else {
            System.arraycopy(keyStr, 0, realKey, 0, KEY_LENGTH_3);
        }

        DESedeKeySpec dks3 = new DESedeKeySpec(realKey);
        SecretKeyFactory keyFactory3 = SecretKeyFactory.getInstance("DESede");
        SecretKey key3 = keyFactory3.generateSecret(dks3);
        // A single doFinal covers the whole zero-filled buffer, whose length is already the
        // multiple of 8 that NoPadding requires.
        Cipher cipher3 = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher3.init(Cipher.ENCRYPT_MODE, key3);

        return cipher3.doFinal(target);
    }

    /**
     * 3DES 解密, 3DES-ecb, 秘钥分块, 填充0x00.
     * 
     * @param keyStr 秘钥
     * @param content 要解密内容
     * @return 明文
     * @throws Exception .
     */
    public byte[] doTripleDecrypt(byte[] keyStr, byte[] content) throws Exception {
        // Mirrors doTripleEncrypt: the content is zero-extended to a multiple of 8 and the same
        // key expansion applies. A 16-byte key therefore decrypts data made with its 24-byte
        // K1K2K1 form, and the zero fill from encryption stays in the returned bytes.
        byte[] realKey = new byte[KEY_LENGTH_3];
        int len = content.length;
        int paddLen = content.length;
        if (content.length == 0) {
            return new byte[0];
        }
        if (content.length % KEY_LENGTH != 0) {
            len = content.length - content.length % KEY_LENGTH + KEY_LENGTH;
            paddLen = len;
        }
        byte[] target = null;
        if (paddLen != 0) {
            target = new byte[paddLen];
        }
        for (int i = 0; i < paddLen; i++) {
            target[i] = 0x00;
        }
        System.arraycopy(content, 0, target, 0, content.length);
        if (keyStr.length == KEY_LENGTH_2) {
            System.arraycopy(keyStr, 0, realKey, 0, keyStr.length);
            System.arraycopy(keyStr, 0, realKey, KEY_LENGTH_2, KEY_LENGTH);
        } else {
            System.arraycopy(keyStr, 0, realKey, 0, KEY_LENGTH_3);
        }
        DESedeKeySpec dks3 = new DESedeKeySpec(realKey);
        SecretKeyFactory keyFactory3 = SecretKeyFactory.getInstance("DESede");
        SecretKey key3 = keyFactory3.generateSecret(dks3);
        Cipher cipher3 = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher3.init(Cipher.DECRYPT_MODE, key3);

        return cipher3.doFinal(target);
    }

    /**
     * 摘要加密-MD5.
     *
     * @param data
     *            .
     * @return byte[] .
     * @throws Exception
     *             .
     */
    public byte[] encryptMD5(byte[] data) throws Exception {
        // Returns the raw 16-byte MD5 digest of data.
        MessageDigest digest = MessageDigest.getInstance(KEY_MD5);
        digest.update(data);
        return digest.digest();
    }

    /**
     * 摘要加密-MD5.
     * 
     * @param data
     *            .
     * @param chars
     *            .
     * @return String .
     * @throws Exception
     *             .
     */
    public String encryptMD5(String data, String chars) throws Exception {
        // A null or empty charset falls back to UTF-8. The 16 digest bytes become 32 lowercase hex
        // characters through ByteTool.
        if ("".equals(chars) || chars == null) {
            chars = "UTF-8";
        }
        byte[] retByte = encryptMD5(data.getBytes(chars));
        return ByteTool.getInstance().getHexString(retByte).toLowerCase();
    }
}
