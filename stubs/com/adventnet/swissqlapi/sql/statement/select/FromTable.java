/* Stand-in for the SwisSQL API's FROM entry: a table name (or a nested SelectQueryStatement for
 * a derived table), its alias, and for a joined entry the join clause ("LEFT JOIN", ...) and its
 * ON expression; written back into JSqlParser's tree when the statement is printed. */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;

import java.util.Collections;

public class FromTable {

    private FromItem fromItem;
    private String fromItemText;
    private Object tableName;
    private String aliasName;
    private Join join;
    private WhereExpression joinExpression;

    public FromTable() {
    }

    FromTable(FromItem fromItem, Join join) {
        this.fromItem = fromItem;
        this.join = join;
        aliasName = fromItem.getAlias() == null ? null : fromItem.getAlias().getName();
        if (fromItem instanceof ParenthesedSelect) {
            tableName = new SelectQueryStatement(((ParenthesedSelect) fromItem).getSelect());
        } else {
            fromItem.setAlias(null);
            tableName = fromItemText = fromItem.toString();
        }
        if (join != null && !join.getOnExpressions().isEmpty()) {
            joinExpression = new WhereExpression(join.getOnExpressions().iterator().next());
        }
    }

    /** The table name as written (a String), or the SelectQueryStatement of a derived table. */
    public Object getTableName() {
        return tableName;
    }

    public void setTableName(Object tableName) {
        this.tableName = tableName;
    }

    /** The alias as written (quotes kept), or null. */
    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    /** "LEFT JOIN", "INNER JOIN", "JOIN" ...; null for the first entry and for a comma entry. */
    public String getJoinClause() {
        if (join == null || join.isSimple()) {
            return null;
        }
        return (join.isNatural() ? "NATURAL " : "")
                + (join.isLeft() ? "LEFT " : join.isRight() ? "RIGHT " : join.isFull() ? "FULL " : join.isCross() ? "CROSS " : "")
                + (join.isOuter() ? "OUTER " : join.isInner() ? "INNER " : "") + "JOIN";
    }

    public void setJoinClause(String joinClause) {
        String clause = joinClause == null ? "" : joinClause.toUpperCase();
        join = new Join();
        join.setSimple(clause.isBlank());
        join.setNatural(clause.contains("NATURAL"));
        join.setLeft(clause.contains("LEFT"));
        join.setRight(clause.contains("RIGHT"));
        join.setFull(clause.contains("FULL"));
        join.setCross(clause.contains("CROSS"));
        join.setOuter(clause.contains("OUTER"));
        join.setInner(clause.contains("INNER"));
    }

    /** The ON condition, or null. */
    public WhereExpression getJoinExpression() {
        return joinExpression;
    }

    public void setJoinExpression(WhereExpression joinExpression) {
        this.joinExpression = joinExpression;
    }

    FromItem toFromItem() {
        FromItem item;
        if (tableName instanceof SelectQueryStatement) {
            net.sf.jsqlparser.statement.select.Select select = ((SelectQueryStatement) tableName).getSelect();
            item = fromItem instanceof ParenthesedSelect && ((ParenthesedSelect) fromItem).getSelect() == select
                    ? fromItem : new ParenthesedSelect().withSelect(select);
        } else {
            item = fromItem != null && String.valueOf(tableName).equals(fromItemText) ? fromItem : new Table(String.valueOf(tableName));
        }
        item.setAlias(aliasName == null ? null : new Alias(aliasName, false));
        return item;
    }

    Join toJoin() {
        if (join == null) {
            setJoinClause(null);
        }
        join.setRightItem(toFromItem());
        join.setOnExpressions(joinExpression == null ? Collections.emptyList() : Collections.singletonList(joinExpression.getExpression()));
        return join;
    }
}
