package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.sdpswissql.QueryTransformer;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.RowMap;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Indexes;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.RecordStores;
import com.zoho.mickey.ds.Records;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The custom reports' common work: the per-user property store (keys "userId_name", shared by
 * every thread of the program), modules and their columns, folders, settings, the predefined
 * date filters, and the audit logs of report work.
 */
public class ReportUtil {

    private static final Logger logger = Logger.getLogger(ReportUtil.class.getName());
    private static ReportUtil reportUtil;

    /** The per-user report properties; a key starts with the user's id. */
    private static final Map<String, Object> USER_PROPERTIES = new ConcurrentHashMap<>();
    private static final Pattern USER_PREFIX = Pattern.compile("^-?\\d+");
    /** The predefined date filters, in filter id order: 1 today ... 8 last year. */
    public static final int[] DATE_FILTERS = {1, 2, 3, 4, 5, 6, 7, 8};
    /** A predefined date range in a query shown to the user: {FROM_DATE:id} and {TO_DATE:id}. */
    private static final Pattern DATE_PLACEHOLDER = Pattern.compile("\\{(FROM|TO)_DATE:(\\d+)\\}");

    private ReportUtil() {
    }

    public static synchronized ReportUtil getInstance() {
        if (reportUtil == null) {
            reportUtil = new ReportUtil();
        }
        return reportUtil;
    }

    // ---- the per-user property store

    public void setUserReportProperties(String key, Object value) {
        if (value == null) {
            USER_PROPERTIES.remove(key);
        } else {
            USER_PROPERTIES.put(key, value);
        }
    }

    public Object getUserReportProperties(String key) {
        return USER_PROPERTIES.get(key);
    }

    public void removeUserProperty(String key) {
        USER_PROPERTIES.remove(key);
    }

    /** Drops the property of the name (e.g. "_reportId") of every user whose value is one of the values. */
    public void removeUserProperties(String name, Collection<?> values) {
        USER_PROPERTIES.entrySet().removeIf(e -> e.getKey().endsWith(name) && values.contains(e.getValue()));
    }

    /** Drops every property of the user. */
    public void clearUserProperties(Long userId) {
        String user = String.valueOf(userId);
        USER_PROPERTIES.keySet().removeIf(key -> {
            Matcher m = USER_PREFIX.matcher(key);
            return m.find() ? m.group().equals(user) : key.startsWith(user);
        });
    }

    public void showUserReportProperties() {
        logger.log(Level.FINE, "Report :: user report properties: {0}", USER_PROPERTIES.keySet());
    }

    /** Keeps the user's report permissions with the user's properties, for the report views. */
    public void setUserRole(Long userId, Boolean canView, Boolean canCreate, Boolean canModify, Boolean canDelete, boolean showCustomSettings, boolean showQueryReport, boolean showManageFolder) {
        setUserReportProperties(userId + "_canView", canView);
        setUserReportProperties(userId + "_canCreate", canCreate);
        setUserReportProperties(userId + "_canModify", canModify);
        setUserReportProperties(userId + "_canDelete", canDelete);
        setUserReportProperties(userId + "_showCustomSettings", showCustomSettings);
        setUserReportProperties(userId + "_showQueryReport", showQueryReport);
        setUserReportProperties(userId + "_showManageFolder", showManageFolder);
    }

    /** The report's designer (the one of the user, kept across requests). */
    public CoreReportDesigner getDesignerObject(Long userId, HttpServletRequest req) {
        return DesignerObject.getDesignerObject(userId);
    }

