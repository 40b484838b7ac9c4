/*
 * Converts between bytes and text and reshapes byte arrays: hex encoding through a lookup table,
 * hex decoding, little-endian long assembly, XOR, padding, trimming, slicing and concatenation,
 * plus string padding and random hex keys. The hex table is a static array filled by the private
 * constructor. That constructor only runs through getInstance, so every instance method sees the
 * table populated. The methods keep no other state, and DESCoder calls getInstance for slicing,
 * zero filling and concatenation while it splits data into 8-byte blocks.
 */
package com.zendelin.self.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * 字节处理类
 */
public final class ByteTool {

    /**
     * Fills HEXLIST so that the entry at index b + 128 holds the two uppercase hex digits of b
     * read as unsigned, encoded as two GBK bytes. For i = 0 the byte is 0 - 128 = -128, which
     * reads as 128 and stores "80" at index 0. For i = 127 the byte is -1, which stores "FF" at
     * index 127.
     */
    private ByteTool() {
        for (int i = 0; i < INT_256; i++) {
            byte tempValByte = (byte) (((byte) i) - 128);
            int tempVal = tempValByte;
            if (tempVal < 0) {
                tempVal = tempVal + INT_256;
            }
            String temp = Integer.toHexString(tempVal).toUpperCase();
            // toHexString drops leading zeros, so values below 16 get a zero in front: 10 becomes
            // "0A".
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            try {
                HEXLIST[(tempValByte + ZERO)] = temp.getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Holds 256 slots, one per byte value, indexed by the signed byte plus ZERO (128), so -128
     * maps to 0 and 127 to 255.
     */
    private static final byte HEXLIST[][] = new byte[Math.abs(-128) + 127 + 1][];
    private static ByteTool byteTool = null;
    private static final int ZERO = Math.abs(-128);
    private static final int INT_4 = 4;
    private static final int INT_6 = 6;

    private static final int INT_F = 15;
    private static final int INT_FF = 255;
    private static final int INT_256 = 256;
    private static final int KEY_LENGTH = 8;

    private static final int KEY_LENGTH_2 = 16;
    private static final int KEY_LENGTH_3 = 24;
    private static final int INT_5 = 5;
    private static final int INT_7 = 7;

    /**
     * Synchronized so that only one instance is built and HEXLIST is filled once, even when
     * several threads race on the first call.
     */
    public static synchronized ByteTool getInstance() {
        if (byteTool == null) {
            byteTool = new ByteTool();
        }
        return byteTool;
    }

    /**
     * Looks up the prebuilt pair for one byte, so -1 returns "FF". Returns null only if the GBK
     * charset is unavailable.
     */
    public String getHexString(byte b) {
        try {
            return new String(HEXLIST[(b + ZERO)], "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Writes two characters per input byte into a buffer twice the input length. {0x0A, -1} yields
     * "0AFF", and an empty array yields an empty string.
     */
    public String getHexString(byte[] data) {
        byte[] temp = new byte[(data.length * 2)];
        for (int i = 0; i < (data.length); i++) {
            System.arraycopy(HEXLIST[(data[i] + ZERO)], 0, temp, i * 2, 2);
        }
        try {
            return new String(temp, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Decodes pairs of hex digits, high nibble first. Both cases work because the lookup string
     * holds both alphabets and the index is masked with 15, so 'A' at position 26 becomes 10. For
     * "1f", '1' gives 1 << 4 = 16 and 'f' adds 15, so the byte is 31.
     */
    public byte[] hex2Bytes(String s) throws IOException {
        byte[] bytes = new byte[s.length() / 2];

        int i = 0;
        int c = 0;
        // An odd length is rejected before any decoding, and an empty string yields an empty
        // array.
        if (s.length() % 2 != 0) {
            throw new IOException("hexadecimal string with odd number of characters");
        } else {
            while (i < bytes.length) {
                c = "0123456789abcdef0123456789ABCDEF".indexOf(s.charAt(i * 2));
                if (c != -1) {
                    bytes[i] = (byte) ((c & INT_F) << INT_4);
                    c = "0123456789abcdef0123456789ABCDEF".indexOf(s.charAt(i * 2 + 1));
                    bytes[i] += (byte) (c & INT_F);
                } else {
                    throw new IOException("hexadecimal string contains non hex character");
                }

                i++;
            }

            return bytes;
        }
    }

    /**
     * 将byte[]数组转化为long.
     *
     * @param b .
     * @return long .
     */
    public long byteToLong(byte[] b) {
        // Reads b as little-endian. Each INT_4 step shifts 4 bits, so b[1] moves 8 bits, b[2]
        // moves 16 and b[7] moves 56. Masking with 255 keeps each byte unsigned before widening. b
        // needs at least 8 elements, and any extra ones are ignored. {1,0,0,0,0,0,0,0} gives 1,
        // and {0,1,0,0,0,0,0,0} gives 256.
        return (b[0] & INT_FF) |
                (long) (b[1] & INT_FF) << INT_4 << INT_4 |
                (long) (b[2] & INT_FF) << INT_4 << INT_4 << INT_4 << INT_4 |
                (long) (b[3] & INT_FF) << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 |
                (long) (b[4] & INT_FF) << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 |
                (long) (b[5] & INT_FF) << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4
                << INT_4 << INT_4 |
                (long) (b[6] & INT_FF) << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4
                << INT_4 << INT_4 << INT_4 << INT_4 | (long) (b[7] & INT_FF) << INT_4 << INT_4 << INT_4
                << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4 << INT_4;
    }

    /**
     * 逐字节异或.
     *
     * @param first .
     * @param second .
     * @return .
     */
    public byte[] xor(byte[] first, byte[] second) {
        // The result length comes from first, so second must be at least as long or indexing past
        // its end throws. Bytes of second beyond that length are ignored.
        int len = first.length;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) (getInt(first[i]) ^ getInt(second[i]));
        }
        return result;
    }

    /**
     * 自动补齐.
     *
     * @param srcCont .
     * @param paddChar .
     * @param totalLen .
     * @param flag 1想左, 2向右.
     * @return .
     */
    public byte[] fillByte(byte[] srcCont, byte paddChar, int totalLen, int flag) {
        // Flag 1 puts paddChar before the content and flag 2 puts it after. With src {1,2}, pad 0
        // and totalLen 4, flag 1 gives {0,0,1,2} and flag 2 gives {1,2,0,0}. Any other flag
        // returns totalLen zero bytes.
        byte[] paddCont = new byte[totalLen];
        int realLen = srcCont.length;
        int arrIn = 0;
        if (flag == 1) {
            int k;
            // When the source is not shorter than totalLen, no padding is added and only its first
            // totalLen bytes are kept.
            if (totalLen - realLen > 0) {
                k = totalLen - realLen;
            } else {
                k = 0;
            }
            for (arrIn = 0; arrIn < k; arrIn++) {
                paddCont[arrIn] = paddChar;
            }
            for (arrIn = k; arrIn < totalLen; arrIn++) {
                paddCont[arrIn] = srcCont[arrIn - k];
            }
        } else if (flag == 2) {
            int k;
            // The same truncation rule as the left case applies here: a longer source keeps only
            // its first totalLen bytes.
            if (totalLen - realLen > 0) {
                k = realLen;
            } else {
                k = totalLen;
            }
            for (arrIn = 0; arrIn < k; arrIn++) {
                paddCont[arrIn] = srcCont[arrIn];
            }
            for (arrIn = k; arrIn < totalLen; arrIn++) {
                paddCont[arrIn] = paddChar;
            }
        }

        return paddCont;
    }

    /**
     * 异或操作,并返回异或结果值.
     *
     * @return .
     */
    public byte xor(byte[] aa) {
        // Folds all bytes together with XOR, so {0x01, 0x03} gives 0x02 and a one-element array
        // returns its only byte. An empty array throws on aa[0].
        byte b = aa[0];
        for (int i = 1; i < aa.length; i++) {
            b = (byte) (b ^ aa[i]);
        }
        return b;
    }

    /**
     * 拼接.
     *
     * @param srcCont1 .
     * @param srcCont2 .
     * @return .
     */
    public byte[] concat(byte[] srcCont1, byte[] srcCont2) {
        // A null side is treated as empty. With one null, the other array is returned as a fresh
        // copy, and null is returned only when both are null. DESCoder relies on this to start
        // from null and append one block at a time.
        if (srcCont1 == null) {
            if (srcCont2 != null) {
                return intercept(srcCont2, srcCont2.length);
            }

            return null;
        }
        if (srcCont2 == null) {
            return intercept(srcCont1, srcCont1.length);
        }
        int len1 = srcCont1.length;
        int len2 = srcCont2.length;
        byte[] paddCont = new byte[len1 + len2];
        for (int j = 0; j < len1; j++) {
            paddCont[j] = srcCont1[j];
        }
        for (int j = 0; j < len2; j++) {
            paddCont[j + len1] = srcCont2[j];
        }
        return paddCont;
    }

    /**
     * 拦截.
     *
     * @param srcCont 源数据
     * @param offset 偏移量
     * @param length 长度
     * @return .
     */
    public byte[] intercept(byte[] srcCont, int offset, int length) {
        // Copies length bytes starting at offset. A range past the end of srcCont makes
        // System.arraycopy throw IndexOutOfBoundsException.
        byte[] paddCont = new byte[length];
        System.arraycopy(srcCont, offset, paddCont, 0, length);
        return paddCont;
    }

    /**
     * 拦截.
     *
     * @param srcCont 源数据
     * @param length 长度
     * @return .
     */
    public byte[] intercept(byte[] srcCont, int length) {
        // Copies the first length bytes, and concat uses it with the full length to duplicate an
        // array.
        byte[] paddCont = new byte[length];
        System.arraycopy(srcCont, 0, paddCont, 0, length);
        return paddCont;
    }

    /**
     * byte类型转成无符号integer类型，通用方法.
     *
     * @param c .
     * @return .
     */
    public int getInt(byte c) {
        // Adds 256 to negative values, so -1 becomes 255 and -128 becomes 128, and every result
        // lies in 0..255.
        int result = c;
        if (result < 0) {
            result = result + INT_256;
        }
        return result;
    }

    /**
     * 去掉右边的空白字节.
     *
     * @param srcCont .
     * @param usePad .
     * @return .
     */
    public byte[] removeEndByte(byte[] srcCont, byte usePad) {
        // Scans from the end while bytes equal usePad, leaving realLen at the index of the last
        // other byte. {0x41, 0x20, 0x20} with pad 0x20 gives {0x41}. An empty array, or one made
        // only of pad bytes, ends with realLen at -1 and returns an empty array.
        int len = srcCont.length;
        int realLen = len - 1;
        for (int i = len - 1; i >= 0; i--) {
            if (srcCont[i] == usePad) {
                realLen = i - 1;
            } else {
                break;
            }
        }
        return ByteTool.getInstance().intercept(srcCont, 0, realLen + 1);
    }

    /**
     * string凑足长度.
     *
     * @param srcStr .
     * @param len .
     * @param usePad .decLeft=0，向左；decLeft=1，向右
     * @param decLeft .
     * @param charset .
     * @return .
     * @throws UnsupportedEncodingException .
     */
    public String fillString(String srcStr, int len, String usePad, String decLeft,
                             String charset) throws UnsupportedEncodingException {
        // Lengths are counted in encoded bytes of charset, not in characters. A source at least
        // len bytes long is cut to its first len bytes and decoded again.
        int padNum = srcStr.getBytes(charset).length;
        StringBuilder temp;
        String paddCont = null;
        if (padNum >= len) {
            paddCont = new String(intercept(srcStr.getBytes(charset), 0, len), charset);
        } else {

            // A null or empty pad becomes a space when decLeft is "0", and "0" otherwise.
            if (usePad == null || "".equals(usePad)) {
                if ("0".equals(decLeft)) {
                    usePad = " ";
                } else {
                    usePad = "0";
                }
            }
            // Starts with one copy, and the loop adds len - padNum - 1 more, so usePad appears len
            // - padNum times. A pad longer than one character therefore makes the result longer
            // than len.
            temp = new StringBuilder(usePad);
            for (int i = 1; i < len - padNum; i++) {
                temp.append(usePad);
            }
            // decLeft "0" puts the padding after the text, and any other value puts it in front.
            // For example, "12" with len 5, an empty pad and decLeft "1" gives "00012".
            if ("0".equals(decLeft)) {
                paddCont = srcStr + temp.toString();
            } else {
                paddCont = temp.append(srcStr).toString();
            }
        }

        return paddCont;
    }

    /**
     * 生成密钥.
     */
    public String generateKey(final int keyLen) {

        // Each of the keyLen characters is drawn through SecureRandom from the 16 uppercase hex
        // digits. A keyLen of 0 or below returns an empty string.
        StringBuffer sb = new StringBuffer("0123456789ABCDEF");
        StringBuffer sbKey = new StringBuffer();
        Random r = new SecureRandom();
        int range = sb.length();
        for (int i = 0; i < keyLen; i++) {
            sbKey.append(sb.charAt(r.nextInt(range)));
        }
        return sbKey.toString();
    }

    /**
     * int低16位转为2字节数组.
     *
     * @param val
     *            .
     * @return byte[] .
     */
    public byte[] int2Hex(int val) {
        // Uses big-endian order, so 0x1234 gives {0x12, 0x34}, and bits above the low 16 are
        // dropped.
        byte[] retArr = new byte[2];
        retArr[0] = (byte) ((val & 0xff00) >> 8);
        retArr[1] = (byte) (val & INT_FF);
        return retArr;
    }

    /**
     * int转十六进制字符串，长度不为4时前补一个0.
     *
     * @param val .
     * @return .
     */
    public String getType(int val) {
        // 0x123 gives "123", which becomes "0123", while a result that is already 4 digits long is
        // returned unchanged.
        String str = Integer.toHexString(val);
        if (str.length() != INT_4) {
            return "0" + str;
        }
        return str;
    }
}
