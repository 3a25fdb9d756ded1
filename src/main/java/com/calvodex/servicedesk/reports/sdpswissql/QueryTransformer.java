package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the report-query rewriters. The constructor walks the whole statement: every column of a
 * query block (its ON conditions included) goes to transformQuery(TableColumn) before its FROM list
 * goes to transformQuery(Vector), and nested statements (derived tables, subqueries, UNION
 * branches) are walked the same way with the aliases of their own FROM list.
 */
public abstract class QueryTransformer {

    private static final Logger LOGGER = Logger.getLogger(QueryTransformer.class.getName());
    private static final String TRANSFORMED_COMMENT = "transformed";

    protected SelectQueryStatement statement;
    protected boolean isReplacementNeeded;
    /** More than one entry of the FROM list being walked has no alias. */
    protected boolean isMultipleAliasMissing;
    /** Unquoted alias (or name of an unaliased table) to table name; "" names the only unaliased table. */
    protected Map<String, String> aliasMap;
    private Vector fromItemList;

    protected QueryTransformer(SelectQueryStatement statement) {
        this.statement = statement;
        fromItemList = statement.getFromItemList();
        initAliasMap();
        preProcess();
        transformQuery(statement);
        postProcess();
    }

    /**
     * Rewrites report SQL written against removed tables and moved columns into SQL over the
     * current schema. SQL that does not parse, or names nothing old, is returned as it is.
     */
    public static String getTransformedQuery(String query) {
        try {
            SelectQueryStatement selectStatement = (SelectQueryStatement) new SwisSQLAPI(query).parse();
            boolean isModified = TableReplacer.replaceDeletedTablesWithSubQuery(selectStatement);
            isModified = ColumnMoverWithCriteria.moveColumns(selectStatement) || isModified;
            return isModified ? selectStatement.toString() : query;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Query left as written", e);
            return query;
        }
    }

    protected void preProcess() {
    }

    protected void postProcess() {
    }

    /** Hands the object to the overload for its type; strings and nulls are left alone. */
    public void transformQuery(Object object) {
        if (object instanceof SelectQueryStatement) {
            transformStatement((SelectQueryStatement) object);
        } else if (object instanceof Vector) {
            transformQuery((Vector) object);
        } else if (object instanceof FromTable) {
            transformQuery((FromTable) object);
        } else if (object instanceof TableColumn) {
            transformQuery((TableColumn) object);
        } else if (object instanceof WhereExpression) {
            for (Object item : ((WhereExpression) object).getExpressionItems()) {
                transformQuery(item);
            }
        }
    }

    private void transformStatement(SelectQueryStatement selectStatement) {
        Vector outerFromItemList = fromItemList;
        Map<String, String> outerAliasMap = aliasMap;
        boolean outerMultipleAliasMissing = isMultipleAliasMissing;
        fromItemList = selectStatement.getFromItemList();
        initAliasMap();
        for (Object item : selectStatement.getExpressionItems()) {
            transformQuery(item);
        }
        for (Object item : fromItemList) {
            if (item instanceof FromTable) {
                transformQuery(((FromTable) item).getJoinExpression());
            }
        }
        transformQuery(fromItemList);
        fromItemList = outerFromItemList;
        aliasMap = outerAliasMap;
        isMultipleAliasMissing = outerMultipleAliasMissing;
    }

    public void transformQuery(TableColumn tableColumn) {
    }

    public void transformQuery(Vector vector) {
        for (int index = 0; vector != null && index < vector.size(); index++) {
            transformQuery(vector.get(index));
        }
    }

    /** Walks a derived table; the ON condition was walked with the other columns of its block. */
    public void transformQuery(FromTable fromTable) {
        if (fromTable != null && !(fromTable.getTableName() instanceof String)) {
            transformQuery(fromTable.getTableName());
        }
    }

