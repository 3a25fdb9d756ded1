package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.data.ReportData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Saving and copying reports on the API path: the report of previousConfig, saved as the others.
 */
public class APIReportData {

    private static APIReportData apiReportData;

    private APIReportData() {
    }

    public static synchronized APIReportData getInstance() {
        if (apiReportData == null) {
            apiReportData = new APIReportData();
        }
        return apiReportData;
    }

    public void showReportSavePage(HttpServletRequest req) throws Exception {
        ReportData.getInstance().showReportSavePage(APIReportConfig.takeRequestReport(req));
    }

    public void showDuplicateReportPage(HttpServletRequest req) throws Exception {
        ReportData.getInstance().showDuplicateReportPage(req, APIReportConfig.takeRequestReport(req));
    }

    /**
     * Saves the report of previousConfig (the saved report of its reportId again, a new one for
     * -1), or a copy of report_id when isDuplicate.
     */
    public void saveReport(Long userId, HttpServletRequest req, HttpServletResponse res, boolean isDuplicate) throws Exception {
        if (isDuplicate) {
            ReportData.getInstance().createDuplicateReport(req, res, userId);
            return;
        }
        APIReportConfig.takeRequestReport(req);
        long reportId = APIReportConfig.getInstance().getAPIReportConfig(req, null, -1).getConfig().optLong("reportId", -1);
        ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", reportId == -1 ? null : reportId);
        ReportData.getInstance().saveReport(userId, req, res);
    }
}
