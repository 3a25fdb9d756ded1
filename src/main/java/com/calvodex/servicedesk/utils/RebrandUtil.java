package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Whether this installation shows its own brand instead of the product's (GlobalConfig REBRAND /
 * IS_REBRANDED; missing = not rebranded).
 */
public class RebrandUtil {

    private static RebrandUtil rebrandUtil;

    private RebrandUtil() {
    }

    public static synchronized RebrandUtil getInstance() {
        if (rebrandUtil == null) {
            rebrandUtil = new RebrandUtil();
        }
        return rebrandUtil;
    }

    public boolean isRebrand() throws DataAccessException {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_REBRANDED", "REBRAND"));
    }
}
