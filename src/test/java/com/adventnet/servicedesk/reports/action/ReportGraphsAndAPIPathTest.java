/*
 * Drives the report handler URL over HTTP as a user who holds every role whose name ends in
 * Reports, checking matrix reports, grouping and chart pages with their PNG images, dashboard
 * widgets, reports built from a JSON previousConfig parameter, and SQL query reports. The session,
 * page, get, attribute, count and awaitCount helpers come from ReportRequestHandlerTest, so every
 * request carries a server session opened for a user id. A report built by one request in a
 * session is what the later save, export or widget requests of that same session act on. A
 * successful save answers success_ followed by the new id, which the tests cut off after its first
 * eight characters.
 */
package com.adventnet.servicedesk.reports.action;

import static com.adventnet.servicedesk.reports.action.ReportRequestHandlerTest.attribute;
import static com.adventnet.servicedesk.reports.action.ReportRequestHandlerTest.awaitCount;
import static com.adventnet.servicedesk.reports.action.ReportRequestHandlerTest.count;
import static com.adventnet.servicedesk.reports.action.ReportRequestHandlerTest.get;
import static com.adventnet.servicedesk.reports.action.ReportRequestHandlerTest.open;
import static com.adventnet.servicedesk.reports.action.ReportRequestHandlerTest.page;
import static com.adventnet.servicedesk.reports.action.ReportRequestHandlerTest.session;
import static com.calvodex.servicedesk.test.TestEnvironment.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.test.TestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Matrix reports, charts, widgets, the API path and query reports through the report URL of the program. */
class ReportGraphsAndAPIPathTest {

    /** A user of these tests only: reports in the making are kept per user. */
    private static final long USER = 320L;
    /**
     * Matrix report over the users module with a criterion on the value Mx-, titled Domains; the
     * seeded users 301 to 304 are the only ones with last names Mx-A and Mx-B, and the CSV
     * expected in matrixReports counts them by domain and last name.
     */
    private static final String MATRIX = "module=generate_matrix_report&moduleID=1&rowColumn=7&columnColumn=3&reportTitle=Domains"
            + "&criteriaColumn=3&criteriaOperator=5&criteriaValue=Mx-";

    /**
     * Runs once for the class. USER is given every role whose name ends in Reports, users 301 to
     * 304 give the matrix its two domains and two last names, and users 311 to 313, all with last
     * name Api and domain -, give the API-path reports their three rows.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        execute("INSERT INTO aaauser (user_id, first_name) VALUES (" + USER + ", 'Rita')");
        execute("INSERT INTO aaauserrole (user_id, role_id) SELECT " + USER + ", role_id FROM aaarole WHERE name LIKE '%Reports'");
        execute("INSERT INTO aaauser (user_id, first_name, last_name) VALUES (301, 'Ann', 'Mx-A'), (302, 'Bea', 'Mx-A'), (303, 'Cal', 'Mx-B'),"
                + " (304, 'Dan', 'Mx-B'), (311, 'Eve', 'Api'), (312, 'Fay', 'Api'), (313, 'Gus', 'Api')");
        execute("INSERT INTO aaalogin (user_id, name, domainname) VALUES (301, 'mx1', 'north'), (302, 'mx2', 'north'), (303, 'mx3', 'north'),"
                + " (304, 'mx4', 'south'), (311, 'api1', '-'), (312, 'api2', '-'), (313, 'api3', '-')");
    }

    /**
     * Fails the test unless the response is typed text/csv, so an error page cannot pass as an
     * export; the query is the assertion message, which names the failing request.
     */
    private static String csv(String session, String query) throws Exception {
        HttpURLConnection con = open(session, query);
        assertEquals("text/csv", con.getContentType(), query);
        return TestServer.body(con);
    }

