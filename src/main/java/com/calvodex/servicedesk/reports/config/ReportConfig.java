/*
 * Prepares request attributes for the report builder pages and answers the filter page's small
 * requests, working from the per-user report properties and the user's CoreReportDesigner. The
 * module a page lists comes from the user's _moduleID, which showDisplayColumns and
 * MatrixReportConfig set. showCustomFilterPage, showPickListPage and getCriteriaOperatorForColumn
 * read that value. Column lookups go through getAvailableModuleDisplayColumns, so getColumn
 * rejects an id the module does not offer. editReport loads a saved report into the designer and
 * chooses the next page from its report type.
 */
package com.calvodex.servicedesk.reports.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * The pages that build a report: its columns, its filter (criteria and date filter), the values
 * to pick, and opening a saved report for editing. The module is the user's _moduleID.
 */
public class ReportConfig {

    private static ReportConfig reportConfig;

    private ReportConfig() {
    }

    public static synchronized ReportConfig getInstance() {
        if (reportConfig == null) {
            reportConfig = new ReportConfig();
        }
        return reportConfig;
    }

    /** The module's columns whose type matches, their display names in the locale. */
    public List<Row> getModuleColumns(Long moduleId, Locale locale, Predicate<String> dataType) throws Exception {
        List<Row> columns = new ArrayList<>();
        for (Iterator<Row> it = ReportUtil.getInstance().getAvailableModuleDisplayColumns(moduleId, locale).getRows("ReportColumnDetails"); it.hasNext(); ) {
            Row row = it.next();
            if (dataType.test(row.getString("DATA_TYPE"))) {
                columns.add(row);
            }
        }
        return columns;
    }

    /**
     * Matches COLUMN_ID only among the module's available display columns, so an id from another
     * module throws ReportException instead of giving null.
     */
    private Row getColumn(Long columnId, Long moduleId, Locale locale) throws Exception {
        Row row = ReportUtil.getInstance().getAvailableModuleDisplayColumns(moduleId, locale).getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
        if (row == null) {
            throw new ReportException("The module has no report column " + columnId, null);
        }
        return row;
    }

    public String getColumnType(Long columnId, Long moduleId, Locale locale) throws Exception {
        return getColumn(columnId, moduleId, locale).getString("DATA_TYPE");
    }

    /** "true" when the column offers its values to pick from. */
    public String getPickStatus(Long columnId, Long moduleId, Locale locale) throws Exception {
        // Returns the column's IS_PICKLIST value as text; a column outside the module throws
        // through getColumn.
        return String.valueOf(getColumn(columnId, moduleId, locale).getBoolean("IS_PICKLIST"));
    }

