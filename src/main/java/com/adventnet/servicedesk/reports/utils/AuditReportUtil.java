/*
 * Builds audit history reports. A static table holds three report SQL templates by id, built once
 * when the class loads. generateReport picks one from the designer config, builds the date
 * condition and stores the workstation query under the user's key. It then fills the placeholders
 * with the capped workstation list from ReportStabilityUtil, rewrites the SQL with
 * QueryTransformer, runs it and hands the rows and localised headings to the designer.
 * getHistoryReports exposes the ids and name keys for choosing a report.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil.Operation;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.sdpswissql.QueryTransformer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Audit reports: the history of the workstations' scans (AuditHistory ah) over the date filter
 * on the audit time, for at most the configured number of workstations (ReportStabilityUtil caps
 * the workstation query, _main_query). The SQL names the audit tables, which QueryTransformer
 * rewrites into the current asset history tables.
 */
public class AuditReportUtil extends HistoryReportUtil {

    public static final int AUDIT_REPORT_TYPE = 6;

    /** The history reports (historyReport) by id. */
    private static final Map<Long, HistoryReport> HISTORY_REPORTS = new LinkedHashMap<>();

    static {
        // Every template selects the workstation name first and the audit time second, then its
        // own columns; generateReport keys each row's values by this select position.
        String workstation = "SELECT r.RESOURCENAME AS c0, ah.AUDITTIME AS c1, ";
        String from = " FROM AuditHistory ah LEFT JOIN Resources r ON r.RESOURCEID = ah.WORKSTATIONID";
        // Rows come out grouped by workstation name and then in audit time order.
        String where = " WHERE ah.WORKSTATIONID IN ({WORKSTATIONS}){DATES} ORDER BY r.RESOURCENAME, ah.AUDITTIME";
        HISTORY_REPORTS.put(1L, new HistoryReport("sdp.reports.audit.scans", workstation + "ah.AUDITSTATUS AS c2, ah.SCANTYPE AS c3, ah.COMMENTS AS c4" + from + where,
                "status", "scantype", "comments"));
        // The inner join to HWAuditHistory leaves out scans that recorded no hardware change; the
        // same holds for SwAuditHistory below.
        HISTORY_REPORTS.put(2L, new HistoryReport("sdp.reports.audit.hardware", workstation + "hw.TABLENAME AS c2, hw.COLUMNNAME AS c3, hw.COLUMNOLDVALUE AS c4, hw.COLUMNVALUE AS c5, op.OPERATIONSTRING AS c6"
                + from + " JOIN HWAuditHistory hw ON hw.AUDITID = ah.AUDITID LEFT JOIN AuditOperation op ON op.OPERATION = hw.OPERATION" + where,
                "component", "attribute", "oldvalue", "newvalue", "operation"));
        HISTORY_REPORTS.put(3L, new HistoryReport("sdp.reports.audit.software", workstation + "sl.SOFTWARENAME AS c2, op.OPERATIONSTRING AS c3" + from
                + " JOIN SwAuditHistory sw ON sw.AUDITID = ah.AUDITID LEFT JOIN softwarelist sl ON sl.SOFTWAREID = sw.SOFTWAREID LEFT JOIN AuditOperation op ON op.OPERATION = sw.OPERATION" + where,
                "softwarename", "operation"));
    }

    /**
     * A history report: its name's key, its SQL ({WORKSTATIONS} the capped workstation query,
     * {DATES} the date condition) giving the workstation, the audit time and the columns named
     * (their headings' keys are sdp.reports.audit.<column>; text).
     */
    private static final class HistoryReport {

        final String name;
        final String sql;
        final String[] columns;

        HistoryReport(String name, String sql, String... columns) {
            this.name = name;
            this.sql = sql;
            this.columns = columns;
        }
    }

    public AuditReportUtil(Long userId) {
        super(userId);
    }

