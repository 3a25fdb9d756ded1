/*
 * Serves the matrix report pages for API requests. Each method first loads the request's
 * previousConfig into the logged-in user's designer through APIReportConfig.takeRequestReport,
 * which also returns the user id. It then delegates to MatrixReportConfig with the request's
 * locale.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.config.MatrixReportConfig;

import javax.servlet.http.HttpServletRequest;

/**
 * The matrix report pages on the API path, for the report of previousConfig.
 */
public class APIMatrixReportConfig {

    private static APIMatrixReportConfig apiMatrixReportConfig;

    private APIMatrixReportConfig() {
    }

    public static synchronized APIMatrixReportConfig getInstance() {
        if (apiMatrixReportConfig == null) {
            apiMatrixReportConfig = new APIMatrixReportConfig();
        }
        return apiMatrixReportConfig;
    }

    public void showAdvReportConfigPage(HttpServletRequest req) throws Exception {
        // takeRequestReport runs before showMatrixReportPage reads the user's _moduleID, so a
        // numeric moduleId in previousConfig decides which columns are listed.
        MatrixReportConfig.getInstance().showMatrixReportPage(APIReportConfig.takeRequestReport(req), req, ResourcesUtil.getInstance().getLocale(req));
    }

    public void showReportConfigPage(HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        MatrixReportConfig.getInstance().showReportConfigPage(APIReportConfig.takeRequestReport(req), req, ResourcesUtil.getInstance().getLocale(req), crf);
    }
}
