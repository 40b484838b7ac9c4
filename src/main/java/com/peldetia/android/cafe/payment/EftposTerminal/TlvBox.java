package com.peldetia.android.cafe.payment.EftposTerminal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects tag/value fields and writes them as one terminal frame:
 * a 2-byte big-endian length, the message type in ASCII, then each field as a 1-byte tag, a 2-byte
 * big-endian value length and the ASCII value, in the order first put; a last byte carries
 * Crc.calc over everything before it. Putting a tag again replaces its value.
 */
public class TlvBox {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final Map<Integer, byte[]> values = new LinkedHashMap<>();

    public void putStringValue(int tag, String value) {
        values.put(tag, value == null ? new byte[0] : value.getBytes(StandardCharsets.US_ASCII));
    }

    public byte[] serialize(String messageType) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] type = messageType.getBytes(StandardCharsets.US_ASCII);
        body.write(type, 0, type.length);
        for (Map.Entry<Integer, byte[]> entry : values.entrySet()) {
            byte[] value = entry.getValue();
            body.write(entry.getKey() & 0xFF);
            body.write((value.length >> 8) & 0xFF);
            body.write(value.length & 0xFF);
            body.write(value, 0, value.length);
        }

        byte[] data = body.toByteArray();
        byte[] frame = new byte[2 + data.length + 1];
        frame[0] = (byte) ((data.length >> 8) & 0xFF);
        frame[1] = (byte) (data.length & 0xFF);
        System.arraycopy(data, 0, frame, 2, data.length);
        frame[frame.length - 1] = Crc.calc(frame, frame.length - 1);
        return frame;
    }

    /**
     * Upper-case hex, two characters a byte and no separator; an empty string for null.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }
}
