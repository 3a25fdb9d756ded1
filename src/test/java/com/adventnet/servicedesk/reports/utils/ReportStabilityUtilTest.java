/*
 * Checks the report load limits of ReportStabilityUtil against the shared test environment. It
 * covers how a query report's SQL is rewritten with a row cap that depends on the complexity level
 * recorded for the user, and how report slots are shared among concurrent users. It also checks
 * that settings are stored with an audit entry, that text cells and pick lists are cut through the
 * test server, and that a fill stops at the time-out. The helpers write the query into the user's
 * report properties before calling applyReportStabilityRestriction, so that property must be set
 * first. setConfiguration changes global values, so each test sets them back in a finally block.
 */
package com.adventnet.servicedesk.reports.utils;

import static com.calvodex.servicedesk.test.TestEnvironment.execute;
import static com.calvodex.servicedesk.test.TestEnvironment.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil.Operation;
import com.calvodex.servicedesk.test.TestEnvironment;
import com.calvodex.servicedesk.test.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRCsvExporter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The load limits of reports: levels, row caps, report slots, settings and the time-out. */
class ReportStabilityUtilTest {

    private static ReportStabilityUtil rsu;
    /**
     * The user report property store: the helpers put each query into it, and the assertions read
     * the level and row limit back from it.
     */
    private static final ReportUtil RUTIL = ReportUtil.getInstance();

    @BeforeAll
    static void init() throws Exception {
        TestEnvironment.init();
        // Taken after TestEnvironment.init, so the instance is created once the environment is set
        // up.
        rsu = ReportStabilityUtil.getInstance();
    }

    /** The query report's SQL as limited for the user; its level is kept in the user's properties. */
    private static String limited(long userId, String query) throws Exception {
        // The key is the user id followed by "_helpdesk_report_query", for example
        // "901_helpdesk_report_query"; the restriction call reads the query from there and returns
        // the rewritten SQL.
        RUTIL.setUserReportProperties(userId + "_helpdesk_report_query", query);
        return rsu.applyReportStabilityRestriction(userId, Operation.GENERATE_QUERY_REPORT, true);
    }

    private static Object level(long userId) {
        // The applied level is read back from, for example, "901_report_complexity_level".
        return RUTIL.getUserReportProperties(userId + "_report_complexity_level");
    }

    @Test
    void levelsAndRowCaps() throws Exception {
        // level 1: a request description, even through a table alias
        assertEquals("select wo.description from workorder wo limit 5000", limited(901, "select wo.description from workorder wo"));
        // The level is stored as an Integer, while the row limit under "901_report_row_limit" is
        // stored as a Long.
        assertEquals(1, level(901));
        assertEquals(5000L, RUTIL.getUserReportProperties("901_report_row_limit"));
        // level 2: requests; an additional text field before request_additional_fields takes its own cap
        assertEquals("select workorderid from arc_workorder  limit 50000", limited(902, "select workorderid from arc_workorder limit 100000"));
        // In the expected SQL above, the query's own "limit 100000" is over the level 2 cap, so it
        // is removed and " limit 50000" is appended, which leaves two spaces before it.
        assertEquals(2, level(902));
        assertEquals("select udf_char1 from request_additional_fields r join workorder w on w.id = r.id limit 30000",
                limited(902, "select udf_char1 from request_additional_fields r join workorder w on w.id = r.id"));
        // level 3: a smaller limit of the query stays, the count of "offset, count" is capped
        assertEquals("select name from aaalogin limit 10", limited(903, "select name from aaalogin limit 10"));
        assertEquals(3, level(903));
        // With "offset, count", the offset 10 stays and only the count is capped, from 90000 down
        // to 50000; the removed clause again leaves a double space.
        assertEquals("select name from aaalogin  limit 10, 50000", limited(903, "select name from aaalogin limit 10, 90000"));
        // tabular reports always get the limit
        RUTIL.setUserReportProperties("903_query", "select name from aaalogin");
        // A tabular report reads its query from "903_query" rather than "_helpdesk_report_query";
        // the query has no limit, so " limit 50000" is appended with a single space.
        assertEquals("select name from aaalogin limit 50000", rsu.applyReportStabilityRestriction(903L, Operation.GENERATE_TABULAR_REPORT, true));

        // API reports: the max rows, the multi-value limit with a multi-select column
        assertEquals(50000, rsu.getRowCountForAPIReport(new ArrayList<>(List.of("first_name", "login_name")), "user"));
        // Marking column 7 as MultiSelect drops the next call's count from the 50000 maximum to
        // the 5000 multi-value limit; the finally block clears the display type because the table
        // is shared by other tests.
        execute("UPDATE ReportColumnDetails SET DISPLAY_TYPE = 'MultiSelect' WHERE COLUMN_ID = 7");
        try {
            assertEquals(5000, rsu.getRowCountForAPIReport(new ArrayList<>(List.of("first_name", "domain")), "user"));
        } finally {
            execute("UPDATE ReportColumnDetails SET DISPLAY_TYPE = NULL WHERE COLUMN_ID = 7");
        }
    }

