package org.ralbevan.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type for deserialization, made as {@code new TypeReference<List<Foo>>() {}}.
 */
public abstract class TypeReference<T> {

    private final Type type;

    protected TypeReference() {
        this.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
