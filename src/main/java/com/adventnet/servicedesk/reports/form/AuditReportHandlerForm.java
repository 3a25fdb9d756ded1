package com.adventnet.servicedesk.reports.form;

/**
 * The audit report pages' form (and, through CIHistoryReportHandlerForm, the CI history pages'):
 * the report's type and name and the history report chosen, with the module, title and date
 * filter of ReportHandlerForm.
 */
public class AuditReportHandlerForm extends ReportHandlerForm {

    private static final long serialVersionUID = 1L;
    private String reportType;
    private String reportName;
    private Long historyReport;

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    /** The history report shown (an audit history report's id). */
    public Long getHistoryReport() {
        return historyReport;
    }

    public void setHistoryReport(Long historyReport) {
        this.historyReport = historyReport;
    }
}
