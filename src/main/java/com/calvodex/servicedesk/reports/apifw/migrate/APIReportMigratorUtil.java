package com.calvodex.servicedesk.reports.apifw.migrate;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

/**
 * The move of saved reports to the API path. While it runs (report configuration APIReports /
 * Migration_Running is "true"), scheduled reports wait for it.
 */
public class APIReportMigratorUtil {

    private static APIReportMigratorUtil apiReportMigratorUtil;

    private APIReportMigratorUtil() {
    }

    public static synchronized APIReportMigratorUtil getInstance() {
        if (apiReportMigratorUtil == null) {
            apiReportMigratorUtil = new APIReportMigratorUtil();
        }
        return apiReportMigratorUtil;
    }

    public boolean getMigrationRunningStatus() throws DataAccessException {
        return Boolean.parseBoolean(ReportDataUtil.getInstance().getReportConfigParamValue("APIReports", "Migration_Running"));
    }
}
