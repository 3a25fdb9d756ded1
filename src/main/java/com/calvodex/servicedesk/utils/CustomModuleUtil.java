package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's entities (modules such as users, assets and software) as EntityDefinition defines them.
 */
public class CustomModuleUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomModuleUtil.class.getName());

    private CustomModuleUtil() {
    }

    /** EntityDefinition.ENTITY_ID of the entity with the API name, or null. */
    public static Long getEntityID(String apiName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), apiName, QueryConstants.EQUAL);
            Row row = DataAccessUtil.getInstance().get("EntityDefinition", criteria).getFirstRow("EntityDefinition");
            return row == null ? null : row.getLong("ENTITY_ID");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Cannot read the entity " + apiName, e);
            return null;
        }
    }
}
