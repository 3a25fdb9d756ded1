package com.adventnet.servicedesk.reports.form;

/**
 * The CI history report pages' form: the fields of the audit report form (the history's module,
 * the date filter, 0 being the operation time); the criteria are read from the request.
 */
public class CIHistoryReportHandlerForm extends AuditReportHandlerForm {

    private static final long serialVersionUID = 1L;
}