    /**
     * Opens the saved report report_id in the user's designer to be changed (_editedReport); the
     * page to go on with: the query editor, the matrix page or the column page.
     */
    public String editReport(String operation, HttpServletRequest req, Long userId, Locale locale) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        // report_id must be a numeric parameter, or Long.valueOf throws NumberFormatException.
        crd.loadReport(Long.valueOf(req.getParameter("report_id")));
        rutil.setUserReportProperties(userId + "_editedReport", Boolean.TRUE);
        // Routing by type: 2 is a query report and goes to the query editor with its SQL. Types 3
        // and 4 go to the matrix page. Any other type, including a missing one read as 1, goes to
        // the column page.
        int type = crd.getConfig().optInt("reportTypeId", 1);
        if (type == 2) {
            // The query is stored both as the user's _helpdesk_report_query property and as a
            // request attribute, as an empty string when the definition has none.
            rutil.setUserReportProperties(userId + "_helpdesk_report_query", crd.getConfig().optString("query", ""));
            req.setAttribute("query", crd.getConfig().optString("query", ""));
            return "show_query_editor";
        }
        // getLong throws when a non-query definition has no moduleId.
        setColumnPage(req, crd, crd.getConfig().getLong("moduleId"), locale);
        return type == 3 || type == 4 ? "show_matrix_page" : "show_input_page";
    }

    /** The column page of the module moduleID (now the user's _moduleID). */
    public void showDisplayColumns(Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf) throws Exception {
        // The form's moduleID takes precedence over the request parameter. With neither set,
        // Long.valueOf(null) throws NumberFormatException.
        Long moduleId = crf.getModuleID() != null ? crf.getModuleID() : Long.valueOf(req.getParameter("moduleID"));
        // The _moduleID stored here is what the later filter and pick-list pages read.
        ReportUtil.getInstance().setUserReportProperties(userId + "_moduleID", moduleId);
        setColumnPage(req, DesignerObject.getDesignerObject(userId), moduleId, locale);
    }

    /** moduleID, module_name, columns, and the report's selected_columns and reportTitle when it reads that module. */
    private void setColumnPage(HttpServletRequest req, CoreReportDesigner crd, Long moduleId, Locale locale) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        // An unknown module stops the page with ReportException before any attribute is set.
        if (rutil.getModuleRow(moduleId) == null) {
            throw new ReportException("No report module " + moduleId, null);
        }
        req.setAttribute("moduleID", moduleId);
        req.setAttribute("module_name", rutil.getMessage(rutil.getModuleName(moduleId), locale));
        req.setAttribute("columns", getModuleColumns(moduleId, locale, type -> true));
        // sameModule is true only when the designer's moduleId is numeric and equals moduleId;
        // Long.equals with a null argument gives false. Example: designer moduleId 5 with page
        // module 5 pre-selects the report's columns and title, while page module 7 shows no
        // selected columns and no title.
        boolean sameModule = moduleId.equals(crd.getConfig().opt("moduleId") instanceof Number ? crd.getConfig().getLong("moduleId") : null);
        req.setAttribute("selected_columns", sameModule && crd.getConfig().has("columns") ? crd.getConfig().getJSONArray("columns").toList() : new ArrayList<>());
        req.setAttribute("reportTitle", sameModule ? crd.getReportTitle() : null);
    }

    /** criteria_columns, date_columns, the predefined date_filters, and the report's criteria and dateFilter. */
    public void showCustomFilterPage(Long userId, Locale locale, HttpServletRequest req) throws Exception {
        // _moduleID must already be set, by showDisplayColumns, the matrix page or
        // takeRequestReport.
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        req.setAttribute("criteria_columns", getModuleColumns(moduleId, locale, type -> true));
        req.setAttribute("date_columns", getModuleColumns(moduleId, locale, "java.util.Date"::equals));
        req.setAttribute("date_filters", getDateFilters(locale));
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        JSONArray criteria = crd.getConfig().optJSONArray("criteria");
        // criteria is passed as a JSON string, "[]" when the definition has none; dateFilter is
        // null when absent.
        req.setAttribute("criteria", criteria == null ? "[]" : criteria.toString());
        req.setAttribute("dateFilter", crd.getConfig().has("dateFilter") ? crd.getConfig().get("dateFilter").toString() : null);
    }

    /** The predefined date filters, id to name. */
    public LinkedHashMap<Integer, String> getDateFilters(Locale locale) {
        SDResourceBundle bnd = new SDResourceBundle(locale);
        LinkedHashMap<Integer, String> filters = new LinkedHashMap<>();
        // Keys follow the order of ReportUtil.DATE_FILTERS, which LinkedHashMap keeps. Each name
        // comes from the bundle key sdp.reports.datefilter.<id>.
        for (int id : ReportUtil.DATE_FILTERS) {
            filters.put(id, bnd.getString("sdp.reports.datefilter." + id));
        }
        return filters;
    }

    /** The values of the pick-list column column_id: col_data, column_id, display_name. */
    public void showPickListPage(HttpServletRequest req, Long userId, Locale locale) throws Exception {
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        // column_id must be numeric. getColumn below throws when the module does not offer the
        // column, after col_data and column_id have already been set.
        Long columnId = Long.valueOf(req.getParameter("column_id"));
        req.setAttribute("col_data", ReportUtil.getInstance().getColumnData(moduleId, columnId, locale));
        req.setAttribute("column_id", columnId);
        req.setAttribute("display_name", getColumn(columnId, moduleId, locale).getString("DISPLAY_NAME"));
    }

    /** Writes the from and to dates (yyyy-MM-dd) of the predefined date filter for the current user: "from,to". */
    public void setAbsoluteDate(int filterId, PrintWriter pout) {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        ReportUtil rutil = ReportUtil.getInstance();
        // range holds epoch milliseconds, start then end, for the current user.
        long[] range = rutil.getPredefinedDateRange(filterId, userId);
        // Both ends are converted to dates in the user's zone, so the same instant can give a
        // different day for users in other zones. LocalDate prints as yyyy-MM-dd, and the two
        // dates are joined by a comma.
        pout.print(Instant.ofEpochMilli(range[0]).atZone(rutil.getUserZone(userId)).toLocalDate() + "," + Instant.ofEpochMilli(range[1]).atZone(rutil.getUserZone(userId)).toLocalDate());
        // The writer is closed here, so callers must not write to it afterwards.
        pout.close();
    }

    /** The criteria of the column's type: its ReportCriteriaType row and the ReportCriteria rows. */
    public DataObject getCriterias(Long moduleId, Long columnId, Locale locale) throws Exception {
        // The column's DATA_TYPE names the criteria type, so all columns of one type share the
        // same operators.
        String type = getColumnType(columnId, moduleId, locale);
        DataObject criteria = DataAccessUtil.getInstance().get("ReportCriteriaType", new Criteria(Column.getColumn("ReportCriteriaType", "CRITERIA_TYPE"), type, QueryConstants.EQUAL));
        Row criteriaType = criteria.getFirstRow("ReportCriteriaType");
        // When no criteria type exists for the data type, the DataObject is returned without a
        // ReportCriteriaType row.
        if (criteriaType != null) {
            DataObject operators = DataAccessUtil.getInstance().get("ReportCriteria", new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_TYPEID"), criteriaType.get("CRITERIA_TYPEID"), QueryConstants.EQUAL));
            for (Iterator<Row> it = operators.getRows("ReportCriteria"); it.hasNext(); ) {
                // The operator rows are added to the same DataObject, so one object carries both
                // tables.
                criteria.addRow(it.next());
            }
        }
        return criteria;
    }

    /** Writes the operators of the column's type as XML: ReportCriteriaType holding ReportCriteria (criteria_id, criteria_name). */
    public void getCriteriaOperatorForColumn(HttpServletResponse res, Long columnId, Long userId, Locale locale) throws Exception {
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        DataObject criteria = getCriterias(moduleId, columnId, locale);
        XSSEncoder encoder = XSSEncoder.getInstance();
        SDResourceBundle bnd = new SDResourceBundle(locale);
        // The declaration is written even when no criteria type matches, giving a document with no
        // elements.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        Row criteriaType = criteria.getFirstRow("ReportCriteriaType");
        if (criteriaType != null) {
            // CRITERIA_TYPE and the operator names are XML-encoded, while the numeric ids are
            // written as they are.
            xml.append("<ReportCriteriaType criteria_type=\"").append(encoder.encodeXML(criteriaType.getString("CRITERIA_TYPE"))).append("\" criteria_typeid=\"").append(criteriaType.get("CRITERIA_TYPEID")).append("\">");
            // Operators are listed in ascending CRITERIA_ID order.
            criteria.sortRows("ReportCriteria", new SortColumn[]{new SortColumn(Column.getColumn("ReportCriteria", "CRITERIA_ID"), true)});
            for (Iterator<Row> it = criteria.getRows("ReportCriteria"); it.hasNext(); ) {
                Object id = it.next().get("CRITERIA_ID");
                // Each operator's label comes from the bundle key sdp.criteria.<id> in the given
                // locale.
                xml.append("<ReportCriteria criteria_id=\"").append(id).append("\" criteria_name=\"").append(encoder.encodeXML(bnd.getString("sdp.criteria." + id))).append("\"/>");
            }
            xml.append("</ReportCriteriaType>");
        }
        res.setContentType("text/xml");
        // The encoding is set before getWriter, because the servlet API ignores
        // setCharacterEncoding once the writer has been obtained.
        res.setCharacterEncoding("UTF-8");
        res.getWriter().write(xml.toString());
    }
}
