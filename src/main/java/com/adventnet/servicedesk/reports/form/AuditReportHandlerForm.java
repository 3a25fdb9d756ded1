package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The audit report pages' form (and, through CIHistoryReportHandlerForm, the CI history pages'):
 * the report's type, title, name and module, the history report chosen and the date filter.
 */
public class AuditReportHandlerForm extends ActionForm {

    private static final long serialVersionUID = 1L;
    private String reportType;
    private String reportTitle;
    private String reportName;
    private Long moduleID;
    private Long historyReport;
    private Long dateFilterColumn;
    private String preDateFilterType;
    private String dateFilterType;
    private String preFromDate;
    private String preToDate;

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public Long getModuleID() {
        return moduleID;
    }

    public void setModuleID(Long moduleID) {
        this.moduleID = moduleID;
    }

    /** The history report shown (an audit history report's id). */
    public Long getHistoryReport() {
        return historyReport;
    }

    public void setHistoryReport(Long historyReport) {
        this.historyReport = historyReport;
    }

    /** The date filter's column; 0 is the audit or operation time. */
    public Long getDateFilterColumn() {
        return dateFilterColumn;
    }

    public void setDateFilterColumn(Long dateFilterColumn) {
        this.dateFilterColumn = dateFilterColumn;
    }

    /** "predefined" or "custom". */
    public String getPreDateFilterType() {
        return preDateFilterType;
    }

    public void setPreDateFilterType(String preDateFilterType) {
        this.preDateFilterType = preDateFilterType;
    }

    /** The predefined date filter's id. */
    public String getDateFilterType() {
        return dateFilterType;
    }

    public void setDateFilterType(String dateFilterType) {
        this.dateFilterType = dateFilterType;
    }

    /** The custom date filter's first day, yyyy-MM-dd. */
    public String getPreFromDate() {
        return preFromDate;
    }

    public void setPreFromDate(String preFromDate) {
        this.preFromDate = preFromDate;
    }

    /** The custom date filter's last day, yyyy-MM-dd. */
    public String getPreToDate() {
        return preToDate;
    }

    public void setPreToDate(String preToDate) {
        this.preToDate = preToDate;
    }
}
