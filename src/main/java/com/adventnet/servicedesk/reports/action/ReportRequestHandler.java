/*
 * Dispatches report-module web requests by operation name, checking the caller's view, create,
 * modify and delete flags before it fills request attributes or writes straight to the response.
 * Most operations pick between an API-based and a legacy generator, config or data class,
 * depending on APIReportUtil.isAPISupported for the request, module or report. Per-user working
 * state, such as the current report id, module id, title and report type, lives in ReportUtil user
 * properties keyed by the user id plus a suffix, so one step can read what an earlier request
 * stored. handleRequest returns a view name, null when the response is already written or an error
 * was shown, or "failure" for an unmatched operation. Its finally block always reapplies the
 * user's role flags.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.apifw.config.APIMatrixReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.generate.APIMatrixReportGenerator;
import com.calvodex.servicedesk.reports.apifw.generate.APIReportGenerator;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.config.MatrixReportConfig;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.config.TabularReportConfig;
import com.calvodex.servicedesk.reports.data.ReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.generate.MatrixReportGenerator;
import com.calvodex.servicedesk.reports.generate.ReportGenerator;
import com.calvodex.servicedesk.reports.generate.TabularReportGenerator;
import com.calvodex.servicedesk.reports.home.ReportHome;
import com.calvodex.servicedesk.reports.utils.ReportUtilities;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Has no instance fields; all shared state is the static list, the logger and the cached
 * ReportUtil reference.
 */
public class ReportRequestHandler
{
    /**
     * Operations for which handleRequest skips the up-front resetReportDetails call; each of the
     * four calls it itself after doing its work.
     */
    private static ArrayList<String> resetReportDetailsList = null;

    /**
     * Built lazily on first use under the class lock, so concurrent first calls create one list;
     * later calls return that same instance, and handleRequest only reads it through contains.
     */
    private static synchronized ArrayList<String> getResetReportDetailsList() {
        if (resetReportDetailsList == null) {
            resetReportDetailsList = new ArrayList<>(4);
            resetReportDetailsList.add("save_report");
            resetReportDetailsList.add("duplicate_report");
            resetReportDetailsList.add("save_report_as");
            resetReportDetailsList.add("create_duplicate_report");
        }
        return resetReportDetailsList;
    }
    private static Logger logger = Logger.getLogger(ReportRequestHandler.class.getName());
    /**
     * Obtained once when the class loads; several methods also call ReportUtil.getInstance()
     * directly instead of using this field.
     */
    private static ReportUtil reportUtil = ReportUtil.getInstance();

    /**
     * Exposes the user's folder-management JSON to the view under "folderJSON".
     */
    public void setReportFolderDetails(final Long userId, final HttpServletRequest req) throws Exception {
        req.setAttribute("folderJSON", ReportHome.getInstance().getManageFolderJSON(userId));
    }
    
    /**
     * Supplies the settings page with the CustomReportSettings rows and the stored time-spent
     * display format.
     */
    public void setReportSettings(final HttpServletRequest req) throws Exception {
        req.setAttribute("settings", ReportUtil.getInstance().getSettingsColumnSize().getRows("CustomReportSettings"));
        req.setAttribute("timespentformat", ReportDataUtil.getInstance().getReportConfigParamValue("TimeSpent_Format", "Format_Type"));
    }
    
    /**
     * Copies the settings form into a Properties object, clamps the two selectable-column limits,
     * and persists both the settings and the time-spent format. Writes "true" only when both saves
     * report success, otherwise "false", then closes the writer. Cached report files under the
     * root dir's "reports" folder are cleared only after the response is closed. handleRequest
     * returns null for this operation because the reply is already written.
     */
    public void updateCustomSettings(final HttpServletRequest req, final HttpServletResponse res) throws Exception {
        
        final PrintWriter pout = res.getWriter();
        
        // Upper bound and fallback for single-select column limits; the multi-select pair below
        // works the same way with smaller numbers.
        final int MAX_SINGLE_SELECTABLE_COLUMNS_COUNT = 25;
        final int DEFAULT_SINGLE_SELECTABLE_COLUMNS_COUNT = 10;
        
        final int MAX_MULTI_SELECTABLE_COLUMNS_COUNT = 10;
        final int DEFAULT_MULTI_SELECTABLE_COLUMNS_COUNT = 5;
        
        // Properties.setProperty rejects null values, so each parameter copied here without a null
        // check must be present or a NullPointerException ends the call.
        final Properties prop = new Properties();
        prop.setProperty("SMALL_TEXT", req.getParameter("smallText"));
        prop.setProperty("LARGE_TEXT", req.getParameter("largeText"));
        prop.setProperty("NUMBER", req.getParameter("number"));
        prop.setProperty("DATE", req.getParameter("date"));
        prop.setProperty("TIME", req.getParameter("time"));
        prop.setProperty("CELLWIDTH", req.getParameter("cellWidth"));
        prop.setProperty("CELLHEIGHT", req.getParameter("cellHeight"));
        prop.setProperty("DATEFORMAT", req.getParameter("dateFormat"));
        prop.setProperty("COLUMNALIASLENGTH", req.getParameter("columnAliasLength"));
        prop.setProperty("REMOVETITLE", req.getParameter("removetitle"));
        // A positive value is kept unless it exceeds 25; zero, negative, empty or absent becomes
        // 10. Examples: "40" gives "25", "12" stays "12", "-3" gives "10". A non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        String maxSingleSelectableColumnsCount = req.getParameter("maxSingleSelectableColumns");
        if(maxSingleSelectableColumnsCount != null && !"".equals(maxSingleSelectableColumnsCount) && Integer.parseInt(maxSingleSelectableColumnsCount) > 0){
            if(Integer.parseInt(maxSingleSelectableColumnsCount) > MAX_SINGLE_SELECTABLE_COLUMNS_COUNT){
                maxSingleSelectableColumnsCount = String.valueOf(MAX_SINGLE_SELECTABLE_COLUMNS_COUNT);
            }
        }else{
            maxSingleSelectableColumnsCount = String.valueOf(DEFAULT_SINGLE_SELECTABLE_COLUMNS_COUNT);
        }
        // Same rule with a cap of 10 and a fallback of 5: "15" gives "10", "7" stays "7", absent
        // gives "5".
        String maxMultiSelectableColumnsCount = req.getParameter("maxMultiSelectableColumns");
        if(maxMultiSelectableColumnsCount != null && !"".equals(maxMultiSelectableColumnsCount) && Integer.parseInt(maxMultiSelectableColumnsCount) > 0){
            if(Integer.parseInt(maxMultiSelectableColumnsCount) > MAX_MULTI_SELECTABLE_COLUMNS_COUNT){
                maxMultiSelectableColumnsCount = String.valueOf(MAX_MULTI_SELECTABLE_COLUMNS_COUNT);
            }
        }else{
            maxMultiSelectableColumnsCount = String.valueOf(DEFAULT_MULTI_SELECTABLE_COLUMNS_COUNT);
        }
        prop.setProperty("MAXSINGLESELECTABLECOLUMNS", maxSingleSelectableColumnsCount);
        prop.setProperty("MAXMULTISELECTABLECOLUMNS", maxMultiSelectableColumnsCount);
        // These flags depend only on the parameter being present, even with an empty value; when
        // absent the key is left unset rather than written as "false".
        if (req.getParameter("disablelink")!=null) {
            prop.setProperty("DISABLELINK", "true");
        }
        if(req.getParameter("groupperpage")!=null){
            prop.setProperty("GROUPPERPAGE", "true");
        }
        // The replacement text is stored exactly as sent, so an empty string is kept as an empty
        // replacement.
        if ((req.getParameter("replaceNullValue") != null)) {
            final String replaceNullAs = req.getParameter("replaceNullValue");
            prop.setProperty("REPLACENULLAS", replaceNullAs);
        }
        if ((req.getParameter("fontpath") != null)) {
            prop.setProperty("FONTPATH", req.getParameter("fontpath"));
        }
        if (req.getParameter("includeShare") != null) {
            prop.setProperty("INCLUDE_SHARE", "true");
        }
        if (req.getParameter("customizeExcel") != null) {
            prop.setProperty("CUSTOMIZE_EXCEL", "true");
        }
        
        // Chart settings are copied without null checks, so the null rule noted above applies to
        // them as well.
        prop.setProperty("maxColsBC", req.getParameter("maxColsBC"));
        prop.setProperty("labelLengthSBC", req.getParameter("labelLengthSBC"));
        prop.setProperty("chartHeight", req.getParameter("chartHeight"));
        prop.setProperty("chartWidth", req.getParameter("chartWidth"));
        
        // The time-spent format is saved before the custom settings and independently of them, so
        // one may persist while the other fails and the client still receives "false". A missing
        // timespentformat parameter throws at toString.
        final boolean isReportConfigUpdated = ReportDataUtil.getInstance().updateReportConfigParamValue("TimeSpent_Format", "Format_Type", req.getParameter("timespentformat").toString());
        // Both saves have already run at this point; the result is "true" only when both
        // succeeded.
        if (ReportUtil.getInstance().updateCustomSettings(prop) && isReportConfigUpdated) {
            pout.print("true");
        }
        else {
            pout.print("false");
        }
        pout.close();
        
        // Runs after the writer is closed, so an exception here still propagates even though the
        // client has already received its result.
        ReportUtil.getInstance().clearReportCache(new File(SDDataManager.getInstance().getRootDir() + "reports"));
    }
    
