/*
 * Drives the audit history and CI history report handlers through TestServer sessions: showing,
 * paging, previewing, saving, reopening and editing reports, and the role and help-desk checks
 * that refuse them. historyRows inserts resources, scan and edit operations, CIs and their change
 * rows at times inside and outside the NOVEMBER range, so the date filter has known rows to keep
 * and to drop; removeHistoryRows deletes them and every saved report of types 6 and 7. A session
 * keeps the report last shown, so a later generate_report without report_id, save_report or
 * save_report_as acts on it, and admin gives each test a fresh administrator session.
 */
package com.adventnet.servicedesk.reports.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.calvodex.servicedesk.test.TestEnvironment;
import com.calvodex.servicedesk.test.TestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The audit and CI history reports through their report URLs, over history rows of the real schema. */
class HistoryReportHandlersTest {

    /**
     * A custom date range that keeps rows at 1700000000000 and 1700000100000 and drops those at
     * 1640995200000.
     */
    private static final String NOVEMBER = "&preDateFilterType=custom&preFromDate=2023-11-01&preToDate=2023-11-30";
    /**
     * Audit history report 1, listed on the main page as Audit History, titled Scans and limited
     * to the NOVEMBER range.
     */
    private static final String SCANS = "/AuditReportHandler.do?module=show_report_page&historyReport=1&reportTitle=Scans" + NOVEMBER;
    /**
     * CI history filtered on column 501 with operator 1 and the value "mail-01"; the CI test
     * checks that 501 offers string operators, "is" among them.
     */
    private static final String MAIL_HISTORY = "/CIHistoryReportHandler.do?module=show_report_page&criteriaColumn=501&criteriaOperator=1&criteriaValue=mail-01" + NOVEMBER;

    /**
     * Of the four assethistorygroup rows, alpha scan and beta scan fall in the range under source
     * SCAN, with beta's status 902 not a success; old scan lies outside the range and an edit has
     * source EDIT. CMDB rows give mail-01 an in-range CITYPE change from Desktop, desk-07 an
     * in-range change from Laptop, and mail-01 an out-of-range rename from mail-old; the
     * AssetHistory row by owner 2 changes LOCATION to Floor 2.
     */
    @BeforeAll
    static void historyRows() throws Exception {
        TestServer.start();
        // 1700000000000 is in November 2023, 1640995200000 in January 2022
        TestEnvironment.execute("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (9101, 'ws-alpha'), (9102, 'ws-beta'), (9103, 'ws-gamma')",
                "INSERT INTO operationsource (sourceid, name) VALUES (901, 'SCAN'), (902, 'EDIT')",
                "INSERT INTO operationstatus (status_id, is_success) VALUES (901, true), (902, false)",
                "INSERT INTO assethistorygroup (resourceid, operationtime, description, triggered_by, status, source) VALUES (9101, 1700000000000, 'alpha scan', 'Agent', 901, 901),"
                        + " (9102, 1700000100000, 'beta scan', 'Manual', 902, 901), (9101, 1640995200000, 'old scan', 'Agent', 901, 901), (9103, 1700000000000, 'an edit', 'Agent', 901, 902)",
                "INSERT INTO CI (CIID, CINAME, CITYPE) VALUES (9101, 'mail-01', 'Server'), (9102, 'desk-07', 'Workstation')",
                "INSERT INTO CMDBModuleHistory (HISTORYID, CIID, EDITMODE, OPERATIONTIME, OPERATIONOWNERID) VALUES (9101, 9101, 'edit', 1700000000000, 1),"
                        + " (9102, 9102, 'edit', 1700000000000, 1), (9103, 9101, 'edit', 1640995200000, 1)",
                "INSERT INTO CMDBModuleHistoryDiff (HISTORYID, COLUMNNAME, CURRENT_VALUE, PREV_VALUE) VALUES (9101, 'CITYPE', 'Server', 'Desktop'),"
                        + " (9102, 'CITYPE', 'Workstation', 'Laptop'), (9103, 'CINAME', 'mail-01', 'mail-old')",
                "INSERT INTO AssetHistory (HISTORYID, OPERATION, OPERATIONTIME, OPERATIONOWNERID) VALUES (9101, 'edit', 1700000000000, 2)",
                "INSERT INTO assethistorydiff (HISTORYID, table_name, columnname, current_value, prev_value) VALUES (9101, 'Resources', 'LOCATION', 'Floor 2', 'Floor 1')");
    }

