/*
 * Keeps one user's report definition as JSON and the report last filled from it, and turns the one
 * into the other. getQuery builds SQL over the module's tables from the definition, the generate
 * methods apply the load limits and call fill, and fill compiles a design from getDesign to a
 * per-user file and fills it. The filled JasperPrint and the unpaged refill closure are shared
 * state, read later by getPage, getPageHtml and export, so a report must be generated before it is
 * paged or exported. Per-user properties kept in ReportUtil under userId-prefixed keys (_reportId,
 * _moduleID, _helpdesk_report_query and others) link these calls to the designer's other callers.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil.Operation;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.sdpswissql.QueryTransformer;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextElement;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.TextAdjustEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's report designer. It holds the definition of the report the user works on and the
 * report last filled for the user, shown a page at a time.
 *
 * The definition (saved as CustomReport_Details.REPORT_CONFIG, and the previousConfig of the API
 * path) is JSON: reportId (-1 until saved), reportTypeId (1 tabular, 2 query, 3 matrix), moduleId,
 * title, columns (ReportColumnDetails ids or API field names), criteria ([{column, operator
 * (ReportCriteria id), value}]), matchAll, dateFilter ({column, type "predefined"|"custom", filter,
 * from, to}), sortColumn, sortOrder, query (a query report's SQL), columnWidths, groupByColumn (the
 * column a tabular report's rows are grouped by) and summaryColumns (the number columns totalled
 * per group and for the report; a report with them is saved as a summary report, type 5).
 *
 * A report is a JasperReports design made from its columns with DefaultReportCustomizer's cell
 * expressions, compiled to reports/userId/reportId_singlePage.jasper under the program's root,
 * filled through ReportStabilityUtil (which caps the rows and the users running reports).
 */
public class CoreReportDesigner {

    /**
     * Matches the $P{name} placeholders that parameter writes into the SQL. executeReportQuery
     * uses it to replace them with JDBC "?" marks and to collect their values in the order they
     * appear.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\$P\\{(\\w+)\\}");
    /**
     * Blank space in points on each side of the page. The page width is the sum of the column
     * widths plus two margins, so columns of 120 and 160 give a page 320 wide.
     */
    private static final int MARGIN = 20;

    /**
     * Prefix of every per-user property key this class reads or writes, and the directory name of
     * the compiled report file.
     */
    protected final Long userId;
    /**
     * The definition being worked on. setConfig and loadReport replace it, and getQuery and
     * generateSQLReport change it in place, so callers holding the object from getConfig see those
     * changes.
     */
    private JSONObject config = new JSONObject();
    /**
     * Stays null until a fill succeeds. A failed fill throws before this is assigned, so the
     * earlier report stays available for paging and export.
     */
    private JasperPrint jasperPrint;
    /** Fills the last report again without page breaks, for the files of rows (CSV, Excel). */
    private Callable<JasperPrint> unpaged;
    /** The tabular report being filled: the column its rows are grouped by (or null) and the ids of the columns totalled. */
    private ColumnData groupColumn;
    /**
     * Empty outside a tabular fill, so matrix, query and audit designs get no totals bands.
     * getDesign compares these ids with ColumnData.COLUMN_ID.
     */
    private Set<String> summaryIds = Set.of();
    /**
     * When true, a date in the displayed SQL is written as formatted text, and date cells use the
     * user's own date format instead of the DATEFORMAT setting.
     */
    private boolean retainDateFormat;
    private String reportTitle;
    private String reportName;
    private String reportDesc;
    private Long folderId;
    private String reportVisibility;

    /**
     * A new designer starts with an empty definition, so getReportId returns null and a fill
     * compiles to -1_singlePage.jasper until a report is loaded or saved.
     */
    public CoreReportDesigner(Long userId) {
        this.userId = userId;
    }

    /**
     * Returns the live object, not a copy; CIHistoryReportUtil edits columns, criteria and the
     * date filter through it.
     */
    public JSONObject getConfig() {
        return config;
    }

    /**
     * Keeps the given object itself and takes reportTitle from its "title", or null when that key
     * is missing.
     */
    public void setConfig(JSONObject config) {
        this.config = config;
        this.reportTitle = config.optString("title", null);
        // the date format of show_query's display is not the next report's
        this.retainDateFormat = false;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    /**
     * Sets the field and the definition together so that saveReport and getSavedConfig agree on
     * the title.
     */
    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
        config.put("title", reportTitle);
    }

    /** The report's type in the user's properties (_reportType), e.g. "Tabular Reports". */
    public void setReportType(String reportType) {
        // Stored as the user's _reportType property; generateReport sets it only after a fill and
        // its output have succeeded.
        ReportUtil.getInstance().setUserReportProperties(userId + "_reportType", reportType);
    }

