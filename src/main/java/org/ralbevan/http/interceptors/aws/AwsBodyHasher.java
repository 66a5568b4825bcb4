/*
 * Computes the hex SHA-256 payload hash used to sign a request. It falls back to the
 * UNSIGNED-PAYLOAD marker when the body is absent, of an unrecognized type, or a stream that
 * cannot be rewound. Byte and form bodies are hashed directly. Stream and multipart bodies are
 * read through and then reset to their mark, so the request can still send them afterwards.
 */
package org.ralbevan.http.interceptors.aws;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.ralbevan.http.HttpRequest;
import org.ralbevan.http.util.CryptoUtils;

public final class AwsBodyHasher {

    public static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";
    private static final int BUFFER_SIZE = 8192;
    private static final String SHA_256 = "SHA-256";

    private AwsBodyHasher() {
    }

    public static String calculateBodyHash(HttpRequest.Body body) {
        if (body == null) {
            return UNSIGNED_PAYLOAD;
        }

        if (body instanceof HttpRequest.MultipartBody multipart) {
            List<InputStream> streams = multipart.getStreams();
            if (streams == null || streams.isEmpty()) {
                return UNSIGNED_PAYLOAD;
            } else {
                // Every part must support mark/reset, because hashing consumes each stream. If any
                // part could not be replayed, the whole multipart body is left unsigned rather
                // than partly consumed.
                boolean allMarkSupported = streams.stream()
                        .allMatch(InputStream::markSupported);
                if (!allMarkSupported) {
                    return UNSIGNED_PAYLOAD;
                }

                return hashInputStream(streams);
            }
        }

        if (body instanceof HttpRequest.StreamBody stream) {
            InputStream is = stream.getStream();
            if (!is.markSupported()) {
                return UNSIGNED_PAYLOAD;
            }
            return hashInputStream(is);
        }

        if (body instanceof HttpRequest.BytesBody bytes) {
            return CryptoUtils.calculateSha256Hash(
                    bytes.getData(),
                    bytes.getOffset(),
                    bytes.getLength()
            );
        }

        if (body instanceof HttpRequest.FormBody formBody) {
            return CryptoUtils.calculateSha256Hash(
                    formBody.serialize()
            );
        }

        return UNSIGNED_PAYLOAD;
    }

    private static String hashInputStream(InputStream... streams) {
        return hashInputStream(Arrays.asList(streams));
    }

    private static String hashInputStream(List<InputStream> streams) {
        try {
            // One digest is fed every stream in list order, so a multipart hash covers the
            // concatenation of its parts.
            MessageDigest digest = MessageDigest.getInstance(SHA_256);
            byte[] buffer = new byte[BUFFER_SIZE];
            for (InputStream safeStream : streams) {
                // Marking with Integer.MAX_VALUE keeps the read limit from invalidating the mark
                // however long the stream is. The reset below then rewinds the stream to its
                // pre-hash position so the full body is still sent.
                safeStream.mark(Integer.MAX_VALUE);

                int read;
                while ((read = safeStream.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
                safeStream.reset();
            }
            return CryptoUtils.bytesToHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to hash InputStreams", e);
        }
    }
}
