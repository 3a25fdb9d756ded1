package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Running reports for the report page: a saved report, the pages of the user's report, and the
 * report definition of the report form.
 */
public class ReportGenerator {

    private ReportGenerator() {
    }

    /** The page PAGE_INDEX of the user's report: report, TOTAL_PAGES, PAGE_INDEX. */
    public static void generateNextPage(Long userId, HttpServletRequest req) throws Exception {
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        Properties prop = ReportUtil.getInstance().getProperties(req);
        req.setAttribute("report", crd.getPage(req, prop));
        req.setAttribute("TOTAL_PAGES", crd.getQNumberOfPages());
        req.setAttribute("PAGE_INDEX", prop.getProperty("PAGE_INDEX", "0"));
        req.setAttribute("reportTitle", crd.getReportTitle());
    }

    /** Runs the saved report report_id (the user's report again without it) and shows its first page. */
    public static void generateReport(Long userId, HttpServletRequest req) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        String reportId = req.getParameter("report_id");
        if (reportId != null) {
            RowMap report = crd.loadReport(Long.valueOf(reportId));
            rutil.setUserReportProperties(userId + "_freshReport", Boolean.FALSE);
            req.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(new String[]{report.getString("FOLDERID")}));
            req.setAttribute("report_id", reportId);
        } else if (!crd.getConfig().has("moduleId") && !crd.getConfig().has("query")) {
            throw new ReportException(new SDResourceBundle(userId).getString("sdp.reports.nothingToRun"), null);
        }
        showReport(userId, req, crd, crd.generateReport(req, rutil.getProperties(req)));
    }

    /** Sets the report page's attributes: report (the first page), TOTAL_PAGES, PAGE_INDEX, reportTitle, reportTypeId, module_id. */
    static void showReport(Long userId, HttpServletRequest req, CoreReportDesigner crd, ByteArrayOutputStream firstPage) {
        req.setAttribute("report", firstPage);
        req.setAttribute("TOTAL_PAGES", crd.getQNumberOfPages());
        req.setAttribute("PAGE_INDEX", "0");
        req.setAttribute("reportTitle", crd.getReportTitle());
        req.setAttribute("reportTypeId", crd.getConfig().optInt("reportTypeId", 1));
        req.setAttribute("module_id", crd.getConfig().opt("moduleId"));
        ReportUtil.getInstance().setUserReportProperties(userId + "_reportTitle", crd.getReportTitle());
    }

    /** The criteria of the request (criteriaColumn, criteriaOperator, criteriaValue at one index): [{column, operator, value}]. */
    public static JSONArray getCriteriaColumns(HttpServletRequest req) {
        return getCriteria(req.getParameterValues("criteriaColumn"), req.getParameterValues("criteriaOperator"), req.getParameterValues("criteriaValue"));
    }

    /** The criteria of the columns with the operator and value at the same index (none for an empty column): [{column, operator, value}]. */
    private static JSONArray getCriteria(String[] columns, String[] operators, String[] values) {
        JSONArray criteria = new JSONArray();
        for (int i = 0; columns != null && i < columns.length; i++) {
            if (!columns[i].isEmpty() && operators != null && i < operators.length) {
                criteria.put(new JSONObject().put("column", columns[i]).put("operator", operators[i]).put("value", values != null && i < values.length ? values[i] : ""));
            }
        }
        return criteria;
    }

    /**
     * The report definition (see CoreReportDesigner) of the report form: the module (the user's
     * _moduleID when the form has none), columns (a matrix report's row and column columns),
     * criteria, date filter and sorting. The report keeps the id of the report being edited.
     */
    public static JSONObject getReportConfig(Long userId, CustomReportHandlerForm crf, int reportTypeId) {
        ReportUtil rutil = ReportUtil.getInstance();
        JSONObject config = new JSONObject();
        Long reportId = DesignerObject.getDesignerObject(userId).getEditedReportId();
        config.put("reportId", reportId == null ? -1 : reportId);
        config.put("reportTypeId", reportTypeId);
        config.put("moduleId", crf.getModuleID() != null ? crf.getModuleID() : rutil.getUserReportProperties(userId + "_moduleID"));
        config.put("title", crf.getReportTitle());
        JSONArray columns = new JSONArray();
        for (String column : reportTypeId == 3 ? new String[]{crf.getRowColumn(), crf.getColumnColumn()} : crf.getDisplayColumnList()) {
            if (column != null && !column.isEmpty()) {
                columns.put(column);
            }
        }
        config.put("columns", columns);
        config.put("criteria", getCriteria(crf.getCriteriaColumn(), crf.getCriteriaOperator(), crf.getCriteriaValue()));
        config.put("matchAll", !"OR".equalsIgnoreCase(crf.getCriteriaLogic()));
        if (crf.getDateFilterColumn() != null && crf.getDateFilterColumn() > 0) {
            config.put("dateFilter", new JSONObject().put("column", crf.getDateFilterColumn()).put("type", crf.getPreDateFilterType())
                    .put("filter", crf.getDateFilterType()).put("from", crf.getPreFromDate()).put("to", crf.getPreToDate()));
        }
        config.put("sortColumn", crf.getSortColumn());
        config.put("sortOrder", crf.getSortOrder());
        return config;
    }
}
