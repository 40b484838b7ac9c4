package com.cyvenia.mintmpos.integrator.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs an app switch operation: the signature is the lower-case hex HMAC-SHA256, keyed with the
 * merchant secret, of the operation name followed by the timestamp (epoch seconds). Hex keeps
 * both values safe to put in the URL as they are.
 */
public class AppSwitchSigner {

    private static final String ALGORITHM = "HmacSHA256";

    public SignedData sign(String operation, String secret) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] digest = mac.doFinal((operation + timestamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return new SignedData(hex.toString(), timestamp);
        } catch (Exception e) {
            // HmacSHA256 is always present, so a missing or empty secret is the only failure
            throw new IllegalStateException("Cannot sign " + operation, e);
        }
    }

    public static class SignedData {
        private final String signature;
        private final String timestamp;

        SignedData(String signature, String timestamp) {
            this.signature = signature;
            this.timestamp = timestamp;
        }

        public String getSignature() {
            return signature;
        }

        public String getTimestamp() {
            return timestamp;
        }
    }
}
