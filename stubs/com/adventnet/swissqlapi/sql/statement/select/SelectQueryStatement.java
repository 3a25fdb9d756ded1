/* Stand-in for the SwisSQL API's SELECT statement: one parsed query block (JSqlParser's tree)
 * with its FROM list as FromTable entries and the columns and nested statements of its
 * expressions; toString() prints the statement back as SQL, FROM list changes included. */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SelectQueryStatement {

    private final Select select;
    private final Vector<Object> fromItemList = new Vector<>();
    private final Vector<Object> expressionItems = new Vector<>();

    public SelectQueryStatement(Select select) {
        this.select = select;
        if (select.getWithItemsList() != null) {
            for (WithItem withItem : select.getWithItemsList()) {
                expressionItems.add(new SelectQueryStatement(withItem.getSelect()));
            }
        }
        if (select instanceof PlainSelect) {
            PlainSelect plainSelect = (PlainSelect) select;
            for (SelectItem<?> selectItem : plainSelect.getSelectItems()) {
                WhereExpression.collect(selectItem.getExpression(), expressionItems);
            }
            WhereExpression.collect(plainSelect.getWhere(), expressionItems);
            if (plainSelect.getGroupBy() != null) {
                WhereExpression.collect(plainSelect.getGroupBy().getGroupByExpressionList(), expressionItems);
            }
            WhereExpression.collect(plainSelect.getHaving(), expressionItems);
            if (plainSelect.getFromItem() != null) {
                fromItemList.add(new FromTable(plainSelect.getFromItem(), null));
                if (plainSelect.getJoins() != null) {
                    for (Join join : plainSelect.getJoins()) {
                        fromItemList.add(new FromTable(join.getFromItem(), join));
                    }
                }
            }
        } else if (select instanceof SetOperationList) {
            for (Select branch : ((SetOperationList) select).getSelects()) {
                expressionItems.add(new SelectQueryStatement(branch));
            }
        } else if (select instanceof ParenthesedSelect) {
            expressionItems.add(new SelectQueryStatement(((ParenthesedSelect) select).getSelect()));
        }
        if (select.getOrderByElements() != null) {
            for (OrderByElement orderBy : select.getOrderByElements()) {
                WhereExpression.collect(orderBy.getExpression(), expressionItems);
            }
        }
    }

    /** The FROM entries in order: the first table, then each joined (or comma-listed) one. */
    public Vector getFromItemList() {
        return fromItemList;
    }

    /**
     * The TableColumns and nested statements (WITH queries, UNION branches, subqueries) of this
     * block's expressions, outside its FROM list.
     */
    public Vector getExpressionItems() {
        return expressionItems;
    }

    /** The parsed tree with the FROM list and the nested statements written back into it. */
    Select getSelect() {
        for (Object item : expressionItems) {
            if (item instanceof SelectQueryStatement) {
                ((SelectQueryStatement) item).getSelect();
            }
        }
        if (select instanceof PlainSelect && !fromItemList.isEmpty()) {
            List<Join> joins = new ArrayList<>();
            for (int index = 1; index < fromItemList.size(); index++) {
                joins.add(((FromTable) fromItemList.get(index)).toJoin());
            }
            ((PlainSelect) select).setFromItem(((FromTable) fromItemList.get(0)).toFromItem());
            ((PlainSelect) select).setJoins(joins.isEmpty() ? null : joins);
        }
        return select;
    }

    @Override
    public String toString() {
        return getSelect().toString();
    }
}
