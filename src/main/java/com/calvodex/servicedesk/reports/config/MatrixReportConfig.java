package com.calvodex.servicedesk.reports.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The pages that build a matrix report: the module's columns to count the rows by, as rows and
 * as columns.
 */
public class MatrixReportConfig {

    private static MatrixReportConfig matrixReportConfig;

    private MatrixReportConfig() {
    }

    public static synchronized MatrixReportConfig getInstance() {
        if (matrixReportConfig == null) {
            matrixReportConfig = new MatrixReportConfig();
        }
        return matrixReportConfig;
    }

    /** matrix_columns of the user's module (_moduleID). */
    public void showMatrixReportPage(Long userId, HttpServletRequest req, Locale locale) throws Exception {
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        req.setAttribute("moduleID", moduleId);
        req.setAttribute("matrix_columns", ReportConfig.getInstance().getModuleColumns(moduleId, locale, type -> !"javax.lang.Text".equals(type)));
    }

    /** The matrix page of the module moduleID (now the user's _moduleID). */
    public void showReportConfigPage(Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf) throws Exception {
        Long moduleId = crf.getModuleID() != null ? crf.getModuleID() : Long.valueOf(req.getParameter("moduleID"));
        ReportUtil.getInstance().setUserReportProperties(userId + "_moduleID", moduleId);
        showMatrixReportPage(userId, req, locale);
    }
}
