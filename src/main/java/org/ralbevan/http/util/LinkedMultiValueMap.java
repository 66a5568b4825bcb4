package org.ralbevan.http.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Insertion-ordered MultiValueMap. Subclasses may hand in another backing map, such as a
 * case-insensitive one for header names.
 */
public class LinkedMultiValueMap<K, V> extends AbstractMap<K, List<V>> implements MultiValueMap<K, V> {

    private final Map<K, List<V>> targetMap;

    public LinkedMultiValueMap() {
        this(new LinkedHashMap<>());
    }

    protected LinkedMultiValueMap(Map<K, List<V>> targetMap) {
        this.targetMap = targetMap;
    }

    @Override
    public void add(K key, V value) {
        targetMap.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    @Override
    public void addAll(K key, Collection<? extends V> values) {
        targetMap.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
    }

    @Override
    public V getFirst(K key) {
        List<V> values = targetMap.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public void set(K key, @Nullable V value) {
        List<V> values = new ArrayList<>();
        values.add(value);
        targetMap.put(key, values);
    }

    @Override
    public void setAll(Map<K, V> values) {
        values.forEach(this::set);
    }

    @Override
    public List<V> put(K key, List<V> value) {
        return targetMap.put(key, value);
    }

    @Override
    public List<V> get(Object key) {
        return targetMap.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return targetMap.containsKey(key);
    }

    @Override
    public List<V> remove(Object key) {
        return targetMap.remove(key);
    }

    @Override
    public Set<Entry<K, List<V>>> entrySet() {
        return targetMap.entrySet();
    }
}
