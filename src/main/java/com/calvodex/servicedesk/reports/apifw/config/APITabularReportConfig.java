/*
 * Serves the grouping, summary and chart pages of tabular reports for API requests. Each method
 * first loads previousConfig into the user's designer through APIReportConfig.takeRequestReport,
 * then delegates to TabularReportConfig with the returned user id and the request's locale.
 * Without previousConfig, the designer's earlier report is used.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.config.TabularReportConfig;

import javax.servlet.http.HttpServletRequest;

/**
 * The grouping, summary and chart pages on the API path: those of tabular reports, for the
 * report of previousConfig.
 */
public class APITabularReportConfig {

    private static APITabularReportConfig apiTabularReportConfig;

    private APITabularReportConfig() {
    }

    public static synchronized APITabularReportConfig getInstance() {
        if (apiTabularReportConfig == null) {
            apiTabularReportConfig = new APITabularReportConfig();
        }
        return apiTabularReportConfig;
    }

    public void showGroupColumnPage(HttpServletRequest req) throws Exception {
        TabularReportConfig.getInstance().showGroupColumnPage(APIReportConfig.takeRequestReport(req), ResourcesUtil.getInstance().getLocale(req), req);
    }

    public void showSummaryColumnsPage(HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        // Here the locale comes before the user id, matching the parameter order of
        // TabularReportConfig.showSummaryColumnsPage. Both arguments are evaluated before the
        // call, so takeRequestReport still runs before the page.
        TabularReportConfig.getInstance().showSummaryColumnsPage(ResourcesUtil.getInstance().getLocale(req), APIReportConfig.takeRequestReport(req), req, crf);
    }

    public void showGraphPage(HttpServletRequest req) throws Exception {
        TabularReportConfig.getInstance().showGraphPage(APIReportConfig.takeRequestReport(req), req, ResourcesUtil.getInstance().getLocale(req));
    }
}
