/*
 * Describes one outgoing HTTP call as final fields (method, URL, header and query maps, optional
 * body) that can only be assembled through Builder, since the constructor is private. Body has
 * four implementations picked by its static factories: bytes with an offset/length slice, stream,
 * form, and multipart built from Part values. Builder.body also sets or clears the Content-Type
 * header to match the body kind, so the order of header and body calls matters. Form and multipart
 * bodies compute their wire form lazily on first access and cache it.
 */
package org.ralbevan.http;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.ralbevan.http.util.LinkedMultiValueMap;
import org.ralbevan.http.util.MultiValueMap;
import org.ralbevan.http.util.MultipartUtils;

/**
 * An HTTP request with support for method, URL, headers, query parameters,
 * and body (bytes, stream, String, form, or multipart).
 * <p>
 * A multipart body gets a randomly generated boundary the first time its streams are requested.
 * <p>
 * Recommended usage:
 * <pre>{@code
 * HttpRequest request = HttpRequest.newBuilder()
 *     .post("https://api.example.com/upload")
 *     .header("Authorization", "Bearer token")
 *     .query("debug", "true")
 *     .body(Body.ofStream(myStream, "application/octet-stream"))
 *     .build();
 * }</pre>
 */

@Getter
public class HttpRequest {

    private final String method;
    private final String url;

    // Non-null, safe defaults
    private final HttpHeaders headers;
    /**
     * Both maps are the same instances the Builder filled; build passes them on as they are.
     */
    private final MultiValueMap<String, String> queryParams;

    // Optional (nullable)
    private final Body body;

    private HttpRequest(
            String method,
            String url,
            HttpHeaders headers,
            MultiValueMap<String, String> queryParams,
            Body body
    ) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.queryParams = queryParams;
        this.body = body;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * One multipart section; each factory fills exactly one of data, stream or file and leaves the
     * other two null, so a consumer can tell the source by which field is set.
     */
    @Getter
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static class Part {

        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;
        public final InputStream stream;
        public final Path file;

        public static Part ofBytes(String name, String filename, byte[] data, String contentType) {
            Objects.requireNonNull(name, "name must not be null");
            return new Part(name, filename, contentType, data, null, null);
        }

        public static Part ofForm(String name, Map<String, List<String>> formData) {
            Objects.requireNonNull(name, "name must not be null");
            Objects.requireNonNull(formData, "formData must not be null");
            // The form is encoded now and stored as UTF-8 bytes, so later changes to formData do
            // not reach this part.
            String value = FormEncoder.encode(formData);
            return ofBytes(name, null, value.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
        }

        public static Part ofStream(String name, String filename, InputStream stream, String contentType) {
            Objects.requireNonNull(name, "name must not be null");
            return new Part(name, filename, contentType, null, stream, null);
        }

        public static Part ofFile(String name, Path file, String contentType) {
            Objects.requireNonNull(name, "name must not be null");
            // The filename is the path's last element, e.g. /tmp/report.pdf gives report.pdf; a
            // null file fails here with NullPointerException.
            return new Part(name, file.getFileName().toString(), contentType, null, null, file);
        }


        /**
         * Same as ofText with UTF-8.
         */
        public static Part ofString(String name, String value) {
            return ofText(name, value);
        }

        public static Part ofText(String name, String value) {
            Objects.requireNonNull(name, "name must not be null");
            return ofText(name, value, StandardCharsets.UTF_8);
        }

        public static Part ofText(String name, String value, Charset charset) {
            Objects.requireNonNull(name);
            Objects.requireNonNull(value);
            // The value is encoded with the given charset, e.g. "é" becomes two bytes in UTF-8 but
            // one in ISO-8859-1.
            return ofBytes(name, null, value.getBytes(charset), "text/plain");
        }

    }

    /**
     * Represents the body of an HTTP request.
     */
    public interface Body {
        static Body ofBytes(byte[] data, String contentType) {
            // Sends the whole array, offset 0 and length data.length, so a null array fails here.
            return ofBytes(data, 0, data.length, contentType);
        }

        static Body ofBytes(byte[] data, int off, int len, String contentType) {
            // No range check happens here; callers keep off >= 0 and off + len <= data.length.
            return new BytesBody(data, off, len, contentType);
        }

        static Body ofStream(InputStream stream, String contentType) {
            return new StreamBody(stream, contentType);
        }

        static Body ofStream(InputStream stream) {
            return ofStream(stream, null);
        }

        static Body ofString(String data, String contentType) {
            // Always encoded as UTF-8, whatever charset contentType may name.
            return ofBytes(data.getBytes(StandardCharsets.UTF_8), contentType);
        }

        static Body ofForm(Map<String, List<String>> formData) {
            return new FormBody(formData);
        }

        static Body ofForm(MultiValueMap<String, String> formData) {
            // A MultiValueMap is accepted where a map of string lists is, so it reaches the same
            // constructor.
            return new FormBody(formData);
        }

        static Body ofMultipart(List<Part> parts) {
            return new MultipartBody(parts);
        }

        static Body ofMultipart(Part... parts) {
            // Arrays.asList gives a fixed-size list backed by the varargs array.
            return ofMultipart(Arrays.asList(parts));
        }
    }

    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @Getter
    public static class MultipartBody implements Body {

        /**
         * -- GETTER --
         *  Gets the list of parts in this multipart body.
         *
         */
        @NotNull
        private final List<Part> parts;

        /**
         * Null until the first getStreams call, which also sets contentType.
         */
        private List<InputStream> streams;

        /**
         * -- GETTER --
         *  Gets the content type with the generated boundary.
         *
         */
        private String contentType;

        /**
         * Builds the multipart streams once with a fresh random boundary; later calls reuse the
         * same list and boundary, so contentType and the streams always agree. getContentType
         * returns null before the first call, which is why Builder.body removes the Content-Type
         * header instead of setting it.
         */
        public List<InputStream> getStreams() {
            if (streams == null) {
                String boundary = "----Boundary" + UUID.randomUUID();
                contentType = "multipart/form-data; boundary=" + boundary;
                streams = MultipartUtils.createMultipart(this, boundary);
            }
            return streams;
        }

        /**
         * Creates a MultipartBody with the given parts.
         *
         * @param parts list of parts
         * @throws NullPointerException if parts is null
         */
        public MultipartBody(@NotNull List<Part> parts) {
            this.parts = Objects.requireNonNull(
                    parts,
                    "parts is marked non-null but is null"
            );
        }

    }

    /**
     * data caches the encoded form once serialize has run.
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @Getter
    public static class FormBody implements Body {

        /**
         * -- GETTER --
         *  Gets the form data map.
         *
         */
        @NotNull
        private final Map<String, List<String>> formData;

        /**
         * -- GETTER --
         *  Gets the serialized form data if set, or null if not yet serialized.
         *
         */
        @Nullable
        private byte[] data;

        /**
         * Serializes the form data as a UTF-8 encoded application/x-www-form-urlencoded string.
         * The result is cached for subsequent calls.
         *
         * @return UTF-8 encoded byte array of the form data string
         */
        public byte[] serialize() {
            // Once cached, later edits to the formData map are not reflected in the returned
            // bytes.
            if (data != null) {
                return data;
            }
            data = FormEncoder.encode(
                    getFormData()
            ).getBytes(StandardCharsets.UTF_8);
            return data;
        }

        /**
         * Creates a FormBody with the given form data.
         *
         * @param formData map of field names to values
         * @throws NullPointerException if formData is null
         */
        public FormBody(@NotNull Map<String, List<String>> formData) {
            this.formData = Objects.requireNonNull(
                    formData,
                    "formData is marked non-null but is null"
            );
        }

    }