    /**
     * The builder pages are visited in order after start_page, as they read what earlier pages
     * leave in the session. The expected counts: north holds mx1 and mx2 under Mx-A and mx3 under
     * Mx-B, giving 2,1,3; south holds only mx4 under Mx-B, giving 0,1,1.
     */
    @Test
    void matrixReports() throws Exception {
        String session = session(USER);
        page(session, "module=start_page", "start_page");
        String columns = attribute(page(session, "module=show_matrix_page&moduleID=1", "show_matrix_page"), "matrix_columns");
        assertTrue(columns.contains("Domain") && !columns.contains("Description"), columns);
        assertEquals("1", attribute(page(session, "module=show_advmatrix_page", "show_advmatrix_page"), "moduleID"));
        page(session, "module=show_simplematrix_page", "show_simplematrix_page");

        // Builds the matrix in this session; the save and the export that follow take no report
        // parameters and act on this report.
        page(session, MATRIX, "generate_matrix_report");
        String counts = "Domains,,,\nDomain,Mx-A,Mx-B,Total\nnorth,2,1,3\nsouth,0,1,1\n";
        String saved = get(session, "module=save_report_as&reportName=Domains&folderId=1");
        assertTrue(saved.matches("success_\\d+"), saved);
        assertEquals(counts, csv(session, "module=export&file_type=csv"));

        // the saved matrix report, run in another session
        String other = session(USER);
        // substring(8) drops the eight characters of success_ and leaves the id; a fresh session
        // shows the same CSV, so the report is rebuilt from what was saved and not from the first
        // session's state.
        page(other, "module=generate_matrix_report&report_id=" + saved.substring(8), "generate_matrix_report");
        assertEquals(counts, csv(other, "module=export&file_type=csv"));
        assertEquals(1, awaitCount(1, "SELECT count(*) FROM userauditlog WHERE operation = 'view' AND entity_name = 'Domains' AND entity_type = 'matrix_report'"));
    }

