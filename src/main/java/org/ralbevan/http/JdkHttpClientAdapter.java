package org.ralbevan.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandler;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * HttpClientAdapter on the JDK's java.net.http.HttpClient. HttpClients.createDefault() loads it by
 * name, so it keeps a public no-arg constructor.
 */
public class JdkHttpClientAdapter implements HttpClientAdapter {

    @Getter
    private final List<HttpRequestInterceptor> requestInterceptors = new ArrayList<>();
    @Getter
    private final List<HttpResponseInterceptor> responseInterceptors = new ArrayList<>();
    private HttpClient client = HttpClient.newHttpClient();

    @Override
    public HttpResponse<InputStream> executeStream(HttpRequest request) {
        return execute(request, BodyHandlers.ofInputStream());
    }

    @Override
    public HttpResponse<byte[]> executeBytes(HttpRequest request) {
        return execute(request, BodyHandlers.ofByteArray());
    }

    /**
     * Runs the request interceptors, sends the request and runs the response interceptors on the
     * result.
     */
    private <T> HttpResponse<T> execute(HttpRequest request, BodyHandler<T> bodyHandler) {
        beforeExecute(request);
        String url = request.getUrl();
        if (!request.getQueryParams().isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + FormEncoder.encode(request.getQueryParams());
        }
        java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(URI.create(url));
        request.getHeaders().forEach((name, values) -> values.forEach(value -> builder.header(name, value)));
        builder.method(request.getMethod(), bodyPublisher(request.getBody(), builder));
        try {
            java.net.http.HttpResponse<T> sent = client.send(builder.build(), bodyHandler);
            HttpResponse<T> response = HttpResponse.of(request, sent.statusCode(), sent.headers().map(), sent.body());
            afterExecute(response);
            return response;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while sending " + url, e);
        }
    }

    private static BodyPublisher bodyPublisher(HttpRequest.Body body, java.net.http.HttpRequest.Builder builder) {
        if (body instanceof HttpRequest.BytesBody bytes) {
            return BodyPublishers.ofByteArray(bytes.getData(), bytes.getOffset(), bytes.getLength());
        }
        if (body instanceof HttpRequest.StreamBody stream) {
            return BodyPublishers.ofInputStream(stream::getStream);
        }
        if (body instanceof HttpRequest.FormBody form) {
            return BodyPublishers.ofByteArray(form.serialize());
        }
        if (body instanceof HttpRequest.MultipartBody multipart) {
            List<InputStream> streams = multipart.getStreams();
            builder.setHeader("Content-Type", multipart.getContentType());
            return BodyPublishers.ofInputStream(() -> new SequenceInputStream(Collections.enumeration(streams)));
        }
        return BodyPublishers.noBody();
    }

    /**
     * Java 17's HttpClient has no close method: dropping the reference lets its threads end.
     */
    @Override
    public void close() {
        client = null;
    }
}
