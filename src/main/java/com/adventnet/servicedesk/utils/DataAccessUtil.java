package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

/**
 * The program's way to the database: reads and writes through the framework's Persistence bean.
 */
public class DataAccessUtil {

    private static DataAccessUtil dataAccessUtil;

    private DataAccessUtil() {
    }

    public static synchronized DataAccessUtil getInstance() {
        if (dataAccessUtil == null) {
            dataAccessUtil = new DataAccessUtil();
        }
        return dataAccessUtil;
    }

    static Persistence getPersistence() throws DataAccessException {
        try {
            return (Persistence) BeanUtil.lookup("Persistence");
        } catch (Exception e) {
            throw new DataAccessException("The Persistence bean is not available", e);
        }
    }

    /** The rows the query selects; an empty DataObject when nothing matches. */
    public DataObject get(SelectQuery query) throws DataAccessException {
        return getPersistence().get(query);
    }

    /** All columns of the table's rows that match the criteria. */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return getPersistence().get(tableName, criteria);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return getPersistence().add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return getPersistence().update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return getPersistence().update(query);
    }

    /** Deletes the rows of the criteria's table that match it. */
    public int delete(Criteria criteria) throws DataAccessException {
        return getPersistence().delete(criteria);
    }

    public DataObject constructDataObject() throws DataAccessException {
        return getPersistence().constructDataObject();
    }
}
