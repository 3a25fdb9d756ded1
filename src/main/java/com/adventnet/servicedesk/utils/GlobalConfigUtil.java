/*
 * Reads and writes single settings of the GlobalConfig table, keyed by parameter and category,
 * through one shared instance. Every read and the write start from getGlobalConfig. The write
 * reuses the DataObject that getGlobalConfig returns, so a new row and a changed value go through
 * the same update call.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The program's settings kept in the GlobalConfig table, one value per (CATEGORY, PARAMETER).
 */
public class GlobalConfigUtil {

    private static GlobalConfigUtil globalConfigUtil;

    private GlobalConfigUtil() {
    }

    public static synchronized GlobalConfigUtil getInstance() {
        if (globalConfigUtil == null) {
            globalConfigUtil = new GlobalConfigUtil();
        }
        return globalConfigUtil;
    }

    private DataObject getGlobalConfig(String parameter, String category) throws DataAccessException {
        // Both PARAMETER and CATEGORY must match, so the same parameter name in another category
        // is a separate setting.
        Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get("GlobalConfig", cri);
    }

    /** PARAMVALUE of the setting, or null when there is no such row. */
    public String getGlobalConfigValue(String parameter, String category) throws DataAccessException {
        return (String) getGlobalConfig(parameter, category).getFirstValue("GlobalConfig", "PARAMVALUE");
    }

    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws DataAccessException {
        // The default replaces only a missing row or a null value; an empty string is returned as
        // stored.
        String value = getGlobalConfigValue(parameter, category);
        return value == null ? defaultValue : value;
    }

    /** Stores the setting, adding its row when there is none. */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws DataAccessException {
        DataObject dobj = getGlobalConfig(parameter, category);
        Row row = dobj.getFirstRow("GlobalConfig");
        // With no stored row, a new one is added to the fetched object; otherwise only PARAMVALUE
        // changes.
        if (row == null) {
            row = new Row("GlobalConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            dobj.addRow(row);
        } else {
            row.set("PARAMVALUE", value);
            dobj.updateRow(row);
        }
        DataAccessUtil.getInstance().update(dobj);
    }
}
