package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * What the report pages' forms share: the module, the title and the date filter.
 */
public class ReportHandlerForm extends ActionForm {

    private static final long serialVersionUID = 1L;
    private Long moduleID;
    private String reportTitle;
    private Long dateFilterColumn;
    private String preDateFilterType;
    private String dateFilterType;
    private String preFromDate;
    private String preToDate;

    /** The module the report reads. */
    public Long getModuleID() {
        return moduleID;
    }

    public void setModuleID(Long moduleID) {
        this.moduleID = moduleID;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    /** The date filter's column; 0 is the audit or operation time of the history reports. */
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
