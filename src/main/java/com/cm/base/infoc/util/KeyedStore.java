package com.cm.base.infoc.util;

import java.util.HashMap;

/**
 * 按key存取的表
 *
 * @param <K> key类型
 * @param <V> value类型
 */
public final class KeyedStore<K, V> {

    private final HashMap<K, V> map = new HashMap<>();

    public void put(K key, V value) {
        map.put(key, value);
    }

    /**
     * @return null if nothing is stored under the key
     */
    public V get(K key) {
        return map.get(key);
    }
}
