/*
 * Fills the request attributes of the grouping, summary and chart pages of a tabular report. Each
 * page asks ReportConfig for a module's columns and passes a filter on each column's type string.
 * The module comes from the user's "_moduleID" report property in ReportUtil, except on the
 * summary page, where the form's module takes priority. The group page also reads the current
 * groupByColumn from the user's designer config so that the saved choice can be shown again.
 */
package com.calvodex.servicedesk.reports.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The pages that add grouping, summaries and a chart to a tabular report of the user's module
 * (_moduleID).
 */
public class TabularReportConfig {

    /**
     * Type strings that the summary page accepts. A column passes only when its type equals one of
     * these strings exactly, so "TIME" columns count as summable alongside the numeric classes.
     */
    private static final List<String> NUMBER_TYPES = Arrays.asList("java.lang.Integer", "java.lang.Long", "java.lang.Double", "java.math.BigDecimal", "TIME");
    private static TabularReportConfig tabularReportConfig;

    private TabularReportConfig() {
    }

    /**
     * Creates the one shared instance on first use. The method is synchronized so that concurrent
     * first calls still create only one instance.
     */
    public static synchronized TabularReportConfig getInstance() {
        if (tabularReportConfig == null) {
            tabularReportConfig = new TabularReportConfig();
        }
        return tabularReportConfig;
    }

    /**
     * The property key is the user id followed by "_moduleID", so user 5 reads "5_moduleID". The
     * value is cast to Long.
     */
    private static Long getModuleId(Long userId) {
        return (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
    }

    /** columns to group by and the report's group_column. */
    public void showGroupColumnPage(Long userId, Locale locale, HttpServletRequest req) throws Exception {
        // Keeps every column whose type string differs from "javax.lang.Text". A column with a
        // null type also passes.
        req.setAttribute("columns", ReportConfig.getInstance().getModuleColumns(getModuleId(userId), locale, type -> !"javax.lang.Text".equals(type)));
        // optString with a null default yields null when no grouping column has been chosen yet.
        req.setAttribute("group_column", DesignerObject.getDesignerObject(userId).getConfig().optString("groupByColumn", null));
    }

    /** The number columns to summarize: summary_columns. */
    public void showSummaryColumnsPage(Locale locale, Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        // A module set on the form overrides the one stored for the user.
        Long moduleId = crf.getModuleID() != null ? crf.getModuleID() : getModuleId(userId);
        req.setAttribute("summary_columns", ReportConfig.getInstance().getModuleColumns(moduleId, locale, NUMBER_TYPES::contains));
    }

    /** The columns to chart the rows by and the chart_types. */
    public void showGraphPage(Long userId, HttpServletRequest req, Locale locale) throws Exception {
        req.setAttribute("columns", ReportConfig.getInstance().getModuleColumns(getModuleId(userId), locale, type -> !"javax.lang.Text".equals(type)));
        req.setAttribute("chart_types", Arrays.asList("bar", "pie"));
    }
}
