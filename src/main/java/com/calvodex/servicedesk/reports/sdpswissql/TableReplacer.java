/*
 * Rewrites parsed SQL report queries so that references to tables that no longer exist become
 * equivalent sub-queries over the current schema. preProcess builds a map from each lowercase old
 * table name to replacement SQL. transformQuery checks each FROM table against that map, parses
 * the matching SQL with SwisSQL, puts it in place of the table and sets isReplacementNeeded.
 * Several replacements embed the current helpdesk id, and two asset tables are assembled from
 * APIMAPPING rows read from the database, so the map reflects the thread's helpdesk and data at
 * the time it is built. replaceDeletedTablesWithSubQuery is the static entry point that reports
 * whether anything was swapped.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Supplies the preProcess and FromTable hooks of QueryTransformer; the replacement map is an
 * instance field, not static, so it is rebuilt for each transformer.
 */
public class TableReplacer extends QueryTransformer {

    /**
     * Keys are lowercase deleted-table names and values are replacement SQL strings.
     * transformQuery lowercases the query's table name before lookup, so a key stored with any
     * uppercase letter would never match.
     */
    private HashMap<String, Object> tableList;
    public TableReplacer(SelectQueryStatement selectQueryStatement) {
        super(selectQueryStatement);
    }

    @Override
    protected void preProcess() {
        // The map is built here rather than in a static initializer, so helpdesk-dependent entries
        // use MDHThreadLocal's value on the calling thread at this moment. tableList stays null
        // until this runs, and transformQuery dereferences it for any string table name.
        tableList = initializeVariables();
    }

    public static boolean replaceDeletedTablesWithSubQuery(SelectQueryStatement statement){
        // Reads the flag as soon as construction finishes. transformQuery sets it to true once at
        // least one table has been swapped, whether by a parsed sub-query or by the raw-string
        // fallback.
        return new TableReplacer(statement).isReplacementNeeded;
    }

