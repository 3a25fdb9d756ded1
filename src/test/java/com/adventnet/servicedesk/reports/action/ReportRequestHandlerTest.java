/*
 * Drives the custom report handler over HTTP through the start and builder pages, tabular and
 * grouped reports, paging, print, export, email, saving, folders, settings and permissions. The
 * static helpers here are also imported by ReportGraphsAndAPIPathTest: open, get and page each
 * prefix the query with /CustomReportHandler.do and hand it with a session to the test server,
 * while count and awaitCount read one number from the database. The seeding in start adds a
 * hundred users Rep000 to Rep099 with logins rep0 to rep99, which several tests select by the
 * value Rep. Rows a test adds stay for the others, so tests use their own ids and some delete
 * their rows afterwards.
 */
package com.adventnet.servicedesk.reports.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.test.TestEnvironment;
import com.calvodex.servicedesk.test.TestServer;
import com.icegreen.greenmail.util.GreenMail;

import java.net.HttpURLConnection;
import java.time.LocalDate;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The custom report pages through the report URL of the program (web.xml, dispatcher, views). */
class ReportRequestHandlerTest {

    /**
     * Session of user 1, opened once in start and shared by the tests that build no report state
     * they depend on.
     */
    private static String admin;

    /**
     * lpad pads each number to three digits so that Rep000 to Rep099 sort as text in numeric
     * order, which the paging checks rely on; createdtime 0 gives every seeded user the same
     * creation time.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        admin = session(1L);
        TestEnvironment.execute("INSERT INTO aaauser (user_id, first_name, last_name, createdtime) SELECT 100 + i, 'Rep' || lpad(i::text, 3, '0'), 'Last', 0 FROM generate_series(0, 99) i");
        TestEnvironment.execute("INSERT INTO aaalogin (user_id, name) SELECT 100 + i, 'rep' || i FROM generate_series(0, 99) i");
    }

    /**
     * Casting to Number accepts whatever numeric type the query result comes back as, and
     * longValue gives the tests one type to compare.
     */
    static long count(String sql) throws Exception {
        return ((Number) TestEnvironment.sql(sql)).longValue();
    }

    /** The count, once it is the one expected: audit rows are written after the body is sent. */
    static long awaitCount(long expected, String sql) throws Exception {
        // Retries up to 50 times, 100 ms apart, so about five seconds at most; it returns the last
        // count even when it never matched, so the caller's assertEquals shows the value actually
        // found.
        long count = count(sql);
        for (int i = 0; i < 50 && count != expected; i++) {
            Thread.sleep(100);
            count = count(sql);
        }
        return count;
    }

    /**
     * Each call opens a new server session with userID set, so report state built in one session
     * is not seen by another.
     */
    static String session(long userId) throws Exception {
        return TestServer.newSession("userID", userId);
    }

    static HttpURLConnection open(String session, String query) throws Exception {
        return TestServer.open("/CustomReportHandler.do?" + query, session);
    }

    static String get(String session, String query) throws Exception {
        return TestServer.get("/CustomReportHandler.do?" + query, session);
    }

    /** The page of the forward, checked by name. */
    static String page(String session, String query, String forward) throws Exception {
        return TestServer.reportPage("/CustomReportHandler.do?" + query, session, forward);
    }

    static String attribute(String body, String name) {
        return TestServer.reportAttribute(body, name);
    }

    /**
     * Tabular report of First Name and Login Name over the users module, limited by a criterion on
     * the value Rep and sorted on the first column; with the hundred seeded users it spans more
     * than one page.
     */
    private static final String USERS_REPORT = "module=show_report_page&moduleID=1&displayColumnList=2&displayColumnList=6&reportTitle=Reps"
            + "&criteriaColumn=2&criteriaOperator=5&criteriaValue=Rep&sortColumn=2";