    @AfterAll
    static void removeHistoryRows() throws Exception {
        // Deleting report types 6 and 7 removes the audit reports saved by the tests and the
        // private type 7 report the roles test inserts.
        TestEnvironment.execute("DELETE FROM assethistorygroup WHERE source IN (901, 902)", "DELETE FROM operationsource WHERE sourceid IN (901, 902)",
                "DELETE FROM operationstatus WHERE status_id IN (901, 902)", "DELETE FROM Resources WHERE RESOURCEID IN (9101, 9102, 9103)",
                "DELETE FROM CMDBModuleHistory WHERE HISTORYID IN (9101, 9102, 9103)", "DELETE FROM CI WHERE CIID IN (9101, 9102)",
                "DELETE FROM AssetHistory WHERE HISTORYID = 9101", "DELETE FROM CustomReport_Details WHERE REPORTTYPE_ID IN (6, 7)");
    }

    private static String get(String session, String path) throws Exception {
        return TestServer.get(path, session);
    }

    private static String page(String session, String path, String forward) throws Exception {
        // The forward name passed is the one each call expects, such as "failure" or
        // "show_report_page".
        return TestServer.reportPage(path, session, forward);
    }

    private static String attribute(String body, String name) {
        return TestServer.reportAttribute(body, name);
    }

    private static boolean refused(String session, String path) throws Exception {
        // A request counts as refused when the response holds the text "You are not authorized".
        return get(session, path).contains("You are not authorized");
    }

    /** A new session of the administrator, coming from the reports home (which drops the report worked on). */
    private static String admin() throws Exception {
        String session = TestServer.newSession("userID", 1L);
        // This visit is expected to forward to "failure".
        page(session, "/AuditReportHandler.do", "failure");
        return session;
    }

    @Test
    void auditReportShowsTheScansOfTheWorkstations() throws Exception {
        String admin = admin();
        String main = page(admin, "/AuditReportHandler.do?module=auditmainpage", "auditmainpage");
        // The main page offers three summary reports and a single date filter, Audit Time.
        assertEquals("{1=Audit History, 2=Hardware Changes, 3=Software Changes}", attribute(main, "summary_reports"));
        assertEquals("{0=Audit Time}", attribute(main, "date_filters"));
        String report = page(admin, SCANS, "show_report_page");
        // FAILED appears for ws-beta, whose operation status 902 is not a success.
        assertTrue(report.contains("ws-alpha") && report.contains("alpha scan") && report.contains("ws-beta") && report.contains("FAILED"), report);
        // Neither the out-of-range scan nor the EDIT operation shows, and the two remaining rows
        // fit on one page.
        assertTrue(!report.contains("old scan") && !report.contains("an edit") && report.contains("Page 1 of 1"), report);
        // PAGE_INDEX 0 of TOTAL_PAGES 1 returns the same single page of the session's report.
        assertTrue(page(admin, "/AuditReportHandler.do?module=generate_next_report_page&PAGE_INDEX=0&TOTAL_PAGES=1", "show_report_page").contains("beta scan"));
        // the configured number of workstations
        try {
            // The sixth value limits the report to one workstation, which leaves out ws-beta; the
            // finally block restores 100.
            ReportStabilityUtil.getInstance().setConfiguration(null, null, null, null, null, 1, null, null, null, null, null, null);
            String one = page(admin, SCANS, "show_report_page");
            assertTrue(one.contains("ws-alpha") && !one.contains("ws-beta"), one);
        } finally {
            ReportStabilityUtil.getInstance().setConfiguration(null, null, null, null, null, 100, null, null, null, null, null, null);
        }
        // Once the limit is back to 100, print preview shows ws-beta again.
        assertTrue(page(admin, "/AuditReportHandler.do?module=print_preview", "print_preview").contains("ws-beta"));
        // the report shown, unsaved, runs again without a report_id
        assertTrue(page(admin, "/AuditReportHandler.do?module=generate_report", "show_report_page").contains("beta scan"));
    }

