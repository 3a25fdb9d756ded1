package com.adventnet.servicedesk.reports.utils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CI history and user history reports: every column of the history's report module (the CI
 * history module 250 or the user history module), the rows of the criteria set, over the date
 * filter (column 0 is the history's operation time), in the order of that time. The designer runs
 * them as tabular reports of the module.
 */
public class CIHistoryReportUtil extends HistoryReportUtil {

    public static final int CI_HISTORY_REPORT_TYPE = 7;
    /** The time column of a history module. */
    public static final String OPERATION_TIME = "OPERATIONTIME";

    public CIHistoryReportUtil(Long userId) {
        super(userId);
    }

    @Override
    protected int getReportTypeId() {
        return CI_HISTORY_REPORT_TYPE;
    }

    /** The criteria (ReportGenerator.getCriteriaColumns: [{column, operator, value}]), all to match. */
    public void setCriteriaDetails(Object criteria) {
        crd.getConfig().put("criteria", criteria).put("matchAll", true);
    }

    /** Takes the saved report of report_id into the user's designer. */
    public void editReport(HttpServletRequest req, Long userId, Locale locale) throws Exception {
        crd.loadReport(Long.valueOf(req.getParameter("report_id")));
    }

    @Override
    public ByteArrayOutputStream generateReport(HttpServletRequest req, Properties prop) throws Exception {
        return generateReport(req, prop, req == null ? ResourcesUtil.getInstance().getLocale(userId) : ResourcesUtil.getInstance().getLocale(req));
    }

    /** Runs the saved report of reportId (the definition being built without it), its columns named in the locale. */
    public ByteArrayOutputStream generateCompiledReport(HttpServletRequest req, Properties prop, Locale locale) throws Exception {
        if (prop.getProperty("reportId") != null) {
            crd.loadReport(Long.valueOf(prop.getProperty("reportId")));
        }
        return generateReport(req, prop, locale);
    }

    private ByteArrayOutputStream generateReport(HttpServletRequest req, Properties prop, Locale locale) throws Exception {
        JSONObject config = crd.getConfig();
        Long moduleId = config.opt("moduleId") instanceof Number ? config.getLong("moduleId") : (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        Row module = moduleId == null ? null : ReportUtil.getInstance().getModuleRow(moduleId);
        if (module == null) {
            throw new ReportException("No report module " + moduleId, null);
        }
        JSONArray columns = new JSONArray();
        Long timeColumn = null;
        for (Iterator<Row> it = ReportUtil.getInstance().getAvailableModuleDisplayColumns(moduleId, locale).getRows("ReportColumnDetails"); it.hasNext(); ) {
            Row column = it.next();
            columns.put(column.getString("COLUMN_ID"));
            if (OPERATION_TIME.equalsIgnoreCase(column.getString("COLUMN_NAME")) && module.getString("BASE_TABLE").equalsIgnoreCase(column.getString("TABLE_NAME"))) {
                timeColumn = column.getLong("COLUMN_ID");
            }
        }
        config.put("reportTypeId", CI_HISTORY_REPORT_TYPE).put("moduleId", moduleId).put("columns", columns).put("sortColumn", timeColumn == null ? null : timeColumn.toString()).remove("sortOrder");
        JSONObject dateFilter = config.optJSONObject("dateFilter");
        if (dateFilter != null && !"predefined".equals(dateFilter.optString("type")) && !"custom".equals(dateFilter.optString("type"))) {
            config.remove("dateFilter");
        } else if (dateFilter != null && dateFilter.optLong("column", 0) == 0) {
            dateFilter.put("column", timeColumn);
        }
        ByteArrayOutputStream report = crd.generateReport(req, prop);
        crd.setReportType("CIHistory Reports");
        return generated(report);
    }
}