    /**
     * Prepares the query editor to edit a saved SQL report, or a new one when report_id is absent.
     * User properties are cleared first so the flags set below survive. The designer loads the
     * report with id -1 when none is given, while "_reportId" is stored as null in that case, so
     * later steps such as showReportSQLQueryPage see no saved id.
     */
    private void editSQLQueryReport(final HttpServletRequest req, final Long userId, final Locale locale) throws Exception {
        
        ReportUtil.getInstance().clearUserProperties( userId);
        final CoreReportDesigner crd = getDesignerObject(userId, req);
        // Marks the editor session as fresh; "_editedReport" is added only when an existing report
        // id was supplied.
        ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", new Boolean( true));
        Long reportId = new Long(-1L);
        if (req.getParameter("report_id") != null) {
            reportId = new Long(req.getParameter("report_id"));
            ReportUtil.getInstance().setUserReportProperties(userId + "_editedReport", Boolean.TRUE);
        }
        crd.editQReport(reportId, locale);
        req.setAttribute("module_names", ReportUtil.getInstance().getModuleNames().getRows("Report_Modules"));
        ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", req.getParameter("report_id") == null ? null : reportId);
    }
    
    /**
     * Puts the SQL text of the current report under "report_query". The API path asks
     * APIReportConfig for it. The legacy path has three sources: "queryreport" uses the stored
     * "_qreport_query" text; no "freshreport" rebuilds the query from the designer for the stored
     * report id; "freshreport" takes the stored "showQuerySQL_query" text. Any exception replaces
     * report_query with an error line so the page still renders, and reportTitle may then stay
     * unset.
     */
    public void showReportSQLQueryPage(final Long userId, final HttpServletRequest req, final Locale locale, final CustomReportHandlerForm crf, final boolean isAPISupported) throws Exception {
        try {
            final ReportUtil rutil = ReportUtil.getInstance();
            if(isAPISupported) {
            	req.setAttribute("report_query", APIReportConfig.getInstance().getReportShowQuery());
            }
            else {
	            if (req.getParameter("queryreport") != null) {
	                req.setAttribute("report_query", rutil.getUserReportProperties(userId + "_qreport_query"));
	            }
	            else if (req.getParameter("freshreport") == null) {
	                final CoreReportDesigner crd = getDesignerObject(userId, req);
	                // Date format retention is switched on before fetchAllData runs, so that call
	                // sees the setting.
	                crd.setRetainDateFormat(true);
	                Long reportId = null;
	                // The stored id goes through toString, so any stored type whose text is a
	                // number converts to a Long; no stored id passes null to fetchAllData.
	                if (rutil.getUserReportProperties(userId + "_reportId") != null) {
	                    reportId = new Long(rutil.getUserReportProperties(userId + "_reportId").toString());
	                }
	                crd.fetchAllData(reportId, locale, req);
	                String query = crd.getQuery(locale, false, false, false, true, true).get("report_query").toString();
	                // Only predefined date filters get their date placeholders replaced with
	                // actual values through replaceDate.
	                if ("predefined".equals(crf.getPreDateFilterType())) {
	                    query = rutil.replaceDate(query, rutil, userId);
	                }
	                req.setAttribute("report_query", query);
	            }
	            else {
	                String query = (String)rutil.getUserReportProperties(userId + "showQuerySQL_query");
	                getDesignerObject(userId, req);
	                // Encryption method calls are rewritten first, then dates are substituted, and
	                // the result is exposed.
	                query = ReportUtil.getInstance().replaceEncryptionMethods(query);
	                req.setAttribute("report_query", rutil.replaceDate(query, rutil, userId));
	            }
            }
            if(isAPISupported) {
            	req.setAttribute("reportTitle", APIReportConfig.getInstance().getAPIReportConfig(req, crf, -1).getReportTitle());
            }
            else {
            	req.setAttribute("reportTitle", ReportUtil.getInstance().getUserReportProperties(userId + "_reportTitle"));
            }
        }
        catch (Exception e) {
            // The exception message is shown in place of the query.
            req.setAttribute("report_query", "Unable to show the SQL query : " + e.getMessage());
        }
    }
    
