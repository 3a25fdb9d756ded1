/*
 * Serves a user's report as a print preview, a chart, an exported file or a mail attachment, works
 * on saved report widgets, and mails download links for scheduled reports. Most methods take the
 * user's shared designer object from DesignerObject, and export and mail both get their file
 * through getReportFile. sendDownloadableLinkMail writes the files and link rows that
 * ReportDownloadServlet later reads. The one shared instance is created lazily under the class
 * lock.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil.Operation;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's report printed, charted, exported and mailed, and the report widgets' settings.
 */
public class ReportUtilities {

    /**
     * Covers the four file types; exportReport sends any other file_type as
     * application/octet-stream.
     */
    private static final Map<String, String> CONTENT_TYPES = Map.of("pdf", "application/pdf", "xls", "application/vnd.ms-excel", "csv", "text/csv", "html", "text/html");
    private static ReportUtilities reportUtilities;

    private ReportUtilities() {
    }

    public static synchronized ReportUtilities getInstance() {
        if (reportUtilities == null) {
            reportUtilities = new ReportUtilities();
        }
        return reportUtilities;
    }

    /** Every page of the user's report: report, reportTitle, TOTAL_PAGES. */
    public void showPrintPreviewPage(Long userId, HttpServletRequest req) throws Exception {
        // Throws through getShownReport before any attribute is set when the designer holds no
        // report.
        CoreReportDesigner crd = getShownReport(userId);
        req.setAttribute("report", crd.getPageHtml(-1));
        req.setAttribute("reportTitle", crd.getReportTitle());
        req.setAttribute("TOTAL_PAGES", crd.getQNumberOfPages());
    }

    /**
     * Used by the print preview and by the export of the shown report; the message comes from the
     * user's resource bundle.
     */
    private static CoreReportDesigner getShownReport(Long userId) throws Exception {
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        if (!crd.hasReport()) {
            throw new ReportException(new SDResourceBundle(userId).getString("sdp.reports.nothingToRun"), null);
        }
        return crd;
    }

