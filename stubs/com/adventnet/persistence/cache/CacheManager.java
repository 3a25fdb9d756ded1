/* Stand-in for the persistence framework's cache manager: hands out the program's cache
 * repository, the class named by the setting "cache.repository" of
 * <program root>/conf/customer-config.xml, and tells it which tables were written. */
package com.adventnet.persistence.cache;

import com.adventnet.persistence.ConfigurationParser;

import java.io.File;

public final class CacheManager {

    private static CacheRepository repository;

    private CacheManager() {
    }

    public static synchronized CacheRepository getCacheRepository() throws Exception {
        if (repository == null) {
            String root = System.getProperty("sdp.home", System.getProperty("user.dir"));
            String conf = root + File.separator + "conf" + File.separator + "customer-config.xml";
            String className = new ConfigurationParser(conf).getConfigurationValue("cache.repository");
            repository = (CacheRepository) Class.forName(className).getDeclaredConstructor().newInstance();
        }
        return repository;
    }

    /** Called after a write to the table: values kept with it are dropped. */
    public static synchronized void tableChanged(String tableName) {
        if (repository != null) {
            repository.tableChanged(tableName);
        }
    }
}