    /**
     * Maps the filterView parameter to a forward: "all_query_reports" gives "reportlistview" with
     * the view filter "2", "all_reports" gives "reportlistview" with no filter, and
     * "all_schedule_reports" returns "schedulepage" at once without clearing anything. Any other
     * value keeps the forward "failure" but still loads folder details using the raw parameter as
     * the filter. The filterView attribute always holds the original parameter.
     */
    private String changeReportListView(final Long userId, final HttpServletRequest req) throws Exception {
        String viewName = req.getParameter("filterView");
        String forward = "failure";
        req.setAttribute("filterView", viewName);
        if ("all_query_reports".equals(viewName)) {
            forward = "reportlistview";
            viewName = "2";
        }
        else if ("all_schedule_reports".equals(viewName)) {
            return "schedulepage";
        }
        else if ("all_reports".equals(viewName)) {
            forward = "reportlistview";
            viewName = null;
        }
        // Reached only by the non-schedule views; user properties are wiped before the folder view
        // is rebuilt.
        ReportUtil.getInstance().clearUserProperties( userId);
        Long folderId = null;
        if (req.getParameter("folder_id") != null) {
            folderId = new Long(req.getParameter("folder_id"));
            // getFolderNames takes an array, so the single folder id is wrapped in a one-element
            // array.
            final String[] folderids = { "" };
            folderids[0] = folderId.toString();
            req.setAttribute("selectedfolder", ReportDataUtil.getInstance().getFolderNames(folderids));
        }
        req.setAttribute("report_home_view", ReportDataUtil.getInstance().getReportFolderDetails(viewName, folderId, userId));
        return forward;
    }
    
    /**
     * Writes the data type of a column in the module stored under "_moduleID" as plain text and
     * closes the writer; the type "javax.lang.Text" is reported as "java.lang.String".
     */
    public void setInputType(final Long columnId, final Long userId, final PrintWriter pout, final Locale locale) throws Exception {
        final Long moduleId = (Long)ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        String type = ReportConfig.getInstance().getColumnType(columnId, moduleId, locale);
        if ("javax.lang.Text".equals(type)) {
            type = "java.lang.String";
        }
        pout.print(type);
        pout.close();
    }
    