    /**
     * Each builder lookup is one request; get_abs_date for filter 1 answers today's date as both
     * ends of the range, joined by a comma.
     */
    @Test
    void startAndBuildPages() throws Exception {
        assertTrue(attribute(page(admin, "module=start_page", "start_page"), "module_names").contains("Users"));
        String columns = attribute(page(admin, "module=show_input_page&moduleID=1", "show_input_page"), "columns");
        assertTrue(columns.contains("First Name") && columns.contains("Login Name") && !columns.contains("Help Desk Id"), columns);
        assertTrue(attribute(page(admin, "module=show_filter_page", "show_filter_page"), "date_filters").contains("Last Month"));
        String operators = get(admin, "module=get_criteria_operator&column_id=2");
        assertTrue(operators.contains("criteria_type=\"java.lang.String\"") && operators.contains("criteria_name=\"starts with\""), operators);
        assertEquals("java.util.Date", get(admin, "module=get_input_type&column_id=4"));
        assertEquals("java.lang.String", get(admin, "module=get_input_type&column_id=5"));
        String today = LocalDate.now().toString();
        assertEquals(today + "," + today, get(admin, "module=get_abs_date&filter_id=1"));
        assertTrue(attribute(page(admin, "module=datapicker&column_id=7", "datapicker"), "col_data").contains("-"));
        String filter = page(admin, "module=datapickerFilter&column_id=2&text_field_index=3", "datapickerFilter");
        assertTrue(attribute(filter, "col_data").contains("Rep042") && "First Name".equals(attribute(filter, "display_name")), filter);
        assertTrue(get(admin, "module=get_available_module").contains("\"name\":\"Help Desks\""));
        page(admin, "module=browse_sample_reports", "browse_sample_reports");
    }

    @Test
    void tabularReportPagesPrintAndExport() throws Exception {
        String session = session(1L);
        String first = page(session, USERS_REPORT, "show_report_page");
        // Reads N from the text Page 1 of N; PAGE_INDEX N-1 then brings the last page, so page
        // indexes count from zero.
        int pages = Integer.parseInt(first.replaceAll("(?s).*Page 1 of (\\d+).*", "$1"));
        assertTrue(pages > 1, first);
        assertTrue(first.contains("Rep000") && first.contains("rep0") && !first.contains("administrator") && !first.contains("Rep099"));
        String last = page(session, "module=generate_next_report_page&PAGE_INDEX=" + (pages - 1) + "&TOTAL_PAGES=" + pages, "show_report_page");
        assertTrue(last.contains("Rep099") && !last.contains("Rep000") && last.contains("Page " + pages + " of " + pages));
        String print = page(session, "module=print_preview", "print_preview");
        // Print preview holds every row on one page, first and last alike.
        assertTrue(print.contains("Rep000") && print.contains("Rep099"));

        HttpURLConnection csv = open(session, "module=export&file_type=csv");
        assertEquals("text/csv", csv.getContentType());
        assertTrue(csv.getHeaderField("Content-Disposition").contains("Reps.csv"));
        String rows = TestServer.body(csv);
        // 102 lines: the title line, the heading line and one line each for the hundred Rep users.
        assertTrue(rows.startsWith("Reps,\nFirst Name,Login Name\n") && rows.contains("Rep057,rep57") && rows.split("\n").length == 102, rows);
        assertTrue(TestServer.body(open(session, "module=export&file_type=pdf")).startsWith("%PDF"));
        HttpURLConnection xls = open(session, "module=export&file_type=xls");
        // An xls file starts with the byte 0xD0 of the compound document header, so one byte tells
        // it apart from a text or PDF body.
        assertEquals(0xD0, xls.getInputStream().read());
        // The three exports just requested, csv, pdf and xls, are audited for a report not saved,
        // under the name Untitled.
        assertEquals(3, awaitCount(3, "SELECT count(*) FROM userauditlog WHERE operation = 'export' AND entity_name = 'Untitled'"));

        // A local mail server receives the mail; part 1 of its multipart is the attachment, named
        // after the report title with the csv extension, and the server is stopped in finally.
        GreenMail mail = TestEnvironment.startMailServer();
        try {
            assertEquals("success", get(session, "module=emailthisreport&file_type=csv&toAddress=lead@example.test&subject=Reps%20today&mailContent=Attached"));
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("Reps today", sent.getSubject());
            assertEquals("lead@example.test", sent.getAllRecipients()[0].toString());
            MimeBodyPart file = (MimeBodyPart) ((MimeMultipart) sent.getContent()).getBodyPart(1);
            assertEquals("Reps.csv", file.getFileName());
            assertTrue(new String(file.getInputStream().readAllBytes(), "UTF-8").contains("Rep057,rep57"));
        } finally {
            mail.stop();
        }

        // a date filter and OR criteria
        String custom = page(session, "module=show_report_page&moduleID=1&displayColumnList=6&criteriaColumn=6&criteriaOperator=1&criteriaValue=guest"
                + "&criteriaColumn=1&criteriaOperator=7&criteriaValue=1&criteriaLogic=OR&dateFilterColumn=4&preDateFilterType=custom&preFromDate=1970-01-01&preToDate=1970-01-02", "show_report_page");
        // With the 1970-01-01 to 1970-01-02 date filter neither administrator nor guest is listed;
        // the same criteria without the filter list the administrator again, so the filter removed
        // that row.
        assertTrue(!custom.contains("administrator") && !custom.contains("guest") && custom.contains("Page 1 of 1"), custom);
        assertTrue(page(session, "module=show_report_page&moduleID=1&displayColumnList=6&criteriaColumn=6&criteriaOperator=1&criteriaValue=guest"
                + "&criteriaColumn=1&criteriaOperator=7&criteriaValue=1&criteriaLogic=OR", "show_report_page").contains("administrator"));
    }

