/*
 * Checks CacheUtil's plain and LRU caches, with the current thread's help desk set through
 * MDHThreadLocal. An entry added while a help desk is set is seen only by that help desk. An entry
 * tied to a list of tables is dropped once one of those tables is written. Entries added with no
 * help desk set and no tables remain visible everywhere. The help desk binding is removed after
 * each test so the next test starts unbound.
 */
package com.adventnet.servicedesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.test.TestEnvironment;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CacheUtilTest {

    @BeforeAll
    static void init() throws Exception {
        TestEnvironment.init();
    }

    @AfterEach
    void unbind() {
        MDHThreadLocal.remove();
    }

    @Test
    void valuesAreKeptPerHelpdeskAndDroppedWhenTheirTableIsWritten() throws Exception {
        // Added with no help desk set and no tables, so every help desk reads it and writes to
        // tables do not drop it.
        CacheUtil.addToCache("SHARED_SETTING", "all", null);
        // admin profiles and password rules have keys of their own
        CacheUtil.addToCache(CacheUtil.AAAACCADMINPROFILE_DO, "profiles", null);
        CacheUtil.addToCache(CacheUtil.AAAPASSWORDRULE_DO, "rules", null);
        assertEquals("profiles", CacheUtil.getFromCache(CacheUtil.AAAACCADMINPROFILE_DO));
        MDHThreadLocal.setHelpdeskId(1L);
        // With help desk 1 set, id 5 is readable both as "SITE_TIMEZONE_5" and by name, id and
        // table list.
        CacheUtil.addToCache("SITE_TIMEZONE", 5, "Asia/Kolkata", List.of("GlobalConfig"));
        assertEquals("Asia/Kolkata", CacheUtil.getFromCache("SITE_TIMEZONE_5"));
        assertEquals("Asia/Kolkata", CacheUtil.getFromCache("SITE_TIMEZONE", 5, List.of("GlobalConfig"), false));
        assertEquals("all", CacheUtil.getFromCache("SHARED_SETTING"));
        MDHThreadLocal.setHelpdeskId(2L);
        // Help desk 2 does not see the entry that help desk 1 stored.
        assertNull(CacheUtil.getFromCache("SITE_TIMEZONE", 5));
        MDHThreadLocal.setHelpdeskId(1L);
        // Writing to GlobalConfig drops the entry tied to that table, while SHARED_SETTING, which
        // has no table list, stays.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CACHE_TEST", "Test", "x");
        assertNull(CacheUtil.getFromCache("SITE_TIMEZONE", 5));
        assertEquals("all", CacheUtil.getFromCache("SHARED_SETTING"));
    }

    @Test
    void lruCachesEvictTheEldestAndScopeIdsByHelpdesk() throws Exception {
        // The loop runs from 0 up to LRU_CACHE_SIZE inclusive, so it adds one entry too many and
        // the eldest, "0_1", is evicted.
        for (int i = 0; i <= CacheUtil.LRU_CACHE_SIZE; i++) {
            CacheUtil.addToLRUCommonCache("TEST_LRU", i + "_1", "v" + i, null);
        }
        assertEquals(CacheUtil.LRU_CACHE_SIZE, CacheUtil.getLRUCacheSize("TEST_LRU"));
        assertNull(CacheUtil.getLRUCacheSize("NO_SUCH_LRU"));
        assertFalse(CacheUtil.getLRUCacheAsLinkedHashMap("TEST_LRU").containsKey("0_1"));
        MDHThreadLocal.setHelpdeskId(1L);
        // With help desk 1 set, id 42 is looked up as key "42_1", which the loop added.
        assertTrue(CacheUtil.checkLRUCacheContainsKey("TEST_LRU", 42));
        assertTrue(CacheUtil.removeFromLRUCache("TEST_LRU", 42));
        assertFalse(CacheUtil.checkLRUCacheContainsKey("TEST_LRU", 42));
        MDHThreadLocal.setHelpdeskId(2L);
        // With help desk 2 set, the key becomes "43_2", which was never added.
        assertFalse(CacheUtil.checkLRUCacheContainsKey("TEST_LRU", 43));
        CacheUtil.addToCache("NOT_A_MAP", "text", null);
        // For an entry that is not a map, the contains check throws, while removal just returns
        // false.
        assertThrows(Exception.class, () -> CacheUtil.checkLRUCacheContainsKey("NOT_A_MAP", 1));
        assertFalse(CacheUtil.removeFromLRUCache("NOT_A_MAP", 1));
    }
}
