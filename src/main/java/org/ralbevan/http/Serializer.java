/*
 * Turns objects into request bytes and response bodies back into typed values, chosen by class,
 * factory or type reference.
 */
package org.ralbevan.http;

import java.util.function.Supplier;

public interface Serializer {

    byte[] serialize(Object object);

    <T> T deserialize(HttpResponse<?> response, Class<T> clazz, Supplier<T> factory);

    <T> T deserialize(HttpResponse<?> response, Class<T> clazz);

    <T> T deserialize(HttpResponse<?> response, Supplier<T> type);

    <T> T deserialize(HttpResponse<?> response, TypeReference<T> typeReference);

}