    @Test
    void savedAuditReportRunsAgainAndIsEdited() throws Exception {
        String admin = admin();
        page(admin, SCANS, "show_report_page");
        // save_report forwards to the save page, and save_report_as answers "success_" followed by
        // the new report's id.
        page(admin, "/AuditReportHandler.do?module=save_report", "save_report");
        String saved = get(admin, "/AuditReportHandler.do?module=save_report_as&reportName=Scans%20of%20November&folderId=1&desc=Scans");
        assertTrue(saved.matches("success_\\d+"), saved);
        // substring(8) drops the eight characters of "success_", leaving the id.
        String id = saved.substring(8);
        // Saved audit reports get report type 6.
        assertEquals(6L, TestEnvironment.sql("SELECT reporttype_id FROM customreport_details WHERE reportid = " + id));

        String again = admin();
        // A new session opens the saved report by id, still limited to the range, in folder 1
        // whose details name Custom Reports.
        String shown = page(again, "/AuditReportHandler.do?module=generate_report&report_id=" + id, "show_report_page");
        assertTrue(shown.contains("alpha scan") && !shown.contains("old scan") && attribute(shown, "folderDetails").contains("Custom Reports"), shown);
        page(again, "/AuditReportHandler.do?module=edit_report&report_id=" + id, "auditmainpage");
        // Shown again without the date filter and saved under the same name, the report keeps its
        // id, so save_report_as updated it rather than adding one.
        page(again, "/AuditReportHandler.do?module=show_report_page&historyReport=1&reportTitle=Scans", "show_report_page");
        assertEquals(saved, get(again, "/AuditReportHandler.do?module=save_report_as&reportName=Scans%20of%20November&folderId=1"));
        // The updated report has no date filter, so the out-of-range scan now appears.
        assertTrue(page(again, "/AuditReportHandler.do?module=generate_report&report_id=" + id, "show_report_page").contains("old scan"));
        // That update leaves a single UPDATE audit line of entity type audit_Report.
        assertEquals(1L, TestEnvironment.sql("SELECT count(*) FROM userauditlog WHERE operation = 'UPDATE' AND entity_type = 'audit_Report'"));
    }

    @Test
    void reportsShownAfreshAreSavedAsNewOnes() throws Exception {
        String admin = admin();
        // A custom report of module 1 showing column 2, with its title appended below.
        String names = "/CustomReportHandler.do?module=show_report_page&moduleID=1&displayColumnList=2&reportTitle=";
        page(admin, names + "Names", "show_report_page");
        String saved = get(admin, "/CustomReportHandler.do?module=save_report_as&reportName=Names&folderId=1");
        page(admin, names + "First%20names", "show_report_page");
        // A report shown afresh gets a new id even though the same session saved another before;
        // the same is then checked for audit reports, including history report 3.
        assertNotEquals(saved, get(admin, "/CustomReportHandler.do?module=save_report_as&reportName=First%20names&folderId=1"));
        page(admin, SCANS, "show_report_page");
        saved = get(admin, "/AuditReportHandler.do?module=save_report_as&reportName=Scans%20A&folderId=1");
        page(admin, SCANS.replace("historyReport=1", "historyReport=3"), "show_report_page");
        assertNotEquals(saved, get(admin, "/AuditReportHandler.do?module=save_report_as&reportName=Software%20B&folderId=1"));
        // each with its own title and no module
        assertEquals(2L, TestEnvironment.sql("SELECT count(*) FROM customreport_details WHERE report_name IN ('Scans A', 'Software B') AND report_title = report_name AND module_id IS NULL"));
        // Only the two custom reports are removed here; the audit ones are left for
        // removeHistoryRows.
        TestEnvironment.execute("DELETE FROM customreport_details WHERE report_name IN ('Names', 'First names')");
    }