    /**
     * Expected CSV: each Last Name value heads a group, followed by its rows and a Total of User
     * Id (400 + 401 = 801 for North, 402 for South), and the last line totals all three, 801 + 402
     * = 1203.
     */
    @Test
    void groupedReportShowsItsGroupsAndTotals() throws Exception {
        TestEnvironment.execute("INSERT INTO aaauser (user_id, first_name, last_name) VALUES (400, 'Grp0', 'North'), (401, 'Grp1', 'North'), (402, 'Grp2', 'South')");
        String session = session(1L);
        page(session, "module=show_report_page&moduleID=1&displayColumnList=2&displayColumnList=1&reportTitle=Groups&criteriaColumn=2&criteriaOperator=5&criteriaValue=Grp"
                + "&sortColumn=2&group_column=3&summary_columns=1", "show_report_page");
        assertEquals("Groups,\nFirst Name,User Id\nLast Name: North,\nGrp0,400\nGrp1,401\nTotal,801\nLast Name: South,\nGrp2,402\nTotal,402\nTotal,1203\n",
                TestServer.body(open(session, "module=export&file_type=csv")));
        // saved with its group and summary columns: a summary report
        String saved = get(session, "module=save_report_as&reportName=Groups&folderId=1");
        // Saved with a group column and summary columns, the report is stored as type 5 with
        // groupByColumn 3 in its config.
        assertEquals(1, count("SELECT count(*) FROM customreport_details WHERE reporttype_id = 5 AND report_config LIKE '%\"groupByColumn\":\"3\"%' AND reportid = " + saved.substring(8)));
    }

    @Test
    void csvOfMoreRowsThanAPageHasALineARow() throws Exception {
        // Sixty users with an 80-character description each, five words of five characters
        // repeated; 61 lines show each record stays on one line of the CSV despite the long text.
        TestEnvironment.execute("INSERT INTO aaauser (user_id, first_name, description) SELECT 500 + i, 'Csv' || lpad(i::text, 2, '0'), repeat('text ', 16) FROM generate_series(0, 59) i");
        String session = session(1L);
        page(session, "module=show_report_page&moduleID=1&displayColumnList=2&displayColumnList=5&criteriaColumn=2&criteriaOperator=5&criteriaValue=Csv&sortColumn=2", "show_report_page");
        String rows = TestServer.body(open(session, "module=export&file_type=csv"));
        assertEquals(61, rows.split("\n").length, rows);
        try (HSSFWorkbook xls = new HSSFWorkbook(open(session, "module=export&file_type=xls").getInputStream())) {
            // an empty row, the headings, then a record a row
            assertEquals("Csv59", xls.getSheetAt(0).getRow(61).getCell(1).getStringCellValue());
        }
    }

