/*
 * Serves the CI history and user history report screens, choosing one action from the "module"
 * request parameter. It first works out the report ID, the module ID and the OPERATIONTIME column
 * used for date filters. It then checks report authorisation and the inventory or CI view roles,
 * and runs one branch. That branch either fills request attributes for a view, generates or pages
 * a report, saves a report, or writes XML straight to the response. Branches share per-user state
 * through ReportUtil user properties, keyed by the user ID plus a suffix such as "_reportId",
 * "_freshReport" or "_editedReport", so later requests see what earlier ones stored. The forward
 * returned is named after the final module value, or is "CI_REPORT_NO_RESPONSE" when this class
 * has already written the response body.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CIHistoryReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CIHistoryReportUtil;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.generate.ReportGenerator;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Filters;
import com.zoho.mickey.ds.RecordStore;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Declares no fields, so every value a request needs is a local, and state that must outlive a
 * request goes into ReportUtil user properties.
 */
public class CIHistoryReportHandler {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String reportIdStr = request.getParameter("report_id");
        // A non-numeric report_id makes Long.valueOf throw here, before the try block, so the
        // exception leaves execute instead of reaching showErrorMessage.
        Long report_Id = reportIdStr != null && !"null".equals(reportIdStr) ? Long.valueOf(reportIdStr) : null;
        String module = request.getParameter("module");
		
		String moduleIdStr = request.getParameter("moduleID"); //Getting module ID from history page
		String ciQueryFilter = null;
		
		// A module ID sent from the history page wins over a lookup by report ID. "250" selects
		// the CI history time column; any other value selects the user history one. The literal
		// "null" counts as absent, as for module_Id below.
		if(moduleIdStr != null && !"null".equals(moduleIdStr)){
			ciQueryFilter = ("250".equals(moduleIdStr)) ? "cmdbHis.OPERATIONTIME" : "userHis.OPERATIONTIME";
		} else if(report_Id != null){
			// Reads the MODULE_ID stored for this report, then maps its module name to a column.
			// For example, a report whose module is "sdp.inventory.ci.history" filters on
			// cmdbHis.OPERATIONTIME.
			final Filter filter = Filters.equal("REPORTID", report_Id);
	          final RecordStore customReportDetailsRecord = ReportUtil.getObject().getCustomReportDetailsRecords();
	          final Long module_id = customReportDetailsRecord.findFirst(filter).get().getLong("MODULE_ID");
	          String moduleName = ReportUtil.getInstance().getModuleName(module_id);
	          ciQueryFilter = ("sdp.inventory.ci.history".equals(moduleName)) ? "cmdbHis.OPERATIONTIME" : "userHis.OPERATIONTIME";
		}
	
        // The module ID has its own lookup, apart from the column choice above. A request with
        // only report_id gets it from a database query in getModuleIDByReportID.
        Long module_Id = moduleIdStr != null && !"null".equals(moduleIdStr) ? Long.valueOf(moduleIdStr) : null;
        if (module_Id == null && report_Id != null) {
            module_Id = getModuleIDByReportID(report_Id);
        }

        // A non-null forward means the check failed, and it is returned unchanged before any role
        // or permission work.
        ActionForward isAuthorised = ReportUtil.getInstance().checkAuthorisation(mapping, report_Id, module_Id, module);
       
