/*
 * Turns objects into JSON bytes, and HTTP response bodies back into objects, using one Jackson
 * mapper. Each deserialize variant gets its result either by parsing the body through
 * deserializeBody or from a supplier. It then hands the response to that result if the result
 * implements HttpResponseConsumer.
 */
package org.ralbevan.http.serializers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.ralbevan.http.HttpResponse;
import org.ralbevan.http.HttpResponseConsumer;
import org.ralbevan.http.Serializer;
import org.ralbevan.http.TypeReference;

@AllArgsConstructor
public class JacksonSerializer implements Serializer {

    /**
     * Shared by every call; the type factory turns a TypeReference's type into the Jackson type
     * used for generic targets.
     */
    private final ObjectMapper objectMapper;
    private final TypeFactory typeFactory;

    /**
     * Registers the Jackson modules that Jackson can discover on the classpath, and takes the type
     * factory from that same mapper.
     */
    public JacksonSerializer() {
        this.objectMapper = new ObjectMapper().findAndRegisterModules();
        this.typeFactory = objectMapper.getTypeFactory();
    }

    @Override
    public byte[] serialize(Object obj) {
        try {
            return objectMapper.writeValueAsBytes(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The supplier is checked and called only when parsing yields null, as for a null or empty
     * body, and it must not return null. An empty string body with a supplier of new Foo() returns
     * that new Foo.
     */
    @Override
    public <T> T deserialize(HttpResponse<?> response, Class<T> clazz, Supplier<T> supplier) {
        T result = deserializeBody(response, clazz, null);

        if (result == null) {
            Objects.requireNonNull(supplier, "Supplier must not be null");
            result = Objects.requireNonNull(supplier.get());
        }

        injectHeadersOrBodyIfNeeded(result, response);
        return result;
    }

    /**
     * The body is never parsed here: the result always comes from the supplier, and only the
     * consumer step can fill it from the response.
     */
    @Override
    public <T> T deserialize(HttpResponse<?> response, Supplier<T> clazzSupplier) {
        Objects.requireNonNull(clazzSupplier, "Supplier must not be null");
        T result = Objects.requireNonNull(clazzSupplier.get());
        injectHeadersOrBodyIfNeeded(result, response);
        return result;
    }

    /**
     * Returns null for an empty body; the consumer step then does nothing, since null is never an
     * HttpResponseConsumer.
     */
    @Override
    public <T> T deserialize(HttpResponse<?> response, Class<T> clazz) {
        T result = deserializeBody(response, clazz, null);
        injectHeadersOrBodyIfNeeded(result, response);
        return result;
    }

    @Override
    public <T> T deserialize(HttpResponse<?> response, TypeReference<T> typeRef) {
        T result = deserializeBody(response, null, typeRef);
        injectHeadersOrBodyIfNeeded(result, response);
        return result;
    }

    /**
     * Exactly one of clazz and typeRef picks the target; with neither it returns null, which sends
     * the supplier variant to its supplier.
     */
    private <T> T deserializeBody(HttpResponse<?> response, Class<T> clazz, TypeReference<T> typeRef) {
        if (clazz == null && typeRef == null) return null;
        if (clazz != null && typeRef != null) {
            throw new IllegalArgumentException("Both clazz and typeRef cannot be non-null");
        }

        Object body = response.getBody();
        // A stream is wrapped so that the byte read to tell whether it is empty stays for the parse.
        if (body instanceof InputStream) body = new PushbackInputStream((InputStream) body);
        // This check sits outside the try, so a failed first-byte read surfaces as
        // UncheckedIOException rather than the wrapper below.
        if (isEmptyBody(body)) return null;

        try {
            if (body instanceof byte[]) {
                return clazz != null
                        ? objectMapper.readValue((byte[]) body, clazz)
                        : objectMapper.readValue((byte[]) body, typeFactory.constructType(typeRef.getType()));
            } else if (body instanceof InputStream) {
                return clazz != null
                        ? objectMapper.readValue((InputStream) body, clazz)
                        : objectMapper.readValue((InputStream) body, typeFactory.constructType(typeRef.getType()));
            } else if (body instanceof String) {
                return clazz != null
                        ? objectMapper.readValue((String) body, clazz)
                        : objectMapper.readValue((String) body, typeFactory.constructType(typeRef.getType()));
            } else {
                throw new IllegalArgumentException("Unsupported response body type: " + body.getClass());
            }
        } catch (IOException e) {
            // Jackson's parse errors are IOExceptions, so malformed JSON ends up here.
            throw new RuntimeException("Deserialization failed", e);
        }
    }

    /**
     * A stream counts only as a PushbackInputStream, which deserializeBody ensures by wrapping
     * first. Body types not listed fall through as non-empty.
     */
    private boolean isEmptyBody(Object body) {
        if (body == null) return true;
        if (body instanceof byte[]) return ((byte[]) body).length == 0;
        if (body instanceof String) return ((String) body).isEmpty();
        if (body instanceof PushbackInputStream) {
            try {
                // available() is only an estimate, so the first byte decides; it is pushed back.
                PushbackInputStream stream = (PushbackInputStream) body;
                int first = stream.read();
                if (first == -1) return true;
                stream.unread(first);
                return false;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return false;
    }

    /**
     * Runs last in every path, so a parsed result already holds its fields when it gets the
     * response.
     */
    private void injectHeadersOrBodyIfNeeded(Object result, HttpResponse<?> response) {
        if (result instanceof HttpResponseConsumer) {
            ((HttpResponseConsumer) result).accept(response);
        }
    }
}
