/* Stand-in for the persistence framework's query API (com.adventnet.ds.query): an UPDATE of one
 * table's rows that match a criteria. */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }
}
