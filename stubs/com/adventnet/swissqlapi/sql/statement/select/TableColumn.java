/* Stand-in for the SwisSQL API's column reference: a view on a column of JSqlParser's tree, so
 * renaming it or its table qualifier changes the printed statement; the comment clause marks a
 * column for the program's rewriters and is not printed. */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;

public class TableColumn {

    final Column column;
    private String commentClause;

    TableColumn(Column column) {
        this.column = column;
    }

    public String getColumnName() {
        return column.getColumnName();
    }

    public void setColumnName(String columnName) {
        column.setColumnName(columnName);
    }

    /** The qualifier as written (table or alias, quotes kept), or null. */
    public String getTableName() {
        return column.getTable() == null ? null : column.getTable().getFullyQualifiedName();
    }

    public void setTableName(String tableName) {
        column.setTable(tableName == null ? null : new Table(tableName));
    }

    public String getCommentClause() {
        return commentClause;
    }

    public void setCommentClause(String commentClause) {
        this.commentClause = commentClause;
    }

    @Override
    public String toString() {
        return column.getFullyQualifiedName();
    }
}
