package org.ralbevan.http.interceptors.aws;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding as SigV4 wants it: every UTF-8 byte outside A-Z a-z 0-9 - _ . ~ becomes %XX
 * with upper-case hex.
 */
public final class URLEncoding {

    private URLEncoding() {
    }

    public static String encodeQueryComponent(String value) {
        if (value == null) {
            return null;
        }
        return encode(value, false);
    }

    /**
     * Encodes an already-encoded path: '/' and existing %XX escapes are kept. An empty path gives
     * "/".
     */
    public static String encodePath(String rawPath) {
        if (rawPath == null || rawPath.isEmpty()) {
            return "/";
        }
        return encode(rawPath, true);
    }

    private static String encode(String value, boolean path) {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            char c = (char) (bytes[i] & 0xFF);
            boolean escape = path && c == '%' && i + 2 < bytes.length
                    && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || (path && c == '/') || escape) {
                sb.append(c);
            } else {
                sb.append(String.format("%%%02X", (int) c));
            }
        }
        return sb.toString();
    }
}
