package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * The ON condition of a join that QueryTransformer.constructJoinTable adds, as a list of
 * comparisons joined by their conjunctions in the order added, plus the condition
 * (main-expression replacers) that then replaces the ON condition of the entry it is added for.
 */
public class QueryJoinCriteria {

    private String joinType;
    private final List<Condition> conditions = new ArrayList<Condition>();
    private final List<Condition> mainExpressionReplacers = new ArrayList<Condition>();

    private static final class Condition {
        private final String table;
        private final String column;
        private final String value;
        private final String operator;
        private final String conjunction;
        /** The table is written as named, not as the original entry. */
        private final boolean isTableNameKept;
        /** A join column given to constructJoinTable replaces table.column. */
        private final boolean isJoinColumnUsed;

        private Condition(String table, String column, String value, String operator, String conjunction,
                          boolean isTableNameKept, boolean isJoinColumnUsed) {
            this.table = table;
            this.column = column;
            this.value = value;
            this.operator = operator;
            this.conjunction = conjunction;
            this.isTableNameKept = isTableNameKept;
            this.isJoinColumnUsed = isJoinColumnUsed;
        }
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    /** table1.column1 operator table2.column2, all written as named. */
    public void addCondition(String table1, String column1, String table2, String column2, String operator, String conjunction) {
        conditions.add(new Condition(table1, column1, table2 + "." + column2, operator, conjunction, true, false));
    }

    /** table.column operator value, where value is SQL as it is ("NULL", a quoted string, a number). */
    public void addCondition(String table, String column, String value, String operator, String conjunction) {
        conditions.add(new Condition(table, column, value, operator, conjunction, true, false));
    }

    /** parentTable.parentColumn operator table.column, the parent being the entry the join is added for. */
    public void addParentCondition(String parentTable, String parentColumn, String table, String column, String operator, String conjunction) {
        addParentCondition(parentTable, parentColumn, table, column, operator, conjunction, false, true);
    }

    public void addParentCondition(String parentTable, String parentColumn, String table, String column, String operator,
                                   String conjunction, boolean isTableNameKept, boolean isJoinColumnUsed) {
        conditions.add(new Condition(parentTable, parentColumn, table + "." + column, operator, conjunction, isTableNameKept, isJoinColumnUsed));
    }

    /** A comparison of the new ON condition of the entry the join is added for. */
    public void addMainExpressionReplacer(String parentTable, String parentColumn, String table, String column, String operator,
                                          String conjunction, boolean isTableNameKept, boolean isJoinColumnUsed) {
        mainExpressionReplacers.add(new Condition(parentTable, parentColumn, table + "." + column, operator, conjunction, isTableNameKept, isJoinColumnUsed));
    }

    String getConditionSQL(String parentName, TableColumn joinColumn) {
        return toSQL(conditions, parentName, joinColumn);
    }

    /** The replacing ON condition, or null when there is none. */
    String getMainExpressionSQL(String parentName) {
        return mainExpressionReplacers.isEmpty() ? null : toSQL(mainExpressionReplacers, parentName, null);
    }

    private static String toSQL(List<Condition> conditionList, String parentName, TableColumn joinColumn) {
        StringBuilder sql = new StringBuilder("(");
        for (Condition condition : conditionList) {
            if (sql.length() > 1) {
                sql.append(' ').append(condition.conjunction).append(' ');
            }
            if (condition.isJoinColumnUsed && joinColumn != null) {
                sql.append(joinColumn);
            } else {
                sql.append(condition.isTableNameKept ? condition.table : parentName).append('.').append(condition.column);
            }
            sql.append(' ').append(condition.operator).append(' ').append(condition.value);
        }
        return sql.append(')').toString();
    }
}
