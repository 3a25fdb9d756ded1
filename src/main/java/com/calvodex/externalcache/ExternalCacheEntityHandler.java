package com.calvodex.externalcache;

/**
 * The external cache's handling of cached entities; its name is the external cache's logger name.
 */
public class ExternalCacheEntityHandler {

    private ExternalCacheEntityHandler() {
    }
}