    /**
     * Saving the same name again from another session with different columns answers the same
     * success_ id, so the report is replaced, not added; the rerun then shows the last name value
     * Last.
     */
    @Test
    void saveEditDuplicateAndDeleteReports() throws Exception {
        String session = session(1L);
        page(session, "module=start_page", "start_page");
        page(session, USERS_REPORT, "show_report_page");
        page(session, "module=save_report", "save_report");
        String saved = get(session, "module=save_report_as&reportName=Report%20of%20reps&folderId=1");
        assertTrue(saved.matches("success_\\d+"), saved);
        String id = saved.substring(8);
        assertEquals(1, awaitCount(1, "SELECT count(*) FROM userauditlog WHERE operation = 'ADD' AND entity_name = 'Report of reps'"));

        String again = session(1L);
        String shown = page(again, "module=generate_report&report_id=" + id, "show_report_page");
        assertTrue(shown.contains("Rep000") && shown.contains("<h2 id=\"title\">Reps</h2>"), shown);
        String edit = page(again, "module=edit_report&report_id=" + id, "show_input_page");
        // edit_report restores the saved column ids, 2 and 6 as in USERS_REPORT.
        assertEquals("[2, 6]", attribute(edit, "selected_columns"));
        page(again, "module=show_report_page&moduleID=1&displayColumnList=3&reportTitle=Reps", "show_report_page");
        assertEquals("success_" + id, get(again, "module=save_report_as&reportName=Report%20of%20reps&folderId=1"));
        assertTrue(page(again, "module=generate_report&report_id=" + id, "show_report_page").contains("Last"));

        // duplicate_report only proposes the name Copy of followed by the report name;
        // create_duplicate_report makes the copy under a new id, which can then be deleted.
        assertEquals("Copy of Report of reps", attribute(page(again, "module=duplicate_report&report_id=" + id, "save_report"), "reportName"));
        String copy = get(again, "module=create_duplicate_report&report_id=" + id + "&reportName=Copy&folder_id=1");
        assertTrue(copy.matches("success_\\d+") && !copy.equals(saved), copy);
        assertTrue(attribute(page(again, "module=change_view&filterView=all_reports", "reportlistview"), "report_home_view").contains("Copy"));
        assertTrue(attribute(page(again, "module=report_reorder", "report_reorder"), "REPORT_JSON").contains("Copy"));
        assertEquals("true", get(again, "module=can_delete&report_id=" + copy.substring(8)));
        assertEquals("true", get(again, "module=delete_report&report_id=" + copy.substring(8)));
        assertEquals(0, count("SELECT count(*) FROM customreport_details WHERE report_name = 'Copy'"));
    }

    /**
     * User 340 deletes its saved report and exports afterwards: the report held in the session
     * still exports, and the user's audit rows are deleted at the end.
     */
    @Test
    void exportAfterTheSavedReportWasDeleted() throws Exception {
        TestEnvironment.execute("INSERT INTO aaauser (user_id, first_name) VALUES (340, 'Dora')",
                "INSERT INTO aaauserrole (user_id, role_id) SELECT 340, role_id FROM aaarole WHERE name LIKE '%Reports'");
        String session = session(340L);
        page(session, USERS_REPORT, "show_report_page");
        String saved = get(session, "module=save_report_as&reportName=Gone&folderId=1");
        assertEquals("true", get(session, "module=delete_report&report_id=" + saved.substring(8)));
        assertTrue(TestServer.body(open(session, "module=export&file_type=csv")).contains("Rep057,rep57"));
        assertEquals(1, awaitCount(1, "SELECT count(*) FROM userauditlog WHERE operation = 'export' AND userid = 340"));
        // the lines of this user are not for the other tests to count
        TestEnvironment.execute("DELETE FROM userauditlog WHERE userid = 340");
    }

    /**
     * Keeps the DATEFORMAT value and writes it back in finally. The report is shown, then
     * show_query, then the report again, which must still print dates as yyyy/MM/dd; Rep000 has
     * createdtime 0, so its date starts with 19 when the time zone is behind UTC and with 1970
     * otherwise, and the pattern accepts both.
     */
    @Test
    void theDateFormatSurvivesShowQuery() throws Exception {
        Object format = TestEnvironment.sql("SELECT paramvalue FROM customreportsettings WHERE parameter = 'DATEFORMAT'");
        TestEnvironment.execute("UPDATE customreportsettings SET paramvalue = 'yyyy/MM/dd' WHERE parameter = 'DATEFORMAT'");
        try {
            String created = "module=show_report_page&moduleID=1&displayColumnList=4&criteriaColumn=2&criteriaOperator=1&criteriaValue=Rep000";
            page(admin, created, "show_report_page");
            page(admin, "module=show_query", "show_query");
            String report = page(admin, created, "show_report_page");
            assertTrue(report.matches("(?s).*>19\\d\\d/\\d\\d/\\d\\d<.*"), report);
        } finally {
            TestEnvironment.sql("UPDATE customreportsettings SET paramvalue = ? WHERE parameter = 'DATEFORMAT'", format);
        }
    }

