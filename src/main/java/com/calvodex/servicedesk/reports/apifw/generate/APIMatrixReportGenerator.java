package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.generate.TabularReportGenerator;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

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

    /**
     * Runs the matrix report of the config and returns it as prop's report_type; on the user's
     * own designer (the report shown to the user) when asShownReport, else on one of its own.
     */
    public ByteArrayOutputStream generateReport(APIReportConfig rc, HttpServletRequest req, Properties prop, long userId, boolean asShownReport) throws Exception {
        CoreReportDesigner crd = asShownReport ? DesignerObject.getDesignerObject(userId) : new CoreReportDesigner(userId);
        crd.setConfig(rc.getConfig());
        return crd.generateReport(req, prop);
    }
}