    private static long refused(long userId, String query) {
        // assertThrows fails the test when take succeeds; otherwise the error code of the refusal
        // is returned for comparison.
        return assertThrows(ReportException.class, () -> take(userId, query)).getErrorCode();
    }

    private static void take(long userId, String query) throws Exception {
        RUTIL.setUserReportProperties(userId + "_helpdesk_report_query", query);
        // Unlike limited, this passes false; the slot taken here stays held until
        // endReportOperation is called for the user.
        rsu.applyReportStabilityRestriction(userId, Operation.GENERATE_QUERY_REPORT, false);
    }

    @Test
    void reportSlotsAndSettings() throws Exception {
        // Audit rows are counted beforehand because the table may already hold some; the check
        // after the finally block expects exactly two more, one for each setConfiguration call.
        long audits = (Long) sql("SELECT count(*) FROM AdminAuditHistory WHERE ENTITY = 'performance_settings' AND FIELD_DIFFS LIKE '%desc_characters_size_limit%'");
        // 4 shared slots of levels 1 and 2, one of them for level 1
        rsu.setConfiguration(null, null, null, 4, null, null, null, 100, null, null, null, null);
        // l1 selects a request description (level 1) and l2 a plain request column (level 2).
        String l1 = "select description from workorder";
        String l2 = "select workorderid from workorder";
        try {
            take(911, l1);
            // A user holding a slot is refused a second report, even one of another level.
            assertEquals(ReportException.ERRORCODE_REPORT_ALREADY_RUNNING, refused(911, "select name from aaalogin"));
            // The single level 1 slot is held by 911, so a second level 1 report is refused.
            assertEquals(ReportException.ERRORCODE_MAX_DESC_REPORT_LIMIT_REACHED, refused(912, l1));
            take(912, l2);
            take(913, l2);
            // One level 1 report and three level 2 reports now fill all four shared slots.
            take(914, l2);
            assertEquals(ReportException.ERRORCODE_MAX_GENERAL_REPORT_LIMIT_REACHED, refused(915, l2));
            // A level 3 query does not count against the four shared slots.
            take(915, "select name from aaalogin");
            // a slot is freed only by the thread that took it
            Thread other = new Thread(() -> {
                try {
                    rsu.endReportOperation(911L);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            other.start();
            // join ensures the other thread's endReportOperation has finished before the check
            // below.
            other.join();
            // The slot is still held, because it was taken on this thread and not on the one that
            // tried to end it.
            assertEquals(ReportException.ERRORCODE_REPORT_ALREADY_RUNNING, refused(911, l1));
            rsu.endReportOperation(911L);
            // The freed level 1 slot can now be taken by another user.
            take(916, l1);
        } finally {
            // Every user from 911 to 916 is ended, including those that were refused, so later
            // tests start with free slots.
            for (long user = 911; user <= 916; user++) {
                rsu.endReportOperation(user);
            }
            // Sets the slot count back to 15 and the description limit to 0; the checks below read
            // these stored values.
            rsu.setConfiguration(null, null, null, 15, null, null, null, 0, null, null, null, null);
        }
        // the settings were stored, with the administrators' audit
        assertEquals("15", sql("SELECT PARAMVALUE FROM StabilityGlobalConfig WHERE PARAMETER = 'maxReportUsers'"));
        assertEquals(audits + 2, sql("SELECT count(*) FROM AdminAuditHistory WHERE ENTITY = 'performance_settings' AND FIELD_DIFFS LIKE '%desc_characters_size_limit%'"));
        assertEquals("0", sql("SELECT PARAMVALUE FROM StabilityGlobalConfig WHERE PARAMETER = 'descCharactersSizeLimit'"));
    }

    @Test
    void textCellsAndPickListsKeepToTheirLimits() throws Exception {
        // The HTTP test server and a session for user 1 are needed, because these limits show only
        // through the report pages.
        TestServer.start();
        String session = TestServer.newSession("userID", 1L);
        // one of the first names (administrator, guest, ...) to pick from
        rsu.setConfiguration(null, null, null, null, null, null, 1, 5, null, null, null, null);
        try {
            // The report page is loaded first, because the export below works on the report shown
            // in this session; column 6 is both shown and filtered on.
            TestServer.reportPage("/CustomReportHandler.do?module=show_report_page&moduleID=1&displayColumnList=6&criteriaColumn=6&criteriaOperator=1&criteriaValue=administrator", session, "show_report_page");
            // The matched value "administrator" is cut to its first five characters, "admin".
            assertEquals("Login Name\nadmin\n", TestServer.get("/CustomReportHandler.do?module=export&file_type=csv", session));
            String values = TestServer.reportAttribute(TestServer.reportPage("/CustomReportHandler.do?module=datapicker&column_id=2", session, "datapicker"), "col_data");
            // The picker's values come back joined by ", ", so one allowed value gives one piece;
            // the full string is used as the failure message.
            assertEquals(1, values.split(", ").length, values);
        } finally {
            rsu.setConfiguration(null, null, null, null, null, null, 0, 0, null, null, null, null);
        }
    }

    /** Rows that never come: the filling waits until it is interrupted. */
    private static final class Waiting implements JRDataSource {
        @Override
        public boolean next() throws JRException {
            try {
                // 600000 ms is ten minutes, far longer than the time-out below, so in practice
                // only an interrupt ends the wait.
                Thread.sleep(600000);
            } catch (InterruptedException e) {
                // The interrupt is turned into a JRException, so the fill ends with a failure
                // instead of an empty report.
                throw new JRException(e);
            }
            return false;
        }

        @Override
        public Object getFieldValue(JRField field) {
            return null;
        }
    }

    @Test
    void fillingStopsAtTheTimeOut() throws Exception {
        // An empty design has no fields, so only the data source decides how long the fill runs.
        JasperDesign design = new JasperDesign();
        design.setName("waiting");
        File jasper = Files.createTempFile("waiting", ".jasper").toFile();
        JasperCompileManager.compileReportToFile(design, jasper.getPath());
        // The fifth argument sets the time-out to 1; the check at the end expects a wait of at
        // least 60000 ms with this value.
        rsu.setConfiguration(null, null, null, null, 1, null, null, null, null, null, null, null);
        try {
            // a failure of the filling or of a level 1 export reaches the caller
            JRDataSource broken = new JRDataSource() {
                public boolean next() throws JRException {
                    throw new JRException("broken");
                }

                public Object getFieldValue(JRField field) {
                    return null;
                }
            };
            // A JRException raised by the data source reaches the caller with its message
            // unchanged.
            assertEquals("broken", assertThrows(JRException.class, () -> rsu.fillReport(922L, jasper.getPath(), new HashMap<>(), null, broken)).getMessage());
            RUTIL.setUserReportProperties("922_report_complexity_level", 1);
            // With level 1 recorded for user 922, the export follows the level 1 path; an exporter
            // that has no input fails, and that error must reach the caller.
            assertThrows(JRRuntimeException.class, () -> rsu.exportReport(922L, new JRCsvExporter()));
            long start = System.currentTimeMillis();
            ReportException e = assertThrows(ReportException.class, () -> rsu.fillReport(921L, jasper.getPath(), new HashMap<>(), null, new Waiting()));
            assertEquals(ReportException.ERRORCODE_REPORT_TIMEDOUT, e.getErrorCode());
            assertEquals("The report took too long to generate.", e.getMessage());
            // Ensures the refusal came only after the configured time had passed, and not from an
            // early failure.
            assertTrue(System.currentTimeMillis() - start >= 60000);
        } finally {
            // Sets the time-out back to 20.
            rsu.setConfiguration(null, null, null, null, 20, null, null, null, null, null, null, null);
        }
    }
}