    /** The history reports by id: their names' message keys. */
    public static LinkedHashMap<Long, String> getHistoryReports() {
        LinkedHashMap<Long, String> reports = new LinkedHashMap<>();
        // The LinkedHashMap keeps the ids in insertion order, 1 to 3.
        HISTORY_REPORTS.forEach((id, report) -> reports.put(id, report.name));
        return reports;
    }

    @Override
    protected int getReportTypeId() {
        return AUDIT_REPORT_TYPE;
    }

    /** Takes the saved audit report into the user's designer. */
    public void editReport(String reportId, Locale locale) throws Exception {
        // Long.valueOf throws NumberFormatException for an id that is not a number.
        crd.loadReport(Long.valueOf(reportId));
    }

    @Override
    public ByteArrayOutputStream generateReport(HttpServletRequest req, Properties prop) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        // A config without historyReport gets report 1, the scans.
        long historyReport = crd.getConfig().optLong("historyReport", 1L);
        HistoryReport report = HISTORY_REPORTS.get(historyReport);
        if (report == null) {
            throw new ReportException("No audit history report " + historyReport, null);
        }
        // Writes the type and chosen id back into the config, so a report saved afterwards keeps
        // them.
        crd.getConfig().put("reportTypeId", AUDIT_REPORT_TYPE).put("historyReport", historyReport);
        List<Object> range = getDateRange();
        // An empty range means no date condition; otherwise the condition is spliced after WHERE
        // in the workstation query and after AND in the template.
        String dates = range.isEmpty() ? "" : " ah.AUDITTIME >= ? AND ah.AUDITTIME <= ?";
        rutil.setUserReportProperties(userId + "_main_query", "select distinct(ah.WORKSTATIONID) from AuditHistory ah" + (dates.isEmpty() ? "" : " WHERE" + dates) + " ORDER BY ah.WORKSTATIONID");
        ReportStabilityUtil rsu = ReportStabilityUtil.getInstance();
        // The last argument is true only when the request comes from the scheduled export module.
        String workstations = rsu.applyReportStabilityRestriction(userId, Operation.GENERATE_AUDIT_REPORT, "schedule_export".equals(prop.getProperty("module")));
        try {
            String sql = QueryTransformer.getTransformedQuery(report.sql.replace("{WORKSTATIONS}", workstations).replace("{DATES}", dates.isEmpty() ? "" : " AND" + dates));
            // The range goes in twice, in order: the first pair for the workstation query's date
            // condition, which comes earlier in the SQL, the second for {DATES}.
            List<Object> params = new ArrayList<>(range);
            params.addAll(range);
            List<Map<String, ?>> rows = new ArrayList<>();
            // Each result row becomes a map keyed c0, c1, ... by column position.
            for (Object[] values : ReportUtil.executeQuery(sql, params)) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < values.length; i++) {
                    row.put("c" + i, values[i]);
                }
                rows.add(row);
            }
            Locale locale = ResourcesUtil.getInstance().getLocale(userId);
            List<ColumnData> columns = new ArrayList<>();
            columns.add(CoreReportDesigner.columnData(0, rutil.getMessage("sdp.reports.audit.workstation", locale), "java.lang.String"));
            columns.add(CoreReportDesigner.columnData(1, rutil.getMessage("sdp.reports.audit.audittime", locale), "java.util.Date"));
            for (String column : report.columns) {
                // Each extra column takes the next index, so for the scans report status, scantype
                // and comments get 2, 3 and 4, all as text.
                columns.add(CoreReportDesigner.columnData(columns.size(), rutil.getMessage("sdp.reports.audit." + column, locale), "java.lang.String"));
            }
            // The user's own title wins; otherwise the report's name key is localised.
            ByteArrayOutputStream out = crd.generateReport(crd.getReportTitle() == null ? rutil.getMessage(report.name, locale) : crd.getReportTitle(), columns, rows, prop);
            crd.setReportType("Audit Reports");
            return generated(out);
        } finally {
            // In finally so the operation started by applyReportStabilityRestriction is ended
            // whether the query and rendering succeed or throw.
            rsu.endReportOperation(userId);
        }
    }
}