        if (isAuthorised != null) {
            return isAuthorised;
        }
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // The user needs at least one of the two roles. Having neither gives a report exception
        // forward.
        if (!sdUtil.isUserContainsRole("ViewInventoryWS") && !sdUtil.isUserContainsRole("ViewCI")) {
            return ReportUtil.getInstance().throwReportException(mapping, "CI History Report is accessed without permission");
        }
		 Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		 // The folder details are used later by validateIfReportAdminAllowed in the
		 // generate_report and edit_report branches.
		 HashMap reportFolderDetails = ReportDataUtil.getInstance().getReportFolderDetails(null, null, userId);
		 SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		 // Every branch below needs canView. save_report_as also needs canCreate or canModify, and
		 // edit_report needs canModify. When no branch matches, the request forwards to a mapping
		 // named after the incoming module value.
		 Boolean canView = sdAuthUtil.isUserPermitted(request, "ViewReports");
		 Boolean canCreate = sdAuthUtil.isUserPermitted(request, "CreateReports");
		 Boolean canModify = sdAuthUtil.isUserPermitted(request, "ModifyReports");
		 sdAuthUtil.isUserPermitted(request, "DeleteReports");
         Locale locale = ResourcesUtil.getInstance().getLocale(request);
		 CIHistoryReportHandlerForm ciForm = (CIHistoryReportHandlerForm) form;
		 CIHistoryReportUtil ciHis = new CIHistoryReportUtil(userId);
		 // Set before the branches so that every path that generates, edits or saves through ciHis
		 // sees the form's report type.
		 ciHis.setReportType(ciForm.getReportType());
			try {
				// Builds the filter page for a new report. A date filter column of 0 and date
				// filter type "2" are the initial values the view receives.
				if("CIHistoryPage".equals(module) && canView) {
					request.setAttribute("isCIHistoryReport","true");
			        request.setAttribute("dateFilterColumn", 0L);
			        request.setAttribute("dateFilterType", "2");
			        // The same module-name test as for ciQueryFilter chooses the resource key for
			        // the page title.
			        String reportDisplayName = ("sdp.inventory.ci.history").equals(ReportUtil.getInstance().getModuleName(module_Id)) ? "sdp.folder.cihistoryreport" : "sdp.folder.userhistoryreport";
			        request.setAttribute("reportDisplayName", reportDisplayName);
                    request.setAttribute("moduleID", module_Id);
                    ciHis.setModuleID(ciForm.getModuleID());
                    ciHis.setReportName(ciForm.getReportName());
                    ciHis.setReportTitle(ciForm.getReportTitle(), request);
                    ReportConfig.getInstance().showCustomFilterPage(userId, locale, request);
                    // The single type code passed to getCIHistoryFilterColumns follows the same
                    // CI-versus-user module test.
                    String settypes[] = ("sdp.inventory.ci.history").equals(ReportUtil.getInstance().getModuleName(module_Id)) ? new String[]{"16108"} : new String[]{"16109"};
                    request.setAttribute("date_columns", ReportUtil.getInstance().getCIHistoryFilterColumns(true, settypes, locale, ciQueryFilter));
                    request.setAttribute("IsCIHistory", "true");
				}
                else if ("show_report_page".equals(module) && canView) {
                    // Runs a report from the filter values the user just submitted. The page count
                    // is read from CIHistoryReportUtil only after generateReport has run, and
                    // PAGE_INDEX "0" shows the first page.
                    final Properties prop = ReportUtil.getInstance().getProperties(request);
                    final Long historyReportId = ciForm.getHistoryReport();
                    ciHis.setDateFilterColumn(ciForm.getDateFilterColumn());
                    ciHis.setPreDateFilterType(ciForm.getPreDateFilterType());
                    ciHis.setDateFilterType(ciForm.getDateFilterType());
                    ciHis.setPreFromDate(ciForm.getPreFromDate());
                    ciHis.setPreToDate(ciForm.getPreToDate());
                    ciHis.setHistoryReport(historyReportId);
                    ciHis.setFreshReport(true);
                    ciHis.setCriteriaDetails(ReportGenerator.getCriteriaColumns(request));
                    request.setAttribute("report", ciHis.generateReport(request, prop));
                    request.setAttribute("TOTAL_PAGES", CIHistoryReportUtil.getQNumberOfPages());
                    request.setAttribute("PAGE_INDEX", "0");
                    request.setAttribute("isCIHistory", "true");
                    // Marks the current report as fresh (unsaved), which the save flow later
                    // clears.
                    ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", Boolean.TRUE);
                    request.setAttribute("fromCIHistoryReport", "CIHistory");
                } else if ("generate_next_report_page".equals(module) && canView) {
                    // Copies the page numbers from the request into both the properties and the
                    // request attributes. The page is then taken from the user's DesignerObject
                    // instead of being generated again.
                    final Properties prop = ReportUtil.getInstance().getProperties(request);
                    prop.setProperty("TOTAL_PAGES", request.getParameter("TOTAL_PAGES"));
                    prop.setProperty("PAGE_INDEX", request.getParameter("PAGE_INDEX"));
                    request.setAttribute("TOTAL_PAGES", request.getParameter("TOTAL_PAGES"));
                    request.setAttribute("PAGE_INDEX", request.getParameter("PAGE_INDEX"));
                    request.setAttribute("report", DesignerObject.getDesignerObject(userId).getPage(request, prop));
                    request.setAttribute("isCIHistory", "true");
                    // Renamed so the next page is shown in the same view as a freshly run report.
                    module = "show_report_page";
                    request.setAttribute("fromCIHistoryReport", "CIHistory");
                } else if ("generate_report".equals(module) && canView) {
                    // Runs a saved report. The admin check uses the "reportId" property before
                    // compiling, and a view is written to the audit log only when that property is
                    // present.
                    final Properties prop = ReportUtil.getInstance().getProperties(request); 
                    ReportUtil.getInstance().validateIfReportAdminAllowed(prop.getProperty("reportId"), reportFolderDetails);
                    request.setAttribute("report", ciHis.generateCompiledReport(request, prop, locale));                    
                    if (prop.getProperty("reportId") != null) {
                        ReportUtil.getInstance().populateUserAuditLog("view", ciHis.getReportName(), "ci_history_report", request, null);
                    }
                    request.setAttribute("TOTAL_PAGES", CIHistoryReportUtil.getQNumberOfPages());
                    request.setAttribute("PAGE_INDEX", "0");
                    module = "show_report_page";
                    // An unsaved report (no report_id) keeps no report ID.
                    ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", report_Id);
                    request.setAttribute("fromCIHistoryReport", "CIHistory");
                    request.setAttribute("isCIHistory", "true");
                    ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", Boolean.FALSE);
                    // The folder of the report named by report_id is wrapped in a one-element
                    // array because getFolderNames takes an array of folder IDs.
                    final String folderid = ReportUtil.getInstance().getFolderID(request.getParameter("report_id"));
                    final String folderids [] = new String [] {""};                    
                    folderids[0] = folderid;                   
                    request.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderids));
                } else if ("save_report".equals(module) && canView) {
                    // Passing a null array asks for every folder name to fill the save dialog.
                    // This branch returns its own forward "save_report" at once.
                    request.setAttribute("all_folder_names", ReportDataUtil.getInstance().getFolderNames(((String[]) (null))));
                    ReportUtil.getInstance().setUserReportProperties(userId + "_reportType", "CIHistory Reports");
                    return mapping.findForward(module);
                }
                else if ("save_report_as".equals(module) && canView && (canCreate || canModify)) {
                    ciHis.setReportName(request.getParameter("reportName"));
                    ciHis.setReportDesc(request.getParameter("desc"));
                    // A missing or non-numeric folderId throws here, outside the inner try, so the
                    // outer catch reports it as an error page response.
                    ciHis.setFolderId(new Long(request.getParameter("folderId")));
                    ciHis.setReportVisibility(request.getParameter("ispublic"));
                    // Read and removed before saving, so an edit flag set by edit_report affects
                    // only this one save.
                    final Boolean isEditedReport = (Boolean) ReportUtil.getInstance().getUserReportProperties(userId + "_editedReport");
                    ReportUtil.getInstance().removeUserProperty(userId + "_editedReport");
                    String status = "success";
                    Long reportId = null;
                    try {
                        final DataObject dObj = ReportUtil.getInstance().getDesignerObject(userId, request).saveReport(request);
                        // The new report ID is stored only when the saved DataObject has a
                        // CustomReport_Details row. Otherwise reportId stays null.
                        if (dObj.containsTable("CustomReport_Details")) {
                            reportId = (Long) dObj.getFirstRow("CustomReport_Details").get("REPORTID");
                            ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", reportId);
                        }
                        final Long folder_Id = ciHis.getFolderId();
    					HashMap hashFolderNames = ReportDataUtil.getInstance().getFolderNames(folder_Id);
    					final String folderName = (String) hashFolderNames.get(ciHis.getFolderId().toString());
    					ServiceDeskUtil.getInstance().populateSystemLog("Reports","Report","Report Added\nReport ID:"+reportId+"\nReport Name: "+ciHis.getReportName()+"\nFolder ID: "+folder_Id+"\nFolder Name: "+folderName,"Report Added",2,1);
                        String action = null;
                        // Audits "ADD" for a report saved from a fresh run and "UPDATE" when
                        // edit_report had set the edit flag.
                        if (isEditedReport == null) {
                            action = "ADD";
                        }
                        else {
                            action = "UPDATE";
                        }
                        ReportUtil.getInstance().populateUserAuditLog(action, ciHis.getReportName(), "ci_history_report", request, null);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        // A save failure does not reach the outer catch. Its message replaces
                        // "success" in the text sent to the client.
                        status = ex.getMessage();
                    }
                    final PrintWriter pout = response.getWriter();
                    // The reply is the status and the ID joined by an underscore. A successful
                    // save of report 42 sends "success_42", and a failure before the ID is read
                    // sends the exception message followed by "_null".
                    pout.print(status + "_" + reportId);
                    pout.close();
                    ReportUtil.getInstance().removeUserProperty(userId + "_freshReport");
                    return mapping.findForward("CI_REPORT_NO_RESPONSE");
                }
                else if ("print_preview".equals(module) && canView) {
                    final Properties prop = ReportUtil.getInstance().getProperties(request);
                    // EXPORT_ALL_PAGES makes generateReport render every page for printing instead
                    // of one page at a time.
                    prop.setProperty("EXPORT_ALL_PAGES", "true");
                    request.setAttribute("report", ciHis.generateReport(request, prop));
                }
                else if ("edit_report".equals(module) && canView && canModify) {	
                	// Prepares the same filter page as CIHistoryPage. Unlike that branch, it
                	// passes null instead of a type code to getCIHistoryFilterColumns.
                	request.setAttribute("CIHistory_report", ReportUtil.getInstance().getCIQueryReportTitle()); 
                	request.setAttribute("isCIHistoryReport","true");
                	request.setAttribute("dateFilterColumn", 0L);
    		        request.setAttribute("dateFilterType", "2");
    		        String reportDisplayName = ("sdp.inventory.ci.history").equals(ReportUtil.getInstance().getModuleName(module_Id)) ? "sdp.folder.cihistoryreport" : "sdp.folder.userhistoryreport";
    		        request.setAttribute("reportDisplayName", reportDisplayName);
                    request.setAttribute("moduleID", module_Id);
                    request.setAttribute("date_columns", ReportUtil.getInstance().getCIHistoryFilterColumns(true, null, locale, ciQueryFilter));
                    request.setAttribute("IsCIHistory", "true");
                    if (request.getParameter("report_id") != null) {
                        // User properties are cleared first so the report loaded by editReport
                        // does not mix with state left by an earlier report. The edit flag is set
                        // last so the next save_report_as audits an UPDATE.
                        ReportUtil.getInstance().clearUserProperties(userId);
                        ReportUtil.getInstance().validateIfReportAdminAllowed(request.getParameter("report_id"), reportFolderDetails);
                        ciHis.editReport(request, userId, locale);
                        ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", new Long(request.getParameter("report_id")));
                        ReportUtil.getInstance().removeUserProperty(userId + "_freshReport");
                        ReportUtil.getInstance().setUserReportProperties(userId + "_editedReport", Boolean.TRUE);
                    }
                    ReportConfig.getInstance().showCustomFilterPage(userId, locale, request);
                    // Switched so the edit screen is shown with the CIHistoryPage view.
                    module = "CIHistoryPage";
                }
                else if ("get_criteria_operator".equals(module) && canView) {
                    // The XML is written directly to the response, and setting module to null
                    // makes execute return the no-response forward.
                    getCriteriaOperatorForColumn(response, new Long(request.getParameter("column_id")), userId, locale);
                    module = null;
                }
			} catch (Exception exception) {
                exception.printStackTrace();
                ReportUtil.getInstance().showErrorMessage(response, exception);
                return mapping.findForward("CI_REPORT_NO_RESPONSE");
            }
			
			if(module == null){
				return mapping.findForward("CI_REPORT_NO_RESPONSE");
			}
		return mapping.findForward(module);
	}
	
	/**
	 * Writes the criteria operators for one column as XML. The module ID comes from the
	 * "_moduleID" user property, not from this request. Exceptions are printed and thrown on, so
	 * the caller answers with the error. When no criteria are found, the body is just the XML
	 * declaration.
	 */
	private void getCriteriaOperatorForColumn(final HttpServletResponse res, final Long columnId, final Long userId, final Locale locale) throws Exception {
        try {
            // Relies on "_moduleID" having been stored in the user properties by an earlier
            // request, because this method does not set it.
            final Long moduleId = (Long)ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
            final DataObject dObj = ReportConfig.getInstance().getCriterias(moduleId, columnId, locale);
            final StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            if (dObj != null) {
                final SDResourceBundle bnd = new SDResourceBundle(locale);
                Iterator it = dObj.getRows("ReportCriteria");
                // Only the first ReportCriteriaType row is used, and it wraps every ReportCriteria
                // row as child elements.
                final Row critype = dObj.getFirstRow("ReportCriteriaType");
                sb.append("<ReportCriteriaType criteria_type='" + critype.get("CRITERIA_TYPE") + "' criteria_typeid='" + critype.get("CRITERIA_TYPEID") + "'>");
                while (it.hasNext()) {
                    final Row criteriaRow = (Row) it.next();
                    // Each display name comes from the resource key "sdp.criteria." plus the
                    // criteria ID. For example, ID 5 looks up "sdp.criteria.5" in the request
                    // locale.
                    sb.append("<ReportCriteria criteria_id=\"" + criteriaRow.get("CRITERIA_ID").toString() + "\" criteria_name=\"" + bnd.getString("sdp.criteria." + criteriaRow.get("CRITERIA_ID")) + "\"/>");
                }
                sb.append("</ReportCriteriaType>");
            }
            res.setContentType("text/xml");
            res.setCharacterEncoding("UTF-8");
            res.getWriter().write(sb.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

	/**
	 * Selects REPORTID and MODULE_ID from CustomReport_Details where REPORTID equals the given ID,
	 * and returns MODULE_ID from the first matching row.
	 */
	private Long getModuleIDByReportID(final Long reportID) throws Exception {
        final SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "MODULE_ID"));
        final Criteria criteria = new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        final DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        final Row row = dataObject.getRow("CustomReport_Details");
        return (Long)row.get("MODULE_ID");
    }
	
}