    /**
     * Represents a stream body for an HTTP request.
     */
    @AllArgsConstructor
    @Getter
    public static class StreamBody implements Body {

        /**
         * The content type is optional; when null, Builder.body leaves any existing Content-Type
         * header as it is.
         */
        private final InputStream stream;
        @Nullable
        private final String contentType;
    }

    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @Getter
    public static class BytesBody implements Body {

        /**
         * offset and length mark the slice of data to send; the two-argument factory sets them to
         * 0 and data.length.
         */
        public final byte[] data;
        private int offset;
        private int length;
        @Nullable
        public final String contentType;

    }

    /**
     * Collects fields through chained calls: headers and query parameters start empty and
     * accumulate, while method and url keep the last value, e.g. get(a) then post(b) yields POST
     * b.
     */
    public static class Builder {

        private final HttpHeaders headers;
        private final MultiValueMap<String, String> queryParams;
        private String method;
        private String url;
        private Body body;

        public Builder() {
            this.headers = new HttpHeaders();
            this.queryParams = new LinkedMultiValueMap<>();
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder header(String name, String value) {
            this.headers.add(name, value);
            return this;
        }

        public Builder query(String name, String value) {
            this.queryParams.add(name, value);
            return this;
        }

        public Builder get(String url) {
            return this.method("GET").url(url);
        }

        public Builder post(String url) {
            return this.method("POST").url(url);
        }

        public Builder put(String url) {
            return this.method("PUT").url(url);
        }

        public Builder delete(String url) {
            return this.method("DELETE").url(url);
        }

        public Builder patch(String url) {
            return this.method("PATCH").url(url);
        }

        public Builder head(String url) {
            return this.method("HEAD").url(url);
        }

        public Builder options(String url) {
            return this.method("OPTIONS").url(url);
        }

        public Builder trace(String url) {
            return this.method("TRACE").url(url);
        }

        public Builder headers(Map<String, String> values) {
            // Each entry is passed to add, giving one value per name.
            values.forEach(headers::add);
            return this;
        }

        public Builder headers(MultiValueMap<String, String> values) {
            headers.putAll(values);
            return this;
        }

        public Builder queries(Map<String, String> values) {
            values.forEach(queryParams::add);
            return this;
        }

        public Builder queries(MultiValueMap<String, String> values) {
            // addAll runs per key so every value of each name is carried over.
            values.forEach(queryParams::addAll);
            return this;
        }

        /**
         * Content-Type follows the body kind: bytes and stream bodies set it only when they carry
         * one, form bodies always set the urlencoded type, and multipart removes it since its
         * boundary exists only after getStreams. A Content-Type header given before body may
         * therefore be replaced or removed.
         */
        public Builder body(Body body) {
            Objects.requireNonNull(body, "body cannot be null");
            this.body = body;

            if (body instanceof BytesBody bytesBody && bytesBody.getContentType() != null) {
                headers.set("Content-Type", bytesBody.getContentType());
            }
            if (body instanceof FormBody) {
                headers.set("Content-Type", "application/x-www-form-urlencoded");
            }
            if (body instanceof StreamBody streamBody && streamBody.getContentType() != null) {
                headers.set("Content-Type", streamBody.getContentType());
            }
            if (body instanceof MultipartBody) {
                headers.remove("Content-Type");
            }
            return this;
        }

        public HttpRequest build() {
            // Method and URL are required; body may stay null, e.g. for a plain GET.
            Objects.requireNonNull(method, "method is required");
            Objects.requireNonNull(url, "url is required");

            return new HttpRequest(method, url, headers, queryParams, body);
        }
    }
}
