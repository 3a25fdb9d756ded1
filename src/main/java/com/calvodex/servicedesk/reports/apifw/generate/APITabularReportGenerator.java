/*
 * Runs the request's previousConfig definition through TabularReportGenerator and keeps the row
 * count that the run left in the user's _report_row_count property. The singleton holds that count
 * in one field shared by all users, so getTotalRowCountValue returns the value from the latest run
 * or set.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.generate.TabularReportGenerator;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs the tabular report of previousConfig; keeps the number of rows it gave.
 */
public class APITabularReportGenerator {

    private static APITabularReportGenerator apiTabularReportGenerator;
    /**
     * volatile makes a count written by one request thread visible to the next thread that reads
     * it.
     */
    private volatile int totalRowCount;

    private APITabularReportGenerator() {
    }

    public static synchronized APITabularReportGenerator getInstance() {
        if (apiTabularReportGenerator == null) {
            apiTabularReportGenerator = new APITabularReportGenerator();
        }
        return apiTabularReportGenerator;
    }

    public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        TabularReportGenerator.getInstance().runReport(userId, req, APIReportConfig.getInstance().getAPIReportConfig(req, crf, -1).getConfig());
        Integer rows = (Integer) ReportUtil.getInstance().getUserReportProperties(userId + "_report_row_count");
        // A run that stored no count leaves 0.
        totalRowCount = rows == null ? 0 : rows;
    }

    public int getTotalRowCountValue() {
        return totalRowCount;
    }

    public void setTotalRowCountValue(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }
}
