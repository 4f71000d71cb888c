package com.renrovan.media.tools;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map that drops its eldest entry once it holds more than maxSize entries.
 */
public class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 4812517357112468001L;

    private final int maxSize;

    public MaxSizeHashMap(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
