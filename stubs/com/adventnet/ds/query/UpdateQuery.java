/* Stand-in for the persistence framework's query API (com.adventnet.ds.query): an UPDATE of one
 * table's rows that match a criteria. */
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    String getTableName();

    Map<String, Object> getUpdateColumns();
}
