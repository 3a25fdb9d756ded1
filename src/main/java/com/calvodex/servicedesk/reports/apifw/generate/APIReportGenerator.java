/*
 * Routes the report page for API requests. Without previousConfig, ReportGenerator's saved-report
 * path runs; with it, TabularReportGenerator runs the posted definition. The class holds only
 * static methods and cannot be instantiated.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.generate.ReportGenerator;
import com.calvodex.servicedesk.reports.generate.TabularReportGenerator;

import javax.servlet.http.HttpServletRequest;

/**
 * The report page on the API path: the report of previousConfig, or a saved report.
 */
public class APIReportGenerator {

    private APIReportGenerator() {
    }

    public static void generateNextPage(Long userId, HttpServletRequest req) throws Exception {
        // Paging goes to ReportGenerator whether or not the request carries previousConfig.
        ReportGenerator.generateNextPage(userId, req);
    }

    public static void generateReport(Long userId, HttpServletRequest req) throws Exception {
        if (req.getParameter("previousConfig") == null) {
            ReportGenerator.generateReport(userId, req);
        } else {
            TabularReportGenerator.getInstance().runReport(userId, req, APIReportConfig.getInstance().getAPIReportConfig(req, null, -1).getConfig());
        }
    }
}
