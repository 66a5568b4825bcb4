package org.ralbevan.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Implementations supply executeStream, executeBytes, close and the two interceptor lists; every
 * default method here is built on those.
 */
public interface HttpClientAdapter extends AutoCloseable {

    List<HttpRequestInterceptor> getRequestInterceptors();

    List<HttpResponseInterceptor> getResponseInterceptors();

    /**
     * This adds to the list the getter returns, so implementations must return a live, modifiable
     * list. An unmodifiable list throws here.
     */
    default void addRequestInterceptor(HttpRequestInterceptor interceptor) {
        getRequestInterceptors().add(interceptor);
    }

    default void addResponseInterceptor(HttpResponseInterceptor interceptor) {
        getResponseInterceptors().add(interceptor);
    }

    /**
     * Executes an HTTP request and streams the response to a consumer.
     *
     * <p>This method is intended for use cases where the full response body should
     * not be buffered in memory.</p>
     *
     * <p>The provided {@link HttpResponse} exposes the response headers and status code,
     * and the {@code body} can be consumed as a streaming {@link InputStream}. The consumer
     * is responsible for fully draining and closing the stream when appropriate.</p>
     *
     * @param request          the request to execute
     * @param responseConsumer consumer that processes the streaming response
     */
    default void execute(HttpRequest request, Consumer<HttpResponse<InputStream>> responseConsumer) {
        // The stream is handed over unread and not closed, so the consumer owns it. None of the
        // default methods in this interface call beforeExecute or afterExecute.
        HttpResponse<InputStream> streamResponse = executeStream(request);
        responseConsumer.accept(streamResponse);
    }

    /**
     * Executes a request and ensures the response has a successful HTTP status code.
     *
     * <p>This is a convenience wrapper that throws a rich exception type when the server
     * returns a non-success status.</p>
     *
     * @param request  the request to execute
     * @param executor a function that performs the call (e.g. {@link #executeBytes(HttpRequest)} or {@link #executeStream(HttpRequest)})
     * @param <T>      body type
     * @return the response if it is successful
     * @throws HttpResponseException if the response status is not 2xx
     */
    default <T> HttpResponse<T> executeOrThrow(
            HttpRequest request,
            Function<HttpRequest, HttpResponse<T>> executor
    ) {
        HttpResponse<T> response = executor.apply(request);
        int status = response.getStatusCode();
        // Only 200 to 299 counts as success. For example, 204 is returned, but a 304 or any
        // redirect that reaches here is thrown.
        if (status >= 200 && status < 300) {
            return response;
        }
        // When the body is an InputStream, the exception constructor reads it to a string at once.
        // By the time the caller catches the exception, the stream is used up.
        throw new HttpResponseException(status, "Unexpected HTTP status: " + status, response.getBody(), response.getHeaders());
    }

    /**
     * Executes a request and returns the response body as a byte array.
     * Throws if the HTTP status is not 2xx.
     *
     * @param request the request
     * @return response with byte array body
     * @throws HttpResponseException if the response status is not 2xx
     */
    default HttpResponse<byte[]> executeBytesOrThrow(HttpRequest request) {
        return executeOrThrow(request, this::executeBytes);
    }

    /**
     * Executes a request and returns the response body as a string.
     * Throws if the HTTP status is not 2xx.
     *
     * @param request the request
     * @return response with string body
     * @throws HttpResponseException if the response status is not 2xx
     */
    default HttpResponse<String> executeStringOrThrow(HttpRequest request) {
        return executeOrThrow(request, this::executeString);
    }

    /**
     * Executes a request and returns the response body as an InputStream.
     * Throws if the HTTP status is not 2xx.
     *
     * @param request the request
     * @return response with stream body
     * @throws HttpResponseException if the response status is not 2xx
     */
    default HttpResponse<InputStream> executeStreamOrThrow(HttpRequest request) {
        return executeOrThrow(request, this::executeStream);
    }

    /**
     * Interceptors run in list order. An exception from one of them stops the rest and propagates
     * to the caller.
     */
    default void beforeExecute(HttpRequest request) {
        for (HttpRequestInterceptor interceptor : getRequestInterceptors()) {
            interceptor.intercept(request);
        }
    }

    /**
     * Runs in list order on the same response object. A throwing interceptor skips the ones after
     * it.
     */
    default void afterExecute(HttpResponse<?> response) {
        for (HttpResponseInterceptor interceptor : getResponseInterceptors()) {
            interceptor.intercept(response);
        }
    }

    /**
     * Executes the HTTP request and returns the response body as a {@link String}.
     * <p>
     * The default implementation delegates to {@link #executeBytes(HttpRequest)} and then
     * decodes the bytes as UTF-8 into a full response. The response metadata (status code, headers) is
     * preserved and wrapped into a new {@link HttpResponse} instance.
     *
     * <p>Adapters may override this method to provide a more efficient implementation,
     * avoiding the intermediate byte array.</p>
     *
     * @param request the request to execute
     * @return a new {@link HttpResponse} with the body as a {@link String}
     */
    default HttpResponse<String> executeString(HttpRequest request) {
        // The whole body is buffered and then decoded as UTF-8, whatever charset the Content-Type
        // names. A null body stays null.
        HttpResponse<byte[]> byteHttpResponse = executeBytes(request);
        return HttpResponse.ofString(
                request,
                byteHttpResponse.getStatusCode(),
                byteHttpResponse.getHeaders(),
                byteHttpResponse.getBody()
        );
    }


    /**
     * The caller must drain and close the returned stream.
     */
    HttpResponse<InputStream> executeStream(HttpRequest request);

    HttpResponse<byte[]> executeBytes(HttpRequest request);

    @Override
    void close() throws IOException;

}
