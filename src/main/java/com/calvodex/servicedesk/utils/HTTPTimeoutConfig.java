package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Time limits (ms) of the program's outgoing connections, per purpose: GlobalConfig of category
 * HTTP_TIMEOUT holds for a purpose the JSON {"connectionTimeout": ms, "socketTimeout": ms}.
 */
public final class HTTPTimeoutConfig {

    private static final Logger LOGGER = Logger.getLogger(HTTPTimeoutConfig.class.getName());
    /** The limit of a purpose, or of a part of one, that has none set. */
    public static final int DEFAULT_TIMEOUT = 30000;

    private HTTPTimeoutConfig() {
    }

    public static JSONObject getTimeoutConfig(String purpose) {
        JSONObject config = new JSONObject();
        try {
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(purpose, "HTTP_TIMEOUT");
            if (value != null) {
                config = new JSONObject(value);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the time limits of " + purpose, e);
        }
        config.put("connectionTimeout", config.optInt("connectionTimeout", DEFAULT_TIMEOUT));
        config.put("socketTimeout", config.optInt("socketTimeout", DEFAULT_TIMEOUT));
        return config;
    }
}
