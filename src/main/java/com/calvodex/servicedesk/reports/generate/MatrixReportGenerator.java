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

    public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        TabularReportGenerator.getInstance().runReport(userId, req, ReportGenerator.getReportConfig(userId, crf, 3));
    }
}
