/*
 * Maps content-type strings to serializers by exact match; get throws IllegalArgumentException
 * instead of returning null.
 */
package org.ralbevan.http;

import java.util.HashMap;
import java.util.Map;

public class SerializerRegistry {
    private final Map<String, Serializer> registry = new HashMap<>();

    public void register(String contentType, Serializer serializer) {
        // Registering the same string again replaces the earlier serializer.
        registry.put(contentType, serializer);
    }

    public Serializer get(String contentType) {
        // Keys are compared exactly, so "application/json; charset=utf-8" does not find a
        // serializer registered under "application/json".
        Serializer serializer = registry.get(contentType);
        if (serializer == null) {
            throw new IllegalArgumentException("No serializer for content type: " + contentType);
        }
        return serializer;
    }
}
