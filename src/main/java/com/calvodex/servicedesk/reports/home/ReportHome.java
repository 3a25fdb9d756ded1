/*
 * Starts the report builder and lists report modules for it. The one shared instance is created
 * lazily under the class lock. showReportMainPage resets the user's report state, then puts the
 * top modules and the user's folders on the request for the page. setAvailableReportModules writes
 * the modules under one parent as JSON. Both build their module list through getModules, which
 * gives each module's name in the request's locale.
 */
package com.calvodex.servicedesk.reports.home;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reports home: the modules to build a report on and the folders of saved reports.
 */
public class ReportHome {

    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static ReportHome reportHome;

    private ReportHome() {
    }

    public static synchronized ReportHome getInstance() {
        if (reportHome == null) {
            reportHome = new ReportHome();
        }
        return reportHome;
    }

    /**
     * Folder data comes straight from the data utility; nothing is filtered or changed here.
     */
    public JSONObject getManageFolderJSON(Long userId) throws Exception {
        return ReportDataUtil.getInstance().getFolderJSON(userId);
    }

    /** Starts a new report: the user's report properties and definition are dropped; module_names and folder_names. */
    public void showReportMainPage(HttpServletRequest req, CustomReportHandlerForm crf, Long userId) throws Exception {
        ReportUtil.getInstance().clearUserProperties(userId);
        // An empty config leaves the designer with no columns, so the new report starts blank.
        DesignerObject.getDesignerObject(userId).setConfig(new JSONObject());
        // A null parent means the top modules; toList turns the JSON array into a list of maps for
        // the page.
        req.setAttribute("module_names", getModules(null, ResourcesUtil.getInstance().getLocale(req)).toList());
        req.setAttribute("folder_names", ReportDataUtil.getInstance().getFolderNames(userId, true));
    }

    /** Writes the modules under parent_id (the top modules without it) as JSON: [{id, name}]. */
    public void setAvailableReportModules(HttpServletResponse res, HttpServletRequest req) throws Exception {
        String parent = req.getParameter("parent_id");
        // Without parent_id the top modules are listed; a value that is not a number makes
        // Long.valueOf throw.
        JSONArray modules = getModules(parent == null ? null : Long.valueOf(parent), ResourcesUtil.getInstance().getLocale(req));
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        PrintWriter pout = res.getWriter();
        pout.print(modules);
        // Closing the writer ends the response body.
        pout.close();
    }

    private JSONArray getModules(Long parentId, Locale locale) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        JSONArray modules = new JSONArray();
        for (Row row : rutil.getModuleNamesBasedOnParentId(parentId)) {
            // The id is the stored MODULEID; the shown name comes from getMessage given MODULENAME
            // and the locale.
            modules.put(new JSONObject().put("id", row.get("MODULEID")).put("name", rutil.getMessage(row.getString("MODULENAME"), locale)));
        }
        return modules;
    }
}