    public void setRetainDateFormat(boolean retainDateFormat) {
        this.retainDateFormat = retainDateFormat;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportDesc(String reportDesc) {
        this.reportDesc = reportDesc;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public Long getFolderId() {
        return folderId;
    }

    /** "true", "on" or "public" makes the saved report public. */
    public void setReportVisibility(String reportVisibility) {
        this.reportVisibility = reportVisibility;
    }

    public Long getReportId() {
        // A missing reportId and -1 are treated alike: both mean the definition has not been
        // saved, and the method returns null.
        long id = config.optLong("reportId", -1);
        return id == -1 ? null : id;
    }

    /**
     * The saved report that a report built now is saved over: _reportId while a saved report is
     * edited (_editedReport); else none, and _reportId is dropped.
     */
    public Long getEditedReportId() {
        // Has a side effect: unless _editedReport is TRUE, _reportId is removed. After such a
        // call, the next saveReport creates a new row instead of updating the old one.
        ReportUtil rutil = ReportUtil.getInstance();
        if (!Boolean.TRUE.equals(rutil.getUserReportProperties(userId + "_editedReport"))) {
            rutil.removeUserProperty(userId + "_reportId");
        }
        return (Long) rutil.getUserReportProperties(userId + "_reportId");
    }

    // ---- saved reports

    /** Takes the saved report's definition; its row of ReportDataUtil.getReports(). */
    public RowMap loadReport(Long reportId) throws Exception {
        // The report is looked up in ReportDataUtil's map of saved reports; an unknown id throws
        // before any state is changed.
        RowMap report = ReportDataUtil.getInstance().getReports().get(reportId);
        if (report == null) {
            throw new ReportException("No report " + reportId, null);
        }
        // setConfig runs first so that reportTitle comes from the saved definition, which is then
        // stored as _reportTitle below.
        setConfig(getSavedConfig(report));
        reportName = report.getString("REPORT_NAME");
        reportDesc = report.getString("DESCRIPTION");
        folderId = report.getLong("FOLDERID");
        reportVisibility = report.getString("IS_PUBLIC");
        ReportUtil rutil = ReportUtil.getInstance();
        // These properties make a later saveReport update this row, and let getQuery fall back to
        // this module when the definition has no numeric moduleId.
        rutil.setUserReportProperties(userId + "_reportId", reportId);
        rutil.setUserReportProperties(userId + "_moduleID", report.getLong("MODULE_ID"));
        rutil.setUserReportProperties(userId + "_reportTitle", reportTitle);
        return report;
    }

    /** The definition of a saved report, from its row of ReportDataUtil.getReports(). */
    public static JSONObject getSavedConfig(RowMap report) {
        // The JSON of REPORT_CONFIG is the base. The row's own columns then override it, so the
        // id, type, module and title always match the table even when the JSON is older.
        JSONObject saved = report.get("REPORT_CONFIG") == null ? new JSONObject() : new JSONObject(report.getString("REPORT_CONFIG"));
        saved.put("reportId", report.getLong("REPORTID"));
        saved.put("reportTypeId", report.getLong("REPORTTYPE_ID"));
        // A null module is stored as JSONObject.NULL, so the key is present but fails getQuery's
        // instanceof Number test, and the _moduleID property is used instead.
        saved.put("moduleId", report.get("MODULE_ID") == null ? JSONObject.NULL : report.get("MODULE_ID"));
        // A report saved without a title shows its name; getSavedConfig and saveReport fall back
        // the same way.
        saved.put("title", report.getString("REPORT_TITLE") == null ? report.getString("REPORT_NAME") : report.getString("REPORT_TITLE"));
        if (report.get("REPORT_QUERY") != null) {
            // The query key is left out for reports without SQL, which keeps optString("query",
            // null) null for them.
            saved.put("query", report.getString("REPORT_QUERY"));
        }
        return saved;
    }

    /**
     * Saves the definition with the name, description, folder and visibility set: a new
     * CustomReport_Details row, or the report of _reportId updated. _reportId is then the saved
     * report's id, and the edit of a saved report (_editedReport) ends.
     */
    public DataObject saveReport(HttpServletRequest req) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        // _reportId decides between insert and update. getEditedReportId and loadReport keep it in
        // step with the report being edited.
        Long reportId = (Long) rutil.getUserReportProperties(userId + "_reportId");
        DataObject dataObject = reportId == null ? DataAccessUtil.getInstance().constructDataObject()
                : DataAccessUtil.getInstance().get("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL));
        Row row = dataObject.getFirstRow("CustomReport_Details");
        // An id whose row no longer exists also comes out as new, so the definition is stored as a
        // fresh row instead of failing.
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("CustomReport_Details");
            row.set("OWNERID", userId);
            row.set("CREATEDTIME", System.currentTimeMillis());
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        // The check runs after the row is attached to the data object but before any write, so a
        // missing name or folder stores nothing.
        if (reportName == null || reportName.trim().isEmpty() || folderId == null) {
            throw new ReportException(ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId)).getString("sdp.reports.nameAndFolderNeeded"), ReportException.ERRORCODE_UNABLE_TO_SAVE_REPORT);
        }
        row.set("REPORT_NAME", reportName.trim());
        // A blank or missing title is saved as the trimmed name, e.g. name " Open calls " with no
        // title gives title "Open calls".
        row.set("REPORT_TITLE", reportTitle == null || reportTitle.trim().isEmpty() ? reportName.trim() : reportTitle);
        row.set("DESCRIPTION", reportDesc);
        row.set("FOLDERID", folderId);
        // A null visibility counts as public. Any other text than the three accepted words, such
        // as "false" or "private", saves the report as private.
        row.set("IS_PUBLIC", reportVisibility == null || "true".equalsIgnoreCase(reportVisibility) || "on".equalsIgnoreCase(reportVisibility) || "public".equalsIgnoreCase(reportVisibility));
        // Matches the moduleId test in getQuery: a JSONObject.NULL or missing module saves
        // MODULE_ID as null.
        row.set("MODULE_ID", config.opt("moduleId") instanceof Number ? config.getLong("moduleId") : null);
        row.set("REPORTTYPE_ID", config.optLong("reportTypeId", 1));
        row.set("REPORT_QUERY", config.optString("query", null));
        // The definition is copied through its JSON text so removing reportId does not touch the
        // live config. The id lives in the REPORTID column, and getSavedConfig adds it back on
        // load.
        JSONObject saved = new JSONObject(config.toString());
        saved.remove("reportId");
        row.set("REPORT_CONFIG", saved.toString());
        if (isNew) {
            DataAccessUtil.getInstance().add(dataObject);
        } else {
            DataAccessUtil.getInstance().update(dataObject);
        }
        // The id is read from the row after the write and becomes both the definition's reportId
        // and _reportId, so saving again updates this same row.
        Long savedId = row.getLong("REPORTID");
        config.put("reportId", savedId);
        rutil.setUserReportProperties(userId + "_reportId", savedId);
        // Once saved, the report is no longer being edited, so the next getEditedReportId call
        // drops _reportId unless an edit starts again.
        rutil.removeUserProperty(userId + "_editedReport");
        return dataObject;
    }

    /** Takes a saved query report (or a new one for -1): its SQL goes to _helpdesk_report_query. */
    public void editQReport(Long reportId, Locale locale) throws Exception {
        // Null and -1 both start a new query report. The old _helpdesk_report_query is dropped so
        // generateSQLReport cannot run SQL left over from the previous report.
        if (reportId == null || reportId == -1L) {
            setConfig(new JSONObject().put("reportId", -1).put("reportTypeId", 2));
            ReportUtil.getInstance().removeUserProperty(userId + "_helpdesk_report_query");
            return;
        }
        loadReport(reportId);
        // A saved report without SQL puts "" in the property; generateSQLReport then refuses it as
        // an empty query.
        ReportUtil.getInstance().setUserReportProperties(userId + "_helpdesk_report_query", config.optString("query", ""));
    }

    /** Takes the saved report again when another one is asked for; keeps the definition otherwise. */
    public void fetchAllData(Long reportId, Locale locale, HttpServletRequest req) throws Exception {
        // Reloading only for a different id keeps the unsaved changes to the current definition; a
        // null id leaves everything as it is.
        if (reportId != null && !reportId.equals(getReportId())) {
            loadReport(reportId);
        }
    }

    // ---- the report's SQL

