package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * Features that MSP and SCP editions turn on separately, read from conf/edition.conf.
 */
public class FeatureConfigurator {

    /** The external Redis cache for MSP and SCP editions (edition setting redis.cache). */
    public static boolean IS_REDIS_CACHE_ENABLED = SDDataManager.getInstance().isEditionSettingOn("redis.cache");

    private FeatureConfigurator() {
    }
}
