/* Stand-in for the persistence framework's query API (com.adventnet.ds.query): a SELECT over a
 * table and its joins. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    Table getBaseTable();

    List<Column> getSelectColumns();

    List<Join> getJoins();

    List<SortColumn> getSortColumns();

    Range getRange();
}
