package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

/**
 * The program's shared resources: the persistence handle, and the user's locale, bundle and time
 * settings.
 */
public class ResourcesUtil {

    private static ResourcesUtil resourcesUtil;

    private ResourcesUtil() {
    }

    public static synchronized ResourcesUtil getInstance() {
        if (resourcesUtil == null) {
            resourcesUtil = new ResourcesUtil();
        }
        return resourcesUtil;
    }

    public Persistence getPersistenceLite() throws DataAccessException {
        return DataAccessUtil.getPersistence();
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccessUtil.getInstance().add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccessUtil.getInstance().update(dataObject);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().delete(criteria);
    }

    public DataObject constructDataObject() throws DataAccessException {
        return DataAccessUtil.getInstance().constructDataObject();
    }
}
