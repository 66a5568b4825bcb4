/*
 * Runtime exception carrying a response's status code, headers and raw body. The body may be a
 * String, byte array, InputStream or any other object; getResponseAsString turns it into text once
 * and caches the result.
 */
package org.ralbevan.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import lombok.Getter;

import org.ralbevan.http.util.StreamUtils;

@Getter
public class HttpResponseException extends RuntimeException {
    private final int statusCode;
    private final Object responseBody;
    private final HttpHeaders headers;
    private transient String cachedResponseBody;

    public HttpResponseException(int statusCode, String message, Object responseBody, HttpHeaders headers) {
        super(Objects.requireNonNull(message));
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.headers = headers;
        // Reading eagerly here drains an InputStream body while the exception is built, so later
        // calls return the cached text without reading the stream again; an IOException escapes
        // the constructor as UncheckedIOException.
        this.getResponseAsString();
    }

    public String getResponseAsString() {
        if (this.cachedResponseBody != null) {
            return this.cachedResponseBody;
        }

        // A null body is never cached, so each call returns null again.
        if (responseBody == null) {
            return null;
        }
        if (responseBody instanceof String) {
            this.cachedResponseBody = (String) responseBody;
        } else if (responseBody instanceof byte[]) {
            this.cachedResponseBody = new String((byte[]) responseBody, StandardCharsets.UTF_8);
        } else if (responseBody instanceof InputStream) {
            try {
                this.cachedResponseBody = StreamUtils.toString((InputStream) responseBody);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            this.cachedResponseBody = responseBody.toString();
        }
        return this.cachedResponseBody;
    }
}
