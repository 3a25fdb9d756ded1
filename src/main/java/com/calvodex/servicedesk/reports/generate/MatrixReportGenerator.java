package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs the matrix report of the report form: the rows counted by the values of the row column
 * and of the column column.
 */
public class MatrixReportGenerator {

    private static MatrixReportGenerator matrixReportGenerator;

    private MatrixReportGenerator() {
    }

    public static synchronized MatrixReportGenerator getInstance() {
        if (matrixReportGenerator == null) {
            matrixReportGenerator = new MatrixReportGenerator();
        }
        return matrixReportGenerator;
    }

    /** The matrix of the form; the saved report report_id when the form names no row column. */
    public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        if (crf.getRowColumn() == null && req.getParameter("report_id") != null) {
            ReportGenerator.generateReport(userId, req);
            return;
        }
        TabularReportGenerator.getInstance().runReport(userId, req, ReportGenerator.getReportConfig(userId, crf, 3));
    }
}
