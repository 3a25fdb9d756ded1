package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the tabular report of the report form.
 */
public class TabularReportGenerator {

    private static TabularReportGenerator tabularReportGenerator;

    private TabularReportGenerator() {
    }

    public static synchronized TabularReportGenerator getInstance() {
        if (tabularReportGenerator == null) {
            tabularReportGenerator = new TabularReportGenerator();
        }
        return tabularReportGenerator;
    }

    /** The report of the form, grouped by group_column and totalling the summary_columns (then a summary report, type 5) when given. */
    public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        String[] summaries = req.getParameterValues("summary_columns");
        JSONObject config = ReportGenerator.getReportConfig(userId, crf, summaries == null ? 1 : 5);
        runReport(userId, req, config.put("groupByColumn", req.getParameter("group_column")).put("summaryColumns", summaries == null ? null : new JSONArray(summaries)));
    }

    /**
     * Runs the definition in the user's designer and shows its first page; the user's
     * showQuerySQL_query is its SQL as shown to the user.
     */
    public void runReport(Long userId, HttpServletRequest req, JSONObject config) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        crd.setConfig(config);
        ReportGenerator.showReport(userId, req, crd, crd.generateReport(req, rutil.getProperties(req)));
        boolean matrix = config.optInt("reportTypeId", 1) == 3;
        rutil.setUserReportProperties(userId + "showQuerySQL_query", crd.getQuery(ResourcesUtil.getInstance().getLocale(userId), matrix, matrix, false, true, true).get("report_query"));
        rutil.setUserReportProperties(userId + "_freshReport", Boolean.TRUE);
    }
}
