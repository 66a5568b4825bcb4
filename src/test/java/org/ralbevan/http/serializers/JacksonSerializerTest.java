/*
 * Tests JacksonSerializer's serialize and deserialize with byte array, String and InputStream
 * bodies, by Class and by TypeReference. Deserialization hands the response headers to any target
 * that implements HttpResponseConsumer. It also covers empty bodies, an unsupported body type, and
 * the exact-key lookup of SerializerRegistry.
 */
package org.ralbevan.http.serializers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.ralbevan.http.HttpHeaders;
import org.ralbevan.http.HttpResponse;
import org.ralbevan.http.HttpResponseConsumer;
import org.ralbevan.http.Serializer;
import org.ralbevan.http.SerializerRegistry;
import org.ralbevan.http.TypeReference;

class JacksonSerializerTest {

    /**
     * The serializer passes the response headers to consumeHeaders. HEADERS stores the name in
     * lower case, yet the lookup with X-Request-Id must find it, so header lookup ignores case.
     */
    public static class Item implements HttpResponseConsumer {
        public String name;
        public int count;
        public String requestId;

        @Override
        public void consumeHeaders(HttpHeaders headers) {
            requestId = headers.getFirst("X-Request-Id");
        }
    }

    private static final String JSON = "{\"name\":\"bolt\",\"count\":3}";
    private static final Map<String, List<String>> HEADERS = Map.of("x-request-id", List.of("r-1"));
    private final Serializer serializer = new JacksonSerializer();

    @Test
    void serializesObject() {
        // A one-entry map keeps the key order fixed, so the compact byte output can be compared
        // exactly.
        assertArrayEquals("{\"a\":[1,2]}".getBytes(StandardCharsets.UTF_8), serializer.serialize(Map.of("a", List.of(1, 2))));
    }

    @Test
    void deserializesEachBodyTypeByClassAndTypeReference() {
        byte[] bytes = JSON.getBytes(StandardCharsets.UTF_8);
        for (Object body : List.of(bytes, JSON, new ByteArrayInputStream(bytes))) {
            Item item = serializer.deserialize(HttpResponse.of(200, HEADERS, body), Item.class);
            assertEquals("bolt", item.name);
            assertEquals(3, item.count);
            assertEquals("r-1", item.requestId);
        }
        String array = "[" + JSON + "]";
        for (Object body : List.of(array.getBytes(StandardCharsets.UTF_8), array, new ByteArrayInputStream(array.getBytes(StandardCharsets.UTF_8)))) {
            // The anonymous subclass keeps the List<Item> element type, which a plain Class token
            // would lose.
            List<Item> items = serializer.deserialize(HttpResponse.of(200, HEADERS, body), new TypeReference<List<Item>>() {});
            assertEquals("bolt", items.get(0).name);
        }
    }

    @Test
    void emptyBodyUsesSupplierOrGivesNull() {
        // A zero-byte body gives null when there is no supplier. With a supplier, the supplied
        // instance still receives the headers but no fields. A null supplier throws
        // NullPointerException, and an Integer body is rejected with IllegalArgumentException.
        HttpResponse<byte[]> empty = HttpResponse.ofBytes(204, HEADERS, new byte[0]);
        assertNull(serializer.deserialize(empty, Item.class));
        Item item = serializer.deserialize(empty, Item.class, Item::new);
        assertEquals("r-1", item.requestId);
        assertNull(item.name);
        assertThrows(NullPointerException.class, () -> serializer.deserialize(empty, Item.class, null));
        assertThrows(IllegalArgumentException.class, () -> serializer.deserialize(HttpResponse.of(200, HEADERS, 42), Item.class));
    }

    @Test
    void registryFindsRegisteredSerializerOnly() {
        SerializerRegistry registry = new SerializerRegistry();
        registry.register("application/json", serializer);
        assertSame(serializer, registry.get("application/json"));
        // Lookup matches the registered string exactly, so a media type with a charset parameter
        // is not found, and the lookup throws rather than returning null.
        assertThrows(IllegalArgumentException.class, () -> registry.get("application/json; charset=utf-8"));
    }
}