    /**
     * create_new_folder answers success_ with the id and refuses a second folder of the same name;
     * update and delete both forward to show_folder_details, and a count of zero shows the row is
     * gone.
     */
    @Test
    void reportFolders() throws Exception {
        String created = get(admin, "module=create_new_folder&folder_name=Team&folder_desc=For%20the%20team");
        assertTrue(created.matches("success_\\d+"), created);
        String folder = created.substring(8);
        assertEquals("A folder of this name exists already.", get(admin, "module=create_new_folder&folder_name=Team"));
        assertEquals("For the team", get(admin, "module=get_folder_desc&folder_id=" + folder));
        assertEquals("Team", attribute(page(admin, "module=edit_folder&folderId=" + folder, "edit_folder"), "folderName"));
        page(admin, "module=update_folder&folderId=" + folder + "&folder_name=Team%202&folder_desc=Renamed", "show_folder_details");
        assertTrue(attribute(page(admin, "module=show_folder_details", "show_folder_details"), "folderJSON").contains("Team 2"));
        page(admin, "module=delete_folder&folderId=" + folder, "show_folder_details");
        assertEquals(0, count("SELECT count(*) FROM reportfolder WHERE folderid = " + folder));
    }

    @Test
    void customSettings() throws Exception {
        assertTrue(attribute(page(admin, "module=custom_settings", "custom_settings"), "settings").contains("CELLWIDTH"));
        // maxMultiSelectableColumns is sent empty and maxSingleSelectableColumns as 40, above the
        // range stated below.
        String params = "&smallText=160&largeText=300&number=80&date=130&time=100&cellWidth=120&cellHeight=20&dateFormat=yyyy-MM-dd&columnAliasLength=30"
                + "&removetitle=true&maxSingleSelectableColumns=40&maxMultiSelectableColumns=&maxColsBC=10&labelLengthSBC=15&chartHeight=400&chartWidth=600&timespentformat=Hours";
        try {
            assertEquals("true", get(admin, "module=update_custom_settings" + params));
            // the selectable column counts are kept to 1-25 and 1-10, 10 and 5 when not given
            assertEquals(3, count("SELECT count(*) FROM customreportsettings WHERE (parameter, paramvalue) IN (('SMALL_TEXT', '160'), ('MAXSINGLESELECTABLECOLUMNS', '25'), ('MAXMULTISELECTABLECOLUMNS', '5'))"));
            assertEquals(1, count("SELECT count(*) FROM globalconfig WHERE category = 'TimeSpent_Format' AND paramvalue = 'Hours'"));
            String report = page(admin, USERS_REPORT, "show_report_page");
            // smallText 160 shows up as width:160px in the report, and removetitle=true drops the
            // title span; finally sets REMOVETITLE back to false so reports built later keep their
            // title.
            assertTrue(report.contains("width:160px") && !report.contains("Reps</span>"), report);
        } finally {
            TestEnvironment.execute("UPDATE customreportsettings SET paramvalue = 'false' WHERE parameter = 'REMOVETITLE'");
        }
    }

    /**
     * User 2 is sent to the failure view for each operation and folder 1 still exists afterwards;
     * a request with no session is redirected with 302.
     */
    @Test
    void permissionsGateTheOperations() throws Exception {
        String guest = session(2L);
        for (String op : new String[]{"start_page", "show_report_page&moduleID=1&displayColumnList=2", "custom_settings", "delete_folder&folderId=1"}) {
            page(guest, "module=" + op, "failure");
        }
        assertEquals(1, count("SELECT count(*) FROM reportfolder WHERE folderid = 1"));
        HttpURLConnection anonymous = open(null, "module=start_page");
        assertEquals(302, anonymous.getResponseCode());
        // a report of more columns than the limit is refused with the limit's message
        StringBuilder columns = new StringBuilder();
        // Fifty-one copies of column 2 are sent; the admin's request is refused with the limit's
        // message.
        for (int i = 0; i < 51; i++) {
            columns.append("&displayColumnList=2");
        }
        assertTrue(get(admin, "module=show_report_page&moduleID=1" + columns).contains("The report has more columns than allowed."));
    }
}
