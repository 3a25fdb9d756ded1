/*
 * Stores the chart of a saved report as a dashboard widget row owned by the logged-in user, after
 * checking that a name is given and the report exists, and returns the widget id that the stored
 * row carries.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Report charts as dashboard widgets (ReportWidget).
 */
public class WidgetUtil {

    private static WidgetUtil widgetUtil;

    private WidgetUtil() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized WidgetUtil getInstance() {
        if (widgetUtil == null) {
            widgetUtil = new WidgetUtil();
        }
        return widgetUtil;
    }

    /** Adds the chart (chartType) of the saved report report_id as the widget widgetName; its id. */
    public Long addReportChartAsWidget(HttpServletRequest req) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        String name = req.getParameter("widgetName");
        // A report_id that is not a number makes Long.valueOf throw NumberFormatException, not the
        // ReportException below.
        Long reportId = req.getParameter("report_id") == null ? null : Long.valueOf(req.getParameter("report_id"));
        if (name == null || name.trim().isEmpty() || reportId == null || !ReportDataUtil.getInstance().getReports().containsKey(reportId)) {
            throw new ReportException(new SDResourceBundle(userId).getString("sdp.reports.widgetNeedsNameAndReport"), null);
        }
        Row row = new Row("ReportWidget");
        row.set("WIDGETNAME", name.trim());
        row.set("REPORTID", reportId);
        row.set("OWNERID", userId);
        // Any chartType text is stored as given; without one the chart type is "bar".
        row.set("CHART_TYPE", req.getParameter("chartType") == null ? "bar" : req.getParameter("chartType"));
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
        // WIDGETID is never set here, so its value is read from the row after the add.
        return row.getLong("WIDGETID");
    }
}
