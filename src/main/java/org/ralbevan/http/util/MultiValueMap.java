/*
 * Declares a map whose values are lists, with extra operations taking single values, collections
 * or a single-valued map.
 */
package org.ralbevan.http.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface MultiValueMap<K, V> extends Map<K, List<V>> {

    void add(K key, V value);

    void addAll(K key, Collection<? extends V> values);

    V getFirst(K key);

    void set(K key, @Nullable V value);

    void setAll(Map<K, V> values);
}
