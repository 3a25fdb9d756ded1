package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The custom report pages' form: the module, the columns, criteria and date filter of a report.
 */
public class CustomReportHandlerForm extends ActionForm {

    private static final long serialVersionUID = 1L;
    private Long moduleID;
    private String reportTitle;
    private String[] displayColumnList = new String[0];
    private String[] criteriaColumn;
    private String[] criteriaOperator;
    private String[] criteriaValue;
    private String criteriaLogic;
    private Long dateFilterColumn;
    private String preDateFilterType;
    private String dateFilterType;
    private String preFromDate;
    private String preToDate;
    private String sortColumn;
    private String sortOrder;
    private String rowColumn;
    private String columnColumn;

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

    /** The chosen columns (ReportColumnDetails ids). */
    public String[] getDisplayColumnList() {
        return displayColumnList;
    }

    public void setDisplayColumnList(String[] displayColumnList) {
        this.displayColumnList = displayColumnList;
    }

    /** The criteria: column, operator (ReportCriteria id) and value at the same index. */
    public String[] getCriteriaColumn() {
        return criteriaColumn;
    }

    public void setCriteriaColumn(String[] criteriaColumn) {
        this.criteriaColumn = criteriaColumn;
    }

    public String[] getCriteriaOperator() {
        return criteriaOperator;
    }

    public void setCriteriaOperator(String[] criteriaOperator) {
        this.criteriaOperator = criteriaOperator;
    }

    public String[] getCriteriaValue() {
        return criteriaValue;
    }

    public void setCriteriaValue(String[] criteriaValue) {
        this.criteriaValue = criteriaValue;
    }

    /** "OR" matches any criterion; all by default. */
    public String getCriteriaLogic() {
        return criteriaLogic;
    }

    public void setCriteriaLogic(String criteriaLogic) {
        this.criteriaLogic = criteriaLogic;
    }

    /** The date filter: the date column, "predefined" (dateFilterType is the filter id) or "custom" (preFromDate, preToDate as yyyy-MM-dd). */
    public Long getDateFilterColumn() {
        return dateFilterColumn;
    }

    public void setDateFilterColumn(Long dateFilterColumn) {
        this.dateFilterColumn = dateFilterColumn;
    }

    public String getPreDateFilterType() {
        return preDateFilterType;
    }

    public void setPreDateFilterType(String preDateFilterType) {
        this.preDateFilterType = preDateFilterType;
    }

    public String getDateFilterType() {
        return dateFilterType;
    }

    public void setDateFilterType(String dateFilterType) {
        this.dateFilterType = dateFilterType;
    }

    public String getPreFromDate() {
        return preFromDate;
    }

    public void setPreFromDate(String preFromDate) {
        this.preFromDate = preFromDate;
    }

    public String getPreToDate() {
        return preToDate;
    }

    public void setPreToDate(String preToDate) {
        this.preToDate = preToDate;
    }

    public String getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /** A matrix report's row and column columns. */
    public String getRowColumn() {
        return rowColumn;
    }

    public void setRowColumn(String rowColumn) {
        this.rowColumn = rowColumn;
    }

    public String getColumnColumn() {
        return columnColumn;
    }

    public void setColumnColumn(String columnColumn) {
        this.columnColumn = columnColumn;
    }
}
