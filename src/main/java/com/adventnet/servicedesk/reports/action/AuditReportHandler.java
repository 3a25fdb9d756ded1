/*
 * Handles audit-report requests by branching on the "module" request parameter to prepare page
 * data, build or page through a report, or save one. Before branching it checks report
 * authorization, the ViewInventoryWS role and that the current helpdesk is the default one. Most
 * branches set request attributes and forward to a mapping named after the module, which some
 * branches rewrite first. Per-user state (current report id and the edited and fresh flags) is
 * kept in ReportUtil properties keyed by the user id plus a suffix, so edit, show and save
 * requests see each other's values.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.reports.form.AuditReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuditReportHandler {

	private static Logger logger = Logger.getLogger(AuditReportHandler.class.getName());

	/**
	 * Entry point for every audit-report request; the result is either an early denial forward, a
	 * direct text reply or the forward chosen by the module branch.
	 */
	public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		String reportIdStr = req.getParameter("report_id");
		// The literal text "null" counts as absent; a non-numeric id throws NumberFormatException
		// here, outside the try, so it reaches the caller.
		Long report_Id = ((reportIdStr!=null) && !("null".equals(reportIdStr)))? Long.valueOf(reportIdStr):null;
		String module = req.getParameter("module");
		logger.log(Level.INFO,"Audit Report :: Module = {0}", module);
		String moduleIdStr = req.getParameter("moduleID");
		Long module_Id = ((moduleIdStr!=null) && !("null".equals(moduleIdStr)))? Long.valueOf(moduleIdStr):null;
		// A non-null forward means the check failed and is returned unchanged.
		ActionForward isAuthorised = ReportUtil.getInstance().checkAuthorisation(map, report_Id, module_Id, module);
		if(isAuthorised != null){
			return isAuthorised;
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();

		if (!sdUtil.isUserContainsRole("ViewInventoryWS")) {
			return ReportUtil.getInstance().throwReportException(map,"Audit Report is accessed without permission");
		}

		if (!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return map.findForward("AuthError");
		}
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
		// Fetched once and reused by validateIfReportAdminAllowed in the edit_report and
		// generate_report branches.
		HashMap reportFolderDetails = ReportDataUtil.getInstance().getReportFolderDetails(null, null, userId);
		try {
			req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.reports"));
			Locale locale = ResourcesUtil.getInstance().getLocale(req);
			AuditReportHandlerForm crf = (AuditReportHandlerForm) form;
			AuditReportUtil aru = new AuditReportUtil(userId);
			aru.setReportType(crf.getReportType());
			
			SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			Boolean canView = sdAuthUtil.isUserPermitted(req, "ViewReports");
			Boolean canCreate = sdAuthUtil.isUserPermitted(req, "CreateReports");
			Boolean canModify = sdAuthUtil.isUserPermitted(req, "ModifyReports");
			sdAuthUtil.isUserPermitted(req, "DeleteReports");
			// Every branch also needs canView, so a user without ViewReports always falls through
			// to the final else and lands on the report home page.
			if ("auditmainpage".equals(module) && canView) {
				aru.setReportTitle(crf.getReportTitle(), req);
				aru.setReportName(crf.getReportName());
				aru.setModuleID(crf.getModuleID());
				req.setAttribute("summary_reports",ReportUtil.getInstance().getQuerySummaryReports());
				req.setAttribute("date_filters", ReportUtil.getInstance().getFilterColumns(true, null,locale));

			} else if ("generate_next_report_page".equals(module) && canView) {
				Properties prop = ReportUtil.getInstance().getProperties(req);
				prop.setProperty("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
				prop.setProperty("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
				req.setAttribute("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
				req.setAttribute("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
				req.setAttribute("report", DesignerObject.getDesignerObject(userId).getPage(req, prop));
				module = "show_report_page";
				req.setAttribute("fromAuditReport",Boolean.TRUE);

			} else if ("show_save_page".equals(module)&& canView) {
				req.setAttribute("all_folder_names",ReportDataUtil.getInstance().getFolderNames((String[]) null));

			} else if ("save_report".equals(module) && canView) {
				req.setAttribute("all_folder_names",ReportDataUtil.getInstance().getFolderNames((String[]) null));
				// Records this user's report type as "Audit Reports" and forwards straight to
				// save_report, skipping the shared forward at the end.
				ReportUtil.getInstance().setUserReportProperties(userId+"_reportType","Audit Reports");
				return map.findForward(module);
			  
			} else if ("save_report_as".equals(module) && canView && (canCreate || canModify)) {
				aru.setReportName(req.getParameter("reportName"));
				aru.setReportDesc(req.getParameter("desc"));
				// A missing or non-numeric folderId throws here, before the inner try, so the
				// outer catch handles it.
				aru.setFolderId(new Long(req.getParameter("folderId")));
				aru.setReportVisibility(req.getParameter("ispublic"));
				// The edited flag is read and then removed at once, so only the first save after
				// edit_report counts as an update.
				Boolean isEditedReport = (Boolean) ReportUtil.getInstance().getUserReportProperties(userId+"_editedReport");
				ReportUtil.getInstance().removeUserProperty(userId+"_editedReport");
				String status = "success";
				Long reportId = null;
				try {
					DataObject dObj = ReportUtil.getInstance().getDesignerObject(userId, req).saveReport(req);
					// The new report id is known only when the saved object holds a
					// CustomReport_Details row; otherwise it stays null and the reply reads
					// "success_null".
					if (dObj.containsTable("CustomReport_Details")) {
						reportId = (Long) dObj.getFirstRow("CustomReport_Details").get("REPORTID");
						ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",reportId);
					}
					Long folder_Id = aru.getFolderId();
					HashMap hashFolderNames = ReportDataUtil.getInstance().getFolderNames(folder_Id);
					String folderName = (String) hashFolderNames.get(aru.getFolderId().toString());
					ServiceDeskUtil.getInstance().populateSystemLog("Reports","Report","Report Added\n" + "Report ID:"+ reportId + "\n" + "Report Name: "+ aru.getReportName() + "\n" + "Folder ID: "+ folder_Id+ "\n" + "Folder Name: "+ folderName,"Report Added",2,1);
					String action = null;
					// No edited flag means a new report (ADD); any stored Boolean, even FALSE,
					// means UPDATE.
					if(isEditedReport==null){
						action = "ADD";
					}else{
						action = "UPDATE";
					}
					ReportUtil.getInstance().populateUserAuditLog(action, aru.getReportName(), "audit_Report", req,null);
				} catch (Exception ex) {
					ex.printStackTrace();
					status = ex.getMessage();
				}
				// The result goes straight into the response body, so the forward returned below
				// must not write anything further.
				PrintWriter pout = res.getWriter();
				pout.print(status + "_" + reportId);
				pout.close();
				ReportUtil.getInstance().removeUserProperty(userId+"_freshReport");
				return map.findForward("AUDIT_REPORT_NO_RESPONSE");

			} else if ("edit_report".equals(module) && canView) {
				req.setAttribute("summary_reports",ReportUtil.getInstance().getQuerySummaryReports());
				req.setAttribute("date_filters", ReportUtil.getInstance().getFilterColumns(true, null,locale));
				// Without report_id the page just shows the empty designer. With it, properties
				// are cleared before the report loads, and the stored id and edited flag are set
				// afterwards so the next save becomes an UPDATE.
				if (req.getParameter("report_id") != null) {
					ReportUtil.getInstance().validateIfReportAdminAllowed(req.getParameter("report_id"),reportFolderDetails);
					ReportUtil.getInstance().clearUserProperties(userId);
					aru.editReport(req.getParameter("report_id"), locale);
					ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",new Long(req.getParameter("report_id")));
					ReportUtil.getInstance().removeUserProperty(userId+"_freshReport");
					ReportUtil.getInstance().setUserReportProperties(userId+"_editedReport",Boolean.TRUE);
				}
				// The edit screen reuses the main audit page.
				module = "auditmainpage";

			} else if ("generate_report".equals(module)&& canView) {
				Properties prop = ReportUtil.getInstance().getProperties(req);
				// Access is checked against the folder details before any report data is built.
				ReportUtil.getInstance().validateIfReportAdminAllowed(prop.getProperty("reportId"),reportFolderDetails);
				req.setAttribute("report", aru.generateCompiledReport(req,prop));
				// A view entry is logged only for saved reports, i.e. when the properties carry a
				// reportId.
				if (prop.getProperty("reportId") != null) {
					ReportUtil.getInstance().populateUserAuditLog("view", aru.getReportName(),"audit_Report", req,null);
				}
				// The page count comes from a static accessor on AuditReportUtil, and display
				// always starts at page index "0".
				req.setAttribute("TOTAL_PAGES", AuditReportUtil.getQNumberOfPages());
				req.setAttribute("PAGE_INDEX", "0");
				module = "show_report_page";
				// Stores the report id parsed from the request, which may be null, so later saves
				// see the current report.
				ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",report_Id);
				req.setAttribute("fromAuditReport",Boolean.TRUE);
				// getFolderNames takes an array, so the single folder id is wrapped in a
				// one-element array.
				String folderid = ReportUtil.getInstance().getFolderID(req.getParameter("report_id"));
				String[] folderids = {""};
				folderids[0] = folderid;
				req.setAttribute("folderDetails",ReportDataUtil.getInstance().getFolderNames(folderids));
				
			} else if ("print_preview".equals(module) && canView) {
				Properties prop = ReportUtil.getInstance().getProperties(req);
				// Print preview renders every page rather than only the current one.
				prop.setProperty("EXPORT_ALL_PAGES", "true");
				req.setAttribute("report", aru.generateReport(req, prop));
				
			} else if ("show_report_page".equals(module) && canView) {
				Long historyReportId = crf.getHistoryReport();
				Properties prop = ReportUtil.getInstance().getProperties(req);
				aru.setDateFilterColumn(crf.getDateFilterColumn());
				aru.setPreDateFilterType(crf.getPreDateFilterType());
				aru.setDateFilterType(crf.getDateFilterType());
				aru.setPreFromDate(crf.getPreFromDate());
				aru.setPreToDate(crf.getPreToDate());
				aru.setHistoryReport(historyReportId);
				// A fresh, unsaved report: the matching user property set below is removed again
				// by save_report_as.
				aru.setFreshReport(true);
				req.setAttribute("report", aru.generateReport(req,prop));
				req.setAttribute("TOTAL_PAGES", AuditReportUtil.getQNumberOfPages());
				req.setAttribute("PAGE_INDEX", "0");
				ReportUtil.getInstance().setUserReportProperties(userId+"_freshReport",Boolean.TRUE);
				req.setAttribute("fromAuditReport",Boolean.TRUE);

			} else if("InventoryHomeauditpage".equals(module) && canView) {
				aru.setReportTitle(crf.getReportTitle(), req);
				aru.setReportName(crf.getReportName());
				aru.setModuleID(crf.getModuleID());
				req.setAttribute("folder_names",ReportDataUtil.getInstance().getFolderNames(userId, true));
				req.setAttribute("summary_reports",ReportUtil.getInstance().getQuerySummaryReports());
				req.setAttribute("date_filters", ReportUtil.getInstance().getFilterColumns(true, null,locale));
				// Returns directly, so module is not used as the forward name here.
				return map.findForward("InventoryHomeauditpage");
			} else {
				// Fallback for unknown modules and missing view rights: clears this user's report
				// state and shows the folder list, filtered by folder_id when one is given.
				ReportUtil.getInstance().clearUserProperties(userId);
				req.setAttribute("folder_names",ReportDataUtil.getInstance().getFolderNames(userId, true));
				Long folderId = null;
				if(req.getParameter("folder_id") != null){
					folderId = new Long(req.getParameter("folder_id"));
				}
				req.setAttribute("report_home_view",ReportDataUtil.getInstance().getReportFolderDetails(null, folderId, userId));
				return map.findForward("failure");
			}
		}catch (Exception e) {
			e.printStackTrace();
			ReportUtil.getInstance().showErrorMessage(res, e);
			return map.findForward("AUDIT_REPORT_NO_RESPONSE");
		}
		// Forward named after the module, possibly rewritten above, e.g. generate_report ends on
		// show_report_page.
		return map.findForward(module);
	}

}
