package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import javax.servlet.http.HttpServletRequest;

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

    public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        runReport(userId, req, ReportGenerator.getReportConfig(userId, crf, 1));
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
