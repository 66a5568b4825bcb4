/*
 * Holds the result of one HTTP call: status code, headers, an optional body of any type and,
 * optionally, the request that produced it. Static factories fix the body type as bytes, String,
 * InputStream or any T; overloads without a request pass null for it, and the bytes-to-String
 * factory decodes UTF-8.
 */
package org.ralbevan.http;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.jetbrains.annotations.Nullable;

@Getter
public class HttpResponse<T> {

    private final int statusCode;
    /**
     * Starts empty so getHeaders never returns null; a null headers argument leaves it empty.
     */
    private final HttpHeaders headers = new HttpHeaders();
    @Nullable
    private final T body;
    @Nullable
    private final HttpRequest request;

    public HttpResponse(
            @Nullable HttpRequest request,
            int statusCode,
            @Nullable Map<String, List<String>> headers,
            @Nullable T body
    ) {
        this.statusCode = statusCode;
        this.body = body;
        if (headers != null) {
            this.headers.putAll(headers);
        }
        this.request = request;
    }

    public static HttpResponse<byte[]> ofBytes(HttpRequest request, int statusCode, Map<String, List<String>> headers, byte[] body) {
        return new HttpResponse<>(request, statusCode, headers, body);
    }

    public static HttpResponse<String> ofString(HttpRequest request, int statusCode, Map<String, List<String>> headers, String body) {
        return new HttpResponse<>(request, statusCode, headers, body);
    }

    public static HttpResponse<InputStream> ofStream(HttpRequest request, int statusCode, Map<String, List<String>> headers, InputStream body) {
        return new HttpResponse<>(request, statusCode, headers, body);
    }

    public static <T> HttpResponse<T> of(HttpRequest request, int statusCode, Map<String, List<String>> headers, T body) {
        return new HttpResponse<>(request, statusCode, headers, body);
    }

    public static HttpResponse<byte[]> ofBytes(int statusCode, Map<String, List<String>> headers, byte[] body) {
        return ofBytes(null, statusCode, headers, body);
    }

    /**
     * Decodes as UTF-8, e.g. bytes 0x68 0x69 give "hi"; a null array gives a null body. The
     * (String) cast picks the String overload, since a bare null would match both.
     */
    public static HttpResponse<String> ofString(HttpRequest request, int statusCode, Map<String, List<String>> headers, byte[] body) {
        if (body != null) {
            return ofString(request, statusCode, headers, new String(body, StandardCharsets.UTF_8));
        }

        return ofString(request, statusCode, headers, (String) null);
    }

    public static HttpResponse<String> ofString(int statusCode, Map<String, List<String>> headers, byte[] body) {
        return ofString(null, statusCode, headers, body);
    }

    public static HttpResponse<String> ofString(int statusCode, Map<String, List<String>> headers, String body) {
        return ofString(null, statusCode, headers, body);
    }

    public static HttpResponse<InputStream> ofStream(int statusCode, Map<String, List<String>> headers, InputStream body) {
        return ofStream(null, statusCode, headers, body);
    }

    public static <T> HttpResponse<T> of(int statusCode, Map<String, List<String>> headers, T body) {
        return of(null, statusCode, headers, body);
    }
}
