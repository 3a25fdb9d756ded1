package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

/**
 * Small database look-ups.
 */
public class DBUtilities {

    private static DBUtilities dbUtilities;

    private DBUtilities() {
    }

    public static synchronized DBUtilities getInstance() {
        if (dbUtilities == null) {
            dbUtilities = new DBUtilities();
        }
        return dbUtilities;
    }

    /** The first row of the table that matches the criteria, or null. */
    public Row getTheFirstRow(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().get(tableName, criteria).getFirstRow(tableName);
    }
}
