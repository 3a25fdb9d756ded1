package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * What the audit and CI history reports share. The report being built is the definition held by
 * the user's designer (DesignerObject), so the values set here are the ones its saveReport saves,
 * and the filled report is the designer's (getPage shows its further pages). The definition keeps
 * the history report chosen (historyReport) and the date filter as the custom reports do:
 * dateFilter {column, type "predefined" | "custom", filter, from, to}.
 */
public abstract class HistoryReportUtil {

    /** The pages of the report last generated in this thread. */
    private static final ThreadLocal<Integer> PAGES = ThreadLocal.withInitial(() -> 0);
    private static final String[] FRESH_REPORT_KEYS = {"historyReport", "dateFilter"};
    private static final String[] EDITED_REPORT_KEYS = {"reportId", "moduleId", "title", "historyReport", "dateFilter"};

    protected final Long userId;
    protected final CoreReportDesigner crd;

    protected HistoryReportUtil(Long userId) {
        this.userId = userId;
        this.crd = DesignerObject.getDesignerObject(userId);
    }

    /** The REPORTTYPE_ID the report is saved with. */
    protected abstract int getReportTypeId();

    /**
     * Runs the definition and returns the report as the generator properties ask: the file of
     * report_type, every page (EXPORT_ALL_PAGES) or the first page as HTML.
     */
    public abstract ByteArrayOutputStream generateReport(HttpServletRequest req, Properties prop) throws Exception;

    /** Runs the saved report of reportId (the definition being built without it). */
    public ByteArrayOutputStream generateCompiledReport(HttpServletRequest req, Properties prop) throws Exception {
        if (prop.getProperty("reportId") != null) {
            crd.loadReport(Long.valueOf(prop.getProperty("reportId")));
        }
        return generateReport(req, prop);
    }

    public static int getQNumberOfPages() {
        return PAGES.get();
    }

    /** Keeps the number of pages of the report just filled. */
    protected ByteArrayOutputStream generated(ByteArrayOutputStream report) {
        PAGES.set(crd.getQNumberOfPages());
        return report;
    }

    /** The from and to millis of the definition's date filter; none when it has no filter. */
    protected List<Object> getDateRange() {
        List<Object> range = new ArrayList<>();
        JSONObject dateFilter = crd.getConfig().optJSONObject("dateFilter");
        ReportUtil rutil = ReportUtil.getInstance();
        if (dateFilter != null && "predefined".equals(dateFilter.optString("type")) && dateFilter.has("filter")) {
            for (long millis : rutil.getPredefinedDateRange(Integer.parseInt(dateFilter.get("filter").toString()), userId)) {
                range.add(millis);
            }
        } else if (dateFilter != null && "custom".equals(dateFilter.optString("type"))) {
            range.add(rutil.parseDate(dateFilter.getString("from"), false, userId));
            range.add(rutil.parseDate(dateFilter.getString("to"), true, userId));
        }
        return range;
    }

    /** The report type of the form (the user's _reportType), when it gives one. */
    public void setReportType(String reportType) {
        if (reportType != null) {
            crd.setReportType(reportType);
        }
    }

    /** The title, a message key or text, in the request's language. */
    public void setReportTitle(String reportTitle, HttpServletRequest req) {
        crd.setReportTitle(reportTitle == null ? null : ReportUtil.getInstance().getMessage(reportTitle, ResourcesUtil.getInstance().getLocale(req)));
    }

    public void setReportName(String reportName) {
        crd.setReportName(reportName);
    }

    public String getReportName() {
        return crd.getReportName();
    }

    public void setReportDesc(String reportDesc) {
        crd.setReportDesc(reportDesc);
    }

    public void setFolderId(Long folderId) {
        crd.setFolderId(folderId);
    }

    public Long getFolderId() {
        return crd.getFolderId();
    }

    public void setReportVisibility(String reportVisibility) {
        crd.setReportVisibility(reportVisibility);
    }

    /** The report module read (also the user's _moduleID, which the filter pages read). */
    public void setModuleID(Long moduleId) {
        crd.getConfig().put("moduleId", moduleId);
        ReportUtil.getInstance().setUserReportProperties(userId + "_moduleID", moduleId);
    }

    public void setHistoryReport(Long historyReport) {
        crd.getConfig().put("historyReport", historyReport);
    }

    public void setDateFilterColumn(Long column) {
        getDateFilter().put("column", column);
    }

    /** "predefined" or "custom". */
    public void setPreDateFilterType(String type) {
        getDateFilter().put("type", type);
    }

    /** The predefined date filter's id. */
    public void setDateFilterType(String filter) {
        getDateFilter().put("filter", filter);
    }

    public void setPreFromDate(String from) {
        getDateFilter().put("from", from);
    }

    public void setPreToDate(String to) {
        getDateFilter().put("to", to);
    }

    private JSONObject getDateFilter() {
        JSONObject dateFilter = crd.getConfig().optJSONObject("dateFilter");
        if (dateFilter == null) {
            dateFilter = new JSONObject();
            crd.getConfig().put("dateFilter", dateFilter);
        }
        return dateFilter;
    }

    /**
     * A fresh report is a new definition of this report type made of the values set on the page;
     * it keeps the id, module and title of a saved report being edited (CoreReportDesigner.getEditedReportId).
     */
    public void setFreshReport(boolean freshReport) {
        if (freshReport) {
            JSONObject config = new JSONObject().put("reportTypeId", getReportTypeId());
            for (String key : crd.getEditedReportId() == null ? FRESH_REPORT_KEYS : EDITED_REPORT_KEYS) {
                config.put(key, crd.getConfig().opt(key));
            }
            crd.setConfig(config);
        }
    }
}