    // Replaces a deleted table with its alternate sub query; falls back to the raw query string if parsing fails
    @Override
    public void transformQuery(FromTable fromTable) {
        if(fromTable != null) {
            Object tableNameObject = fromTable.getTableName();
            if (tableNameObject instanceof String) {
                // Quotes are stripped and case is folded, so ChangeResolution, CHANGERESOLUTION
                // and a quoted changeresolution all find the key changeresolution.
                String tableName = removeQuotes((String) tableNameObject).toLowerCase();
                if (tableList.containsKey(tableName)) {
                    try {
                        // The cast assumes every replacement parses to a SELECT. Any other
                        // statement type throws ClassCastException, which the catch below handles
                        // the same way as a parse error.
                        SelectQueryStatement newQueryStatement = (SelectQueryStatement) new SwisSQLAPI((String) tableList.get(tableName)).parse();
                        fromTable.setTableName(newQueryStatement);
                        // Without an alias, outer column references such as
                        // changeresolution.rolloutplan would have nothing to bind to once the
                        // table becomes a sub-query, so the lowercase old name is reused as the
                        // alias. An existing alias is kept, so references like cr.rolloutplan
                        // still resolve.
                        if(fromTable.getAliasName() == null){
                            fromTable.setAliasName(tableName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The fallback stores the unparsed SQL string as the table name, so the
                        // query names the replacement text instead of the missing table. The
                        // printed stack trace is the only record of the failure.
                        fromTable.setTableName(tableList.get(tableName));
                    }
                    // The flag is set on both the success and fallback paths, and only for names
                    // found in the map.
                    isReplacementNeeded = true;
                }
            } else {
                // A table name that is not a String is not looked up in the map; it goes to the
                // transformQuery overload that takes an Object.
                transformQuery(tableNameObject);
            }
        }
    }

    /**
     * Each entry aliases its output columns to the old table's column names, so outer queries keep
     * working unchanged. putIfAbsent keeps the first value for a key. SwAuditHistory uses put
     * instead, which has the same effect because no earlier entry uses that key.
     */
    private static HashMap<String, Object> initializeVariables() {
        HashMap<String, Object> map = new HashMap<>();
        String deletedTableName = "ChangeResolution";
        // Each LEFT JOIN picks out one descriptive field by internal_name, turning rows of
        // ChangeDescriptiveField into columns. A change that lacks a field still yields a row,
        // with nulls in that field's three columns.
        String alternateSubQuery = "SELECT " +
                "chdt.CHANGEID AS \"changeid\", " +
                "rollout.CONTENT AS \"rolloutplan\", " +
                "rollout.UPDATED_BY AS \"rolloutplan_by\", " +
                "rollout.UPDATED_ON AS \"rolloutplan_on\", " +
                "backout.CONTENT AS \"backoutplan\", " +
                "backout.UPDATED_BY\tAS \"backoutplan_by\", " +
                "backout.UPDATED_ON\tAS \"backoutplan_on\", " +
                "checklist.CONTENT AS \"checklist\", " +
                "checklist.UPDATED_BY AS \"checklist_by\", " +
                "checklist.UPDATED_ON AS \"checklist_on\", " +
                "review.CONTENT AS \"review\", " +
                "review.UPDATED_BY AS \"review_by\", " +
                "review.UPDATED_ON AS \"review_on\", " +
                "impact.CONTENT AS \"impactdesc\", " +
                "impact.UPDATED_BY AS \"impactdesc_by\", " +
                "impact.UPDATED_ON AS \"impactdesc_on\", " +
                "chdt.NEXT_REVIEW_ON AS \"next_review_on\" FROM " +
                "ChangeDetails \"chdt\" " +
                "LEFT JOIN ChangeDescriptiveField \"rollout\" ON ( " +
                "rollout.CHANGEID = chdt.CHANGEID AND rollout.internal_name = 'roll_out_plan' ) " +
                "LEFT JOIN ChangeDescriptiveField \"backout\" ON ( " +
                "backout.CHANGEID = chdt.CHANGEID " +
                "AND backout.internal_name = 'back_out_plan' ) " +
                "LEFT JOIN ChangeDescriptiveField \"checklist\" ON ( " +
                "checklist.CHANGEID = chdt.CHANGEID AND checklist.internal_name = 'checklist' ) " +
                "LEFT JOIN ChangeDescriptiveField \"review\" ON ( " +
                "review.CHANGEID = chdt.CHANGEID AND review.internal_name = 'review_details' ) " +
                "LEFT JOIN ChangeDescriptiveField \"impact\" ON ( " +
                "impact.CHANGEID = chdt.CHANGEID " +
                "AND impact.internal_name = 'impact_details' )";
        map.putIfAbsent(deletedTableName.toLowerCase(), alternateSubQuery);

        // This key is lowercased when it is assigned, while the first key is lowercased at the put
        // call; both produce lowercase keys.
        deletedTableName = "WmiSwUsageInfo".toLowerCase();
        alternateSubQuery = "SELECT "+
                "SWUsageInfo.SOFTWAREINFOID, "+
                "SWUsageTypes.TYPENAME as SOFTWAREUSAGE "+
                "FROM "+
                "SWUsageInfo "+
                "LEFT JOIN SWUsageTypes "+
                "ON SWUsageInfo.SOFTWAREUSAGETYPEID = SWUsageTypes.TYPEID";
        map.putIfAbsent(deletedTableName,alternateSubQuery);

        deletedTableName = "InternalComponentType".toLowerCase();
        // The helpdesk id is concatenated into the SQL text when the map is built, so this entry
        // is tied to the helpdesk current on the building thread.
        alternateSubQuery = "SELECT " +
                "ComponentType.ComponentTypeId as ComponentTypeId," +
                "ComponentType.InternalName as ComponentTypeName," +
                "ComponentType.HelpdeskId as helpdeskId " +
                "from " +
                "ComponentType " +
                "where " +
                "ComponentType.InternalName is not null " +
                "and ComponentType.HELPDESKID = "+ MDHThreadLocal.getHelpdesk();
        map.putIfAbsent(deletedTableName, alternateSubQuery);

        deletedTableName = "PortalDepartments".toLowerCase();
        // Keeps associations whose target entity has API name 'department' and that belong either
        // to the current helpdesk or to no helpdesk (HELPDESKID IS NULL).
        alternateSubQuery = "SELECT " +
                "EntityInstanceAssociation.INSTANCE_ID as CIID, " +
                "EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID as DEPTID, " +
                "EntityInstanceAssociation.HELPDESKID as HELPDESKID from " +
                "EntityInstanceAssociation " +
                "LEFT JOIN EntityDefinition ON EntityDefinition.ENTITY_ID = EntityInstanceAssociation.ASSOCIATED_ENTITY_ID " +
                "Where EntityDefinition.API_NAME = 'department' and (EntityInstanceAssociation.HELPDESKID IS Null or EntityInstanceAssociation.HELPDESKID = "+MDHThreadLocal.getHelpdesk()+")";
        map.putIfAbsent(deletedTableName, alternateSubQuery);

        deletedTableName = "ResourceDepreciation".toLowerCase();
        alternateSubQuery = "SELECT " +
                "Resources.RESOURCEID as RESOURCEID, " +
                "Resources.DEPRECIATIONID as DEPRECIATIONID " +
                "from Resources " +
                "where Resources.HELPDESKID = "+MDHThreadLocal.getHelpdesk();
        map.putIfAbsent(deletedTableName, alternateSubQuery);

        deletedTableName = "ComponentDepreciation".toLowerCase();
        alternateSubQuery = "SELECT " +
                "ComponentDefinition.COMPONENTID as COMPONENTID, " +
                "ComponentDefinition.DEPRECIATIONID as DEPRECIATIONID " +
                "from ComponentDefinition " +
                "where ComponentDefinition.HELPDESKID = "+MDHThreadLocal.getHelpdesk();
        map.putIfAbsent(deletedTableName, alternateSubQuery);

        deletedTableName = "ResourceLocation".toLowerCase();
        // Each resource takes its region from its site through SiteDefinition; a resource with no
        // matching site gets a null REGIONID.
        alternateSubQuery = "SELECT "+
                "Resources.RESOURCEID as RESOURCEID, "+
                "SiteDefinition.REGIONID, " +
                "Resources.SITEID as SITEID, "+
                "Resources.LOCATION as LOCATION "+
                "from Resources "+
                "LEFT JOIN SiteDefinition ON SiteDefinition.SITEID = Resources.SITEID "+
                "where Resources.HELPDESKID = "+MDHThreadLocal.getHelpdesk();
        map.putIfAbsent(deletedTableName, alternateSubQuery);

        // The asset-module lookups query the database. An exception here skips the rest of this
        // block, but every entry after the block is still added.
        try {
            deletedTableName="resource_fields";
            alternateSubQuery = getAlternativeTableQueryForAssetModule(deletedTableName);
            if(alternateSubQuery!=null) {
                map.putIfAbsent(deletedTableName, alternateSubQuery);
            }
            // workstation_fields is mapped only on IT helpdesks; anywhere else, a query naming it
            // is left unchanged.
            if(MDHSettings.getInstance().isITHelpdesk()) {
                deletedTableName = "workstation_fields";
                alternateSubQuery = getAlternativeTableQueryForAssetModule(deletedTableName);
                if (alternateSubQuery != null) {
                    map.putIfAbsent(deletedTableName, alternateSubQuery);
                }
            }
        }catch (Exception e){
             e.printStackTrace();
        }

        deletedTableName="ComponentDefinitionComputer".toLowerCase();
        // Component types are filtered by six fixed internal names. ComputerGroups below uses the
        // same list, so the COMPUTERGROUPID values here are the ID values there.
        alternateSubQuery="select " +
                "ComponentDefinition.COMPONENTID , " +
                "ComponentType.COMPONENTTYPEID as COMPUTERGROUPID " +
                "from ComponentDefinition " +
                "LEFT JOIN ComponentType ON ComponentDefinition.COMPONENTTYPEID = ComponentType.COMPONENTTYPEID " +
                "WHERE ComponentType.INTERNALNAME IN ('Laptop', 'Tablet', 'Desktop', 'Computer', 'Workstation', 'Server')";
        map.putIfAbsent(deletedTableName, alternateSubQuery);

        deletedTableName="ComputerGroups".toLowerCase();
        alternateSubQuery="select " +
                "ComponentType.COMPONENTTYPEID as ID," +
                "ComponentType.INTERNALNAME as NAME " +
                "from ComponentType " +
                "WHERE ComponentType.INTERNALNAME IN ('Laptop', 'Tablet', 'Desktop', 'Computer', 'Workstation', 'Server')";
        map.putIfAbsent(deletedTableName, alternateSubQuery);

        deletedTableName = "AuditHistory".toLowerCase();
        // Only SCAN operations are kept. An is_success of 'false' gives FAILED, and anything else,
        // including null from an unmatched join, gives SUCCESS. isdeltascan is 'true' only when
        // is_delta is 'true', and triggered_by fills both scanmode and scantype.
        alternateSubQuery = "select " +
                "assethistorygroup.historyid as auditid, " +
                "assethistorygroup.resourceid as workstationid, " +
                "assethistorygroup.operationtime as audittime, " +
                "( case when operationstatus.is_success = 'false' then 'FAILED' else 'SUCCESS' end ) as auditstatus, " +
                "assethistorygroup.operation_identifier as audittoken, " +
                "assethistorygroup.description as comments, " +
                "assethistorygroup.triggered_by as scanmode, " +
                "assethistorygroup.triggered_by as scantype, " +
                "( case when datasourceinfo.is_delta = 'true' then 'true' else 'false' end ) as isdeltascan " +
                "from assethistorygroup " +
                "left join datasourceinfo on datasource_info_id = info_id " +
                "left join operationstatus on status_id = status " +
                "left join operationsource on sourceid = source " +
                "where " +
                "operationsource.name = 'SCAN'";
        map.putIfAbsent(deletedTableName, alternateSubQuery);

        deletedTableName = "hwaudithistory";
        // Two branches are joined by UNION ALL: the first reads nested sub-history diffs and drops
        // rows with a null diff_id, the second reads top-level diffs. Both keep only SCAN
        // operations outside SoftwareInfo. The operation text maps add to 1, edit to 2, delete to
        // 3 and anything else to null, and prev_value fills both columnoldvalue and secpkvalue.
        alternateSubQuery = "select " +
                "assetsubhistorydiff.diff_id as hwauditid, " +
                "assethistorydiff.group_id as auditid, " +
                "assetsubhistorydiff.table_name as tablename, " +
                "assetsubhistorydiff.columnname as columnname, " +
                "assetsubhistorydiff.current_value as columnvalue, " +
                "assetsubhistorydiff.prev_value as columnoldvalue, " +
                "assetsubhistorydiff.prev_value as secpkvalue, " +
                "( case when assetsubhistory.operation = 'add' then 1 when assetsubhistory.operation = 'edit' then 2 when assetsubhistory.operation = 'delete' then 3 end ) as operation " +
                "from assethistorydiff left join assethistorygroup on assethistorydiff.group_id = assethistorygroup.historyid " +
                "left join operationsource on operationsource.sourceid = assethistorygroup.source " +
                "left join assetsubhistorymapping on assetsubhistorymapping.assethistorydiffid = assethistorydiff.diffid " +
                "left join assetsubhistory on assetsubhistory.historyid = assetsubhistorymapping.assetsubhistoryid " +
                "left join assetsubhistorydiff on assetsubhistorydiff.historyid = assetsubhistory.historyid " +
                "where operationsource.name = 'SCAN' and assethistorydiff.table_name != 'SoftwareInfo' and assetsubhistorydiff.diff_id is not null UNION ALL " +
                "select " +
                "assethistorydiff.diffid as hwauditid, " +
                "assethistorydiff.group_id as auditid, " +
                "assethistorydiff.table_name as tablename, " +
                "assethistorydiff.columnname as columnname, " +
                "assethistorydiff.current_value as columnvalue, " +
                "assethistorydiff.prev_value as columnoldvalue, " +
                "assethistorydiff.prev_value as secpkvalue, " +
                "( case when assethistorydiff.operation = 'add' then 1 when assethistorydiff.operation = 'edit' then 2 when assethistorydiff.operation = 'delete' then 3 end ) as operation " +
                "from assethistorydiff " +
                "left join assethistorygroup on assethistorydiff.group_id = assethistorygroup.historyid " +
                "left join operationsource on operationsource.sourceid = assethistorygroup.source " +
                "where assethistorydiff.table_name != 'SoftwareInfo' and operationsource.name = 'SCAN'";
        map.putIfAbsent(deletedTableName, alternateSubQuery);

        deletedTableName="AuditFailureInfo".toLowerCase();
        // Lists only failed operations, exposing operation_code as errorcode.
        alternateSubQuery="select historyid as auditid,operation_code as errorcode from assethistorygroup a left join operationstatus b on a.status = b.status_id  where b.is_success = 'false'";
        map.putIfAbsent(deletedTableName,alternateSubQuery);

        deletedTableName="ComponentDefinitionLaptop".toLowerCase();
        // islaptop is the constant string 'true' on every row, since only Laptop components are
        // selected.
        alternateSubQuery="select componentdefinition.componentid,'true' as islaptop from componentdefinition left join componenttype on componenttype.componenttypeid = componentdefinition.componenttypeid where componenttype.internalname = 'Laptop'";
        map.putIfAbsent(deletedTableName,alternateSubQuery);

        deletedTableName = "SwAuditHistory".toLowerCase();
        // Location, filesize and filecreatedtime each come from a correlated scalar sub-query over
        // assetsubhistorydiff for one column name. Software is matched by name through
        // sec_pk_value. Unlike hwaudithistory, any operation other than add or edit becomes 3
        // rather than null.
        alternateSubQuery = "select assetsubhistorymapping.mappingid as swauditid, assethistorygroup.historyid as auditid, softwarelist.softwareid as softwareid, ( select assetsubhistorydiff.current_value from assetsubhistorydiff where assetsubhistorydiff.historyid = assetsubhistorymapping.assetsubhistoryid and assetsubhistorydiff.columnname = 'LOCATION' ) as Location, ( select current_value from assetsubhistorydiff where assetsubhistorydiff.historyid = assetsubhistorymapping.assetsubhistoryid and assetsubhistorydiff.columnname = 'FILESIZE' ) as filesize, ( select current_value from assetsubhistorydiff where assetsubhistorydiff.historyid = assetsubhistorymapping.assetsubhistoryid and assetsubhistorydiff.columnname = 'FILECREATEDTIME' ) as filecreatedtime, ( case when assethistorydiff.operation = 'add' then 1 when assethistorydiff.operation = 'edit' then 2 else 3 end ) as operation from assethistorygroup left join assethistorydiff on assethistorygroup.historyid = assethistorydiff.group_id left join assetsubhistorymapping on assethistorydiff.diffid = assetsubhistorymapping.assethistorydiffid left join softwarelist on softwarelist.softwarename = assetsubhistorymapping.sec_pk_value left join operationsource on operationsource.sourceid = assethistorygroup.source where assethistorydiff.table_name = 'SoftwareInfo' and operationsource.name = 'SCAN'";
        map.put(deletedTableName,alternateSubQuery);

        deletedTableName = "CIHistory".toLowerCase();
        // HISTORYID values are prefixed CMDB- or ASSET-, so ids from the two history tables cannot
        // collide in the combined result. UNION rather than UNION ALL drops duplicate rows, and
        // asset rows have a null CIID.
        alternateSubQuery = "SELECT CONCAT('CMDB-', HISTORYID) AS HISTORYID, CIID, EDITMODE, OPERATIONTIME, OPERATIONOWNERID AS USERID, AaaUser.FIRST_NAME AS USERNAME FROM CMDBModuleHistory LEFT JOIN AaaUser ON AaaUser.USER_ID = CMDBModuleHistory.OPERATIONOWNERID UNION SELECT CONCAT('ASSET-', HISTORYID) AS HISTORYID, NULL AS CIID, OPERATION AS EDITMODE, OPERATIONTIME, OPERATIONOWNERID AS USERID, AaaUser.FIRST_NAME AS USERNAME FROM AssetHistory LEFT JOIN AaaUser ON AaaUser.USER_ID = AssetHistory.OPERATIONOWNERID";
        map.putIfAbsent(deletedTableName, alternateSubQuery);

        deletedTableName = "CIHistoryDetails".toLowerCase();
        // The same prefixing keeps CIHISTORYID and HISTORYID distinct across the CMDB and asset
        // halves. Fields that only one source has are filled with NULL in the other half, so both
        // halves return the same number of columns.
        alternateSubQuery = "SELECT CONCAT( 'CMDB-', CMDBModuleHistoryDiff.HISTORYDIFFID ) AS CIHISTORYID, CONCAT( 'CMDB-', CMDBModuleHistoryDiff.HISTORYID ) AS HISTORYID, NULL AS TABLENAME, COLUMNNAME AS ATTRIBUTE, NULL AS CONVERSIONTYPE, CURRENT_VALUE AS NEWVALUE, PREV_VALUE AS OLDVALUE, NULL AS PRIMARYKEY, CASE WHEN OPERATION = 'add' THEN 1 WHEN OPERATION = 'edit' THEN 2 WHEN OPERATION = 'delete' THEN 3 ELSE NULL END AS OPERATION, NULL AS ADDITIONALINFO FROM CMDBModuleHistoryDiff LEFT JOIN CMDBModuleHistory ON CMDBModuleHistory.HISTORYID = CMDBModuleHistoryDiff.HISTORYID UNION SELECT CONCAT( 'ASSET-', AssetHistoryDiff.DIFFID ) AS CIHISTORYID, CONCAT('ASSET-', HISTORYID) AS HISTORYID, TABLE_NAME AS TABLENAME, COLUMNNAME AS ATTRIBUTE, NULL AS CONVERSTIONTYPE, CURRENT_VALUE AS NEWVALUE, PREV_VALUE AS OLDVALUE, NULL AS PRIMARYKEY, CASE WHEN OPERATION = 'add' THEN 1 WHEN OPERATION = 'edit' THEN 2 WHEN OPERATION = 'delete' THEN 3 ELSE NULL END AS OPERATION, ADDITIONALINFO AS ADDITIONALINFO FROM AssetHistoryDiff";
        map.putIfAbsent(deletedTableName, alternateSubQuery);

        deletedTableName = "auditoperation".toLowerCase();
        // A constant three-row table: 1 is insert, 2 is update, 3 is delete.
        alternateSubQuery = "SELECT * FROM (SELECT 1 AS operation, 'insert' AS operationstring UNION ALL SELECT 2, 'update' UNION ALL SELECT 3, 'delete') AS AUDITOPERATION";
        map.putIfAbsent(deletedTableName, alternateSubQuery);


        return map;
    }

    /**
     * Builds a SELECT that presents the columns listed in APIMAPPING for oldTableName under their
     * old names. Any exception it throws, including database errors, propagates to
     * initializeVariables, which catches it.
     */
    public static String getAlternativeTableQueryForAssetModule(String oldTableName) throws Exception {
        StringBuilder newQuery = null;
        Criteria cri = new Criteria(Column.getColumn("APIMAPPING", "OLDTABLENAME"), oldTableName, QueryConstants.EQUAL, false);
        DataObject dObj = DataAccessUtil.getInstance().get("APIMAPPING", cri);
        // This is the FROM table used when no mapping rows exist. With zero rows, resource_fields
        // yields "SELECT resourceid as resourceid  FROM assetadditionalfields".
        String newTableName="assetadditionalfields";
        // Any name other than resource_fields, not only workstation_fields, gets the workstationid
        // alias.
        if("resource_fields".equalsIgnoreCase(oldTableName)){
            newQuery= new StringBuilder("SELECT resourceid as resourceid ");
        }
        else{
            newQuery= new StringBuilder("SELECT resourceid as workstationid ");
        }

        StringBuilder joins = new StringBuilder();
        if(dObj.containsTable("APIMAPPING")) {
            Iterator itr = dObj.getRows("APIMAPPING");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String oldColumnName = row.getString("OLDCOLUMNNAME");
                String newColumnName = row.getString("NEWCOLUMNNAME");
                // The table name is overwritten on every row, so the FROM clause uses the
                // NEWTABLENAME of the last row read, while each selected column stays qualified
                // with its own row's table.
                newTableName = row.getString("NEWTABLENAME");
                String field_type = row.getString("OLDAPIKEY");
                // Picklist fields get a joined alias named after the old column. For example, old
                // column c1, new column n1, table T and key udf_pick_x give " LEFT JOIN
                // UDF_PICKLISTVALUES c1 ON T.n1 = c1.PICKLISTID " and select c1.VALUE as c1, so
                // the report sees the picklist text rather than its id. A null OLDAPIKEY throws
                // NullPointerException here.
                if(field_type.startsWith("udf_pick_")){
                    joins.append(" LEFT JOIN UDF_PICKLISTVALUES ").append(oldColumnName).append(" ON ").append(newTableName).append(".").append(newColumnName).append(" = ").append(oldColumnName).append(".PICKLISTID ");
                    newQuery.append(", ").append(oldColumnName).append(".VALUE as ").append(oldColumnName).append(" ");
                }else {
                    // Plain fields are selected under their old column name, for example T.n2 as
                    // c2.
                    newQuery.append(", ").append(newTableName).append(".").append(newColumnName).append(" as ").append(oldColumnName).append(" ");
                }
            }
        }
        // The joins are appended after the FROM table because their ON clauses refer to it by
        // name.
        newQuery.append(" FROM ").append(newTableName).append(joins);
        return String.valueOf(newQuery);
    }

}
