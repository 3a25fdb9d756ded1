package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.generate.TabularReportGenerator;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs the matrix report of previousConfig.
 */
public class APIMatrixReportGenerator {

    private static APIMatrixReportGenerator apiMatrixReportGenerator;

    private APIMatrixReportGenerator() {
    }

    public static synchronized APIMatrixReportGenerator getInstance() {
        if (apiMatrixReportGenerator == null) {
            apiMatrixReportGenerator = new APIMatrixReportGenerator();
        }
        return apiMatrixReportGenerator;
    }

    public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        TabularReportGenerator.getInstance().runReport(userId, req, APIReportConfig.getInstance().getAPIReportConfig(req, crf, -1).getConfig().put("reportTypeId", 3));
    }
}