    /**
     * Finds the graph img tag, decodes the base64 of its data URL and reads it as an image; when
     * the page has no such tag the test fails with the whole page as message.
     */
    private static BufferedImage chart(String body) throws Exception {
        Matcher m = Pattern.compile("<img id=\"graph\" alt=\"[^\"]*\" src=\"data:image/png;base64,([^\"]+)\">").matcher(body);
        assertTrue(m.find(), body);
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1))));
    }

    /**
     * A two-column report is built first, because the grouping, summary and graph pages offer the
     * columns of the report held in the session: the grouping page offers Domain, and the summary
     * page offers User Id but not First Name.
     */
    @Test
    void groupingSummaryAndChartPages() throws Exception {
        String session = session(USER);
        page(session, "module=show_report_page&moduleID=1&displayColumnList=7&displayColumnList=2&reportTitle=Logins&criteriaColumn=3&criteriaOperator=5&criteriaValue=Mx-", "show_report_page");
        String groups = attribute(page(session, "module=show_grouping_page", "show_grouping_page"), "columns");
        assertTrue(groups.contains("Domain") && !groups.contains("Description"), groups);
        String sums = attribute(page(session, "module=show_summary_page", "show_summary_page"), "summary_columns");
        assertTrue(sums.contains("User Id") && !sums.contains("First Name"), sums);
        assertEquals("[bar, pie]", attribute(page(session, "module=show_graph_page", "show_graph_page"), "chart_types"));

        BufferedImage bars = chart(page(session, "module=graph_view", "graph_view"));
        assertEquals(600, bars.getWidth());
        assertEquals(400, bars.getHeight());
        // a pie drawn over the background
        BufferedImage pie = chart(page(session, "module=graph_view&chartType=pie", "graph_view"));
        // The pixel at 300,200 is the centre of the 600 by 400 image and is compared with one near
        // a corner; if no pie were drawn, both would show the background.
        assertTrue(pie.getRGB(300, 200) != pie.getRGB(5, 5));
        // A chart column that is not in the report gives a text message naming it, not an image.
        assertTrue(get(session, "module=graph_view&chartColumn=99").contains("no report column 99"));
    }

    /**
     * makeAsWidget answers success: followed by the widget id, and success: is also eight
     * characters long, so substring(8) leaves the id here as well.
     */
    @Test
    void widgets() throws Exception {
        String session = session(USER);
        page(session, "module=start_page", "start_page");
        page(session, "module=show_report_page&moduleID=1&displayColumnList=7&reportTitle=Logins", "show_report_page");
        String report = get(session, "module=save_report_as&reportName=Widget%20logins&folderId=1").substring(8);
        String added = get(session, "module=makeAsWidget&report_id=" + report + "&widgetName=Domains&chartType=pie");
        assertTrue(added.matches("success:\\d+"), added);
        String widget = added.substring(8);
        // Without a report_id the request is answered with this message and no widget is made.
        assertEquals("Give the widget a name and choose a saved report.", get(session, "module=makeAsWidget&widgetName=Domains"));

        assertEquals("success", get(session, "module=updateWidgetSettings&widgetId=" + widget + "&widgetName=Domain%20bars&chartType=bar"));
        assertEquals(1, count("SELECT count(*) FROM reportwidget WHERE widgetid = " + widget + " AND widgetname = 'Domain bars' AND chart_type = 'bar' AND reportid = " + report));
        // another user's widget is not changed
        assertTrue(get(session(2L), "module=updateWidgetSettings&widgetId=" + widget + "&widgetName=Mine").contains("You are not allowed to use this report or folder."));
        // User 2 has no rights to this widget; a count of zero rows named Mine shows the refusal
        // came before any write.
        assertEquals(0, count("SELECT count(*) FROM reportwidget WHERE widgetname = 'Mine'"));
        page(session, "module=addChartAsWidget&widgetName=Domains", "addChartAsWidget");
        // The rename done by updateWidgetSettings is the change the audit log records as an UPDATE
        // of the widget, under its new name.
        assertEquals(1, awaitCount(1, "SELECT count(*) FROM userauditlog WHERE operation = 'UPDATE' AND entity_name = 'Domain bars' AND entity_type = 'widget'"));
    }

    /**
     * Builds a previousConfig parameter: a JSON report of the users module showing first_name and
     * login_name under the given criteria, URL-encoded as UTF-8. The tests pass -1 for a report
     * not yet saved; passing a saved id makes save_report_as change that report instead of adding
     * one.
     */
    private static String config(long reportId, String title, String criteria) {
        String json = "{\"reportId\":" + reportId + ",\"reportTypeId\":1,\"moduleId\":1,\"title\":\"" + title + "\",\"columns\":[\"first_name\",\"login_name\"],"
                + "\"criteria\":[" + criteria + "]}";
        return "&previousConfig=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
    }

    /**
     * A criterion on last_name with the value Api, which the three seeded users 311 to 313 hold
     * and the administrator does not.
     */
    private static final String API_USERS = "{\"column\":\"last_name\",\"operator\":1,\"value\":\"Api\"}";

    /**
     * The same config is sent to show, save and export, so each request rebuilds the report from
     * the parameter. Saving again with the returned id and a new title, even from a fresh session,
     * answers the same success string, and one row then holds the old name with the new title;
     * generate_report shows that title.
     */
    @Test
    void apiPathReportRunAndSave() throws Exception {
        String session = session(USER);
        page(session, "module=start_page", "start_page");
        String shown = page(session, "module=show_report_page" + config(-1, "API users", API_USERS), "show_report_page");
        assertTrue(shown.contains("api1") && shown.contains("Gus") && !shown.contains("administrator"), shown);
        String saved = get(session, "module=save_report_as&reportName=API%20users&folderId=1" + config(-1, "API users", API_USERS));
        assertTrue(saved.matches("success_\\d+"), saved);
        assertEquals("API users,\nFirst Name,Login Name\nEve,api1\nFay,api2\nGus,api3\n", csv(session, "module=export&file_type=csv" + config(-1, "API users", API_USERS)));
        long id = Long.parseLong(saved.substring(8));
        assertEquals(1, awaitCount(1, "SELECT count(*) FROM userauditlog WHERE operation = 'ADD' AND entity_name = 'API users' AND entity_type = 'tabular_report'"));
        // saved again with its id: the same report, changed
        assertEquals(saved, get(session(USER), "module=save_report_as&reportName=API%20users&folderId=1" + config(id, "API users again", API_USERS)));
        assertEquals(1, count("SELECT count(*) FROM customreport_details WHERE report_name = 'API users' AND report_title = 'API users again' AND report_config LIKE '%login_name%'"));
        assertEquals(1, awaitCount(1, "SELECT count(*) FROM userauditlog WHERE operation = 'UPDATE' AND entity_name = 'API users'"));
        String rerun = page(session(USER), "module=generate_report&report_id=" + id, "show_report_page");
        assertTrue(rerun.contains("<h2 id=\"title\">API users again</h2>") && rerun.contains("api3"), rerun);
    }

    /**
     * The export row limit is set to two for this test and put back in finally to the value read
     * first; the user is given an email address and an outgoing mail server is set. With one
     * matching row (first_name Eve) the CSV still comes back in the response itself.
     */
    @Test
    void apiPathExportUnderTheLimitIsMadeAtOnce() throws Exception {
        String session = session(USER);
        page(session, "module=start_page", "start_page");
        String report = get(session, "module=save_report_as&reportName=API%20export&folderId=1" + config(-1, "API export", API_USERS)).substring(8);
        ReportStabilityUtil limits = ReportStabilityUtil.getInstance();
        int maxRows = limits.getMaxRowsToBeExported();
        execute("INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (901, 'rita@example.test')");
        execute("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (" + USER + ", 901)");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SERVER", "OutgoingMailServer", "127.0.0.1");
        try {
            // Only the tenth argument is given, the row limit; the finally block passes the value
            // read from getMaxRowsToBeExported in the same place.
            limits.setConfiguration(null, null, null, null, null, null, null, null, null, 2, null, null);
            // one row, within the limit of two: exported at once (over it, ScheduledReportTaskTest)
            String one = config(Long.parseLong(report), "API export", "{\"column\":\"first_name\",\"operator\":1,\"value\":\"Eve\"}");
            page(session, "module=show_report_page" + one, "show_report_page");
            assertEquals("API export,\nFirst Name,Login Name\nEve,api1\n", csv(session, "module=export&file_type=csv&report_id=" + report + one));
        } finally {
            limits.setConfiguration(null, null, null, null, null, null, null, null, null, maxRows, null, null);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SERVER", "OutgoingMailServer", null);
            execute("DELETE FROM AaaContactInfo WHERE CONTACTINFO_ID = 901");
        }
    }

    /**
     * Change 801 gets both plans and change 802 only a roll-out plan; read through
     * ChangeResolution, the expected CSV shows 802's absent back-out plan as -. The delete in
     * finally keeps these changes from other tests that read all changes.
     */
    @Test
    void queryReportOverAnOldTableShowsTheCurrentRows() throws Exception {
        // changes of this test only: other tests read all of them
        execute("INSERT INTO ChangeDetails (CHANGEID) VALUES (801), (802)");
        execute("INSERT INTO ChangeDescriptiveField (CHANGEID, INTERNAL_NAME, CONTENT) VALUES (801, 'roll_out_plan', 'On Friday'),"
                + " (801, 'back_out_plan', 'Restore'), (802, 'roll_out_plan', 'Staged')");
        try {
            runQueryReport();
        } finally {
            execute("DELETE FROM ChangeDetails WHERE CHANGEID IN (801, 802)");
        }
    }

    /**
     * User 330 with role 6 sends a DELETE as a query report; the handler answers its general
     * failure message, and the qa4 row is still counted once afterwards.
     */
    @Test
    void queryReportsOnlyRead() throws Exception {
        execute("INSERT INTO aaauser (user_id, first_name) VALUES (330, 'Vic'), (331, 'qa4')", "INSERT INTO aaauserrole (user_id, role_id) VALUES (330, 6)");
        String delete = "&query=" + URLEncoder.encode("DELETE FROM AaaUser WHERE first_name = 'qa4'", StandardCharsets.UTF_8);
        assertEquals("The report could not be generated.", get(session(330L), "module=run_query_editor_query" + delete));
        assertEquals(1, count("SELECT count(*) FROM aaauser WHERE first_name = 'qa4'"));
    }

    /**
     * Shows the query editor, asks for the SQL's columns, runs the SQL as a report titled Plans,
     * saves and exports it, then reruns the saved report in a fresh session. The columns answer is
     * XML with one element a selected column, holding its index from 1, its lower-case name and
     * its Java type.
     */
    private static void runQueryReport() throws Exception {
        String session = session(USER);
        page(session, "module=start_page", "start_page");
        String query = "&query=" + URLEncoder.encode("SELECT ChangeResolution.changeid, ChangeResolution.rolloutplan, ChangeResolution.backoutplan"
                + " FROM ChangeResolution WHERE ChangeResolution.changeid > 800 ORDER BY 1", StandardCharsets.UTF_8);
        page(session, "module=show_query_editor" + query, "show_query_editor");
        assertTrue(get(session, "module=get_sql_columns" + query).contains("<status>success</status><columns index=\"1\" name=\"changeid\" type=\"java.lang.Long\"/>"
                + "<columns index=\"2\" name=\"rolloutplan\" type=\"java.lang.String\"/><columns index=\"3\" name=\"backoutplan\" type=\"java.lang.String\"/>"));
        page(session, "module=run_query_editor_query&reportTitle=Plans" + query, "show_report_page");
        String saved = get(session, "module=save_report_as&reportName=Plans&folderId=1");
        assertTrue(saved.matches("success_\\d+"), saved);
        assertEquals("Plans,,\nchangeid,rolloutplan,backoutplan\n801,On Friday,Restore\n802,Staged,-\n", csv(session, "module=export&file_type=csv"));

        // run again and shown: the SQL as typed
        String other = session(USER);
        // Only report_id is passed, so the rows come from the SQL stored with the saved report.
        page(other, "module=run_query_editor_query&report_id=" + saved.substring(8), "show_report_page");
        assertTrue(csv(other, "module=export&file_type=csv").contains("801,On Friday,Restore"));
        // show_query returns the SQL as it was typed, starting with the same select list.
        assertTrue(attribute(page(other, "module=show_query&queryreport=true", "show_query"), "report_query").startsWith("SELECT ChangeResolution.changeid"));
        page(other, "module=edit_qreport&report_id=" + saved.substring(8), "show_query_editor");
    }
}
