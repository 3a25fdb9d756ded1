package com.calvodex.servicedesk.reports.data;

import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Saving the user's report and copying saved reports.
 */
public class ReportData {

    private static ReportData reportData;

    private ReportData() {
    }

    public static synchronized ReportData getInstance() {
        if (reportData == null) {
            reportData = new ReportData();
        }
        return reportData;
    }

    /** Throws unless the user's designer holds a report to save. */
    public void showReportSavePage(Long userId) throws Exception {
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        if (!crd.getConfig().has("moduleId") && !crd.getConfig().has("query")) {
            throw new ReportException(new SDResourceBundle(userId).getString("sdp.reports.nothingToSave"), ReportException.ERRORCODE_UNABLE_TO_SAVE_REPORT);
        }
    }

    /** The attributes of the copy page: report_id, reportName ("Copy of ...") and folder_id. */
    public void showDuplicateReportPage(HttpServletRequest req, Long userId) throws Exception {
        RowMap report = getReport(req, userId);
        req.setAttribute("report_id", report.get("REPORTID"));
        req.setAttribute("reportName", new SDResourceBundle(userId).getString("sdp.reports.copyOf", new Object[]{report.getString("REPORT_NAME")}));
        req.setAttribute("folder_id", report.get("FOLDERID"));
    }

    private RowMap getReport(HttpServletRequest req, Long userId) throws Exception {
        RowMap report = ReportDataUtil.getInstance().getReports().get(Long.valueOf(req.getParameter("report_id")));
        if (report == null) {
            throw new ReportException(new SDResourceBundle(userId).getString("sdp.reports.notAllowed"), ReportException.ERRORCODE_NOT_ALLOWED_GENERATION);
        }
        return report;
    }

    /**
     * Saves a copy of report_id as reportName in folder_id (the report's folder when not given);
     * _reportId is the copy's id and the body "success_" and its id.
     */
    public void createDuplicateReport(HttpServletRequest req, HttpServletResponse res, Long userId) throws Exception {
        RowMap report = getReport(req, userId);
        CoreReportDesigner copy = new CoreReportDesigner(userId);
        copy.loadReport(report.getLong("REPORTID"));
        copy.setReportName(req.getParameter("reportName"));
        if (req.getParameter("folder_id") != null) {
            copy.setFolderId(Long.valueOf(req.getParameter("folder_id")));
        }
        ReportUtil.getInstance().removeUserProperty(userId + "_reportId");
        copy.saveReport(req);
        writeStatus(res, copy.getReportId());
    }

    /**
     * Saves the user's report as reportName (desc, folderId, ispublic, reportTitle): a new report,
     * or the one of _reportId. The body is "success_" and its id.
     */
    public void saveReport(Long userId, HttpServletRequest req, HttpServletResponse res) throws Exception {
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        crd.setReportName(req.getParameter("reportName"));
        crd.setReportDesc(req.getParameter("desc"));
        crd.setFolderId(req.getParameter("folderId") == null ? null : Long.valueOf(req.getParameter("folderId")));
        crd.setReportVisibility(req.getParameter("ispublic"));
        if (req.getParameter("reportTitle") != null) {
            crd.setReportTitle(req.getParameter("reportTitle"));
        }
        crd.saveReport(req);
        writeStatus(res, crd.getReportId());
    }

    private static void writeStatus(HttpServletResponse res, Long reportId) throws Exception {
        res.setContentType("text/plain");
        PrintWriter pout = res.getWriter();
        pout.print("success_" + reportId);
        pout.close();
    }
}
