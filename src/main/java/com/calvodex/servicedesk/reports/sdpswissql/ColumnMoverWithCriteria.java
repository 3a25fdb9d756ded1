/*
 * Rewrites a parsed SQL select statement so that listed columns point to their new column and
 * table, then adds the LEFT JOIN chain needed to reach that new table. preProcess builds three
 * case-insensitive lookups: the renames per source table, a default join chain per table and
 * column, and a custom chain for tables that are themselves joined on a moved column.
 * transformQuery on each TableColumn renames it and records its table, alias and original column
 * in isColumnMoved. transformQuery on the FROM vector then reads that record to insert join tables
 * beside each affected FROM entry. Joins are added only after some column has been moved, and
 * postProcess strips the comment clauses set on renamed columns.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Indexes;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.RecordStores;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Moves columns from one table to another in the given query
 * while taking care of JOIN clause also
 */
public class ColumnMoverWithCriteria extends QueryTransformer {
    /**
     * Used only by getAssetEntityIds, to log a failed cache write.
     */
    private final Logger logger = Logger.getLogger(ColumnMoverWithCriteria.class.getName());
    /**
     * Set on the first rename; processFromTable inserts no joins until it is true, so column
     * references must be visited before the FROM entries for any join to be added.
     */
    private boolean movedColumnPresent;
    /**
     * Source table, then original column, then a list read by position: index 0 is the new column
     * name and index 1 the new table name; the outer level ignores case.
     */
    private TreeMap<String, TreeMap<String, ArrayList<String>>> movedColumns;
    /**
     * Source table, then moved column, then join table name, then its criteria; every level
     * ignores case. The default chain is used unless the FROM entry is joined through a moved
     * column and a custom chain exists.
     */
    private TreeMap<String, TreeMap<String, TreeMap<String, QueryJoinCriteria>>> joinForMovedColumns, customJoinsForMovedColumns;
    /**
     * Source table, then alias, then the original column names actually renamed, so joins are
     * added only for aliases whose columns moved. Stays null until the first rename.
     */
    private TreeMap<String, TreeMap<String, TreeSet<String>>> isColumnMoved;

    protected ColumnMoverWithCriteria(SelectQueryStatement statement) {
        super(statement);
    }

    /**
     * Moves columns from one table to another in the given query and returns whether the query has been modified
     *
     * @param statement statement to be modified
     * @return whether the query has been modified
     */
    public static boolean moveColumns(SelectQueryStatement statement) {
        // The flag is read right after construction, so the walk that sets it has to run within
        // the QueryTransformer constructor; a new instance per call keeps tracking maps from
        // carrying over between statements.
        return new ColumnMoverWithCriteria(statement).isReplacementNeeded;
    }

    @Override
    public void transformQuery(TableColumn tableColumn) {
        if (tableColumn == null) {
            return;
        }

        String columnName = removeQuotes(tableColumn.getColumnName());

        String aliasName = tableColumn.getTableName();
        // An unqualified column is looked up under the empty-string alias unless
        // isMultipleAliasMissing is set, in which case the alias stays null.
        if (aliasName == null && !isMultipleAliasMissing) {
            aliasName = "";
        }

        // Quoting is noted before it is stripped so that a replacement alias can be quoted the
        // same way.
        boolean isDoubleQuotes = containsDoubleQuotes(aliasName);
        aliasName = removeQuotes(aliasName);

        String tableName = aliasMap.get(aliasName);

        // Columns whose alias resolves to no table are left unchanged.
        if (tableName == null) {
            return;
        }

        tableName = removeQuotes(tableName);

        // Table and column lookups ignore case, so a column on table resources still matches the
        // Resources entry.
        if (movedColumns.containsKey(tableName)) {
            TreeMap<String, ArrayList<String>> movedColumnMap = movedColumns.get(tableName);
            if (movedColumnMap.containsKey(columnName)) {
                ArrayList<String> movedColumnDetails = movedColumnMap.get(columnName);
                String newColumnName = movedColumnDetails.get(0);
                String newTableName = movedColumnDetails.get(1);

                // Both target values must be present; otherwise the column keeps its name and
                // nothing is tracked.
                if (newColumnName != null && newTableName != null) {
                    // Tracking uses the original table, alias and column before the rename,
                    // because appendJoinsForMovedColumns looks them up by those keys.
                    updateMovedColumnTracking(tableName, aliasName, columnName);

                    String newAliasName = null;
                    // When the new table equals the source ignoring case, only the column name
                    // changes and the alias is kept.
                    if (!newTableName.equalsIgnoreCase(tableName)) {
                        newAliasName = getNewTableAlias(aliasName, newTableName);
                    }

                    if (newAliasName != null) {
                        if (isDoubleQuotes) {
                            newAliasName = addDoubleQuotes(newAliasName);
                        }
                        tableColumn.setTableName(newAliasName);
                    }

                    // The comment clause set here is removed again in postProcess.
                    setCommentClause(tableColumn);

                    tableColumn.setColumnName(newColumnName);
                    isReplacementNeeded = movedColumnPresent = true;
                }
            }
        }
    }

