package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The API's checks and replies: technician keys (table TechnicianKey).
 */
public class SDPAPIUtil {

    private static SDPAPIUtil sdpAPIUtil;

    private SDPAPIUtil() {
    }

    public static synchronized SDPAPIUtil getInstance() {
        if (sdpAPIUtil == null) {
            sdpAPIUtil = new SDPAPIUtil();
        }
        return sdpAPIUtil;
    }

    /**
     * The TechnicianKey row of the key, empty when no technician holds it. A key is valid for every
     * client and operation; the roles of its technician decide what it may do.
     */
    public DataObject authenticateTech(String techKey, String apiClient, String operationName) throws DataAccessException {
        return DataAccessUtil.getInstance().get("TechnicianKey", new Criteria(Column.getColumn("TechnicianKey", "API_KEY"), techKey, QueryConstants.EQUAL));
    }

    /** The technician of a key row, or -1 when there is none. */
    public Long getTechnicianID(DataObject keyDO) throws DataAccessException {
        Row row = keyDO == null ? null : keyDO.getFirstRow("TechnicianKey");
        return row == null ? -1L : row.getLong("TECHNICIANID");
    }
}