    @Test
    void ciHistoryReportShowsTheChangesOfTheCIs() throws Exception {
        String admin = admin();
        // Module 250 opens the CI history page, whose date column is Operation Time and whose
        // criteria include CI Name.
        String start = page(admin, "/CIHistoryReportHandler.do?module=CIHistoryPage&moduleID=250", "CIHistoryPage");
        assertEquals("sdp.folder.cihistoryreport", attribute(start, "reportDisplayName"));
        assertEquals("{0=Operation Time}", attribute(start, "date_columns"));
        assertTrue(attribute(start, "criteria_columns").contains("CI Name"));
        // Column 501 is answered with string-type operators, "is" among them.
        String operators = get(admin, "/CIHistoryReportHandler.do?module=get_criteria_operator&column_id=501");
        assertTrue(operators.contains("criteria_type='java.lang.String'") && operators.contains("criteria_name=\"is\""), operators);
        String report = page(admin, MAIL_HISTORY, "show_report_page");
        // Only mail-01's in-range change shows, Desktop by administrator; desk-07's Laptop and the
        // out-of-range rename from mail-old are left out.
        assertTrue(report.contains("Desktop") && report.contains("administrator") && !report.contains("Laptop") && !report.contains("mail-old"), report);
        // generate_report without report_id reruns the session's CI report.
        assertTrue(page(admin, "/CIHistoryReportHandler.do?module=generate_report", "show_report_page").contains("Desktop"));

        page(admin, "/CIHistoryReportHandler.do?module=save_report", "save_report");
        String saved = get(admin, "/CIHistoryReportHandler.do?module=save_report_as&reportName=Mail%20history&folderId=1");
        assertTrue(saved.matches("success_\\d+"), saved);
        String id = saved.substring(8);
        String again = admin();
        String shown = page(again, "/CIHistoryReportHandler.do?module=generate_report&report_id=" + id, "show_report_page");
        assertTrue(shown.contains("Desktop") && !shown.contains("Laptop"), shown);
        // a page of a saved report sends moduleID=null: the report's module gives the time column
        page(again, "/CIHistoryReportHandler.do?module=edit_report&report_id=" + id, "CIHistoryPage");
        // With moduleID=null the date column still comes out as Operation Time.
        String reopened = page(again, "/CIHistoryReportHandler.do?module=CIHistoryPage&moduleID=null&report_id=" + id, "CIHistoryPage");
        assertEquals("{0=Operation Time}", attribute(reopened, "date_columns"));

        // The first session, still open, switches to module 251, whose report shows guest's
        // LOCATION change to Floor 2 and none of the CI changes.
        page(admin, "/CIHistoryReportHandler.do?module=CIHistoryPage&moduleID=251", "CIHistoryPage");
        String users = page(admin, "/CIHistoryReportHandler.do?module=show_report_page" + NOVEMBER, "show_report_page");
        assertTrue(users.contains("guest") && users.contains("Floor 2") && !users.contains("Desktop"), users);
    }

    @Test
    void rolesAndTheDefaultHelpDeskGateTheReports() throws Exception {
        // A new user with no roles is refused both report pages.
        Long auditor = TestEnvironment.addUser("auditor", "-", "auditor");
        String session = TestServer.newSession("userID", auditor);
        assertTrue(refused(session, "/AuditReportHandler.do?module=auditmainpage"));
        assertTrue(refused(session, "/CIHistoryReportHandler.do?module=CIHistoryPage&moduleID=250"));
        // Role 5 alone still leaves the audit main page refused.
        TestEnvironment.execute("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (" + auditor + ", 5)");
        assertTrue(refused(session, "/AuditReportHandler.do?module=auditmainpage"));
        // ViewCI opens the CI history, whose operations then need ViewReports
        assertEquals(null, attribute(page(session, "/CIHistoryReportHandler.do?module=CIHistoryPage&moduleID=250", "CIHistoryPage"), "date_columns"));
        TestEnvironment.execute("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (" + auditor + ", 1)");
        // With role 1 the Scans request forwards to failure; role 6, added next, shows the report.
        page(session, SCANS, "failure");
        TestEnvironment.execute("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (" + auditor + ", 6)");
        assertTrue(page(session, SCANS, "show_report_page").contains("alpha scan"));
        // viewing alone saves no report
        page(session, "/CIHistoryReportHandler.do?module=save_report_as&reportName=Mine&folderId=1", "save_report_as");
        page(session, "/AuditReportHandler.do?module=save_report_as&reportName=Mine&folderId=1", "failure");
        // a report the user may not see
        TestEnvironment.execute("INSERT INTO CustomReport_Details (REPORTID, REPORT_NAME, REPORTTYPE_ID, FOLDERID, OWNERID, IS_PUBLIC, MODULE_ID) VALUES (9101, 'Private', 7, 1, 1, FALSE, 250)");
        assertTrue(refused(session, "/CIHistoryReportHandler.do?module=generate_report&report_id=9101"));

        // A second help desk that is not the default, with user 1 as a member.
        Object desk = TestEnvironment.sql("INSERT INTO HelpDesk (NAME, HELPDESK_TYPE, IS_DEFAULT) VALUES ('Audit Desk', 'IT', FALSE) RETURNING HELPDESKID");
        try {
            TestEnvironment.execute("INSERT INTO HelpDeskUsers (HELPDESKID, USERID) VALUES (" + desk + ", 1)");
            // The administrator in a session on this desk is refused the audit main page; the desk
            // is deleted in finally.
            assertTrue(refused(TestServer.newSession("userID", 1L, "helpdeskID", desk), "/AuditReportHandler.do?module=auditmainpage"));
        } finally {
            TestEnvironment.execute("DELETE FROM HelpDesk WHERE HELPDESKID = " + desk);
        }
    }
}