    /**
     * A chart (chartType bar or pie) of the rows of the user's report (of the saved report
     * report_id when given) counted by the values of chartColumn, else of its first column: graph
     * (a PNG data URI) and reportTitle; the page graph_view.
     */
    public String showGraphView(Long userId, HttpServletRequest req, HttpServletResponse res, Locale locale) throws Exception {
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        // Loading a saved report changes the user's shared designer, so later views see that
        // report too.
        if (req.getParameter("report_id") != null) {
            crd.loadReport(Long.valueOf(req.getParameter("report_id")));
        }
        JSONArray columns = crd.getConfig().optJSONArray("columns");
        // chartColumn comes first, then the first configured column; with neither, column is null
        // and the error below is thrown.
        String column = req.getParameter("chartColumn") != null ? req.getParameter("chartColumn") : columns == null || columns.isEmpty() ? null : columns.getString(0);
        if (column == null) {
            throw new ReportException(new SDResourceBundle(locale).getString("sdp.reports.noColumns"), null);
        }
        // A separate designer is used so the user's report keeps its columns. The config is copied
        // through its string form, so narrowing columns to the one chart column leaves crd's
        // config unchanged.
        CoreReportDesigner chart = new CoreReportDesigner(userId);
        chart.setConfig(new JSONObject(crd.getConfig().toString()).put("columns", new JSONArray().put(column)));
        HashMap<String, Object> query = chart.getQuery(locale, true, true, true, true, false);
        // Each row is read as [value, count]: row[0] is the label and row[1] the number. For
        // example, a row of "Open" and 12 becomes a pie slice of 12 or a bar of 12 over "Open".
        List<Object[]> counts = CoreReportDesigner.executeReportQuery((String) query.get("report_query"), (Map<String, Object>) query.get("params"));
        Map<String, String> settings = ReportUtil.getInstance().getCustomSettings();
        // The single column's display name labels the bars.
        String label = ((List<com.adventnet.servicedesk.reports.utils.ColumnData>) query.get("columns")).get(0).DISPLAY_NAME;
        JFreeChart graph;
        // Any chartType other than "pie", a missing one included, gives a bar chart.
        if ("pie".equals(req.getParameter("chartType"))) {
            DefaultPieDataset data = new DefaultPieDataset();
            for (Object[] row : counts) {
                data.setValue(String.valueOf(row[0]), (Number) row[1]);
            }
            graph = ChartFactory.createPieChart(crd.getReportTitle(), data, true, false, false);
        } else {
            DefaultCategoryDataset data = new DefaultCategoryDataset();
            for (Object[] row : counts) {
                data.addValue((Number) row[1], label, String.valueOf(row[0]));
            }
            graph = ChartFactory.createBarChart(crd.getReportTitle(), label, new SDResourceBundle(locale).getString("sdp.reports.count"), data, PlotOrientation.VERTICAL, false, false, false);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The size comes from the custom settings, 600 by 400 when unset; a value that is not a
        // number throws.
        ChartUtilities.writeChartAsPNG(png, graph, Integer.parseInt(settings.getOrDefault("chartWidth", "600")), Integer.parseInt(settings.getOrDefault("chartHeight", "400")));
        // The PNG is embedded in the page, so showing it needs no second request.
        req.setAttribute("graph", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        req.setAttribute("reportTitle", crd.getReportTitle());
        return "graph_view";
    }

    /**
     * The user's report as a file of file_type (pdf, xls, csv or html) in the response: the report
     * shown, the saved report report_id when another one is shown, the report of previousConfig
     * on the API path.
     */
    public void exportReport(Long userId, HttpServletRequest req, HttpServletResponse res, boolean isAPISupported) throws Exception {
        // Defaults to pdf, and Locale.ROOT lowercases "PDF" the same way in any locale, so it
        // matches CONTENT_TYPES.
        String fileType = req.getParameter("file_type") == null ? "pdf" : req.getParameter("file_type").toLowerCase(Locale.ROOT);
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        ByteArrayOutputStream file = getReportFile(userId, req, crd, fileType, isAPISupported);
        res.setContentType(CONTENT_TYPES.getOrDefault(fileType, "application/octet-stream"));
        res.setHeader("Content-Disposition", "attachment; filename=\"" + getFileName(crd, fileType) + "\"");
        // The whole file is already in memory, so its exact length is known before it is written.
        res.setContentLength(file.size());
        file.writeTo(res.getOutputStream());
        res.getOutputStream().close();
    }

    /**
     * The source is chosen in order: the API config first, then a saved report that is not the one
     * shown, then the shown report.
     */
    private ByteArrayOutputStream getReportFile(Long userId, HttpServletRequest req, CoreReportDesigner crd, String fileType, boolean isAPISupported) throws Exception {
        String reportId = req.getParameter("report_id");
        Properties prop = ReportUtil.getInstance().getProperties(req);
        prop.setProperty("report_type", fileType);
        if (isAPISupported) {
            // On the API path the user's designer config is replaced with the config built from
            // the request.
            crd.setConfig(APIReportConfig.getInstance().getAPIReportConfig(req, null, -1).getConfig());
            return crd.generateReport(req, prop);
        }
        // A report_id equal to the shown report's id is not reloaded; it falls through and the
        // shown report is exported.
        if (reportId != null && (!crd.hasReport() || !Long.valueOf(reportId).equals(crd.getReportId()))) {
            crd.loadReport(Long.valueOf(reportId));
            return crd.generateReport(req, prop);
        }
        CoreReportDesigner shown = getShownReport(userId);
        ReportStabilityUtil rsu = ReportStabilityUtil.getInstance();
        // endReportOperation runs in finally, so the operation ends even when the export throws;
        // if applying the restriction throws, the export is never started.
        rsu.applyReportStabilityRestriction(userId, Operation.EXPORT_REPORT, false);
        try {
            return shown.export(fileType);
        } finally {
            rsu.endReportOperation(userId);
        }
    }

    private static String getFileName(CoreReportDesigner crd, String fileType) {
        // A null or blank title becomes "report". For example, "Open Tickets" with nothing
        // replaced gives "Open_Tickets.pdf".
        String title = crd.getReportTitle() == null || crd.getReportTitle().trim().isEmpty() ? "report" : crd.getReportTitle().trim();
        return StringUtil.getInstance().replaceSpecialCharactersInFileName(title).replace(' ', '_') + "." + fileType;
    }

    /**
     * Mails the user's report (as exportReport gives it, file_type pdf by default) as an
     * attachment to toAddress (ccAddress) with subject and mailContent, through the outgoing mail
     * server; the body is "success".
     */
    public void mailReport(Long userId, HttpServletRequest req, HttpServletResponse res, boolean isAPISupported) throws Exception {
        String to = req.getParameter("toAddress");
        // The address is checked before any report is generated.
        if (to == null || to.trim().isEmpty()) {
            throw new ReportException(new SDResourceBundle(userId).getString("sdp.reports.mailNeedsAddress"), null);
        }
        String fileType = req.getParameter("file_type") == null ? "pdf" : req.getParameter("file_type").toLowerCase(Locale.ROOT);
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        ByteArrayOutputStream file = getReportFile(userId, req, crd, fileType, isAPISupported);
        // A missing or blank subject falls back to the report title.
        String subject = req.getParameter("subject") == null || req.getParameter("subject").trim().isEmpty() ? crd.getReportTitle() : req.getParameter("subject");
        // The attachment has the same name an export would give, and the body is sent as plain
        // text.
        NotificationFactory.getInstance().sendMail(new OutgoingMailBuilder().setToAddress(to).setCcAddress(req.getParameter("ccAddress")).setTitle(subject)
                .setDescription(req.getParameter("mailContent")).setContentType("text/plain").addAttachment(getFileName(crd, fileType), file.toByteArray()).build());
        res.setContentType("text/plain");
        PrintWriter pout = res.getWriter();
        pout.print("success");
        pout.close();
    }

    /** Changes the widget widgetId: widgetName and chartType; the body is "success". */
    public void editWidget(HttpServletRequest req, HttpServletResponse res) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        // A missing or non-numeric widgetId makes Long.valueOf throw.
        DataObject widget = DataAccessUtil.getInstance().get("ReportWidget", new Criteria(Column.getColumn("ReportWidget", "WIDGETID"), Long.valueOf(req.getParameter("widgetId")), QueryConstants.EQUAL));
        Row row = widget.getFirstRow("ReportWidget");
        // Only the owner may edit; a widget that does not exist gets the same error as one owned
        // by someone else.
        if (row == null || !userId.equals(row.getLong("OWNERID"))) {
            throw new ReportException(new SDResourceBundle(userId).getString("sdp.reports.notAllowed"), ReportException.ERRORCODE_NOT_ALLOWED_GENERATION);
        }
        // A blank name is ignored, so the old name stays; otherwise the name is stored trimmed.
        if (req.getParameter("widgetName") != null && !req.getParameter("widgetName").trim().isEmpty()) {
            row.set("WIDGETNAME", req.getParameter("widgetName").trim());
        }
        // chartType is stored exactly as it was sent.
        if (req.getParameter("chartType") != null) {
            row.set("CHART_TYPE", req.getParameter("chartType"));
        }
        // The changed row is marked as updated in its DataObject, and the next line saves that
        // DataObject.
        widget.updateRow(row);
        DataAccessUtil.getInstance().update(widget);
        res.setContentType("text/plain");
        PrintWriter pout = res.getWriter();
        pout.print("success");
        pout.close();
    }

    // ---- reports of the scheduled-report task

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The saved API report of prop's reportId run and returned as its report_type; the API
     * tabular generator keeps the number of rows it gave.
     */
    public ByteArrayOutputStream exportAPIReport(long userId, HttpServletRequest req, Properties prop) throws Exception {
        // A new designer is used, so a scheduled run does not touch the user's own report.
        CoreReportDesigner crd = new CoreReportDesigner(userId);
        crd.setConfig(APIReportConfig.getInstance().getAPIReportConfig(Long.parseLong(prop.getProperty("reportId"))).getConfig());
        ByteArrayOutputStream report = crd.generateReport(req, prop);
        // The count is read under the key made from the id, e.g. "42_report_row_count" for user
        // 42; with none stored, 0 is used.
        Integer rows = (Integer) ReportUtil.getInstance().getUserReportProperties(userId + "_report_row_count");
        APITabularReportGenerator.getInstance().setTotalRowCountValue(rows == null ? 0 : rows);
        return report;
    }

    /**
     * Keeps the reports as files of the owner (reports/links/ under the program's root,
     * ReportDownloadLink) and mails the message with a download link of each (title.ext) under
     * the program's SERVER_URL (GlobalConfig ServerSettings); the links work for the report
     * link expiry's days. With htmlMessage, the message's line breaks become &lt;br&gt; and its HTML
     * is kept; else it is shown as text.
     */
    public void sendDownloadableLinkMail(String ext, Long userId, boolean htmlMessage, String to, String cc, String bcc, String message, String subject, NotificationFactory nf, ArrayList<String> titles, ArrayList<ByteArrayOutputStream> files) throws Exception {
        // The expiry is now plus a number of days in milliseconds, e.g. 7 days adds 604,800,000.
        // The L suffix makes the product long.
        long expiry = System.currentTimeMillis() + ReportStabilityUtil.getInstance().getReportLinkExpiry() * 86400000L;
        String server = GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER_URL", "ServerSettings");
        // ReportDownloadServlet reads from this same folder.
        File folder = new File(SDDataManager.getInstance().getRootDir() + "reports", "links");
        folder.mkdirs();
        XSSEncoder encoder = XSSEncoder.getInstance();
        // In HTML mode only the line breaks (CRLF or LF) are converted; otherwise the whole
        // message is encoded as text.
        StringBuilder body = new StringBuilder(htmlMessage ? message.replaceAll("\r?\n", "<br>") : encoder.encodeHTML(message)).append("<br><br>");
        // All link rows go into one DataObject, which is stored in a single add after every file
        // is written.
        DataObject links = DataAccessUtil.getInstance().constructDataObject();
        for (int i = 0; i < files.size(); i++) {
            // 160 random bits written in base 36, up to 31 characters. The token is both the
            // file's name and the row's lookup key.
            String token = new BigInteger(160, RANDOM).toString(36);
            Files.write(new File(folder, token).toPath(), files.get(i).toByteArray());
            Row link = new Row("ReportDownloadLink");
            link.set("TOKEN", token);
            link.set("USERID", userId);
            // The download servlet uses this name for the attachment and to guess the content
            // type.
            link.set("FILE_NAME", titles.get(i) + "." + ext);
            link.set("EXPIRY_TIME", expiry);
            links.addRow(link);
            // The URL is encoded as an attribute value and the shown file name as HTML text.
            body.append("<a href=\"").append(encoder.encodeHTMLAttribute(server + "/reports/download?token=" + token)).append("\">")
                    .append(encoder.encodeHTML(titles.get(i) + "." + ext)).append("</a><br>");
        }
        DataAccessUtil.getInstance().add(links);
        // The expiry time is formatted as a date for the user.
        body.append("<br>").append(encoder.encodeHTML(new SDResourceBundle(userId).getString("sdp.reports.linkExpiry", new Object[]{ServiceDeskUtil.getDateAsString(userId, expiry, "")})));
        // The body holds links and markup, so it is sent as text/html even when the message was
        // plain text.
        nf.sendMailNotification(to, subject, body.toString(), cc, "text/html", bcc);
    }

    /** True when the user has a login and it is enabled (it has its AaaUserStatus row); false for null. */
    public boolean isUserLoginEnabled(Long userId) throws Exception {
        // The checks run in order: null first, then the login name lookup, then the query for the
        // AaaUserStatus row.
        return userId != null && ServiceDeskUtil.getInstance().getLoginNameFor(userId) != null && DataAccessUtil.getInstance()
                .get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL)).containsTable("AaaUserStatus");
    }
}