    /**
     * Table and alias keys ignore case, but column names are stored case-sensitively; adding a
     * column already present changes nothing.
     */
    private void updateMovedColumnTracking(String tableName, String aliasName, String columnName) {
        if (isColumnMoved == null) {
            isColumnMoved = new TreeMap<String, TreeMap<String, TreeSet<String>>>(String.CASE_INSENSITIVE_ORDER);
        }
        TreeMap<String, TreeSet<String>> columnMap = isColumnMoved.computeIfAbsent(tableName, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
        TreeSet<String> movedColumns = columnMap.computeIfAbsent(aliasName, k -> new TreeSet<String>());
        if (!movedColumns.contains(columnName)) {
            movedColumns.add(columnName);
        }
    }

    @Override
    protected void preProcess() {
        // customJoinsForMovedColumns must exist before initJoinFromTables runs, because that
        // method fills it as a side effect; reversing these lines would fail on its first put.
        customJoinsForMovedColumns = new TreeMap<String, TreeMap<String, TreeMap<String, QueryJoinCriteria>>>(String.CASE_INSENSITIVE_ORDER);
        movedColumns = initMovedColumns();
        joinForMovedColumns = initJoinFromTables();
    }

    @Override
    public void transformQuery(Vector vector) {
        if (vector == null || vector.isEmpty()) {
            return;
        }

        // vector.size() is re-read on each pass because processFromTable inserts join tables and
        // returns the index to resume from, so the loop steps past the inserted entries instead of
        // walking them again.
        for (int index = 0; index < vector.size(); index++) {
            Object itemObject = vector.get(index);
            if (itemObject instanceof FromTable) {
                FromTable fromTable = (FromTable) itemObject;
                index = processFromTable(vector, fromTable, index);
            } else {
                transformQuery(itemObject);
            }
        }
    }

    /**
     * Decides whether a FROM entry needs join tables for moved columns and returns the vector
     * index the caller should continue from.
     */
    private int processFromTable(Vector vector, FromTable fromTable, int index) {
        Object tableNameObject = fromTable.getTableName();
        String aliasName = fromTable.getAliasName();

        if (aliasName == null && !isMultipleAliasMissing) {
            aliasName = "";
        }

        // Only a plain table name with a usable alias is handled here, and only once a column has
        // moved; by then isColumnMoved is non-null, since the rename tracked it first.
        if (tableNameObject instanceof String && aliasName != null && movedColumnPresent) {
            String tableName = removeQuotes((String) tableNameObject);

            boolean containsDoubleQuotes = containsDoubleQuotes(aliasName);
            // Aliases were tracked without quotes, so the quoted form is stripped before the
            // lookup.
            if (containsDoubleQuotes) {
                aliasName = removeQuotes(aliasName);
            }

            // Tables with renames but no join chain, such as NetworkInfo and SystemInfo, go to the
            // parent handling instead.
            if (joinForMovedColumns.containsKey(tableName) && isColumnMoved.containsKey(tableName)) {
                index = appendJoinsForMovedColumns(vector, fromTable, tableName, aliasName, index);
            } else {
                super.transformQuery(fromTable);
            }
        } else { // As tableNameObject may be of type SelectQueryStatement, the parent class needs to be called explicitly
            super.transformQuery(fromTable);
        }
        return index;
    }

    /**
     * Inserts the join tables needed for every renamed column of this alias into the FROM vector,
     * choosing the custom or default chain per column, and returns the index to resume from.
     */
    private int appendJoinsForMovedColumns(Vector vector, FromTable fromTable, String tableName, String aliasName, int index) {
        TreeMap<String, TreeMap<String, QueryJoinCriteria>> tableMap = joinForMovedColumns.get(tableName);
        TreeMap<String, TreeMap<String, QueryJoinCriteria>> customMap = customJoinsForMovedColumns.get(tableName);
        TreeMap<String, TreeSet<String>> movedColumns = isColumnMoved.get(tableName);

        // This alias had no renamed columns, so nothing is inserted even if another alias of the
        // same table did.
        if (!movedColumns.containsKey(aliasName)) {
            return index;
        }

        for (String column : movedColumns.get(aliasName)) {
            TreeMap<String, QueryJoinCriteria> joinTables = tableMap.get(column);
            TreeMap<String, QueryJoinCriteria> joinCriteriaTreeMap = customMap != null ? customMap.get(column) : null;
            boolean hasJoinClause = fromTable.getJoinClause() != null && !fromTable.getJoinClause().isEmpty();
            // Every table with a default chain also has an entry in customJoinsForMovedColumns, so
            // with the current maps this is true whenever this method is reached.
            boolean isCustomTableJoin = customJoinsForMovedColumns.containsKey(tableName);

            // The join column is taken from the ON expression only when isTransformedColumnPresent
            // finds a transformed column in it.
            TableColumn joinColumn = hasJoinClause && isTransformedColumnPresent(fromTable.getJoinExpression()) ?
                    getJoinColumn(fromTable.getJoinExpression()) : null;

            // Custom chain: each table is inserted at index, which shifts this FROM entry right,
            // so the chain lands before it in ascending key order. For Resources at position 3, CI
            // goes to 3, EntityInstanceAssociation to 4, and index ends at 5, on the FROM entry
            // again.
            if (isCustomTableJoin && hasJoinClause && joinColumn != null && joinCriteriaTreeMap != null) {
                for (Map.Entry<String, QueryJoinCriteria> entry : joinCriteriaTreeMap.entrySet()) {
                    vector.add(index++, constructJoinTable(fromTable, entry.getValue().getJoinType(), entry.getKey(), null, entry.getValue(), joinColumn));
                }
            } else {
                // Descending key order puts each table after the one its condition refers to: for
                // Resources it gives EntityInstanceAssociation, EntityDefinition,
                // EntityCategories, then CI.
                for (Map.Entry<String, QueryJoinCriteria> entry : joinTables.descendingMap().entrySet()) {
                    QueryJoinCriteria joinConditions = entry.getValue();
                    // The join column is passed only when the table has no custom chain.
                    boolean useJoinColumn = joinColumn != null && !isCustomTableJoin;

                    // A joined entry gets the chain right after it: with the entry at 3, four
                    // tables go to positions 4 through 7 and index ends at 7, on the last inserted
                    // table.
                    if(hasJoinClause) {
                        vector.add(++index, constructJoinTable(fromTable, joinConditions.getJoinType(), entry.getKey(), null, joinConditions, useJoinColumn ? joinColumn : null));
                    } else {
                        // For an entry without its own join clause at position 0, index moves to
                        // 1, four tables fill positions 1 through 4, index ends at 5, and the
                        // return below steps back to 4. At any other position the tables are
                        // inserted in front of the entry.
                        if (index == 0) {
                            index++;
                        }
                        vector.add(index++, constructJoinTable(fromTable, joinConditions.getJoinType(), entry.getKey(), null, joinConditions, useJoinColumn ? joinColumn : null));
                    }
                }
            }

            // Re-run after each column's insertions, while the vector now holds the added join
            // tables.
            initAliasMap();
        }

        // For the first FROM entry the joins went in after it, so index is one past the last of them.
        return fromTable == vector.get(0) && index > 0 ? index - 1 : index;
    }

    /**
     * Rebuilt on every preProcess. PortalAccounts is mapped only under an MSP license, the same
     * condition that adds its join chains in initJoinFromTables.
     */
    private static TreeMap<String, TreeMap<String, ArrayList<String>>> initMovedColumns() {
        TreeMap<String, TreeMap<String, ArrayList<String>>> result = new TreeMap<String, TreeMap<String, ArrayList<String>>>(String.CASE_INSENSITIVE_ORDER);
        result.put("Resources", createColumnMapping("CIID", "CIID", "CI"));
        result.put("NetworkInfo", createColumnMapping("ISDHCP", "IS_DHCP", "NetworkInfo"));
        result.put("SystemInfo", createColumnMapping("RAMSLOTSCOUNT", "RAM_SLOTS_COUNT", "SystemInfo"));
        result.put("PortalUsers", createColumnMapping( "CIID", "INSTANCE_ID", "EntityInstanceAssociation"));
        result.put("SoftwareInfo", createColumnMapping("CIID", "CIID", "CI"));
        if (ServiceDeskUtil.isMSPLicense()) {
            result.put("PortalAccounts", createColumnMapping("CIID", "INSTANCE_ID", "EntityInstanceAssociation"));
        }
        return result;
    }

    /**
     * Builds the default join chains per source table and moved column and, as a side effect,
     * fills customJoinsForMovedColumns with the alternative chains; every chain here is LEFT JOIN.
     */
    private TreeMap<String, TreeMap<String, TreeMap<String, QueryJoinCriteria>>> initJoinFromTables() {
        TreeMap<String, TreeMap<String, TreeMap<String, QueryJoinCriteria>>> result = new TreeMap<String, TreeMap<String, TreeMap<String, QueryJoinCriteria>>>(String.CASE_INSENSITIVE_ORDER);

        TreeMap<String, TreeMap<String, QueryJoinCriteria>> columnMap = new TreeMap<String, TreeMap<String, QueryJoinCriteria>>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String, QueryJoinCriteria> newTableJoins = new TreeMap<String, QueryJoinCriteria>(String.CASE_INSENSITIVE_ORDER);

        // Resources default chain: addParentCondition ties the source table to
        // EntityInstanceAssociation, and the IS NULL test is joined to it with OR.
        QueryJoinCriteria joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("LEFT JOIN");
        joinCriteria.addParentCondition("Resources", "RESOURCEID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND");
        joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "NULL", "IS", "OR");
        newTableJoins.put("EntityInstanceAssociation", joinCriteria);

        joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("LEFT JOIN");
        joinCriteria.addCondition("CI", "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND");
        newTableJoins.put("CI", joinCriteria);

        joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("LEFT JOIN");
        joinCriteria.addCondition("EntityDefinition", "ENTITY_ID", "EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", "=", "AND");
        newTableJoins.put("EntityDefinition", joinCriteria);

		joinCriteria = new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		joinCriteria.addCondition("EntityCategories", "CATEGORY_ID", "EntityDefinition", "CATEGORY_ID", "=", "AND");

		// The category name is wrapped in single quotes so it is compared as a string literal.
		joinCriteria.addCondition("EntityCategories", "NAME", addSingleQuotes("asset"), "=", "AND");
		newTableJoins.put("EntityCategories", joinCriteria);

        // CIID matches the column key for Resources in movedColumns, which is how
        // appendJoinsForMovedColumns finds this chain.
        columnMap.put("CIID", newTableJoins);
        result.put("Resources", columnMap);

        columnMap = new TreeMap<String, TreeMap<String, QueryJoinCriteria>>(String.CASE_INSENSITIVE_ORDER);
        newTableJoins = new TreeMap<String, QueryJoinCriteria>(String.CASE_INSENSITIVE_ORDER);
        // Looked up once and shared by the default and custom PortalUsers chains; it is 0 if the
        // lookup failed.
        Long peopleEntityID = fetchPeopleEntityID();
        //JOIN PortalUsers users ON (users.USERID=EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID AND EntityInstanceAssociation.ASSOCIATED_ENTITY_ID=<user_entity> AND EntityInstanceAssociation.ENTITY_ID=<people_entity>)
        joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("LEFT JOIN");
        joinCriteria.addParentCondition("PortalUsers", "USERID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND", false, true);
        joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", String.valueOf(CustomModuleUtil.getEntityID("user")), "=","AND");
        joinCriteria.addCondition("EntityInstanceAssociation", "ENTITY_ID", String.valueOf(peopleEntityID), "=", "AND");
        newTableJoins.put("EntityInstanceAssociation", joinCriteria);
        columnMap.put("CIID", newTableJoins);
        result.put("PortalUsers", columnMap);

        columnMap = new TreeMap<String, TreeMap<String, QueryJoinCriteria>>(String.CASE_INSENSITIVE_ORDER);
        newTableJoins = new TreeMap<String, QueryJoinCriteria>(String.CASE_INSENSITIVE_ORDER);

        // SoftwareInfo has the same four-table shape as Resources, linked through SOFTWAREINFOID
        // and filtered to the software category.
        joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("LEFT JOIN");
        joinCriteria.addParentCondition("SoftwareInfo", "SOFTWAREINFOID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND");
        joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "NULL", "IS", "OR");
        newTableJoins.put("EntityInstanceAssociation", joinCriteria);

        joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("LEFT JOIN");
        joinCriteria.addCondition("CI", "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND");
        newTableJoins.put("CI", joinCriteria);

        joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("LEFT JOIN");
        joinCriteria.addCondition("EntityDefinition", "ENTITY_ID", "EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", "=", "AND");
        newTableJoins.put("EntityDefinition", joinCriteria);

        joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("LEFT JOIN");
        joinCriteria.addCondition("EntityCategories", "CATEGORY_ID", "EntityDefinition", "CATEGORY_ID", "=", "AND");
        joinCriteria.addCondition("EntityCategories", "NAME", addSingleQuotes("software"), "=", "AND");
        newTableJoins.put("EntityCategories", joinCriteria);

        columnMap.put("CIID", newTableJoins);
        result.put("SoftwareInfo", columnMap);

        //custom joins
        columnMap = new TreeMap<String, TreeMap<String, QueryJoinCriteria>>(String.CASE_INSENSITIVE_ORDER);
        // Custom chains are keyed the same way as the default ones, by source table and then CIID.
        newTableJoins =  new TreeMap<String, QueryJoinCriteria>(String.CASE_INSENSITIVE_ORDER);

        // JOIN CIAdditionalFields cf ON (cf.CIID = EntityInstanceAssociation.INSTANCE_ID AND EntityInstanceAssociation.ASSOCIATED_ENTITY_ID = <user_entity> AND EntityInstanceAssociation.ENTITY_ID = <people_entity> AND
        // EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID = PortalUsers.USERID)
        joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("LEFT JOIN");
        joinCriteria.addParentCondition("CIAdditionalFields", "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND", false, true);
        joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", String.valueOf(CustomModuleUtil.getEntityID("user")), "=", "AND");
        joinCriteria.addCondition("EntityInstanceAssociation", "ENTITY_ID", String.valueOf(peopleEntityID), "=", "AND");
        // Given the same PortalUsers.USERID to EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID
        // link that the default PortalUsers chain puts in its parent condition.
        joinCriteria.addMainExpressionReplacer("PortalUsers", "USERID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND", false, false);
        newTableJoins.put("EntityInstanceAssociation", joinCriteria);
        columnMap.put("CIID", newTableJoins);
        customJoinsForMovedColumns.put("PortalUsers", columnMap);