    /** Rebuilds aliasMap and isMultipleAliasMissing from the FROM list being walked. */
    protected void initAliasMap() {
        aliasMap = new HashMap<String, String>();
        int aliasMissingCount = 0;
        String unaliasedTable = null;
        for (Object item : fromItemList) {
            if (!(item instanceof FromTable)) {
                continue;
            }
            FromTable fromTable = (FromTable) item;
            Object tableName = fromTable.getTableName();
            if (fromTable.getAliasName() == null) {
                aliasMissingCount++;
                if (tableName instanceof String) {
                    unaliasedTable = (String) tableName;
                    aliasMap.put(removeQuotes(unaliasedTable), unaliasedTable);
                }
            } else if (tableName instanceof String) {
                aliasMap.put(removeQuotes(fromTable.getAliasName()), (String) tableName);
            }
        }
        isMultipleAliasMissing = aliasMissingCount > 1;
        if (aliasMissingCount == 1 && unaliasedTable != null) {
            aliasMap.put("", unaliasedTable);
        }
    }

    protected String removeQuotes(String name) {
        if (name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    protected boolean containsDoubleQuotes(String name) {
        return name != null && name.contains("\"");
    }

    protected String addDoubleQuotes(String name) {
        return "\"" + name + "\"";
    }

    /** The value as an SQL string literal. */
    protected String addSingleQuotes(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /** {oldColumn: [newColumn, newTable]}, column names matched without regard to case. */
    protected static TreeMap<String, ArrayList<String>> createColumnMapping(String oldColumn, String newColumn, String newTable) {
        TreeMap<String, ArrayList<String>> mapping = new TreeMap<String, ArrayList<String>>(String.CASE_INSENSITIVE_ORDER);
        mapping.put(oldColumn, new ArrayList<String>(Arrays.asList(newColumn, newTable)));
        return mapping;
    }

    /**
     * The qualifier for a column moved from the table under originalAlias to newTable: the joins
     * added for moved columns carry no alias, so it is the new table's name.
     */
    protected String getNewTableAlias(String originalAlias, String newTable) {
        return newTable;
    }

    protected void setCommentClause(TableColumn tableColumn) {
        tableColumn.setCommentClause(TRANSFORMED_COMMENT);
    }

    /** Clears the marks setCommentClause left on the statement's columns. */
    protected void removeCommentClause(SelectQueryStatement selectStatement) {
        new QueryTransformer(selectStatement) {
            @Override
            public void transformQuery(TableColumn tableColumn) {
                tableColumn.setCommentClause(null);
            }
        };
    }

    protected boolean isTransformedColumnPresent(WhereExpression joinExpression) {
        if (joinExpression != null) {
            for (Object item : joinExpression.getExpressionItems()) {
                if (item instanceof TableColumn && ((TableColumn) item).getCommentClause() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The column that the condition compares with a transformed column, or null. */
    protected TableColumn getJoinColumn(WhereExpression joinExpression) {
        for (Object item : joinExpression.getExpressionItems()) {
            if (item instanceof TableColumn && ((TableColumn) item).getCommentClause() != null) {
                TableColumn joinColumn = joinExpression.getComparedColumn((TableColumn) item);
                if (joinColumn != null) {
                    return joinColumn;
                }
            }
        }
        return null;
    }

    /**
     * A FROM entry "joinType tableName [aliasName] ON (...)" built from the criteria's conditions,
     * where a parent condition names originalTable by its alias (or by joinColumn when given). The
     * criteria's main-expression replacers, if any, become originalTable's new ON condition.
     */
    protected FromTable constructJoinTable(FromTable originalTable, String joinType, String tableName, String aliasName,
                                           QueryJoinCriteria joinCriteria, TableColumn joinColumn) {
        String parentName = originalTable.getAliasName() != null ? originalTable.getAliasName() : String.valueOf(originalTable.getTableName());
        FromTable joinTable = new FromTable();
        joinTable.setTableName(tableName);
        joinTable.setAliasName(aliasName);
        joinTable.setJoinClause(joinType);
        joinTable.setJoinExpression(new WhereExpression(joinCriteria.getConditionSQL(parentName, joinColumn)));
        String mainExpression = joinCriteria.getMainExpressionSQL(parentName);
        if (mainExpression != null) {
            originalTable.setJoinExpression(new WhereExpression(mainExpression));
        }
        return joinTable;
    }
}