    /**
     * Fills the data-picker filter view for one column of the stored module. Selectable values are
     * added only when getPickStatus returns the string "true". The display name comes from the
     * ReportColumnDetails row whose COLUMN_ID matches the requested column among the module's
     * display columns.
     */
    public void setDataPickerFilter(final HttpServletRequest req, final Long userId, final Locale locale) throws Exception {
        final Long moduleId = (Long)ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        final Long column_id = new Long(req.getParameter("column_id"));
        if ("true".equals(ReportConfig.getInstance().getPickStatus(column_id, moduleId, locale))) {
            req.setAttribute("col_data", ReportUtil.getInstance().getColumnData(moduleId, column_id, locale));
        }
        final DataObject dObj = ReportUtil.getInstance().getAvailableModuleDisplayColumns(moduleId, locale);
        final Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), column_id, QueryConstants.EQUAL));
        req.setAttribute("column_type", ReportConfig.getInstance().getColumnType(column_id, moduleId, locale));
        req.setAttribute("display_name", row.get("DISPLAY_NAME"));
        req.setAttribute("text_field_index", req.getParameter("text_field_index"));
    }
    
    /**
     * Writes the folder's description as the whole response body and closes the writer.
     */
    private void setReportFolderDescription(final PrintWriter pout, final String folderId) throws Exception {
        pout.print(ReportUtil.getInstance().getFolderDescription(folderId));
        pout.close();
    }
    
    /**
     * Opens the SQL editor: user properties are cleared first, and a query passed in the request
     * is stored under "_helpdesk_report_query" only when present. Module names are loaded with a
     * null parent id.
     */
    private void showSQLQueryEditorPage(final Long userId, final HttpServletRequest req) throws Exception {
        final String query = req.getParameter("query");
        ReportUtil.getInstance().clearUserProperties( userId);
        if (query != null) {
            ReportUtil.getInstance().setUserReportProperties(userId + "_helpdesk_report_query", query);
        }
        req.setAttribute("module_names", ReportUtil.getInstance().getModuleNamesBasedOnParentId( null));
    }
    
    /**
     * Replies with XML listing the SELECT columns of the query parameter, for example
     * <data><status>success</status><columns index="1" name="Subject"
     * type="java.lang.String"/></data>. If getSQLColumns throws, the reply holds only a status
     * element with the encoded error message. If a later column fails, the success status and the
     * columns already written stay ahead of the error status.
     */
    private void setSQLSelectColumns(final HttpServletRequest req, final HttpServletResponse res) throws Exception {
        final StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        try {
            buff.append("<data>");
            final ArrayList sql_columns = ReportUtil.getSQLColumns(req.getParameter("query"));
            buff.append("<status>success</status>");
            final String startTag = "<columns index=\"";
            final String attribute1 = "\" name=\"";
            final String attribute2 = "\" type=\"";
            final String endTag = "\"/>";
            final int size = sql_columns.size();
            ColumnData cd = null;
            boolean isDateColumnPresent = false;
            for (int i = 0; i < size; ++i) {
                cd = (ColumnData) sql_columns.get(i);
                // Only the display name is XML-encoded; the index and data type are written as
                // they are.
                buff.append(startTag + cd.COLUMN_INDEX + attribute1 + XSSEncoder.getInstance().encodeXML(cd.DISPLAY_NAME) + attribute2 + cd.DATA_TYPE + endTag);
                if (cd.DATA_TYPE.equals("java.util.Date") || cd.DATA_TYPE.equals("java.sql.Timestamp")) {
                    isDateColumnPresent = true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            buff.append("<status>" + XSSEncoder.getInstance().encodeXML(e.getMessage()) + "</status>");
        }
        buff.append("</data>");
        // Headers are set only after the body is complete, just before the writer is first taken
        // from the response.
        res.setContentType("text/xml");
        res.setCharacterEncoding("UTF-8");
        final PrintWriter pout = res.getWriter();
        pout.print(buff.toString());
        pout.close();
    }
    
    /**
     * Fills folder id, name and description for the edit form only when a folderId is given and
     * the caller may modify; getFolderDetails returns the name at index 0 and the description at
     * index 1.
     */
    private void showReportFolderPage(final HttpServletRequest req, final Locale locale, final Boolean canModify) throws Exception {
        if (req.getParameter("folderId") != null && canModify) {
            final Long folderId = new Long(req.getParameter("folderId"));
            final ArrayList folderDetails = ReportUtil.getInstance().getFolderDetails(folderId, locale);
            req.setAttribute("folderId", folderId);
            req.setAttribute("folderName", folderDetails.get(0));
            req.setAttribute("folderDesc", folderDetails.get(1));
        }
    }
    
    /**
     * Writes the text form of canDeleteOrScheduleReport, called with Boolean.TRUE, and closes the
     * writer.
     */
    private void checkDeletePermission(final PrintWriter pout, final Long reportId, final Long userId) throws Exception {
        pout.print(ReportUtil.getInstance().canDeleteOrScheduleReport(reportId, userId, Boolean.TRUE));
        pout.close();
    }
    
    /**
     * Runs an SQL query report in one of two modes. Without a "query" parameter, user properties
     * are cleared and the saved report (or -1 when report_id is absent) is loaded into the
     * designer and generated under the designer's title. With a query, the form title is stored
     * and the report is generated from the current request. Both modes start at page "0", then set
     * the report type, the module list, reportTypeId 2 and the folder details. A saved report also
     * gets a "view" audit entry.
     */
    public void runSQLQueryReport(final HttpServletRequest req, final Long userId, final CustomReportHandlerForm crf, final Locale locale) throws Exception {
        final ReportUtil rutil = ReportUtil.getInstance();
        final CoreReportDesigner crd = getDesignerObject(userId, req);
        final Properties prop = rutil.getProperties(req);
        if (req.getParameter("query") == null) {
            rutil.clearUserProperties( userId);
            Long reportId = new Long(-1L);
            if (req.getParameter("report_id") != null) {
                reportId = new Long(req.getParameter("report_id"));
            }
            ServiceDeskUtil.getInstance();
            // For MSP licenses the account and site ids are placed in user properties before the
            // report is generated.
            if (ServiceDeskUtil.isMSPLicense()) {
                setMSPReportProperties(req, userId);
            }
            crd.editQReport(reportId, locale);
            // The title comes from the designer here because editQReport has just loaded the saved
            // report.
            req.setAttribute("report", crd.generateSQLReport(req, crd.getReportTitle(), true, prop));
            req.setAttribute("TOTAL_PAGES", crd.getQNumberOfPages());
            req.setAttribute("PAGE_INDEX", "0");
            // "_reportId" is stored as null rather than -1 when no report_id was sent.
            rutil.setUserReportProperties(userId + "_reportId", req.getParameter("report_id") == null ? null : reportId);
            req.setAttribute("module_id", crf.getModuleID());
        }
        else {
            ReportUtil.getInstance().setUserReportProperties(userId + "_reportTitle", crf.getReportTitle());
            ServiceDeskUtil.getInstance();
            if (ServiceDeskUtil.isMSPLicense()) {
                setMSPReportProperties(req, userId);
            }
            req.setAttribute("report", crd.generateSQLReport(req, crf.getReportTitle(), true, prop));
            req.setAttribute("TOTAL_PAGES", crd.getQNumberOfPages());
            req.setAttribute("PAGE_INDEX", "0");
            // Marks an ad hoc query run as a fresh report for later steps.
            ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", Boolean.TRUE);
        }
        crd.setReportType("QTabular Reports");
        req.setAttribute("module_names", rutil.getModuleNames().getRows("Report_Modules"));
        // The type id 2 here matches the getReportTypeOnEng(2) lookup used for the audit entry
        // below.
        req.setAttribute("reportTypeId", new Integer(2));
        final String report_id = req.getParameter("report_id");
        // Looked up even when report_id is null; the folder id is passed as a one-element array.
        final String folderid = rutil.getFolderID(report_id);
        final String[] folderids = { "" };
        folderids[0] = folderid;
        req.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderids));
        if (report_id != null) {
            final RowMap<String, Object> map = ReportDataUtil.getInstance().getReports().get(Long.parseLong(report_id));
            String reportTitle = null;
            try {
                // The stored report name is treated first as a resource key; when the bundle lacks
                // it, getString throws MissingResourceException and the raw name is used instead.
                reportTitle = ResourcesUtil.getInstance().getResourceBundle(req).getString(map.getString("REPORT_NAME"));
            }
            catch (Exception e) {
                reportTitle = map.getString("REPORT_NAME");
            }
            reportUtil.populateUserAuditLog("view", reportTitle, reportUtil.getReportTypeOnEng(2),req,null);
        }
    }

	/**
	 * Takes the account id from the request parameter, falling back to the session attribute, and
	 * the site id from the request parameter only, then stores both.
	 */
	public void setMSPReportProperties(final HttpServletRequest req, final Long userId) throws Exception {
		String accountId = req.getParameter("persistentAccountId");
		if (accountId == null) {
			accountId = (String) req.getSession().getAttribute("persistentAccountId");
		}
		final String siteId = req.getParameter("site");
		setMSPReportProperties(userId, accountId, siteId);
	}
    
    /**
     * Only non-null values are written, so an absent account or site leaves any earlier stored
     * value in place.
     */
    public void setMSPReportProperties(final Long userId, String accountId, final String siteId) throws Exception {
        if (accountId != null) {
            ReportUtil.getInstance().setUserReportProperties(userId + "_accountId", accountId);
        }
        if (siteId != null) {
            ReportUtil.getInstance().setUserReportProperties(userId + "_siteId", siteId);
        }
        ReportUtil.getInstance().showUserReportProperties();
    }
    
    /**
     * Grants every permission, including custom settings, query reports and folder management.
     */
    public String handleRequest(final String operation, final Locale locale, final Long userId, final HttpServletRequest req, final HttpServletResponse res, final CustomReportHandlerForm crf, final ResourceBundle bnd) throws Exception {
        return handleRequest(operation, locale, userId, req, res, crf, bnd, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
    }
    
    /**
     * Defaults showQueryReport and showManageFolder to true.
     */
    public String handleRequest(final String operation, final Locale locale, final Long userId, final HttpServletRequest req, final HttpServletResponse res, final CustomReportHandlerForm crf, final ResourceBundle bnd, final Boolean canView, final Boolean canCreate, final Boolean canModify, final Boolean canDelete, final boolean showCustomSettings) throws Exception {
        return handleRequest(operation, locale, userId, req, res, crf, bnd, canView, canCreate, canModify, canDelete, showCustomSettings, Boolean.TRUE, Boolean.TRUE);
    }

    /**
     * Main dispatcher. Each operation is matched by name together with its permission flag, and a
     * request whose flag is false falls through to later branches and ends as "failure". Branches
     * either fill request attributes and return a view name, or write the response themselves and
     * return null. Any exception inside the try is printed, shown through showErrorMessage and
     * answered with null. The setup steps before the try are not covered by that catch, so their
     * failures reach the caller.
     */
    public String handleRequest(String operation,final  Locale locale, final Long userId, final HttpServletRequest req, final HttpServletResponse res,final  CustomReportHandlerForm crf,final  ResourceBundle bnd, Boolean canView, Boolean canCreate, Boolean canModify, Boolean canDelete, final boolean showCustomSettings, boolean showQueryReport, boolean showManageFolder) throws Exception 
    { 
    	// Read before dispatch because the save and duplicate branches overwrite "_reportId";
    	// these values keep the pre-operation report for audit and system logs.
    	Object report_Name = req.getParameter("reportName");
    	Long report_Id = (Long)ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
    	
    	Long folder_Id = null;
    	Object folder_Name = null;
    	String folderIdStr = req.getParameter("folder_id");
    	// A non-numeric folder_id throws NumberFormatException here, outside the try, so it
    	// reaches the caller.
    	folder_Id = (folderIdStr==null) ? null : Long.parseLong(folderIdStr);
    	// The unfiltered folder view is computed for every request and kept for the admin checks
    	// below.
    	HashMap reportFolderDetails = ReportDataUtil.getInstance().getReportFolderDetails(null, folder_Id, userId);
        req.setAttribute("report_home_view", reportFolderDetails);
    	// The raw report_id string is used for admin validation and for report lookups in the
    	// audit branches.
    	String tempReportID = req.getParameter("report_id");
    	
    	// The folder name serves only for the duplicate-report system log; a lookup failure is
    	// logged and leaves it null.
    	if(folderIdStr != null)
    	{
    		try {
				HashMap hashFolderNames = ReportDataUtil.getInstance().getFolderNames(folder_Id);
				folder_Name = hashFolderNames.get(folderIdStr);
			} catch (Exception e) {
				logger.log(Level.INFO, "Report :: Exception while obtaining the folder Name", e);
			}
    	}
    	
        final ReportUtil rutil = ReportUtil.getInstance();
        logger.log(Level.INFO, "Report :: Operation : " + operation);
        // set when no operation matched; the request then ends with "failure"
        boolean isUnhandledOperation = false;
        try {
        	// Every operation outside the reset list recomputes the folder view and clears the
        	// folder_id attribute before its branch runs.
        	if (!getResetReportDetailsList().contains(operation)) {
        		resetReportDetails(req, userId, folder_Id);
			}
            if ("start_page".equals(operation) && canCreate) {
                ReportHome.getInstance().showReportMainPage(req,crf,userId);
            }
            else if("show_folder_details".equals(operation) && canView){
            	setReportFolderDetails(userId,req);
            }
            else if ("show_report_page".equals(operation) && canView) {
                // Requests with more display columns than the stability limit are refused with a
                // localized message, which the catch turns into an error response.
                if(crf.getDisplayColumnList().length > ReportStabilityUtil.getInstance().getMaxFieldsCount()){
                    throw new Exception(bnd.getString("reports.maxFieldsCount.exception.message"));
                }
                if(!APIReportUtil.getInstance().isAPISupported(req)) {
                	TabularReportGenerator.getInstance().runReport(userId, req, crf);
                }
                else {
                	APITabularReportGenerator.getInstance().runReport(userId, req, crf);
                }
            }
            else if ("generate_next_report_page".equals(operation) && canView) {
            	if(!APIReportUtil.getInstance().isAPISupported(req)) {
            		ReportGenerator.generateNextPage(userId,req);
					// The next page is shown with the regular report page view, through the final
					// return.
					operation = "show_report_page";
                }
                else {
                	APIReportGenerator.generateNextPage(userId,req);
                    operation = "show_report_page";
                }
            }
            else if ("custom_settings".equals(operation) && canView) {
                setReportSettings(req);
            }
            else {
                // The settings reply is already written, so null is returned after auditing the
                // change.
                if ("update_custom_settings".equals(operation) && canView) {
                    updateCustomSettings(req, res);
                    reportUtil.populateUserAuditLog("UPDATE", null, "custom_setting", req, null);
                    return null;
                }
                if ("edit_qreport".equals(operation) && canModify) {
                    editSQLQueryReport(req, userId, locale);
                    // The final return then forwards to the query editor view.
                    operation = "show_query_editor";
                }
                else if ("edit_report".equals(operation) && canModify) {
                	// Runs before any edit work in this branch; if it throws, the outer catch
                	// shows the error and returns null.
                	rutil.validateIfReportAdminAllowed(tempReportID, reportFolderDetails);
                	if(!APIReportUtil.getInstance().isAPISupported(req)) {
                		return ReportConfig.getInstance().editReport(operation, req, userId, locale);
                	}
                	else {
                		if(req.getParameter("report_id") != null) {
                			ReportUtil.getInstance().setUserReportProperties(userId + "_editedReport", Boolean.TRUE);
                    		// Base path <root>/reports/<userId>/<reportId>_, for example
                    		// .../reports/5/12_ for user 5 and report 12; each of the four page
                    		// files is removed when it exists. The report id must fit in an int
                    		// here.
                    		String jasper_file = SDDataManager.getInstance().getRootDir() + "reports" + File.separator + userId + File.separator + Integer.parseInt(req.getParameter("report_id")) + "_";
                    		String[] fileNames = {"singlePage.jasper", "firstPage.jasper", "middlePage.jasper", "lastPage.jasper"};

                    		for (String fileName : fileNames) {
                    		    File fileToDelete = new File(jasper_file + fileName);
                    		    if (fileToDelete.exists()) {
                    		        fileToDelete.delete();
                    		    }
                    		}
                		}
                    	return APIReportConfig.getInstance().editReport(req);
                	}
                }
                else {
                    // Falls through to the final return, so the view is "save_report".
                    if (("save_report".equals(operation)) && (canCreate || canModify)) {
                    	if(!APIReportUtil.getInstance().isAPISupported(req)) {
                    		ReportData.getInstance().showReportSavePage(userId);	
                    	}
                    	else {
                    		APIReportData.getInstance().showReportSavePage(req);
                    	}
                        req.setAttribute("all_folder_names", ReportDataUtil.getInstance().getFolderNames(userId));
                        resetReportDetails(req,userId,folder_Id);
                    }
                    else if ("duplicate_report".equals(operation) && canCreate) {
                    	if(!APIReportUtil.getInstance().isAPISupported(req)) {
                    		ReportData.getInstance().showDuplicateReportPage(req, userId);	
                    	}
                    	else {
                    		APIReportData.getInstance().showDuplicateReportPage(req);
                    	}
                        req.setAttribute("all_folder_names", ReportDataUtil.getInstance().getFolderNames((String[])null));
                        req.setAttribute("createduplicate", true);
                        resetReportDetails(req,userId,folder_Id);
                        return "save_report";
                    }
                    else if ("create_duplicate_report".equals(operation) && canCreate) {
                    	if(!APIReportUtil.getInstance().isAPISupported(req)) {
                    		ReportData.getInstance().createDuplicateReport(req, res, userId);	
                    	}
                    	else {
                    		APIReportData.getInstance().saveReport(userId, req, res, true);
                    	}
                        final Long report_Id_New = (Long)ReportUtil.getInstance().getUserReportProperties( userId + "_reportId");
                        ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Duplicate Report Added\nParent Report ID:" +report_Id+"\nDuplicate Report ID: "+report_Id_New+ "\nReport Name: " + report_Name +"\nFolder ID: " + folder_Id +"\nFolder Name: " +folder_Name, "Report Added", 2, 1);
                        RowMap<String, Object> map = ReportDataUtil.getInstance().getReports().get(report_Id_New);
                        String reportType = reportUtil.getReportTypeOnEng(map.get("REPORTTYPE_ID"));
                        reportUtil.populateUserAuditLog("copy", (String)report_Name, reportType,req,null);
                        resetReportDetails(req,userId,folder_Id);
                        return null;
                    }
                    else if ("save_report_as".equals(operation) && (canCreate || canModify)) {
                    	if(!APIReportUtil.getInstance().isAPISupported(req)) {
                    		ReportData.getInstance().saveReport(userId, req, res);	
                    	}
                    	else {
                    		APIReportData.getInstance().saveReport(userId, req, res, false);
                    	}
                    	String action = null;
                    	String reportType = null; 
                        if(report_Id==null){
                            action = "ADD";
                            if(APIReportUtil.getInstance().isAPISupported(req) && new JSONObject(req.getParameter("previousConfig")).getLong("reportId") != -1) {
                            	action = "UPDATE";
                            }
                            final Long report_Id_New = (Long)ReportUtil.getInstance().getUserReportProperties( userId + "_reportId");
                            RowMap<String, Object> map = ReportDataUtil.getInstance().getReports().get(report_Id_New);
                            reportType = reportUtil.getReportTypeOnEng(map.get("REPORTTYPE_ID"));
                        } else {
                        	RowMap<String, Object> map = ReportDataUtil.getInstance().getReports().get(report_Id);
                            action = "UPDATE";
                            reportType = reportUtil.getReportTypeOnEng(map.get("REPORTTYPE_ID"));
                        }
                        reportUtil.populateUserAuditLog(action, (String)report_Name, reportType,req,null);
                        resetReportDetails(req,userId,folder_Id);
                        return null;
                    }
                    else if ("show_input_page".equals(operation) && canView) {
                    	// Support is judged from the moduleID parameter, which must be numeric;
                    	// absent or not numeric, parseLong throws NumberFormatException and the
                    	// error is shown.
                    	if(!APIReportUtil.getInstance().isAPISupported(Long.parseLong(req.getParameter("moduleID")))) {
                    		ReportConfig.getInstance().showDisplayColumns(userId, req, locale, crf);	
                    	}
                    	else {
                    		APIReportConfig.getInstance().showDisplayColumns(userId, req, crf);
                    	}
                    	req.setAttribute("maxFieldsCount", ReportStabilityUtil.getInstance().getMaxFieldsCount());
                    	return operation;
                    }
                    else if ("print_preview".equals(operation) && canView) {
                        ReportUtilities.getInstance().showPrintPreviewPage(userId, req);
                    }
                    else if ("graph_view".equals(operation) && canView) {
                    	rutil.validateIfReportAdminAllowed(tempReportID, reportFolderDetails);
                        // The returned view name, or null, comes straight from showGraphView.
                        return ReportUtilities.getInstance().showGraphView(userId,req,res,locale);
                    }
                    else if ("export".equals(operation) && canView) {
                    	rutil.validateIfReportAdminAllowed(tempReportID, reportFolderDetails);
                    	// For a saved API tabular report, the export runs as a background task
                    	// when outgoing mail is configured, the user has an email address, and the
                    	// row limit is 0 or the row count exceeds it. With a limit of 5000, 8000
                    	// rows are scheduled and 3000 are exported directly. A scheduling failure
                    	// is logged and falls back to the direct export.
                    	Long reportId = req.getParameter("report_id") != null ? Long.parseLong(req.getParameter("report_id")) : null;
                    	Boolean isScheduled = false;
                    	if(reportId != null){
                    		if(APIReportUtil.getInstance().isAPISupported(req)){
                    			APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(reportId);
                    			String mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
                            	if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && rc.isTabularReport() && (mailId != null)  && 
                            			(ReportStabilityUtil.getInstance().getMaxRowsToBeExported() == 0 || (APITabularReportGenerator.getInstance().getTotalRowCountValue() > ReportStabilityUtil.getInstance().getMaxRowsToBeExported()) )){
                            		try {
                            			HashMap<String, Object> exportParams = new HashMap<String, Object>();
                            			exportParams.put("reportId", reportId);
                            			exportParams.put("userId", userId);
                            			exportParams.put("reportFormatType", req.getParameter("file_type"));
                            			exportParams.put("helpDeskId", MDHThreadLocal.getHelpdesk());
                            			exportParams.put("isOverLimitReport", Boolean.TRUE);
                            			
                            			final ResourcesUtil resourcesUtil = ResourcesUtil.getInstance();
                            			Scheduler sc = resourcesUtil.getTaskEngine();
                            			logger.log(Level.INFO, "Going to Invoke ScheduledReportTemplate");
                            			// The task class name is resolved through
                            			// getTaskClassName; isScheduled is set and the
                            			// custom-header is added only after this call returns
                            			// without throwing.
                            			sc.executeAsynchronously(resourcesUtil.getTaskClassName("ScheduledReportTemplate"), 1L, null, null, -1, exportParams, "Reports");
                            			isScheduled = true;
                            			res.setHeader("custom-header", "isScheduled");
                            		} catch (Exception e) {
                            			logger.log(Level.SEVERE, "Exception occurred while invoking ScheduledReportTemplate");
                            			e.printStackTrace();
                            		}
                            	}
                    		}
                    	}
                    	// The direct export runs for unsaved reports, legacy reports, reports
                    	// under the limit, or a failed scheduling attempt.
                    	if(!isScheduled){
                    		ReportUtilities.getInstance().exportReport(userId,req,res,APIReportUtil.getInstance().isAPISupported(req));	
                    	}
                    	// Audit entries use the "_reportId" read at the start rather than the
                    	// report_id parameter; the title is localized when the name is a bundle
                    	// key.
                    	if(report_Id != null) {
                    		RowMap<String, Object> map = ReportDataUtil.getInstance().getReports().get(report_Id);
                            String reportTitle = null;
                            try {
                                reportTitle = bnd.getString(map.getString("REPORT_NAME"));
                            }
                            catch (Exception e) {
                                reportTitle = map.getString("REPORT_NAME");
                            }
                            reportUtil.populateUserAuditLog("export", reportTitle, reportUtil.getReportTypeOnEng(map.get("REPORTTYPE_ID")),req,null);
                    	}
                    	else {
                    		// An unsaved report is logged as "Untitled", with its type lowercased
                    		// and spaces turned into underscores, for example "Tabular Report"
                    		// becomes "tabular_report".
                    		String reportType = APIReportUtil.getInstance().isAPISupported(req) ? reportUtil.getReportTypeOnEng(new JSONObject(req.getParameter("previousConfig")).get("reportTypeId")) : (String)ReportUtil.getInstance().getUserReportProperties( userId + "_reportType");
                    		reportType = reportType.toLowerCase();
                    		reportType = StringUtils.replace(reportType, " ", "_");
                    		reportUtil.populateUserAuditLog("export", "Untitled", reportType,req,null);
                    	}
                        return null;
                    }
                    else if ("emailthisreport".equals(operation) && canView) {
                    	// Mailing follows the same audit rules as export, with the action
                    	// "send_mail".
                    	ReportUtilities.getInstance().mailReport(userId,req,res,APIReportUtil.getInstance().isAPISupported(req));
                    	if(report_Id != null) {
                    		RowMap<String, Object> map = ReportDataUtil.getInstance().getReports().get(report_Id);
                            String reportTitle = null;
                            try {
                                reportTitle = bnd.getString(map.getString("REPORT_NAME"));
                            }
                            catch (Exception e) {
                                reportTitle = map.getString("REPORT_NAME");
                            }
                            reportUtil.populateUserAuditLog("send_mail", reportTitle, reportUtil.getReportTypeOnEng(map.get("REPORTTYPE_ID")),req,null);
                    	}
                    	else {
                    		String reportType = APIReportUtil.getInstance().isAPISupported(req) ? reportUtil.getReportTypeOnEng(new JSONObject(req.getParameter("previousConfig")).get("reportTypeId")) : (String)ReportUtil.getInstance().getUserReportProperties( userId + "_reportType");
                    		reportType = reportType.toLowerCase();
                    		reportType = StringUtils.replace(reportType, " ", "_");
                    		reportUtil.populateUserAuditLog("send_mail", "Untitled", reportType,req,null);
                    	}
                        return null;
                    }
                    else if ("show_filter_page".equals(operation) && canView) {
	                	if(!APIReportUtil.getInstance().isAPISupported(req)){
	                		ReportConfig.getInstance().showCustomFilterPage(userId, locale, req);
	                	}
	                	else {
	                		APIReportConfig.getInstance().showCustomFilterPage(req); 
	                	}
                        return operation;
                    }
                    else if ("generate_matrix_report".equals(operation) && canView) {
                    	// Failures in this branch are reported through showErrorMessage and
                    	// answered with null by its own catch.
                    	rutil.validateIfReportAdminAllowed(req.getParameter("report_id"), reportFolderDetails);
                        rutil.validateIfReportAdminAllowed(tempReportID, reportFolderDetails);
                        try {
                        	if(!APIReportUtil.getInstance().isAPISupported(req)) {
                        		MatrixReportGenerator.getInstance().runReport(userId, req, crf);  
                        	}
                        	else {
                        		APIMatrixReportGenerator.getInstance().runReport(userId, req, crf);
                        	}
                            // A "view" audit entry is written only for saved reports, with the
                            // title localized when it is a bundle key.
                            if(tempReportID != null) {
                            	RowMap<String, Object> map = ReportDataUtil.getInstance().getReports().get(Long.parseLong(tempReportID));
                                String reportTitle = null;
                                try {
                                    reportTitle = bnd.getString(map.getString("REPORT_NAME"));
                                } catch (Exception e) {
                                    reportTitle = map.getString("REPORT_NAME");
                                }
                                String reportType = reportUtil.getReportTypeOnEng(map.get("REPORTTYPE_ID"));
                                reportUtil.populateUserAuditLog("view", reportTitle, reportType,req,null);
                            }
                            return operation;
                        } catch (Exception e) {
                            e.printStackTrace();
                            ReportUtil.getInstance().showErrorMessage(res, e);
                            return null;
                        }
                    }
                    else {
                    	// Advanced and simple matrix pages share one handler and return their own
                    	// operation name as the view.
                    	if (("show_advmatrix_page".equals(operation) || ("show_simplematrix_page".equals(operation))) && canView) {
                    		if(!APIReportUtil.getInstance().isAPISupported(req)){
                    			MatrixReportConfig.getInstance().showMatrixReportPage(userId, req, locale);
                    		}
                    		else {
                    			APIMatrixReportConfig.getInstance().showAdvReportConfigPage(req);
                    		}
                    		return operation;
                    	}
                    	else{
                    		if ("show_matrix_page".equals(operation) && canView) {
                    			// Like show_input_page, this choice uses the numeric moduleID
                    			// parameter rather than the request.
                    			if(!APIReportUtil.getInstance().isAPISupported(Long.parseLong(req.getParameter("moduleID")))){
                    				MatrixReportConfig.getInstance().showReportConfigPage(userId, req, locale, crf);
                    			}
                    			else {
	                    			APIMatrixReportConfig.getInstance().showReportConfigPage(req, crf);
                    			}
                    			return operation;
                    		}
                    		else if ("generate_report".equals(operation) && canView) {
                    			rutil.validateIfReportAdminAllowed(tempReportID, reportFolderDetails);
                    			// The legacy generator runs only when the request is not
                    			// API-supported and either no report_id was sent or the saved
                    			// report's module is not API-supported. For example, report 12
                    			// whose module is API-supported goes to the API generator even
                    			// when the request check is false.
                    			if(!APIReportUtil.getInstance().isAPISupported(req) && (tempReportID == null || !rutil.isAPISupportedModuleById(rutil.getModuleIdByreportId(Long.valueOf(tempReportID))))){
                    				ReportGenerator.generateReport(userId, req);	
                    			}
                    			else {
                    				APIReportGenerator.generateReport(userId, req);
                    			}
                    			if(tempReportID != null) {
                                	RowMap<String, Object> map = ReportDataUtil.getInstance().getReports().get(Long.parseLong(tempReportID));
                                    String reportTitle = null;
                                    try {
                                        reportTitle = bnd.getString(map.getString("REPORT_NAME"));
                                    }
                                    catch (Exception e) {
                                        reportTitle = map.getString("REPORT_NAME");
                                    }
                                    String reportType = reportUtil.getReportTypeOnEng(map.get("REPORTTYPE_ID"));
                                    reportUtil.populateUserAuditLog("view", reportTitle, reportType,req,null);
                                }
                                // After generating, the final return forwards to the report page
                                // view.
                                operation = "show_report_page";
                            } else {
                                if ("show_grouping_page".equals(operation) && canView) {
                                    if(!APIReportUtil.getInstance().isAPISupported(req)){
                                        TabularReportConfig.getInstance().showGroupColumnPage(userId, locale, req);
                                    }
                                    else {
                                        APITabularReportConfig.getInstance().showGroupColumnPage(req);
                                    }
                                    return operation;
                                }
                                else if ("show_summary_page".equals(operation) && canView) {
                                    if(!APIReportUtil.getInstance().isAPISupported(req)){
                                        TabularReportConfig.getInstance().showSummaryColumnsPage(locale, userId, req, crf);
                                    }
                                    else {
                                        APITabularReportConfig.getInstance().showSummaryColumnsPage(req, crf);
                                    }
                                    return operation;
                                }
                                else if ("show_graph_page".equals(operation) && canView) {
                                    if(!APIReportUtil.getInstance().isAPISupported(req)){
                                        TabularReportConfig.getInstance().showGraphPage(userId, req, locale);
                                    }
                                    else {
                                        APITabularReportConfig.getInstance().showGraphPage(req);
                                    }
                                    return operation;
                                }
                                else if ("show_query".equals(operation) && canView) {
                                    // The SQL shown follows the API or legacy source according to
                                    // the request check.
                                    showReportSQLQueryPage(userId, req,locale,crf,APIReportUtil.getInstance().isAPISupported(req));
                                    return operation;
                                }
                                else if ("get_available_module".equals(operation) && canView) {
                                    // The response is written directly, so null is returned.
                                    ReportHome.getInstance().setAvailableReportModules(res, req);
                                    return null;
                                }
                                else if ("change_view".equals(operation) && canView) {
                                    return changeReportListView(userId, req);
                                }
                                else if ("get_abs_date".equals(operation)) {
                                    ReportConfig.getInstance().setAbsoluteDate(Integer.parseInt(req.getParameter("filter_id")), res.getWriter());
                                    return null;
                                }
                                else if ("get_criteria_operator".equals(operation)) {
                                    ReportConfig.getInstance().getCriteriaOperatorForColumn(res, new Long(req.getParameter("column_id")), userId,locale);
                                    return null;
                                }
                                else if ("datapicker".equals(operation) && canView) {
                                    ReportConfig.getInstance().showPickListPage(req,userId,locale);
                                    return operation;
                                }
                                else {
                                    if ("update_folder".equals(operation) &&  (canCreate || canModify)) {
                                        // canModify is passed on, and the folder list view is
                                        // shown afterwards.
                                        ReportDataUtil.getInstance().updateReportFolder(req, userId, canModify);
                                        return "show_folder_details";
                                    }
                                    if ("create_new_folder".equals(operation) &&  canCreate) {
                                        ReportDataUtil.getInstance().createReportFolder(req, res, userId);
                                        // The new folder is audited under the submitted
                                        // folder_name parameter.
                                        reportUtil.populateUserAuditLog("ADD", req.getParameter("folder_name"), "folder",req, null);
                                        return null;
                                    }
                                    if ("get_folder_desc".equals(operation) && canView) {
                                        res.setContentType("text/html");
                                        res.setCharacterEncoding("UTF-8");
                                        setReportFolderDescription(res.getWriter(), req.getParameter("folder_id"));
                                        return null;
                                    }
                                    if ("show_query_editor".equals(operation) && canCreate) {
                                        showSQLQueryEditorPage(userId, req);
                                        return operation;
                                    }
                                    if ("browse_sample_reports".equals(operation) && canCreate) {
                                        return operation;
                                    }
                                    if ("get_sql_columns".equals(operation) && (canModify || canCreate)) {
                                        setSQLSelectColumns(req, res);
                                        return null;
                                    }
                                    if ("edit_folder".equals(operation) && ( canModify || canCreate)) {
                                        // The folder form is filled only when canModify is true,
                                        // so a create-only user gets an empty form.
                                        showReportFolderPage(req, locale, canModify);
                                        return operation;
                                    }
                                    if ("delete_folder".equals(operation) && canDelete) {
                                        ReportDataUtil.getInstance().deleteReportFolder(req, userId);
                                        return "show_folder_details";
                                    }
                                    if ("can_delete".equals(operation) && canDelete) {
                                        // report_id must be present and numeric; the reply is the
                                        // permission result as text.
                                        checkDeletePermission(res.getWriter(), new Long(req.getParameter("report_id")), userId);
                                        return null;
                                    }
                                    if ("delete_report".equals(operation) && canDelete) {
                                        ReportDataUtil.getInstance().deleteReport(res.getWriter(), new Long(req.getParameter("report_id")), userId);
                                        return null;
                                    }
                                    if ("run_query_editor_query".equals(operation) && canView) {
                                        try {
                                            // On success the final return forwards to the report
                                            // page view; a failure is shown with
                                            // showErrorMessage(res, e, false) and answered with
                                            // null.
                                            runSQLQueryReport(req, userId, crf, locale);
                                            operation = "show_report_page";
                                        }
                                        catch (Exception e) {
                                            rutil.showErrorMessage(res, e, false);
                                            return null;
                                        }
                                    }
                                    else {
                                        if ("get_input_type".equals(operation)) {
                                            setInputType(new Long(req.getParameter("column_id")), userId, res.getWriter(), locale);
                                            return null;
                                        }
                                        if ("datapickerFilter".equals(operation)) {
                                            setDataPickerFilter(req, userId, locale);
                                            return operation;
                                        }
                                        // Replies with "success:<id>", for example "success:17",
                                        // or with the exception message alone when adding fails;
                                        // the "ADD" widget audit entry is written in both cases.
                                        if ("makeAsWidget".equals(operation)) {
                                            String status = "success";
                                            Long widgetId = null;
                                            try {
                                                widgetId = WidgetUtil.getInstance().addReportChartAsWidget(req);
                                            }
                                            catch (Exception ex) {
                                                ex.printStackTrace();
                                                status = ex.getMessage();
                                            }
                                            res.setContentType("text/html");
                                            PrintWriter pout = res.getWriter();
                                            if (widgetId != null) {
                                                pout.print(status + ":" + widgetId);
                                            }
                                            else {
                                                pout.print(status);
                                            }
                                            pout.close();
                                            reportUtil.populateUserAuditLog("ADD", req.getParameter("widgetName"), "widget",req, null);
                                            return operation;
                                        }
                                        else {
                                            if ("updateWidgetSettings".equals(operation)) {
                                                ReportUtilities.getInstance().editWidget(req, res);
                                                reportUtil.populateUserAuditLog("UPDATE", req.getParameter("widgetName"), "widget",req, null);
                                                return operation;
                                            }
                                            if ("addChartAsWidget".equals(operation)) {
                                                return operation;
                                            }
                                            // Sets REPORT_JSON and audits the reorder on success;
                                            // on failure it only logs and returns the view without
                                            // the attribute.
                                            if ("report_reorder".equals(operation)) {
                                                try {
                                                    JSONObject reportJSON = ReportUtil.getInstance().getReportDetailsJSON();
                                                    req.setAttribute("REPORT_JSON", reportJSON);
                                                    reportUtil.populateUserAuditLog("UPDATE", null, "report_reorder", req, null);
                                                    return operation;
                                                }
                                                catch (Exception e) {
                                                    logger.log(Level.INFO, "Report :: Error occurred while getting Query for Report", e);
                                                    return operation;
                                                }
                                            }
                                            // No branch matched: the user's properties are
                                            // cleared, folder and module names are loaded for the
                                            // fallback view, and the request is marked for
                                            // "failure".
                                            rutil.clearUserProperties(userId);
                                            req.setAttribute("folder_names", ReportDataUtil.getInstance().getFolderNames(userId, true));
                                            req.setAttribute("module_names", ReportUtil.getInstance().getModuleNamesBasedOnParentId(null));
                                            isUnhandledOperation = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception from a branch is printed, shown to the client through showErrorMessage
            // and answered with null, with no view to forward to.
            e.printStackTrace();
            rutil.showErrorMessage(res, e);
            return null;
        }
        finally {
            // Runs on every exit from the try, including early returns and the error path, so the
            // role flags are reapplied each time.
            rutil.setUserRole(userId, canView, canCreate, canModify, canDelete, showCustomSettings, showQueryReport, showManageFolder);
        }
        // Unmatched operations clear the user's properties once more and reapply the role flags
        // before answering "failure".
        if (isUnhandledOperation) {
            rutil.clearUserProperties(userId);
            rutil.setUserRole(userId, canView, canCreate, canModify, canDelete, showCustomSettings, showQueryReport, showManageFolder);
            return "failure";
        }
        // Returns the operation name, either reassigned ("show_report_page", "show_query_editor")
        // or unchanged for branches that only filled attributes, such as start_page,
        // custom_settings, save_report or print_preview.
        return operation;
    }

    /**
     * Recomputes the unfiltered folder view for the user and folder; setting folder_id to null
     * removes that request attribute under the servlet API.
     */
    void resetReportDetails(final HttpServletRequest req, final Long userId, final Long folderId) throws Exception {
        req.setAttribute("report_home_view", ReportDataUtil.getInstance().getReportFolderDetails(null, folderId, userId));
        req.setAttribute("folder_id", null);
    }

    /**
     * Delegates to ReportUtil, which supplies the report designer for this user and request.
     */
    private CoreReportDesigner getDesignerObject(final Long userId, final HttpServletRequest req) throws Exception {
        return ReportUtil.getInstance().getDesignerObject(userId, req);
    }
}