        columnMap = new TreeMap<String, TreeMap<String, QueryJoinCriteria>>(String.CASE_INSENSITIVE_ORDER);
        newTableJoins =  new TreeMap<String, QueryJoinCriteria>(String.CASE_INSENSITIVE_ORDER);

        joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("LEFT JOIN");
        // Unlike its default chain, the custom Resources chain reaches CI directly on
        // Resources.CIID before joining EntityInstanceAssociation.
        joinCriteria.addParentCondition("Resources", "CIID", "CI", "CIID", "=", "AND");
        newTableJoins.put("CI", joinCriteria);

        joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("LEFT JOIN");
        joinCriteria.addCondition("CI", "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND");
        // Restricts the association rows to the entity ID that CustomModuleUtil returns for
        // asset_asset.
        joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", String.valueOf(CustomModuleUtil.getEntityID("asset_asset")), "=", "AND");
        joinCriteria.addMainExpressionReplacer("Resources", "RESOURCEID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND", false, false);
        joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "NULL", "IS", "OR");
        newTableJoins.put("EntityInstanceAssociation", joinCriteria);
        columnMap.put("CIID", newTableJoins);
        customJoinsForMovedColumns.put("Resources", columnMap);

        columnMap = new TreeMap<String, TreeMap<String, QueryJoinCriteria>>(String.CASE_INSENSITIVE_ORDER);
        newTableJoins =  new TreeMap<String, QueryJoinCriteria>(String.CASE_INSENSITIVE_ORDER);

        joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("LEFT JOIN");
        joinCriteria.addParentCondition("SoftwareInfo", "CIID", "CI", "CIID", "=", "AND");
        newTableJoins.put("CI", joinCriteria);

        joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("LEFT JOIN");
        joinCriteria.addCondition("CI", "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND");
        joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", String.valueOf(CustomModuleUtil.getEntityID("software")), "=", "AND");
        joinCriteria.addMainExpressionReplacer("SoftwareInfo", "SOFTWAREINFOID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND", false, false);
        joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "NULL", "IS", "OR");
        newTableJoins.put("EntityInstanceAssociation", joinCriteria);
        columnMap.put("CIID", newTableJoins);
        customJoinsForMovedColumns.put("SoftwareInfo", columnMap);

        // PortalAccounts chains exist only under an MSP license, matching its entry in
        // initMovedColumns.
        if (ServiceDeskUtil.isMSPLicense()) {
            columnMap = new TreeMap<String, TreeMap<String, QueryJoinCriteria>>(String.CASE_INSENSITIVE_ORDER);
            newTableJoins =  new TreeMap<String, QueryJoinCriteria>(String.CASE_INSENSITIVE_ORDER);
            // Shared by the default and custom PortalAccounts chains; it is 0 if the lookup
            // failed.
            Long accountEntityID = fetchAccountEntityID();
            //JOIN PortalAccounts accounts ON (accounts.ACCOUNTID = EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID AND EntityInstanceAssociation.ASSOCIATED_ENTITY_ID = <account_entity> AND EntityInstanceAssociation.ENTITY_ID = <account_ci_entity>)
            joinCriteria = new QueryJoinCriteria();
            joinCriteria.setJoinType("LEFT JOIN");
            joinCriteria.addParentCondition("PortalAccounts", "ACCOUNTID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND", false, true);
            joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", String.valueOf(CustomModuleUtil.getEntityID("account")), "=", "AND");
            joinCriteria.addCondition("EntityInstanceAssociation", "ENTITY_ID", String.valueOf(accountEntityID), "=", "AND");
            newTableJoins.put("EntityInstanceAssociation", joinCriteria);
            columnMap.put("CIID", newTableJoins);
            result.put("PortalAccounts", columnMap);

            columnMap = new TreeMap<String, TreeMap<String, QueryJoinCriteria>>(String.CASE_INSENSITIVE_ORDER);
            newTableJoins =  new TreeMap<String, QueryJoinCriteria>(String.CASE_INSENSITIVE_ORDER);
            // JOIN CIAdditionalFields cf ON (cf.CIID = EntityInstanceAssociation.INSTANCE_ID AND EntityInstanceAssociation.ASSOCIATED_ENTITY_ID = <account_entity> AND EntityInstanceAssociation.ENTITY_ID = <account_ci_entity> AND
            // EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID = PortalAccounts.ACCOUNTID)
            joinCriteria = new QueryJoinCriteria();
            joinCriteria.setJoinType("LEFT JOIN");
            joinCriteria.addParentCondition("CIAdditionalFields", "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND", false, true);
            joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", String.valueOf(CustomModuleUtil.getEntityID("account")), "=", "AND");
            joinCriteria.addCondition("EntityInstanceAssociation", "ENTITY_ID", String.valueOf(accountEntityID), "=", "AND");
            joinCriteria.addMainExpressionReplacer("PortalAccounts", "ACCOUNTID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND", false, false);
            newTableJoins.put("EntityInstanceAssociation", joinCriteria);
            columnMap.put("CIID", newTableJoins);
            customJoinsForMovedColumns.put("PortalAccounts", columnMap);
        }

        return result;
    }

    /**
     * Reads the APIMAPPING row whose OLDTABLENAME is people and resolves its ENTITYNAME to an
     * entity ID. Any exception yields 0L, which then becomes the ENTITY_ID value in the
     * PortalUsers conditions.
     */
    private static Long fetchPeopleEntityID(){
        try {
            Criteria criteria = new Criteria(new Column("APIMAPPING", "OLDTABLENAME"), "people", QueryConstants.EQUAL);
            DataObject apiMappingDo = DataAccessUtil.getInstance().get("APIMAPPING", criteria);
            return CustomModuleUtil.getEntityID(apiMappingDo.getRow("APIMAPPING").getString("ENTITYNAME"));
        }
        catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Same lookup for OLDTABLENAME AccountCI, with an extra false argument on the Criteria; any
     * exception yields 0L for the PortalAccounts conditions.
     */
    private static Long fetchAccountEntityID(){
        try {
            Criteria criteria = new Criteria(new Column("APIMAPPING", "OLDTABLENAME"), "AccountCI", QueryConstants.EQUAL, false);
            DataObject apiMappingDo = DataAccessUtil.getInstance().get("APIMAPPING", criteria);
            return CustomModuleUtil.getEntityID(apiMappingDo.getRow("APIMAPPING").getString("ENTITYNAME"));
        }
        catch (Exception e) {
            return 0L;
        }
    }

    @Override
    public void postProcess() {
        // Clears the comment clauses that transformQuery set on each renamed column.
        removeCommentClause(statement);
    }

    /**
     * Returns the ENTITY_ID of every cached EntityDefinition record, building and caching the
     * record store on first use.
     */
    private List<Long> getAssetEntityIds() {
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("EntityDefinition");
        tableNames.add("EntityCategories");
        String cacheName = "EntityDefinition_REPORTS_RECORDS";
        RecordStore edStore = (RecordStore) CacheUtil.getFromCache(cacheName, tableNames, true);
        // On a cache miss, the store is built from EntityDefinition left-joined to
        // EntityCategories and filtered to the category name asset.
        if(edStore==null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityDefinition"));
            Join entityCategoryJoin = new Join("EntityDefinition", "EntityCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, QueryConstants.LEFT_JOIN);
            sql.addJoin(entityCategoryJoin);
            sql.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
            sql.addSelectColumn(Column.getColumn("EntityCategories", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("EntityCategories", "NAME"), "asset", QueryConstants.EQUAL));

            // The index on ENTITY_ID is non-unique, so several records may share one ID.
            edStore = RecordStores.indexedStoreBuilder().addIndex(new Index[]{Indexes.createNonUniqueIndex("ENTITY_ID")}).asIndexStore();

            // All matching rows are loaded into memory at once.
            edStore.addAll(Records.query(sql).type(Record.Type.IN_MEMORY)::stream);
            // A failed cache write is logged at FINER only, and the store just built is still used
            // for this call.
            try {
                CacheUtil.addToCache(cacheName, edStore, tableNames);
            } catch (Exception e) {
                logger.log(Level.FINER, "Failed to add to cache", e);
            }
        }

        // One entry per record, so an ID shared by several records appears more than once.
        return edStore.stream().map(record -> record.getLong("ENTITY_ID")).collect(Collectors.toList());
    }
}
