/*
 * Checked exception that pairs a message with a numeric error code. Callers pass one of the
 * ERRORCODE constants, 70001 to 70011, and handlers read it back through getErrorCode.
 */
package com.adventnet.servicedesk.reports.utils;

public class ReportException extends Exception {
	
	/**
	 * A boxed Long that the constructor stores as given, so it can be null; passing a long
	 * constant autoboxes it.
	 */
	Long errorCode;
	
    public static final long ERRORCODE_REPORT_ALREADY_RUNNING = 70001;
    
    public static final long ERRORCODE_MAX_GENERAL_REPORT_LIMIT_REACHED = 70002;
    
    public static final long ERRORCODE_MAX_DESC_REPORT_LIMIT_REACHED = 70003;

    public static final long ERRORCODE_REPORT_TIMEDOUT = 70004;
    
    public static final long ERRORCODE_REPORT_SUMMARIZATION_FIELD_STRING = 70005;
    
    public static final long ERRORCODE_EMPTY_REPORT = 70006;
    
    public static final long ERRORCODE_MAX_DOC_COLUMN = 70007; 
    
    public static final long ERRORCODE_NOT_ALLOWED_GENERATION=70008;
    
    public static final long ERRORCODE_UNABLE_TO_SAVE_REPORT =70009;
    
    public static final long ERRORCODE_REPORT_PERFORMACE_SETTINGS =70010;
    
    public static final long ERRORCODE_API_REPORTS_MIGRATION =70011;
    
	public ReportException(String msg, Long errorCode){
		super(msg);
		this.errorCode=errorCode;
	}
	public Long getErrorCode(){
		return this.errorCode;
	}
}
