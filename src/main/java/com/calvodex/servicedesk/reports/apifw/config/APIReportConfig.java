/*
 * Wraps a report definition JSON (config) and connects API requests to the shared report designer.
 * The singleton holds an empty config and acts as a factory: getAPIReportConfig builds a new
 * instance either from the request's previousConfig parameter or from a saved report.
 * takeRequestReport pushes that definition into the logged-in user's DesignerObject and records
 * its moduleId as the user's _moduleID. The page methods here and in the other API config classes
 * call takeRequestReport before delegating to ReportConfig. isTabularReport and getReportTitle
 * read the wrapped config.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * A report of the API path: its definition (CoreReportDesigner's JSON, sent as previousConfig or
 * saved). The pages of the API path are those of the report pages, on the definition sent.
 */
public class APIReportConfig {

    private static APIReportConfig apiReportConfig;
    /**
     * Each instance wraps one definition. getConfig returns this same object, so a caller that
     * puts into it changes the instance, as APIMatrixReportGenerator does with reportTypeId.
     */
    private final JSONObject config;

    private APIReportConfig(JSONObject config) {
        this.config = config;
    }

    public static synchronized APIReportConfig getInstance() {
        if (apiReportConfig == null) {
            apiReportConfig = new APIReportConfig(new JSONObject());
        }
        return apiReportConfig;
    }

    public JSONObject getConfig() {
        return config;
    }

    /** The report of the request's previousConfig; reportId is the id when it names none. */
    public APIReportConfig getAPIReportConfig(HttpServletRequest req, CustomReportHandlerForm crf, int reportId) {
        // A missing or malformed previousConfig makes the JSONObject constructor throw.
        JSONObject previous = new JSONObject(req.getParameter("previousConfig"));
        // Example: previousConfig {"title":"T"} with reportId -1 gives
        // {"title":"T","reportId":-1}; a reportId already present is kept.
        if (!previous.has("reportId")) {
            previous.put("reportId", reportId);
        }
        return new APIReportConfig(previous);
    }

    /** The saved report's definition. */
    public APIReportConfig getAPIReportConfig(long reportId) throws Exception {
        // The report is looked up by id in the map of saved reports. An unknown id throws
        // ReportException instead of returning an empty definition.
        RowMap report = ReportDataUtil.getInstance().getReports().get(reportId);
        if (report == null) {
            throw new ReportException("No report " + reportId, null);
        }
        return new APIReportConfig(CoreReportDesigner.getSavedConfig(report));
    }

    public boolean isTabularReport() {
        // A definition without reportTypeId counts as type 1. Only types 1 and 8 are tabular, so a
        // matrix definition (type 3, as APIMatrixReportGenerator sets) is not.
        int type = config.optInt("reportTypeId", 1);
        return type == 1 || type == 8;
    }

    public String getReportTitle() {
        // Returns null, not an empty string, when the definition has no title.
        return config.optString("title", null);
    }

    /**
     * Takes the request's previousConfig into the user's designer (its module as _moduleID); the
     * user's id.
     */
    public static Long takeRequestReport(HttpServletRequest req) {
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        // Without previousConfig, the designer keeps whatever definition it held from earlier
        // requests, and only the user id is returned.
        if (req.getParameter("previousConfig") != null) {
            JSONObject previous = getInstance().getAPIReportConfig(req, null, -1).getConfig();
            // The designer is per user, so the page methods called after this read the request's
            // definition.
            DesignerObject.getDesignerObject(userId).setConfig(previous);
            // opt avoids an exception when moduleId is missing. Only a numeric moduleId updates
            // _moduleID; a string value leaves the previous module in place.
            if (previous.opt("moduleId") instanceof Number) {
                ReportUtil.getInstance().setUserReportProperties(userId + "_moduleID", previous.getLong("moduleId"));
            }
        }
        return userId;
    }

    /** The SQL of the current user's report, as shown to the user. */
    public String getReportShowQuery() throws Exception {
        // Uses the current user id from the service desk context, not from a request, so the
        // designer must already hold the report, for example through takeRequestReport.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        // The report_query entry of the map from getQuery passes through replaceDate for that user
        // before it is returned.
        return ReportUtil.getInstance().replaceDate((String) crd.getQuery(ResourcesUtil.getInstance().getLocale(userId), false, false, false, true, true).get("report_query"), ReportUtil.getInstance(), userId);
    }

    /** Opens the saved report report_id to be changed; the page to go on with, with its previousConfig. */
    public String editReport(HttpServletRequest req) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        // After ReportConfig.editReport loads report_id into the designer, the definition is
        // exported as previousConfig so the API client can send it back on its next request.
        String forward = ReportConfig.getInstance().editReport("edit_report", req, userId, ResourcesUtil.getInstance().getLocale(req));
        req.setAttribute("previousConfig", DesignerObject.getDesignerObject(userId).getConfig().toString());
        return forward;
    }

    public void showDisplayColumns(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        ReportConfig.getInstance().showDisplayColumns(userId, req, ResourcesUtil.getInstance().getLocale(req), crf);
    }

    public void showCustomFilterPage(HttpServletRequest req) throws Exception {
        ReportConfig.getInstance().showCustomFilterPage(takeRequestReport(req), ResourcesUtil.getInstance().getLocale(req), req);
    }

    /** The column (API field or column id) of the entity's module, with its display_type. */
    public ColumnData getColumnDataFromId(String entityName, String columnId) throws Exception {
        // The module is found by entity name. With no match, the next criteria compares MODULEID
        // with null.
        Row module = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), entityName, QueryConstants.EQUAL)).getFirstRow("Report_Modules");
        // An all-digit columnId is matched as COLUMN_ID and anything else as API_FIELD. Example:
        // "42" selects COLUMN_ID 42, and "subject" selects API_FIELD subject.
        Criteria criteria = new Criteria(Column.getColumn("ReportColumnDetails", "MODULEID"), module == null ? null : module.get("MODULEID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReportColumnDetails", columnId.matches("\\d+") ? "COLUMN_ID" : "API_FIELD"), columnId.matches("\\d+") ? (Object) Long.valueOf(columnId) : columnId, QueryConstants.EQUAL));
        Row row = DataAccessUtil.getInstance().get("ReportColumnDetails", criteria).getFirstRow("ReportColumnDetails");
        // A missing column gives null instead of an exception.
        if (row == null) {
            return null;
        }
        ColumnData cd = new ColumnData();
        cd.COLUMN_ID = row.getString("COLUMN_ID");
        cd.COLUMN_NAME = row.getString("COLUMN_NAME");
        cd.DISPLAY_NAME = row.getString("DISPLAY_NAME");
        cd.DATA_TYPE = row.getString("DATA_TYPE");
        cd.entity_name = entityName;
        cd.display_type = row.getString("DISPLAY_TYPE");
        return cd;
    }
}
