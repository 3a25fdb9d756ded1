package com.calvodex.mdh;

import com.adventnet.persistence.cache.CacheRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's cache repository. A value added while a help desk is bound to the thread
 * (MDHThreadLocal) is kept for that help desk only, under key + "_" + helpdesk; one added with no
 * help desk bound, or through the common cache, is shared by all help desks. A read looks for the
 * help desk's own value first, then the shared one. Each value is kept with the tables it was read
 * from and dropped when the persistence layer writes one of them.
 */
public class SDPCacheRepositoryImpl implements CacheRepository {

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private static final class Entry {
        private final Object value;
        private final List<String> tableNames = new ArrayList<>();

        private Entry(Object value, List<?> tableNames) {
            this.value = value;
            if (tableNames != null) {
                for (Object table : tableNames) {
                    this.tableNames.add(table.toString().toLowerCase());
                }
            }
        }

        /** True when the value was kept with every table given. */
        private boolean isKeptWith(List<?> tables) {
            return tables == null || tables.stream().allMatch(t -> tableNames.contains(t.toString().toLowerCase()));
        }
    }

    private static String helpdeskKey(String key) {
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        return helpdesk == null ? key : key + "_" + helpdesk;
    }

    private Entry find(String key) {
        Entry entry = entries.get(helpdeskKey(key));
        return entry == null ? entries.get(key) : entry;
    }

    private static Object valueOf(Entry entry, List<?> tableNames, boolean clone) {
        if (entry == null || !entry.isKeptWith(tableNames)) {
            return null;
        }
        if (clone && entry.value instanceof Map) {
            return new LinkedHashMap<>((Map<?, ?>) entry.value);
        }
        if (clone && entry.value instanceof Collection) {
            return new ArrayList<>((Collection<?>) entry.value);
        }
        return entry.value;
    }

    @Override
    public void addToCache(String key, Object value, List tableNames) {
        entries.put(helpdeskKey(key), new Entry(value, tableNames));
    }

    @Override
    public Object getFromCache(String key) {
        Entry entry = find(key);
        return entry == null ? null : entry.value;
    }

    @Override
    public Object getFromCache(String key, List tableNames, boolean clone) {
        return valueOf(find(key), tableNames, clone);
    }

    /** A value shared by all help desks. */
    public Object getFromCommonCache(String key, ArrayList<String> tableNames, boolean clone) {
        return valueOf(entries.get(key), tableNames, clone);
    }

    public void addToCommonCache(String key, Object value, List tableNames) {
        entries.put(key, new Entry(value, tableNames));
    }

    @Override
    public void tableChanged(String tableName) {
        String table = tableName.toLowerCase();
        entries.values().removeIf(entry -> entry.tableNames.contains(table));
    }
}