    /**
     * The generator properties of a request: user_id, reportId (report_id), the page asked for
     * (TOTAL_PAGES, PAGE_INDEX) and the MSP account and site.
     */
    public Properties getProperties(HttpServletRequest req) {
        Properties prop = new Properties();
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        if (userId != null) {
            prop.setProperty("user_id", userId.toString());
        }
        String[][] params = {{"report_id", "reportId"}, {"TOTAL_PAGES", "TOTAL_PAGES"}, {"PAGE_INDEX", "PAGE_INDEX"}, {"persistentAccountId", "account_id"}, {"site", "site_id"}};
        for (String[] param : params) {
            String value = req.getParameter(param[0]);
            if (value != null && !"null".equals(value)) {
                prop.setProperty(param[1], value);
            }
        }
        return prop;
    }

    /** Throws unless the report is in one of the folders (ReportDataUtil.getReportFolderDetails) shown to the user. */
    public void validateIfReportAdminAllowed(String reportId, HashMap folders) throws Exception {
        if (reportId == null) {
            return;
        }
        for (Object folder : folders.values()) {
            for (Object report : (List) ((RowMap) folder).get("REPORTS")) {
                if (reportId.equals(((RowMap) report).getString("REPORTID"))) {
                    return;
                }
            }
        }
        throw new ReportException(ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).getString("sdp.reports.notAllowed"), ReportException.ERRORCODE_NOT_ALLOWED_GENERATION);
    }

    public void showErrorMessage(HttpServletResponse res, Exception e) throws Exception {
        showErrorMessage(res, e, true);
    }

    /** Writes the error's message as the body, in an HTML element or as plain text; nothing to a response already sent. */
    public void showErrorMessage(HttpServletResponse res, Exception e, boolean asHtml) throws Exception {
        if (res.isCommitted()) {
            return;
        }
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        res.setContentType(asHtml ? "text/html" : "text/plain");
        res.setCharacterEncoding("UTF-8");
        PrintWriter pout = res.getWriter();
        pout.print(asHtml ? "<div class=\"reportError\">" + XSSEncoder.getInstance().encodeHTML(message) + "</div>" : message);
        pout.close();
    }

    /** Writes a line of the users' audit log (UserAuditLog) for the request's user. */
    public void populateUserAuditLog(String operation, String entityName, String entityType, HttpServletRequest req, String details) throws DataAccessException {
        Row row = new Row("UserAuditLog");
        row.set("USERID", req == null ? ServiceDeskUtil.getInstance().getUserId() : ServiceDeskUtil.getInstance().getLoggedInUserID(req));
        row.set("OPERATION", operation);
        row.set("ENTITY_NAME", entityName);
        row.set("ENTITY_TYPE", entityType);
        row.set("DETAILS", details);
        row.set("IPADDRESS", req == null ? null : req.getRemoteAddr());
        row.set("AUDITTIME", System.currentTimeMillis());
        add(row);
    }

    /** Writes the changed fields of a setting to the administrators' audit (AdminAuditHistory). */
    public void populatingAdminAuditHistory(ArrayList<FieldDiff> fieldDiffs, Long userId, String ipAddress, String details, long entityId, String entity, String operation) throws DataAccessException {
        JSONArray diffs = new JSONArray();
        for (FieldDiff diff : fieldDiffs) {
            diffs.put(diff.toJSON());
        }
        Row row = new Row("AdminAuditHistory");
        row.set("ENTITY", entity);
        row.set("OPERATION", operation);
        row.set("ENTITYID", entityId);
        row.set("FIELD_DIFFS", new JSONObject().put("fields", diffs).put("ip_address", ipAddress).put("details", details).toString());
        row.set("USERID", userId == null ? ServiceDeskUtil.getInstance().getUserId() : userId);
        row.set("AUDITTIME", System.currentTimeMillis());
        add(row);
    }

    private static void add(Row row) throws DataAccessException {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }

    /** The report type's name in the audit log: tabular_report, query_report, ... */
    public String getReportTypeOnEng(Object reportTypeId) {
        switch (Integer.parseInt(String.valueOf(reportTypeId))) {
            case 2:
                return "query_report";
            case 3:
            case 4:
                return "matrix_report";
            case 5:
                return "summary_report";
            case 6:
                return "audit_report";
            case 7:
                return "ci_history_report";
            default:
                return "tabular_report";
        }
    }

    // ---- access, and the audit and CI history reports

    /**
     * Null when the user may use the report (own or public) and the module exists; else the
     * refusal's forward (throwReportException).
     */
    public ActionForward checkAuthorisation(ActionMapping mapping, Long reportId, Long moduleId, String module) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (reportId != null && (userId == null || !canDeleteOrScheduleReport(reportId, userId, Boolean.FALSE))) {
            return throwReportException(mapping, "Report " + reportId + " is not the user's (" + module + ")");
        }
        if (moduleId != null && getModuleRow(moduleId) == null) {
            return throwReportException(mapping, "No report module " + moduleId + " (" + module + ")");
        }
        return null;
    }

    /** Logs the refused access; the forward of the authorisation error. */
    public ActionForward throwReportException(ActionMapping mapping, String message) {
        logger.log(Level.WARNING, "Report :: {0}, user {1}", new Object[]{message, ServiceDeskUtil.getInstance().getUserId()});
        return mapping.findForward("AuthError");
    }

    /** The holder of the report records: this instance. */
    public static ReportUtil getObject() {
        return getInstance();
    }

    /** The saved reports (CustomReport_Details) as records, read now. */
    public RecordStore getCustomReportDetailsRecords() {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
        sq.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
        RecordStore store = RecordStores.indexedStoreBuilder().addIndex(new Index[]{Indexes.createNonUniqueIndex("REPORTID")}).asIndexStore();
        store.addAll(Records.query(sq).type(Record.Type.IN_MEMORY)::stream);
        return store;
    }

    /** The audit history reports by id, named in the current user's language. */
    public LinkedHashMap<Long, String> getQuerySummaryReports() {
        Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
        LinkedHashMap<Long, String> reports = new LinkedHashMap<>();
        AuditReportUtil.getHistoryReports().forEach((id, name) -> reports.put(id, getMessage(name, locale)));
        return reports;
    }

    /** The columns of an audit report's date filter: 0 the audit time (withAuditTime), then the report date columns of the display types. */
    public LinkedHashMap<Long, String> getFilterColumns(boolean withAuditTime, String[] types, Locale locale) throws DataAccessException {
        LinkedHashMap<Long, String> columns = new LinkedHashMap<>();
        if (withAuditTime) {
            columns.put(0L, getMessage("sdp.reports.audit.audittime", locale));
        }
        addDateColumns(columns, types, locale, null);
        return columns;
    }

    /**
     * The columns of a CI or user history report's date filter: 0 the history's time column
     * (timeColumn, cmdbHis.OPERATIONTIME of the CI history or userHis.OPERATIONTIME of the user
     * history) when withTimeColumn, then the other report date columns of the display types
     * (16108 CI history, 16109 user history).
     */
    public LinkedHashMap<Long, String> getCIHistoryFilterColumns(boolean withTimeColumn, String[] types, Locale locale, String timeColumn) throws DataAccessException {
        Row time = null;
        if (timeColumn != null && timeColumn.contains(".")) {
            String table = timeColumn.startsWith("cmdbHis.") ? "CMDBModuleHistory" : "AssetHistory";
            Criteria criteria = new Criteria(Column.getColumn("ReportColumnDetails", "TABLE_NAME"), table, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), timeColumn.substring(timeColumn.indexOf('.') + 1), QueryConstants.EQUAL, false));
            time = DataAccessUtil.getInstance().get("ReportColumnDetails", criteria).getFirstRow("ReportColumnDetails");
        }
        LinkedHashMap<Long, String> columns = new LinkedHashMap<>();
        if (withTimeColumn && time != null) {
            columns.put(0L, getMessage(time.getString("DISPLAY_NAME"), locale));
        }
        addDateColumns(columns, types, locale, time == null ? null : time.getLong("COLUMN_ID"));
        return columns;
    }

    private void addDateColumns(Map<Long, String> columns, String[] types, Locale locale, Long except) throws DataAccessException {
        if (types == null) {
            return;
        }
        DataObject dates = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_TYPE"), types, QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), "java.util.Date", QueryConstants.EQUAL)));
        dates.sortRows("ReportColumnDetails", new SortColumn[]{new SortColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), true)});
        for (Iterator<Row> it = dates.getRows("ReportColumnDetails"); it.hasNext(); ) {
            Row row = it.next();
            if (!row.getLong("COLUMN_ID").equals(except)) {
                columns.put(row.getLong("COLUMN_ID"), getMessage(row.getString("DISPLAY_NAME"), locale));
            }
        }
    }

    /** The title of the current user's report. */
    public String getCIQueryReportTitle() {
        return DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId()).getReportTitle();
    }

    // ---- settings

    public DataObject getSettingsColumnSize() throws DataAccessException {
        return DataAccessUtil.getInstance().get("CustomReportSettings", null);
    }

    /** The report settings, PARAMETER to PARAMVALUE. */
    public Map<String, String> getCustomSettings() throws DataAccessException {
        Map<String, String> settings = new HashMap<>();
        for (Iterator<Row> it = getSettingsColumnSize().getRows("CustomReportSettings"); it.hasNext(); ) {
            Row row = it.next();
            settings.put(row.getString("PARAMETER"), row.getString("PARAMVALUE"));
        }
        return settings;
    }

    /** Stores the settings given; a check box setting not given is turned off. */
    public boolean updateCustomSettings(Properties prop) throws DataAccessException {
        for (String checkBox : new String[]{"DISABLELINK", "GROUPPERPAGE", "INCLUDE_SHARE", "CUSTOMIZE_EXCEL"}) {
            prop.putIfAbsent(checkBox, "false");
        }
        DataObject settings = getSettingsColumnSize();
        for (String name : prop.stringPropertyNames()) {
            Row row = settings.getRow("CustomReportSettings", new Criteria(Column.getColumn("CustomReportSettings", "PARAMETER"), name, QueryConstants.EQUAL));
            if (row == null) {
                row = new Row("CustomReportSettings");
                row.set("PARAMETER", name);
                settings.addRow(row);
            } else {
                settings.updateRow(row);
            }
            row.set("PARAMVALUE", prop.getProperty(name));
        }
        DataAccessUtil.getInstance().update(settings);
        return true;
    }

    /** Deletes the compiled report files kept under the folder. */
    public void clearReportCache(File folder) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                clearReportCache(files[i]);
            }
            if (files[i].isDirectory() || files[i].getName().endsWith(".jasper")) {
                files[i].delete();
            }
        }
    }

    public JasperReport getJasperReport(String jasperFile) throws Exception {
        return (JasperReport) JRLoader.loadObjectFromFile(jasperFile);
    }

    /** The kind of database server the program uses: postgres, mssql, ... */
    public String getActiveDBServer() {
        return PersistenceInitializer.getConfigurationValue("DBName");
    }

    // ---- modules and columns

    public DataObject getModuleNames() throws DataAccessException {
        return DataAccessUtil.getInstance().get("Report_Modules", null);
    }

    /** The modules under the parent module, or the top modules for null. */
    public List<Row> getModuleNamesBasedOnParentId(Long parentId) throws DataAccessException {
        List<Row> modules = new ArrayList<>();
        for (Iterator<Row> it = getModuleNames().getRows("Report_Modules"); it.hasNext(); ) {
            Row row = it.next();
            Object parent = row.get("PARENT_MODULEID");
            if (parentId == null ? parent == null : parentId.equals(parent)) {
                modules.add(row);
            }
        }
        return modules;
    }

    public Row getModuleRow(Long moduleId) throws DataAccessException {
        return DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULEID"), moduleId, QueryConstants.EQUAL)).getFirstRow("Report_Modules");
    }

    /** The module's name (a message key or the name itself), or null. */
    public String getModuleName(Long moduleId) throws DataAccessException {
        Row row = moduleId == null ? null : getModuleRow(moduleId);
        return row == null ? null : row.getString("MODULENAME");
    }

    public Long getModuleIdByreportId(Long reportId) throws Exception {
        RowMap report = ReportDataUtil.getInstance().getReports().get(reportId);
        return report == null ? null : report.getLong("MODULE_ID");
    }

    public boolean isAPISupportedModuleById(Long moduleId) throws DataAccessException {
        Row row = moduleId == null ? null : getModuleRow(moduleId);
        return row != null && Boolean.TRUE.equals(row.getBoolean("IS_API_SUPPORTED"));
    }

    /** The API entities of the asset and CMDB modules. */
    public List<String> getAssetCMDBModuleEntityNames() throws DataAccessException {
        List<String> entities = new ArrayList<>();
        DataObject modules = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "CATEGORY"), new String[]{"Asset", "CMDB"}, QueryConstants.IN));
        for (Iterator<Row> it = modules.getRows("Report_Modules"); it.hasNext(); ) {
            String entity = it.next().getString("ENTITY_NAME");
            if (entity != null) {
                entities.add(entity);
            }
        }
        return entities;
    }

    /** The module's report columns (ReportColumnDetails), their display names in the locale. */
    public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale) throws DataAccessException {
        DataObject columns = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "MODULEID"), moduleId, QueryConstants.EQUAL));
        columns.sortRows("ReportColumnDetails", new SortColumn[]{new SortColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), true)});
        for (Iterator<Row> it = columns.getRows("ReportColumnDetails"); it.hasNext(); ) {
            Row row = it.next();
            row.set("DISPLAY_NAME", getMessage(row.getString("DISPLAY_NAME"), locale));
        }
        return columns;
    }

    /** The message of the key in the locale, or the text itself when it is not a key. */
    public String getMessage(String key, Locale locale) {
        try {
            return ResourcesUtil.getInstance().getResourceBundle(locale).getString(key);
        } catch (Exception e) {
            return key;
        }
    }

    /** The distinct values of a pick-list column, to pick criteria values from. */
    public ArrayList<String> getColumnData(Long moduleId, Long columnId, Locale locale) throws Exception {
        Row column = getAvailableModuleDisplayColumns(moduleId, locale).getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
        ArrayList<String> values = new ArrayList<>();
        if (column == null) {
            return values;
        }
        String col = quote(column.getString("TABLE_NAME")) + "." + quote(column.getString("COLUMN_NAME"));
        String sql = "SELECT DISTINCT " + col + " FROM " + quote(column.getString("TABLE_NAME")) + " WHERE " + col + " IS NOT NULL ORDER BY 1";
        // at most criteriaValuesLimit values when that load limit is above 0
        int limit = ReportStabilityUtil.getInstance().getCriteriaValuesLimit();
        for (Object[] row : executeQuery(limit > 0 ? sql + " LIMIT ?" : sql, limit > 0 ? List.<Object>of(limit) : new ArrayList<>())) {
            values.add(String.valueOf(row[0]));
        }
        return values;
    }

    /** A table or column name as the schema holds it (unquoted names are lower case). */
    public static String quote(String name) {
        return "\"" + name.toLowerCase(Locale.ROOT) + "\"";
    }

    /** Runs a query with its parameters; the rows' values. */
    public static List<Object[]> executeQuery(String sql, List<Object> params) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                int count = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * The columns an SQL query gives (with old table and column names rewritten, as it runs):
     * COLUMN_INDEX, DISPLAY_NAME (the label) and DATA_TYPE (the Java class).
     */
    public static ArrayList<ColumnData> getSQLColumns(String query) throws Exception {
        ArrayList<ColumnData> columns = new ArrayList<>();
        try (Connection con = getReadOnlyConnection(); PreparedStatement ps = con.prepareStatement(QueryTransformer.getTransformedQuery(query))) {
            ResultSetMetaData metaData = ps.getMetaData();
            for (int i = 1; metaData != null && i <= metaData.getColumnCount(); i++) {
                ColumnData cd = new ColumnData();
                cd.COLUMN_INDEX = i;
                cd.COLUMN_ID = String.valueOf(i);
                cd.COLUMN_NAME = metaData.getColumnName(i);
                cd.DISPLAY_NAME = metaData.getColumnLabel(i);
                cd.DATA_TYPE = metaData.getColumnClassName(i);
                columns.add(cd);
            }
        }
        return columns;
    }

    /**
     * A new connection (RelationalAPI's, closed by the caller) in a read-only transaction, for the
     * SQL that users give reports: a statement that writes is refused.
     */
    static Connection getReadOnlyConnection() throws SQLException {
        Connection con = RelationalAPI.getInstance().getConnection();
        con.setReadOnly(true);
        // the PostgreSQL driver makes transactions read-only, not auto-committed statements
        con.setAutoCommit(false);
        return con;
    }

    /** A width set for the column in the current user's report, or null. */
    public Integer getCustomSQLColumnWidth(String columnId) {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject widths = userId == null ? null : DesignerObject.getDesignerObject(userId).getConfig().optJSONObject("columnWidths");
        return widths == null || !widths.has(columnId) ? null : widths.getInt(columnId);
    }

    // ---- folders

    public String getFolderDescription(String folderId) throws DataAccessException {
        Row row = getFolderRow(Long.valueOf(folderId));
        return row == null || row.getString("DESCRIPTION") == null ? "" : row.getString("DESCRIPTION");
    }

    public Row getFolderRow(Long folderId) throws DataAccessException {
        return DataAccessUtil.getInstance().get("ReportFolder", new Criteria(Column.getColumn("ReportFolder", "FOLDERID"), folderId, QueryConstants.EQUAL)).getFirstRow("ReportFolder");
    }

    /** The folder's name and description. */
    public ArrayList<String> getFolderDetails(Long folderId, Locale locale) throws Exception {
        Row row = getFolderRow(folderId);
        if (row == null) {
            throw new ReportException("No report folder " + folderId, null);
        }
        ArrayList<String> details = new ArrayList<>();
        details.add(getMessage(row.getString("FOLDERNAME"), locale));
        details.add(row.getString("DESCRIPTION"));
        return details;
    }

    /** The id of the report's folder, or null. */
    public String getFolderID(String reportId) throws Exception {
        RowMap report = reportId == null ? null : ReportDataUtil.getInstance().getReports().get(Long.valueOf(reportId));
        return report == null ? null : report.getString("FOLDERID");
    }

    /** True when the report exists and is the user's own or public. */
    public boolean canDeleteOrScheduleReport(Long reportId, Long userId, Boolean isDelete) throws Exception {
        RowMap report = ReportDataUtil.getInstance().getReports().get(reportId);
        return report != null && (userId.equals(report.getLong("OWNERID")) || Boolean.TRUE.equals(report.get("IS_PUBLIC")));
    }

    /** The current user's folders with their reports, in their display order. */
    public JSONObject getReportDetailsJSON() throws Exception {
        return ReportDataUtil.getInstance().getFolderJSON(ServiceDeskUtil.getInstance().getUserId());
    }

    // ---- dates and values in reports

    /** The from and to millis of a predefined date filter in the user's time zone. */
    public long[] getPredefinedDateRange(int filterId, Long userId) {
        ZoneId zone = getUserZone(userId);
        LocalDate today = LocalDate.now(zone);
        LocalDate from;
        LocalDate to;
        switch (filterId) {
            case 1:
                from = to = today;
                break;
            case 2:
                from = to = today.minusDays(1);
                break;
            case 3:
                from = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                to = from.plusDays(6);
                break;
            case 4:
                from = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(1);
                to = from.plusDays(6);
                break;
            case 5:
                from = today.withDayOfMonth(1);
                to = from.plusMonths(1).minusDays(1);
                break;
            case 6:
                from = today.withDayOfMonth(1).minusMonths(1);
                to = from.plusMonths(1).minusDays(1);
                break;
            case 7:
                from = today.withDayOfYear(1);
                to = from.plusYears(1).minusDays(1);
                break;
            case 8:
                from = today.withDayOfYear(1).minusYears(1);
                to = from.plusYears(1).minusDays(1);
                break;
            default:
                throw new IllegalArgumentException("No predefined date filter " + filterId);
        }
        return new long[]{from.atStartOfDay(zone).toInstant().toEpochMilli(), to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1};
    }

    /** The millis of a date typed as yyyy-MM-dd (or millis), at the start or the end of the day. */
    public long parseDate(String date, boolean endOfDay, Long userId) {
        if (date.trim().matches("\\d{9,}")) {
            return Long.parseLong(date.trim());
        }
        ZoneId zone = getUserZone(userId);
        LocalDate day = LocalDate.parse(date.trim());
        return endOfDay ? day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1 : day.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /** The user's time zone, else the server's. */
    public ZoneId getUserZone(Long userId) {
        String zone = ResourcesUtil.getInstance().getUserTimeZone(userId);
        return zone == null ? ZoneId.systemDefault() : ZoneId.of(zone);
    }

    /** Puts the current range of each predefined date filter ({FROM_DATE:id}, {TO_DATE:id}) into the query. */
    public String replaceDate(String query, ReportUtil rutil, Long userId) {
        if (query == null) {
            return null;
        }
        Matcher m = DATE_PLACEHOLDER.matcher(query);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            long[] range = rutil.getPredefinedDateRange(Integer.parseInt(m.group(2)), userId);
            m.appendReplacement(sb, String.valueOf("FROM".equals(m.group(1)) ? range[0] : range[1]));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The query as shown to the user: a decrypted column shows as the column, without the key. */
    public String replaceEncryptionMethods(String query) {
        return query == null ? null : query.replaceAll("(?i)pgp_sym_decrypt\\(\\s*([^,()]+?)\\s*,\\s*'[^']*'\\s*\\)", "$1");
    }

    /** Expression text that shows a date cell in the format, in the current user's time zone. */
    public String getExpressionTextTimeZoneBased(String value, String defaultNullValue, String dateFormat) {
        return value + " == null ? \"" + escapeJava(defaultNullValue) + "\" : com.adventnet.servicedesk.reports.utils.ReportUtil.formatDate(" + value + ", \""
                + escapeJava(dateFormat) + "\", \"" + getUserZone(ServiceDeskUtil.getInstance().getUserId()).getId() + "\")";
    }

    /** Text put between the quotes of a Java string literal. */
    public static String escapeJava(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }

    /** A date cell's text: the value is millis or a date. */
    public static String formatDate(Object value, String dateFormat, String timeZone) {
        Date date = value instanceof Date ? (Date) value : value instanceof Number ? new Date(((Number) value).longValue()) : null;
        if (date == null) {
            return String.valueOf(value);
        }
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(date);
    }

    /** A size in bytes as text: "512 b", "1.5 KB", "2 MB", ... */
    public static String convert(long bytes) {
        String[] units = {"b", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("#.##").format(size) + " " + units[unit];
    }

    // ---- scheduled reports: the running flag, mail, zips and folders

    /** True while a scheduled report (or a mailed export) runs; the others wait for it. */
    private static volatile boolean scheduleReportRunning;

    public boolean getScheduleReportRunningStatus() {
        return scheduleReportRunning;
    }

    public void setScheduleReportRunningStatus(boolean running) {
        scheduleReportRunning = running;
    }

    /** "true" when mailed and stored reports go in password zips (GlobalConfig Scheduled_Reports / File_Protection). */
    public String isFileProtectionRequired() throws DataAccessException {
        return String.valueOf(Boolean.parseBoolean(ReportDataUtil.getInstance().getReportConfigParamValue("Scheduled_Reports", "File_Protection")));
    }

    /** The password of the user's report zips (ReportFilePassword), that of recipients without a login for null; null when none is set. */
    public String getPasswordForUserId(Long userId) throws DataAccessException {
        return (String) DataAccessUtil.getInstance().get("ReportFilePassword", new Criteria(Column.getColumn("ReportFilePassword", "USERID"), userId, QueryConstants.EQUAL))
                .getFirstValue("ReportFilePassword", "PASSWORD");
    }

    /** The report in a zip (AES) under the password, as report.<format>. */
    public ByteArrayOutputStream zipTheStream(ByteArrayOutputStream report, String password, String format) throws IOException {
        return zipMultipleReports(new ArrayList<>(List.of("report")), new ArrayList<>(List.of(report)), password, format);
    }

    /** The reports in one zip (AES) under the password, each as its title.<format> (INLINEHTML as html). */
    public ByteArrayOutputStream zipMultipleReports(ArrayList<String> titles, ArrayList<ByteArrayOutputStream> reports, String password, String format) throws IOException {
        String ext = "INLINEHTML".equalsIgnoreCase(format) ? "html" : format.toLowerCase(Locale.ROOT);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip, password.toCharArray())) {
            for (int i = 0; i < reports.size(); i++) {
                ZipParameters entry = new ZipParameters();
                entry.setEncryptFiles(true);
                entry.setEncryptionMethod(EncryptionMethod.AES);
                entry.setFileNameInZip(titles.get(i) + "." + ext);
                out.putNextEntry(entry);
                reports.get(i).writeTo(out);
                out.closeEntry();
            }
        }
        return zip;
    }

    /** The HTML reports one after another under their titles, as a mail's body holds them. */
    public ByteArrayOutputStream inlineHtmlContent(ArrayList<String> titles, ArrayList<ByteArrayOutputStream> reports) throws Exception {
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        for (int i = 0; i < reports.size(); i++) {
            Matcher body = HTML_BODY.matcher(reports.get(i).toString("UTF-8"));
            html.write(("<h3>" + XSSEncoder.getInstance().encodeHTML(titles.get(i)) + "</h3>" + (body.find() ? body.group(1) : reports.get(i).toString("UTF-8")) + "<br>").getBytes(StandardCharsets.UTF_8));
        }
        return html;
    }

    private static final Pattern HTML_BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Mails the reports as attachments (title.ext; a zip as one file) through the outgoing mail
     * server; a text/html message's line breaks become &lt;br&gt;.
     */
    public void sendMailNotification(String to, String cc, String bcc, String subject, String message, String contentType, ArrayList<String> titles, ArrayList<ByteArrayOutputStream> reports, String ext) throws Exception {
        OutgoingMailBuilder mail = new OutgoingMailBuilder().setToAddress(to).setCcAddress(cc).setBccAddress(bcc).setTitle(subject).setContentType(contentType)
                .setDescription("text/html".equals(contentType) ? message.replaceAll("\r?\n", "<br>") : message);
        for (int i = 0; i < reports.size(); i++) {
            mail.addAttachment(titles.get(i) + "." + ext, reports.get(i).toByteArray());
        }
        NotificationFactory.getInstance().sendMail(mail.build());
    }

    /** Whether reports carry the organisation's logo (report setting ORGLOGO). */
    public boolean isOrgLogoEnabled() throws DataAccessException {
        return "true".equals(getCustomSettings().get("ORGLOGO"));
    }

    /** True when the folder, or the folder of the file, exists and the program may write there. */
    public boolean isPathAccessible(String path) {
        File file = new File(path);
        File folder = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
        return folder != null && folder.isDirectory() && folder.canWrite() && (!file.isFile() || file.canWrite());
    }
}
