/*
 * Splits a response into a headers callback followed by a body callback, both doing nothing by
 * default.
 */
package org.ralbevan.http;

import java.util.function.Consumer;

public interface HttpResponseConsumer extends Consumer<HttpResponse<?>> {

default void consumeHeaders(HttpHeaders headers){}

    default void consumeBody(HttpResponse<?> response){}

    @Override
    default void accept(HttpResponse<?> response) {
        consumeHeaders(response.getHeaders());
        consumeBody(response);
    }
}