    /**
     * The SQL of the definition over the module's tables: "report_query" (the SQL, with $P{pN}
     * parameters, or the values written in when forDisplay), "params" (name to value) and
     * "columns" (ColumnData, their ids in COLUMN_ID). countQuery adds a count of the rows (per
     * group of the columns with groupByColumns); a predefined date filter shows as
     * {FROM_DATE:id} and {TO_DATE:id} when forDisplay.
     */
    public HashMap<String, Object> getQuery(Locale locale, boolean countQuery, boolean groupByColumns, boolean withoutSort, boolean withCriteria, boolean forDisplay) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        // A numeric moduleId in the definition wins; otherwise the user's _moduleID property is
        // used. If neither gives a module row, the method throws.
        Long moduleId = config.opt("moduleId") instanceof Number ? config.getLong("moduleId") : (Long) rutil.getUserReportProperties(userId + "_moduleID");
        Row module = moduleId == null ? null : rutil.getModuleRow(moduleId);
        if (module == null) {
            throw new ReportException("No report module " + moduleId, null);
        }
        // Writing the module back lets generateReport read config.getLong("moduleId") right after
        // this call.
        config.put("moduleId", moduleId);
        DataObject moduleColumns = rutil.getAvailableModuleDisplayColumns(moduleId, locale);
        List<ColumnData> columns = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        JSONArray chosen = config.optJSONArray("columns");
        // Each chosen column is aliased by its place: with columns ["305", "status"] the select
        // list is table.col AS c0, table.col AS c1, and the design's fields c0 and c1 read those
        // columns by place.
        for (int i = 0; chosen != null && i < chosen.length(); i++) {
            Row column = findColumn(moduleColumns, chosen.getString(i));
            ColumnData cd = new ColumnData();
            cd.COLUMN_INDEX = i;
            cd.COLUMN_ID = column.getString("COLUMN_ID");
            cd.COLUMN_NAME = column.getString("COLUMN_NAME");
            cd.DISPLAY_NAME = column.getString("DISPLAY_NAME");
            cd.DATA_TYPE = column.getString("DATA_TYPE");
            cd.display_type = column.getString("DISPLAY_TYPE");
            columns.add(cd);
            select.append(i == 0 ? "" : ", ").append(columnSQL(column)).append(" AS c").append(i);
        }
        if (countQuery) {
            // The count is always the last select item, named after the column count: with two
            // columns it is COUNT(*) AS c2. fillMatrix reads it as the last value of each row.
            // With no columns the SQL selects only COUNT(*) AS c0.
            select.append(columns.isEmpty() ? "" : ", ").append("COUNT(*) AS c").append(columns.size());
        } else if (columns.isEmpty()) {
            throw new ReportException(ResourcesUtil.getInstance().getResourceBundle(locale).getString("sdp.reports.noColumns"), null);
        }
        // A count query never gets a group column. Otherwise the group column is selected after
        // the chosen ones as c<size>, which is the index columnData gives it for getDesign's extra
        // field.
        Row group = countQuery || config.optString("groupByColumn", "").isEmpty() ? null : findColumn(moduleColumns, config.optString("groupByColumn"));
        if (group != null) {
            select.append(", ").append(columnSQL(group)).append(" AS c").append(columns.size());
        }
        String base = module.getString("BASE_TABLE");
        // The base table is joined by LEFT JOIN to each table listed for the module in
        // Report_ModuleTables on base.BASE_COLUMN = table.REF_COLUMN, so base rows without a match
        // still appear, with nulls.
        StringBuilder sql = new StringBuilder("SELECT ").append(select).append(" FROM ").append(ReportUtil.quote(base));
        DataObject joins = DataAccessUtil.getInstance().get("Report_ModuleTables", new Criteria(Column.getColumn("Report_ModuleTables", "MODULEID"), moduleId, QueryConstants.EQUAL));
        for (Iterator<Row> it = joins.getRows("Report_ModuleTables"); it.hasNext(); ) {
            Row join = it.next();
            String table = ReportUtil.quote(join.getString("TABLE_NAME"));
            sql.append(" LEFT JOIN ").append(table).append(" ON ").append(ReportUtil.quote(base)).append('.').append(ReportUtil.quote(join.getString("BASE_COLUMN")))
                    .append(" = ").append(table).append('.').append(ReportUtil.quote(join.getString("REF_COLUMN")));
        }
        // Parameters are named p0, p1 and so on from the map's size. The insertion order keeps the
        // names in the order they were written, and getDesign declares them in that order.
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        if (withCriteria) {
            String where = getWhereClause(moduleColumns, params, forDisplay);
            if (!where.isEmpty()) {
                sql.append(" WHERE ").append(where);
            }
        }
        // Groups by select positions 1 to n, the chosen columns without the count: two columns
        // give GROUP BY 1, 2.
        if (countQuery && groupByColumns && !columns.isEmpty()) {
            sql.append(" GROUP BY ");
            for (int i = 1; i <= columns.size(); i++) {
                sql.append(i == 1 ? "" : ", ").append(i);
            }
        }
        // Sorting on the group column first keeps each group's rows together. A JasperReports
        // group starts a new group whenever its expression's value changes, so unsorted rows would
        // repeat groups.
        if (group != null) {
            sql.append(" ORDER BY ").append(columnSQL(group));
        }
        // The sort column is ignored for count queries and when withoutSort is set. With a group
        // it becomes the second sort key. A sortOrder of "desc" in any case sorts descending, and
        // anything else ascending.
        if (!withoutSort && !countQuery && config.optString("sortColumn", null) != null) {
            sql.append(group == null ? " ORDER BY " : ", ").append(columnSQL(findColumn(moduleColumns, config.getString("sortColumn")))).append("desc".equalsIgnoreCase(config.optString("sortOrder")) ? " DESC" : " ASC");
        }
        HashMap<String, Object> query = new HashMap<>();
        query.put("report_query", sql.toString());
        query.put("params", params);
        query.put("columns", columns);
        query.put("group", group == null ? null : columnData(columns.size(), group.getString("DISPLAY_NAME"), group.getString("DATA_TYPE")));
        Set<String> summaries = new HashSet<>();
        JSONArray summaryColumns = config.optJSONArray("summaryColumns");
        for (int i = 0; summaryColumns != null && i < summaryColumns.length(); i++) {
            // Summary columns may be given by id or by API field; each is stored as its COLUMN_ID
            // so getDesign can match it against ColumnData ids. An unknown one throws.
            summaries.add(findColumn(moduleColumns, summaryColumns.get(i).toString()).getString("COLUMN_ID"));
        }
        query.put("summaries", summaries);
        return query;
    }

    private static Row findColumn(DataObject moduleColumns, String column) throws Exception {
        // Text made only of digits is looked up as a COLUMN_ID, and anything else as an API_FIELD:
        // "305" finds column 305, "status" finds the column whose API field is status.
        String field = column.matches("\\d+") ? "COLUMN_ID" : "API_FIELD";
        Row row = moduleColumns.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", field), column.matches("\\d+") ? (Object) Long.valueOf(column) : column, QueryConstants.EQUAL));
        if (row == null) {
            throw new ReportException("The module has no report column " + column, null);
        }
        return row;
    }

    private static String columnSQL(Row column) {
        // Both names are quoted with ReportUtil.quote and joined as table.column; every reference
        // to a column in the SQL goes through this.
        return ReportUtil.quote(column.getString("TABLE_NAME")) + "." + ReportUtil.quote(column.getString("COLUMN_NAME"));
    }

    /** The criteria joined by AND (OR when matchAll is false), and the date filter. */
    private String getWhereClause(DataObject moduleColumns, Map<String, Object> params, boolean forDisplay) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        List<String> parts = new ArrayList<>();
        JSONArray criteria = config.optJSONArray("criteria");
        for (int i = 0; criteria != null && i < criteria.length(); i++) {
            JSONObject criterion = criteria.getJSONObject(i);
            Row column = findColumn(moduleColumns, criterion.get("column").toString());
            // The operator is a ReportCriteria row named by its id. Its OPERATOR text goes
            // straight into the SQL, and for LIKE operators its VALUE_PATTERN shapes the value.
            Row operator = DataAccessUtil.getInstance().get("ReportCriteria", new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_ID"), Long.valueOf(criterion.get("operator").toString()), QueryConstants.EQUAL)).getFirstRow("ReportCriteria");
            if (operator == null) {
                throw new ReportException("No criteria operator " + criterion.get("operator"), null);
            }
            String op = operator.getString("OPERATOR");
            String text = criterion.optString("value", "");
            Object value;
            if (op.contains("LIKE")) {
                // Backslash is escaped first, so the escapes added for % and _ are not doubled.
                // For example, text 50% becomes 50\%, and a pattern %{0}% then gives %50\%%.
                value = operator.getString("VALUE_PATTERN").replace("{0}", text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"));
            } else {
                // Other operators get a typed value. For operators starting with "<" a date is
                // taken at the end of its day, so "<" or "<=" on a date also covers that whole
                // day.
                value = toColumnValue(column.getString("DATA_TYPE"), text, op.startsWith("<"));
            }
            parts.add(columnSQL(column) + " " + op + " " + parameter(params, value, forDisplay));
        }
        // matchAll defaults to true. With OR the criteria are bracketed below before the date
        // range is ANDed on, so the range applies to every match.
        String where = String.join(config.optBoolean("matchAll", true) ? " AND " : " OR ", parts);
        JSONObject dateFilter = config.optJSONObject("dateFilter");
        // A filter without a column adds nothing. CIHistoryReportUtil puts its time column into
        // filters that lack one.
        if (dateFilter != null && dateFilter.has("column")) {
            String column = columnSQL(findColumn(moduleColumns, dateFilter.get("column").toString()));
            String from;
            String to;
            if ("predefined".equals(dateFilter.optString("type"))) {
                // A predefined filter number is turned into a from and to range by ReportUtil. The
                // display SQL shows {FROM_DATE:n} and {TO_DATE:n} in place of the computed times.
                int filter = Integer.parseInt(dateFilter.get("filter").toString());
                long[] range = rutil.getPredefinedDateRange(filter, userId);
                from = forDisplay ? "{FROM_DATE:" + filter + "}" : parameter(params, range[0], false);
                to = forDisplay ? "{TO_DATE:" + filter + "}" : parameter(params, range[1], false);
            } else {
                // A custom range starts at the from date and runs to the end of the to date's day.
                from = parameter(params, dateValue(dateFilter.getString("from"), false, forDisplay), forDisplay);
                to = parameter(params, dateValue(dateFilter.getString("to"), true, forDisplay), forDisplay);
            }
            // Both ends are inclusive, so a row stamped exactly at either end is kept.
            String range = column + " >= " + from + " AND " + column + " <= " + to;
            where = where.isEmpty() ? range : "(" + where + ") AND " + range;
        }
        return where;
    }

    private Object dateValue(String date, boolean endOfDay, boolean forDisplay) {
        // Returns millis, or, for display with retainDateFormat, the time written as yyyy-MM-dd
        // HH:mm:ss in the user's zone.
        long millis = ReportUtil.getInstance().parseDate(date, endOfDay, userId);
        return forDisplay && retainDateFormat ? ReportUtil.formatDate(millis, "yyyy-MM-dd HH:mm:ss", ReportUtil.getInstance().getUserZone(userId).getId()) : millis;
    }

    /** The value typed for a column of the type (dates as millis; up to the day's end for "<"). */
    private Object toColumnValue(String dataType, String text, boolean endOfDay) {
        // Number types parse the trimmed text, so non-numeric text throws NumberFormatException
        // out of getQuery. Boolean.valueOf gives false for anything but "true" in any case.
        // Unknown types keep the text as it is.
        switch (dataType) {
            case "java.lang.Long":
                return Long.valueOf(text.trim());
            case "java.lang.Integer":
                return Integer.valueOf(text.trim());
            case "java.lang.Double":
                return Double.valueOf(text.trim());
            case "java.lang.Boolean":
                return Boolean.valueOf(text.trim());
            case "java.util.Date":
                return ReportUtil.getInstance().parseDate(text, endOfDay, userId);
            default:
                return text;
        }
    }

    /** A parameter of the report's SQL ($P{pN}), or the value as an SQL literal for display. */
    private static String parameter(Map<String, Object> params, Object value, boolean forDisplay) {
        if (forDisplay) {
            // Display values are not added to params. Numbers and booleans are written bare, and
            // others are quoted with inner quotes doubled: O'Neil becomes 'O''Neil'.
            return value instanceof Number || value instanceof Boolean ? value.toString() : "'" + value.toString().replace("'", "''") + "'";
        }
        // The name comes from the map's current size, so the first value is p0 and the next p1.
        // The names stay unique because this is the only place that adds to params.
        String name = "p" + params.size();
        params.put(name, value);
        return "$P{" + name + "}";
    }

    // ---- running reports

    /**
     * Runs the definition (a tabular, query or matrix report), keeps the filled report, and
     * returns it as the generator properties ask: the file of report_type (pdf, xls, csv, html),
     * every page (EXPORT_ALL_PAGES) or the first page as HTML.
     */
    public ByteArrayOutputStream generateReport(HttpServletRequest req, Properties prop) throws Exception {
        // A definition without a type runs as tabular. Types 3 and 4 run as matrix, and type 2 as
        // a query report.
        int type = config.optInt("reportTypeId", 1);
        if (type == 2) {
            if (config.has("query")) {
                // A request of null makes generateSQLReport skip the query parameter and take this
                // property, so the definition's own SQL runs.
                ReportUtil.getInstance().setUserReportProperties(userId + "_helpdesk_report_query", config.getString("query"));
            }
            return generateSQLReport(null, reportTitle, true, prop);
        }
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        ReportUtil rutil = ReportUtil.getInstance();
        boolean matrix = type == 3 || type == 4;
        // Matrix reports ask for a count query grouped by their columns; tabular ones get the full
        // rows with the group column and sorting.
        HashMap<String, Object> query = getQuery(locale, matrix, matrix, false, true, false);
        rutil.setUserReportProperties(userId + "_query", query.get("report_query"));
        rutil.setUserReportProperties(userId + "_moduleID", config.getLong("moduleId"));
        ReportStabilityUtil rsu = ReportStabilityUtil.getInstance();
        // The SQL that actually runs is the one returned here. The try right after makes sure
        // endReportOperation ends this operation for the user even when a fill throws.
        String sql = rsu.applyReportStabilityRestriction(userId, matrix ? Operation.GENERATE_MATRIX_REPORT : Operation.GENERATE_TABULAR_REPORT, isScheduled(prop));
        try {
            Map<String, Object> params = (Map<String, Object>) query.get("params");
            List<ColumnData> columns = (List<ColumnData>) query.get("columns");
            if (matrix) {
                fillMatrix(sql, params, columns, locale);
            } else {
                // The group and summary ids are set only for this fill and reset in the finally,
                // so a later matrix, query or audit design never gets groups or totals from this
                // run.
                groupColumn = (ColumnData) query.get("group");
                summaryIds = (Set<String>) query.get("summaries");
                try {
                    fill(reportTitle, sql, params, columns, null);
                } finally {
                    groupColumn = null;
                    summaryIds = Set.of();
                }
            }
        } finally {
            rsu.endReportOperation(userId);
        }
        // Reached only after a successful fill, so a failed run leaves the earlier report type in
        // place.
        setReportType(matrix ? "Matrix Reports" : "Tabular Reports");
        return output(prop);
    }

    /**
     * Runs a query report: the SQL typed (the query parameter), else _helpdesk_report_query, else
     * the saved report of reportId, with old table and column names rewritten (QueryTransformer);
     * returns it as generateReport does. _qreport_query is then the SQL as typed.
     */
    public ByteArrayOutputStream generateSQLReport(HttpServletRequest req, String title, boolean showTitle, Properties prop) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        String query = req == null ? null : req.getParameter("query");
        // A typed query while no saved report is being edited starts a fresh definition. Note that
        // getEditedReportId also drops _reportId in that case.
        if (query != null && getEditedReportId() == null) {
            // a query typed afresh is a new report; a saved one being edited keeps its definition
            setConfig(new JSONObject().put("reportId", -1));
        }
        if (query == null) {
            query = (String) rutil.getUserReportProperties(userId + "_helpdesk_report_query");
        }
        // The saved report is loaded only when nothing was typed and no query is held in the
        // user's properties.
        if (query == null && prop.getProperty("reportId") != null) {
            loadReport(Long.valueOf(prop.getProperty("reportId")));
            query = config.optString("query", null);
        }
        if (query == null || query.trim().isEmpty()) {
            throw new ReportException(ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId)).getString("sdp.reports.noQuery"), null);
        }
        // The definition is marked as a query report with this SQL, so a later saveReport stores
        // it as type 2 with REPORT_QUERY set.
        config.put("query", query).put("reportTypeId", 2);
        rutil.setUserReportProperties(userId + "_qreport_query", query);
        // The title replaces reportTitle even when it is null; showTitle only decides whether the
        // design gets a title band.
        reportTitle = title;
        ReportStabilityUtil rsu = ReportStabilityUtil.getInstance();
        // the load limits read and cap the SQL that runs: the one with the old table and column names rewritten
        rutil.setUserReportProperties(userId + "_helpdesk_report_query", QueryTransformer.getTransformedQuery(query));
        String sql;
        try {
            sql = rsu.applyReportStabilityRestriction(userId, Operation.GENERATE_QUERY_REPORT, isScheduled(prop));
        } finally {
            // Restored in the finally, so the property keeps the SQL as the user typed it even
            // when the restriction throws.
            rutil.setUserReportProperties(userId + "_helpdesk_report_query", query);
        }
        try {
            // The result columns come from the SQL that runs. There are no $P parameters, so the
            // parameter map is empty.
            fill(showTitle ? title : null, sql, new HashMap<>(), ReportUtil.getSQLColumns(sql), null);
        } finally {
            rsu.endReportOperation(userId);
        }
        return output(prop);
    }

    /**
     * Fills the design of the columns from the rows (values by field c0, c1, ... in column
     * order), keeps the filled report and returns it as generateReport does; for the audit reports.
     */
    public ByteArrayOutputStream generateReport(String title, List<ColumnData> columns, List<Map<String, ?>> rows, Properties prop) throws Exception {
        // With a data source, fill uses no SQL and opens no connection. The row maps must use the
        // keys c0, c1 and so on, matching the design's fields.
        fill(title, null, new HashMap<>(), columns, new JRMapCollectionDataSource(rows));
        return output(prop);
    }

    private static boolean isScheduled(Properties prop) {
        // Reports run from the scheduled export are passed to the load limits as scheduled; every
        // other module value counts as interactive.
        return "schedule_export".equals(prop.getProperty("module"));
    }

    /** Counts of the rows per value of the first column (rows) and of the second (columns), with totals. */
    private void fillMatrix(String sql, Map<String, Object> params, List<ColumnData> columns, Locale locale) throws Exception {
        // Row values keep the order they first appear in the sorted result, while column headings
        // are sorted by text through the TreeSet.
        Map<String, Map<String, Long>> counts = new LinkedHashMap<>();
        TreeSet<String> headings = new TreeSet<>();
        // Null values in either column fall under the REPLACENULLAS text, which is "-" by default.
        String nullText = ReportUtil.getInstance().getCustomSettings().getOrDefault("REPLACENULLAS", "-");
        for (Object[] row : executeReportQuery(sql, params)) {
            String rowValue = row[0] == null ? nullText : row[0].toString();
            // With a single column, every row goes under one heading of the null text, so the
            // matrix has that heading and the total.
            String columnValue = columns.size() < 2 || row[1] == null ? nullText : row[1].toString();
            headings.add(columnValue);
            // Counts are summed, not replaced, because two SQL rows can map to the same cell: a
            // null value and a real "-" both become "-".
            counts.computeIfAbsent(rowValue, k -> new LinkedHashMap<>()).merge(columnValue, ((Number) row[row.length - 1]).longValue(), Long::sum);
        }
        List<ColumnData> matrixColumns = new ArrayList<>();
        // The matrix columns are c0 for the row label, c1 to cK for the sorted headings, and
        // c(K+1) for the total. For example, headings {High, Low} give c0, High c1, Low c2 and
        // Total c3.
        matrixColumns.add(columnData(0, columns.get(0).DISPLAY_NAME, "java.lang.String"));
        for (String heading : headings) {
            matrixColumns.add(columnData(matrixColumns.size(), heading, "java.lang.Long"));
        }
        matrixColumns.add(columnData(matrixColumns.size(), ResourcesUtil.getInstance().getResourceBundle(locale).getString("sdp.reports.total"), "java.lang.Long"));
        List<Map<String, ?>> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Long>> entry : counts.entrySet()) {
            Map<String, Object> row = new HashMap<>();
            row.put("c0", entry.getKey());
            long total = 0;
            int i = 1;
            for (String heading : headings) {
                // A pair that never occurred counts as 0, so every row has a value under every
                // heading and the totals add up.
                long count = entry.getValue().getOrDefault(heading, 0L);
                row.put("c" + i++, count);
                total += count;
            }
            row.put("c" + i, total);
            rows.add(row);
        }
        // Filled from the map rows, not from SQL. The map source can be rewound, so export's
        // unpaged refill reads the same rows again.
        fill(reportTitle, null, new HashMap<>(), matrixColumns, new JRMapCollectionDataSource(rows));
    }

    /** Runs SQL of getQuery ($P{pN} parameters) directly; the rows' values. */
    public static List<Object[]> executeReportQuery(String sql, Map<String, Object> params) throws Exception {
        // Values are collected in the order their placeholders appear, so a name used twice is
        // bound twice. A name missing from params binds null.
        List<Object> values = new ArrayList<>();
        Matcher m = PARAMETER.matcher(sql);
        while (m.find()) {
            values.add(params.get(m.group(1)));
        }
        return ReportUtil.executeQuery(m.replaceAll("?"), values);
    }

    static ColumnData columnData(int index, String displayName, String dataType) {
        ColumnData cd = new ColumnData();
        cd.COLUMN_INDEX = index;
        // The id is "m" plus the index. getWidth and summaryIds are keyed by column id, so these
        // columns get only default widths and are never totalled.
        cd.COLUMN_ID = "m" + index;
        cd.DISPLAY_NAME = displayName;
        cd.DATA_TYPE = dataType;
        return cd;
    }

    /** Compiles the design of the columns and fills it through ReportStabilityUtil; keeps the filled report. */
    private JasperPrint fill(String title, String sql, Map<String, Object> params, List<ColumnData> columns, JRDataSource ds) throws Exception {
        // The TimeSpent format type is set before the design is built and filled.
        TimeFormat.setFormatType(ReportDataUtil.getInstance().getReportConfigParamValue("TimeSpent_Format", "Format_Type"));
        // The file name uses the report id. All of one user's unsaved reports therefore share
        // -1_singlePage.jasper, and each fill recompiles over it.
        File file = new File(SDDataManager.getInstance().getRootDir() + "reports" + File.separator + userId + File.separator + config.optLong("reportId", -1) + "_singlePage.jasper");
        file.getParentFile().mkdirs();
        JasperCompileManager.compileReportToFile(getDesign(title, sql, params.keySet(), columns), file.getPath());
        JasperPrint print;
        // A read-only connection is opened only when there is no data source. Try-with-resources
        // skips a null resource and closes a real one after the fill.
        try (Connection con = ds == null ? ReportUtil.getReadOnlyConnection() : null) {
            print = ReportStabilityUtil.getInstance().fillReport(userId, file.getPath(), new HashMap<>(params), con, ds);
        } catch (JRException e) {
            print = null; // the fill failed (e.g. its query was refused): the report could not be generated
        }
        // A fill that returns null is refused the same way as one that threw, with the localized
        // failure message.
        if (print == null) {
            throw new ReportException(ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId)).getString("sdp.reports.generationFailed"), null);
        }
        // The report and the closure are replaced only after a successful fill, so they always
        // describe the same design file and parameters.
        jasperPrint = print;
        // a file of rows is filled again without page breaks: a record split over a page end would be two rows
        unpaged = () -> {
            // The closure copies the parameters before adding IS_IGNORE_PAGINATION, so the paged
            // fill's map is left unchanged.
            Map<String, Object> values = new HashMap<>(params);
            values.put(JRParameter.IS_IGNORE_PAGINATION, true);
            // A data source has already been read to its end by the first fill, so it is rewound
            // before the second fill reads it.
            if (ds != null) {
                ((JRRewindableDataSource) ds).moveFirst();
            }
            // Each refill opens its own connection and runs the SQL again, so the exported rows
            // can differ from the paged report if the data has changed.
            try (Connection con = ds == null ? ReportUtil.getReadOnlyConnection() : null) {
                return ReportStabilityUtil.getInstance().fillReport(userId, file.getPath(), values, con, ds);
            }
        };
        return print;
    }

    /** The design: a title (unless the settings remove it), the column headings and a detail row of cells. */
    private JasperDesign getDesign(String title, String sql, Iterable<String> params, List<ColumnData> columns) throws Exception {
        Map<String, String> settings = ReportUtil.getInstance().getCustomSettings();
        DefaultReportCustomizer customizer = new DefaultReportCustomizer();
        // Heights and widths come from the custom settings. A missing or non-numeric value falls
        // back to the default here (20) or below (120).
        int height = intSetting(settings, "CELLHEIGHT", 20);
        int[] widths = new int[columns.size()];
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            // The width comes from the setting for the column's type, then DefaultReportCustomizer
            // may change it by column id. Three columns with no settings give a total of 360 and a
            // page 400 wide.
            widths[i] = customizer.getWidth(columns.get(i).COLUMN_ID, intSetting(settings, widthSetting(columns.get(i).DATA_TYPE), 120));
            total += widths[i];
        }
        JasperDesign design = new JasperDesign();
        design.setName("report");
        // The width is at least 1, which keeps the design's widths positive even when the widths
        // add up to 0.
        design.setColumnWidth(Math.max(total, 1));
        design.setPageWidth(Math.max(total, 1) + 2 * MARGIN);
        // 842 points is the height of an A4 page.
        design.setPageHeight(842);
        design.setLeftMargin(MARGIN);
        design.setRightMargin(MARGIN);
        design.setTopMargin(MARGIN);
        design.setBottomMargin(MARGIN);
        // With no rows, every section except the detail still prints, so an empty report still
        // shows its title, headings and totals.
        design.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);
        // a file of rows (CSV, Excel) has the column headings once, not on every page
        design.setProperty("net.sf.jasperreports.export.csv.exclude.origin.keep.first.band.1", "columnHeader");
        design.setProperty("net.sf.jasperreports.export.xls.exclude.origin.keep.first.band.1", "columnHeader");
        // Fills from a data source have no SQL, so their design has no query.
        if (sql != null) {
            JRDesignQuery query = new JRDesignQuery();
            query.setText(sql);
            design.setQuery(query);
        }
        // Each pN name from getQuery becomes a parameter of type Object, so the $P{pN} marks in
        // the query text resolve at fill time.
        for (String name : params) {
            JRDesignParameter parameter = new JRDesignParameter();
            parameter.setName(name);
            parameter.setValueClass(Object.class);
            design.addParameter(parameter);
        }
        JRDesignBand header = new JRDesignBand();
        JRDesignBand detail = new JRDesignBand();
        header.setHeight(height);
        detail.setHeight(height);
        int aliasLength = intSetting(settings, "COLUMNALIASLENGTH", 30);
        String nullText = settings.getOrDefault("REPLACENULLAS", "-");
        // x adds up the widths of the columns before, so cell i starts where cell i-1 ends in
        // every band.
        for (int i = 0, x = 0; i < columns.size(); x += widths[i], i++) {
            ColumnData cd = columns.get(i);
            JRDesignField field = new JRDesignField();
            field.setName("c" + i);
            field.setValueClass(Object.class);
            // the column of the SQL's result by its place, whatever its name (a query report's are the user's)
            field.getPropertiesMap().setProperty("net.sf.jasperreports.sql.field.column.index", String.valueOf(i + 1));
            design.addField(field);
            String heading = cd.DISPLAY_NAME == null ? "" : cd.DISPLAY_NAME;
            JRDesignStaticText text = new JRDesignStaticText();
            // Headings longer than COLUMNALIASLENGTH (30 by default) are cut to that length; a
            // value of 0 or less leaves them whole.
            text.setText(aliasLength > 0 && heading.length() > aliasLength ? heading.substring(0, aliasLength) : heading);
            text.setBold(true);
            text.setMode(ModeEnum.OPAQUE);
            text.setBackcolor(customizer.getColumnBackgroundColor());
            header.addElement(cell(text, customizer, x, widths[i], height));
            JRDesignTextField value = new JRDesignTextField();
            // Each cell's expression is chosen by the column's data type in getCellExpression and
            // reads field ci.
            value.setExpression(new JRDesignExpression(getCellExpression(customizer, cd, "$F{c" + i + "}", i, nullText, settings)));
            value.setBlankWhenNull(true);
            value.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
            // the row's cells as high as its tallest: one row of a sheet a record
            value.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
            detail.addElement(cell(value, customizer, x, widths[i], height));
        }
        // the rows grouped by the group column, each group under a heading of its value (on a page of its own with GROUPPERPAGE)
        JRDesignGroup group = null;
        if (groupColumn != null) {
            // The group column is selected after the chosen columns, so its field c<size> is added
            // here; it has no detail cell.
            String value = "$F{c" + groupColumn.COLUMN_INDEX + "}";
            JRDesignField field = new JRDesignField();
            field.setName("c" + groupColumn.COLUMN_INDEX);
            field.setValueClass(Object.class);
            design.addField(field);
            group = new JRDesignGroup();
            group.setName("group");
            group.setExpression(new JRDesignExpression(value));
            // GROUPPERPAGE set to "true" starts each group on a new page.
            group.setStartNewPage("true".equals(settings.get("GROUPPERPAGE")));
            JRDesignTextField heading = new JRDesignTextField();
            // The group heading reads "Name: value", with the value formatted like a cell of the
            // group column's type.
            heading.setExpression(new JRDesignExpression("\"" + ReportUtil.escapeJava(groupColumn.DISPLAY_NAME) + ": \" + (" + getCellExpression(customizer, groupColumn, value, groupColumn.COLUMN_INDEX, nullText, settings) + ")"));
            heading.setBold(true);
            JRDesignBand groupHeader = new JRDesignBand();
            groupHeader.setHeight(height);
            groupHeader.addElement(cell(heading, customizer, 0, Math.max(total, 1), height));
            ((JRDesignSection) group.getGroupHeaderSection()).addBand(groupHeader);
            design.addGroup(group);
        }
        // the summary columns' totals of each group (in its footer), then of the report (in the summary band)
        for (JRDesignGroup reset : summaryIds.isEmpty() ? new JRDesignGroup[0] : group == null ? new JRDesignGroup[]{null} : new JRDesignGroup[]{group, null}) {
            JRDesignBand totals = new JRDesignBand();
            totals.setHeight(height);
            for (int i = 0, x = 0; i < columns.size(); x += widths[i], i++) {
                JRDesignTextField value = new JRDesignTextField();
                if (summaryIds.contains(columns.get(i).COLUMN_ID)) {
                    JRDesignVariable sum = new JRDesignVariable();
                    // Group and report sums get different names (groupTotal<i>, total<i>), so both
                    // can exist for the same column.
                    sum.setName((reset == null ? "total" : "groupTotal") + i);
                    sum.setValueClass(BigDecimal.class);
                    sum.setCalculation(CalculationEnum.SUM);
                    // A group sum resets at each new group value, and a report sum only at the
                    // start of the report.
                    sum.setResetType(reset == null ? ResetTypeEnum.REPORT : ResetTypeEnum.GROUP);
                    sum.setResetGroup(reset);
                    // Each value is summed as a BigDecimal made from its text, with null counting
                    // as 0: values 2 and 3.5 total 5.5.
                    sum.setExpression(new JRDesignExpression("$F{c" + i + "} == null ? java.math.BigDecimal.ZERO : new java.math.BigDecimal($F{c" + i + "}.toString())"));
                    design.addVariable(sum);
                    // The total is formatted with the same cell expression as the column's detail
                    // values.
                    value.setExpression(new JRDesignExpression(getCellExpression(customizer, columns.get(i), "$V{" + sum.getName() + "}", i, nullText, settings)));
                } else if (i == 0) {
                    value.setExpression(new JRDesignExpression("\"" + ReportUtil.escapeJava(ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId)).getString("sdp.reports.total")) + "\""));
                } else {
                    continue;
                }
                value.setBold(true);
                totals.addElement(cell(value, customizer, x, widths[i], height));
            }
            if (reset == null) {
                design.setSummary(totals);
            } else {
                ((JRDesignSection) reset.getGroupFooterSection()).addBand(totals);
            }
        }
        // No title band is made for a null title or when REMOVETITLE is "true".
        if (title != null && !"true".equals(settings.get("REMOVETITLE"))) {
            JRDesignBand titleBand = new JRDesignBand();
            titleBand.setHeight(30);
            JRDesignStaticText text = new JRDesignStaticText();
            text.setText(title);
            text.setBold(true);
            text.setFontSize(14f);
            text.setX(0);
            text.setWidth(Math.max(total, 1));
            text.setHeight(30);
            titleBand.addElement(text);
            // The logo is added only when its path is an existing file. It is 100 wide and sits at
            // the right end, or at x 0 when the columns are narrower than that.
            if (logo != null && new File(logo).isFile()) {
                JRDesignImage image = new JRDesignImage(design);
                image.setExpression(new JRDesignExpression("\"" + ReportUtil.escapeJava(logo) + "\""));
                image.setX(Math.max(total - 100, 0));
                image.setWidth(100);
                image.setHeight(30);
                image.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
                titleBand.addElement(image);
            }
            design.setTitle(titleBand);
        }
        design.setColumnHeader(header);
        ((JRDesignSection) design.getDetailSection()).addBand(detail);
        return design;
    }

    /**
     * Every heading, detail and totals cell gets the customizer's padding and a 0.5 bottom border
     * in its border color, placed at x with the given size.
     */
    private static JRDesignTextElement cell(JRDesignTextElement element, DefaultReportCustomizer customizer, int x, int width, int height) throws Exception {
        element.setX(x);
        element.setWidth(width);
        element.setHeight(height);
        element.getLineBox().setTopPadding(customizer.getTopPadding());
        element.getLineBox().setBottomPadding(customizer.getBottomPadding());
        element.getLineBox().setLeftPadding(customizer.getLeftPadding());
        element.getLineBox().setRightPadding(customizer.getRightPadding());
        element.getLineBox().getBottomPen().setLineWidth(0.5f);
        element.getLineBox().getBottomPen().setLineColor(customizer.getCellBottomBorderColor());
        return element;
    }

    private static String widthSetting(String dataType) {
        // A null type becomes "null" through String.valueOf and so maps to the general CELLWIDTH
        // setting, like any other type not listed.
        switch (String.valueOf(dataType)) {
            case "java.lang.String":
                return "SMALL_TEXT";
            case "javax.lang.Text":
                return "LARGE_TEXT";
            case "java.lang.Integer":
            case "java.lang.Long":
            case "java.lang.Double":
            case "java.math.BigDecimal":
                return "NUMBER";
            case "java.util.Date":
            case "java.sql.Timestamp":
            case "java.sql.Date":
                return "DATE";
            case "TIME":
                return "TIME";
            default:
                return "CELLWIDTH";
        }
    }

    private static int intSetting(Map<String, String> settings, String name, int defaultValue) {
        // A missing setting (null then fails on trim) or text that is not a whole number returns
        // the default.
        try {
            return Integer.parseInt(settings.get(name).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The cell's expression for the column's type, from DefaultReportCustomizer. */
    private String getCellExpression(DefaultReportCustomizer customizer, ColumnData cd, String value, int index, String nullText, Map<String, String> settings) throws Exception {
        // The escaped null text is passed to the string, text, memory and other formatters, which
        // take it as their text for empty values.
        String example = ReportUtil.escapeJava(nullText);
        switch (String.valueOf(cd.DATA_TYPE)) {
            case "java.lang.Integer":
            case "java.lang.Short":
                return customizer.formatIntegerCell(value, index);
            case "java.lang.Long":
                return customizer.formatLongCell(value, index);
            case "java.math.BigDecimal":
                return customizer.formatBigDecimalCell(value, index);
            case "java.lang.Double":
            case "java.lang.Float":
                return DefaultReportCustomizer.formatDoubleCell(value, index);
            case "java.util.Date":
            case "java.sql.Timestamp":
            case "java.sql.Date":
                // Date cells use the user's own date format when retainDateFormat is set;
                // otherwise they use DATEFORMAT, or the default format when that setting is
                // missing.
                return customizer.formatDateCell(value, nullText, retainDateFormat ? ResourcesUtil.getInstance().getUserDateFormat(userId) : settings.getOrDefault("DATEFORMAT", ResourcesUtil.DEFAULT_DATE_FORMAT), index);
            case "java.lang.Boolean":
                return customizer.formatBooleanCell(value, index);
            case "java.lang.String":
                // String and text values are cast to String before formatting, and the formatted
                // expression is then wrapped by cut.
                return cut(customizer.formatStringCell("((java.lang.String)" + value + ")", example, index));
            case "javax.lang.Text":
                return cut(customizer.formatTextCell("((java.lang.String)" + value + ")", example, index));
            case "TIME":
                return customizer.formatTimeCell(value, index);
            case "MEMORY":
                return customizer.formatMemoryCell("((java.lang.Number)" + value + ")", example);
            default:
                return customizer.formatOtherCell(value, example, index);
        }
    }

    /** A text cell cut to the descCharactersSizeLimit load limit, when that is above 0. */
    private static String cut(String expression) {
        int limit = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();
        // With a limit of 200 the expression becomes StringUtils.left(expr, 200), so the cut is
        // made when the report is filled. A limit of 0 or less leaves the text whole.
        return limit > 0 ? "org.apache.commons.lang3.StringUtils.left(" + expression + ", " + limit + ")" : expression;
    }

    // ---- the filled report

    public int getQNumberOfPages() {
        // Returns 0 when nothing has been filled, the same as for a filled report with no pages.
        return jasperPrint == null ? 0 : jasperPrint.getPages().size();
    }

    public boolean hasReport() {
        return jasperPrint != null;
    }

    /** The page PAGE_INDEX (from 0) of the filled report as HTML. */
    public ByteArrayOutputStream getPage(HttpServletRequest req, Properties prop) throws Exception {
        // PAGE_INDEX counts from 0 and defaults to 0. A report with no pages still accepts index
        // 0, because the upper bound is at least 1.
        int index = Integer.parseInt(prop.getProperty("PAGE_INDEX", "0"));
        if (jasperPrint == null || index < 0 || index >= Math.max(1, getQNumberOfPages())) {
            throw new ReportException("No page " + index + " of the report", null);
        }
        return getPageHtml(index);
    }

    private ByteArrayOutputStream output(Properties prop) throws Exception {
        // An export type wins over EXPORT_ALL_PAGES. Without either, only the first page is
        // returned as HTML.
        if (prop.getProperty("report_type") != null) {
            return export(prop.getProperty("report_type"));
        }
        return getPageHtml("true".equals(prop.getProperty("EXPORT_ALL_PAGES")) ? -1 : 0);
    }

    /** A page (all pages for -1) of the filled report as HTML, without the document around it. */
    public ByteArrayOutputStream getPageHtml(int pageIndex) throws Exception {
        HtmlExporter exporter = new HtmlExporter();
        exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
        SimpleHtmlExporterConfiguration page = new SimpleHtmlExporterConfiguration();
        // The empty header, footer and page separator leave an HTML fragment that can be placed
        // inside a larger page.
        page.setHtmlHeader("");
        page.setHtmlFooter("");
        page.setBetweenPagesHtml("");
        exporter.setConfiguration(page);
        // A page is chosen only for an index of 0 or more on a report with pages; otherwise the
        // exporter writes every page.
        if (pageIndex >= 0 && getQNumberOfPages() > 0) {
            SimpleHtmlReportConfiguration report = new SimpleHtmlReportConfiguration();
            report.setPageIndex(pageIndex);
            exporter.setConfiguration(report);
        }
        StringWriter html = new StringWriter();
        exporter.setExporterOutput(new SimpleHtmlExporterOutput(html));
        // The export runs through ReportStabilityUtil with the user's id, the same as the file
        // exports below.
        ReportStabilityUtil.getInstance().exportReport(userId, exporter);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The HTML is written into the output stream as UTF-8 bytes.
        out.write(html.toString().getBytes(StandardCharsets.UTF_8));
        return out;
    }

    /** The filled report as a file of the type: pdf, xls, csv or html (INLINEHTML too). */
    public ByteArrayOutputStream export(String fileType) throws Exception {
        if (jasperPrint == null) {
            throw new ReportException("No report to export", null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SimpleExporterInput input = new SimpleExporterInput(jasperPrint);
        // CSV and Excel are built from a fresh unpaged fill on every call, so each such export
        // runs the report's query again.
        if ("csv".equalsIgnoreCase(fileType) || "xls".equalsIgnoreCase(fileType)) {
            input = new SimpleExporterInput(unpaged.call());
        }
        Exporter exporter;
        // The type is matched in lower case, so "PDF" and "pdf" both work. INLINEHTML gives the
        // same full HTML document as html.
        switch (fileType.toLowerCase(Locale.ROOT)) {
            case "pdf":
                JRPdfExporter pdf = new JRPdfExporter();
                pdf.setExporterInput(input);
                pdf.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
                exporter = pdf;
                break;
            case "xls":
                JRXlsExporter xls = new JRXlsExporter();
                xls.setExporterInput(input);
                xls.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
                SimpleXlsReportConfiguration sheet = new SimpleXlsReportConfiguration();
                // CUSTOMIZE_EXCEL set to "true" makes the sheet detect cell types and drop empty
                // space between rows.
                boolean customize = "true".equals(ReportUtil.getInstance().getCustomSettings().get("CUSTOMIZE_EXCEL"));
                // The whole unpaged report goes into one sheet instead of a sheet per page.
                sheet.setOnePagePerSheet(false);
                sheet.setDetectCellType(customize);
                sheet.setRemoveEmptySpaceBetweenRows(customize);
                xls.setConfiguration(sheet);
                exporter = xls;
                break;
            case "csv":
                JRCsvExporter csv = new JRCsvExporter();
                csv.setExporterInput(input);
                // CSV text is written to the stream as UTF-8.
                csv.setExporterOutput(new SimpleWriterExporterOutput(out, "UTF-8"));
                exporter = csv;
                break;
            case "html":
            case "inlinehtml":
                HtmlExporter html = new HtmlExporter();
                html.setExporterInput(input);
                html.setExporterOutput(new SimpleHtmlExporterOutput(out, "UTF-8"));
                exporter = html;
                break;
            default:
                // Any other type throws before anything is written to the stream.
                throw new ReportException("Reports are not exported as " + fileType, null);
        }
        ReportStabilityUtil.getInstance().exportReport(userId, exporter);
        return out;
    }

    // ---- saved reports run by the scheduled-report task

    private Properties properties;
    /** The image file shown in the title of the report being run, or null. */
    private String logo;

    /** The user's MSP account and site properties (account_id, site_id) for scheduled reports, or null. */
    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        // Holds whatever the scheduled-report task sets; nothing in this class reads it.
        this.properties = properties;
    }

    /** Runs the saved tabular report of prop's reportId and returns it as generateReport does. */
    public ByteArrayOutputStream generateReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception {
        // All three saved-report entry points share generateSavedReport. The definition's
        // reportTypeId, not the method called, decides how the report runs.
        return generateSavedReport(req, prop);
    }

    /** Runs the saved matrix report of prop's reportId and returns it as generateReport does. */
    public ByteArrayOutputStream generateMatrixReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception {
        return generateSavedReport(req, prop);
    }

    /** Runs the saved summary report of prop's reportId and returns it as generateReport does. */
    public ByteArrayOutputStream generateCompiledSummaryReport(HttpServletRequest req, Properties prop) throws Exception {
        return generateSavedReport(req, prop);
    }

    /** The saved report of prop's reportId, with prop's logo (an image file) in its title. */
    private ByteArrayOutputStream generateSavedReport(HttpServletRequest req, Properties prop) throws Exception {
        // Loading replaces the current definition and sets _reportId and _moduleID, as loadReport
        // does for the designer.
        loadReport(Long.valueOf(prop.getProperty("reportId")));
        logo = prop.getProperty("logo");
        try {
            return generateReport(req, prop);
        } finally {
            // The logo is cleared in the finally, so reports run later without a logo property
            // never get one in their title.
            logo = null;
        }
    }
}
