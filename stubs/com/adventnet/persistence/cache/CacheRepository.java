/* Stand-in for the persistence framework's cache repository type: values kept under a key
 * together with the tables they were read from. */
package com.adventnet.persistence.cache;

import java.util.List;

public interface CacheRepository {

    void addToCache(String key, Object value, List tableNames);

    Object getFromCache(String key);

    Object getFromCache(String key, List tableNames, boolean clone);

    /** Drops the values kept with the table; the persistence layer calls it after it writes the table. */
    void tableChanged(String tableName);
}
