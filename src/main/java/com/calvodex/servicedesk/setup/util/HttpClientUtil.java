/*
 * Reads the proxy settings kept as GlobalConfig rows into a map from parameter name to value.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's outgoing HTTP settings.
 */
public final class HttpClientUtil {

    private static final Logger LOGGER = Logger.getLogger(HttpClientUtil.class.getName());

    private HttpClientUtil() {
    }

    /**
     * The proxy the program connects through: GlobalConfig rows of category PROXY_SETTINGS
     * (proxyHost, proxyPort, proxyUsername, proxyPassword); empty when none is set up.
     */
    public static HashMap<String, String> fetchProxyDetails() {
        HashMap<String, String> proxyDetails = new HashMap<>();
        try {
            // One query reads every row of category PROXY_SETTINGS; a repeated PARAMETER keeps the
            // value of the last row read.
            Iterator<Row> rows = DataAccessUtil.getInstance().get("GlobalConfig",
                    new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PROXY_SETTINGS", QueryConstants.EQUAL)).getRows("GlobalConfig");
            while (rows.hasNext()) {
                Row row = rows.next();
                proxyDetails.put(row.getString("PARAMETER"), row.getString("PARAMVALUE"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the proxy settings", e);
        }
        return proxyDetails;
    }
}
