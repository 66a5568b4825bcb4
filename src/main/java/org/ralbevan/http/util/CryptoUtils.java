package org.ralbevan.http.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SHA-256 and HMAC-SHA256 helpers. Hex output is lower case.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    public static String calculateSha256Hash(String data) {
        return calculateSha256Hash(data.getBytes(StandardCharsets.UTF_8));
    }

    public static String calculateSha256Hash(byte[] data) {
        return calculateSha256Hash(data, 0, data.length);
    }

    public static String calculateSha256Hash(byte[] data, int offset, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data, offset, length);
            return bytesToHex(digest.digest());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    public static byte[] hmacSHA256(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 failed", e);
        }
    }

    public static String calculateHmacHex(byte[] key, String data) {
        return bytesToHex(hmacSHA256(key, data));
    }

    public static String bytesToHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
