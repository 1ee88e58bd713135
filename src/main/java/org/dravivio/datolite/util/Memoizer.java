package org.dravivio.datolite.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * Computes each key's value once, also when threads ask at once; nothing is kept for a key whose
 * computation threw.
 */
public class Memoizer<K, V> {

    private final ConcurrentMap<K, V> values = new ConcurrentHashMap<>();

    private final Function<K, V> function;

    public Memoizer(Function<K, V> function) {
        this.function = function;
    }

    public V get(K key) {
        return values.computeIfAbsent(key, function);
    }

}
