package com.calvodex.servicedesk.utils;

import java.util.HashMap;

/**
 * One row of a table as a map of its column names (upper case) to their values.
 */
public class RowMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public Long getLong(String key) {
        Object value = get(key);
        return value == null ? null : value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
    }
}
