/* Stand-in for the persistence framework: builds a SelectQuery of some columns of one table. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public final class QueryConstructor {

    private QueryConstructor() {
    }

    public static SelectQuery get(String tableName, Criteria criteria, String[] columnNames) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        for (String col : columnNames) {
            sq.addSelectColumn(Column.getColumn(tableName, col));
        }
        sq.setCriteria(criteria);
        return sq;
    }
}
