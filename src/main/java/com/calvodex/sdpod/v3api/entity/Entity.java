/*
 * Looks up an API entity by name in the Report_Modules table and keeps the name with that row's
 * BASE_TABLE, which EntityFields uses to find the key column.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * An entity of the API: a report module's ENTITY_NAME and the table it reads.
 */
public class Entity {

    private final String name;
    private final String tableName;

    private Entity(String name, String tableName) {
        this.name = name;
        this.tableName = tableName;
    }

    public static Entity getByName(String name) throws Exception {
        // When several rows share the ENTITY_NAME, only the first is used; when none matches, the
        // caller gets an IllegalArgumentException rather than an entity without a table.
        Row row = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), name, QueryConstants.EQUAL)).getFirstRow("Report_Modules");
        if (row == null) {
            throw new IllegalArgumentException("No API entity " + name);
        }
        return new Entity(name, row.getString("BASE_TABLE"));
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }
}
