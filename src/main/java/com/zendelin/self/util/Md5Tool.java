/*
 * Computes MD5 digests as hex text, both for a string encoded as UTF-8 and for a file's contents.
 * getInstance hands out a lazily created shared instance, and Helper.sign uses md5 on its signing
 * string.
 */
package com.zendelin.self.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具类.
 */
public class Md5Tool {
    private static Md5Tool md5Tool;
    /**
     * Synchronized lazy creation, so only one instance is ever built.
     */
    public static synchronized Md5Tool getInstance() {
        if (md5Tool == null) {
            md5Tool = new Md5Tool();
        }
        return md5Tool;
    }
    /**
     * .
     * 自定义MD5加密，以16进制字符串的形式返回
     * @param plainText 明文
     * @return 暗文
     * @throws   IOException 异常
     * @throws NoSuchAlgorithmException 异常.
     */
    public String md5(String plainText) throws IOException, NoSuchAlgorithmException {
        //生成一个16字节的摘要数组
        MessageDigest md =  MessageDigest.getInstance("MD5");
        // Hashes the UTF-8 bytes into a 16-byte digest.
        byte[] bt = md.digest(plainText.getBytes(StandardCharsets.UTF_8));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bt.length; i++) {
            // Negative bytes are shifted into 0..255, and values under 16 get a leading zero, so
            // 0x05 becomes "05" and -1 becomes "ff". The full result is 32 lowercase hex
            // characters.
            int ths = bt[i];
            if (ths < 0) {
                ths = 256 + ths;
            }
            if (ths < 16) {
                //在前面补一个0
                sb.append("0");
            }
            sb.append(Integer.toHexString(ths));
        }
        int startIndex = 8;
        int endIndex = 24;
        sb.toString().substring(startIndex, endIndex);
        return sb.toString();
    }

    /**
     * .
     * 通过本地文件获取md5值
     * @param file 文件名称
     * @return md5值
     * @throws FileNotFoundException null
     */
    public String getMd5ByFile(String file) throws FileNotFoundException {
        String value = null;
        File mdFile = new File(file);
        // A path that does not exist returns null. An existing file that cannot be opened throws
        // FileNotFoundException from the stream constructor.
        if (!mdFile.exists()) {
            return null;
        }
        FileInputStream in = new FileInputStream(mdFile);
        try {
            // Maps the whole file read-only and digests it in one update. Any failure here is
            // printed, and null is returned.
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, mdFile.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            // Signum 1 keeps the digest positive, and %032x restores the leading zeros that
            // BigInteger drops.
            BigInteger bi = new BigInteger(1, md5.digest());
            value = String.format("%032x", bi);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    // The stream is closed even when hashing fails.
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }
}
