package com.adventnet.servicedesk.reports.form;

/**
 * The custom report pages' form: the columns, criteria, sorting and matrix columns of a report,
 * with the module, title and date filter of ReportHandlerForm.
 */
public class CustomReportHandlerForm extends ReportHandlerForm {

    private static final long serialVersionUID = 1L;
    private String[] displayColumnList = new String[0];
    private String[] criteriaColumn;
    private String[] criteriaOperator;
    private String[] criteriaValue;
    private String criteriaLogic;
    private String sortColumn;
    private String sortOrder;
    private String rowColumn;
    private String columnColumn;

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
