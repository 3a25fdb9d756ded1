/*
 * Runs scheduled reports end to end through the program's task engine: each test stores a
 * ReportScheduleTask, maps it to a report and to a Schedule row, then waits for what the run
 * produces, mails on the GreenMail server or a zip in a folder. start creates one owner with a
 * mail address, the ViewReports role and report file passwords, plus the Logins report every test
 * schedules. awaitMails waits for a given count and then purges the mailbox, so each test counts
 * only its own mails. Tests that change a global setting, the report title or the export limit put
 * it back in a finally block, because the other tests rely on the defaults, such as the Logins
 * file names.
 */
package com.adventnet.servicedesk.report.task;

import static com.calvodex.servicedesk.test.TestEnvironment.execute;
import static com.calvodex.servicedesk.test.TestEnvironment.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.test.TestEnvironment;
import com.calvodex.servicedesk.test.TestServer;
import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.lingala.zip4j.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Scheduled reports run by the program's task engine, and exports mailed as links. */
class ScheduledReportTaskTest {

    /**
     * Shared by all tests; awaitMails empties it after each count so no messages carry over.
     */
    private static GreenMail mail;
    /**
     * Id of the user created in start; every report, schedule and failure mail in these tests
     * belongs to or goes to this user.
     */
    private static Long owner;
    /**
     * The Logins report, whose columns "2" and "6" come out as First Name and Login Name in the
     * CSV the first test reads.
     */
    private static long reportId;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        mail = TestEnvironment.startMailServer();
        owner = TestEnvironment.addUser("scheduler", "-", "scheduler-pw");
        // Two password rows: one under the owner's id for the owner's zipped files, and one with a
        // NULL USERID that the CC test expects for recipients without a login.
        execute("INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (801, 'owner@example.test')",
                "INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (" + owner + ", 801)",
                "INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT " + owner + ", ROLE_ID FROM AaaRole WHERE NAME = 'ViewReports'",
                "INSERT INTO ReportFilePassword (USERID, PASSWORD) VALUES (" + owner + ", 'owner-secret'), (NULL, 'anyone-secret')");
        // RETURNING hands the generated REPORTID back through sql.
        reportId = (Long) sql("INSERT INTO CustomReport_Details (REPORT_NAME, REPORT_TITLE, MODULE_ID, REPORTTYPE_ID, FOLDERID, OWNERID, REPORT_CONFIG)"
                + " VALUES ('Logins', 'Logins', 1, 1, 1, ?, '{\"columns\": [\"2\", \"6\"]}') RETURNING REPORTID", owner);
    }

    @AfterAll
    static void stop() {
        mail.stop();
    }

    /** A report schedule of the owner, run by the stored schedule at the time given; its schedule's id. */
    private static long schedule(long at, String type, String mailIds, String location) throws Exception {
        // A null mailIds leaves the task without mail recipients, and the tests that pass it give
        // a folder in location instead; with location null the report is mailed.
        long task = (Long) sql("INSERT INTO ReportScheduleTask (OWNERID, REPORT_TYPE, MAILID, SCHEDULELOCATION, SUBJECT, MESSAGE)"
                + " VALUES (?, ?, ?, ?, 'Daily logins', 'The logins of today') RETURNING TASKID", owner, type, mailIds, location);
        // Due at the time given and repeating every 86400000 ms, one day, the interval the first
        // test expects NEXT_RUN_TIME to advance by.
        long schedule = (Long) sql("INSERT INTO Schedule (SCHEDULE_NAME, NEXT_RUN_TIME, REPEAT_INTERVAL) VALUES ('logins', ?, 86400000) RETURNING SCHEDULE_ID", at);
        // These rows tie the task to the report, the schedule to the ScheduledReportTemplate it
        // runs, and the task to the schedule; tests later reach the task from the schedule id
        // through ReportToScheduleAPIMapping.
        execute("INSERT INTO ReportScheduleMapping (TASKID, REPORTID) VALUES (" + task + ", " + reportId + ")",
                "INSERT INTO Task_Input (SCHEDULE_ID, TEMPLATE_NAME) VALUES (" + schedule + ", 'ScheduledReportTemplate')",
                "INSERT INTO ReportToScheduleAPIMapping (TASKID, SCHEDULE_ID) VALUES (" + task + ", " + schedule + ")");
        return schedule;
    }

    private static MimeMessage[] awaitMails(int count) throws Exception {
        MimeMessage[] received = mail.getReceivedMessages();
        // Polls at most 600 times 100 ms, one minute, then asserts the exact count, so too few
        // mails, or more mails than expected by then, fail the test.
        for (int i = 0; i < 600 && received.length < count; i++) {
            Thread.sleep(100);
            received = mail.getReceivedMessages();
        }
        assertEquals(count, received.length);
        // Purging here makes the next awaitMails call, in this test or another, count from zero.
        mail.purgeEmailFromAllMailboxes();
        return received;
    }

    @Test
    void storedScheduleMailsItsReportAtItsTime() throws Exception {
        // The three-second lead leaves time to map a second report to the task before the schedule
        // comes due.
        long at = System.currentTimeMillis() + 3000;
        long schedule = schedule(at, "CSV", "lead@example.test, second@example.test", null);
        // a report whose column is gone is left out; the others are still mailed
        long gone = (Long) sql("INSERT INTO CustomReport_Details (REPORT_NAME, REPORT_TITLE, MODULE_ID, REPORTTYPE_ID, FOLDERID, OWNERID, REPORT_CONFIG)"
                + " VALUES ('Gone', 'Gone', 1, 1, 1, ?, '{\"columns\": [\"999\"]}') RETURNING REPORTID", owner);
        // The task is reached through the schedule id, because schedule returns the schedule's id
        // rather than the task's.
        execute("INSERT INTO ReportScheduleMapping (TASKID, REPORTID) SELECT TASKID, " + gone + " FROM ReportToScheduleAPIMapping WHERE SCHEDULE_ID = " + schedule);
        // Two messages: GreenMail keeps one copy of the single mail for each of its two TO
        // addresses.
        MimeMessage[] sent = awaitMails(2);
        execute("DELETE FROM CustomReport_Details WHERE REPORTID = " + gone);
        assertTrue(System.currentTimeMillis() >= at);
        assertEquals("Daily logins", sent[0].getSubject());
        assertEquals("lead@example.test", sent[0].getRecipients(MimeMessage.RecipientType.TO)[0].toString());
        assertEquals("second@example.test", sent[0].getRecipients(MimeMessage.RecipientType.TO)[1].toString());
        // Body part 1 is the attachment, named after the report title with the type's extension.
        MimeBodyPart file = (MimeBodyPart) ((MimeMultipart) sent[0].getContent()).getBodyPart(1);
        assertEquals("Logins.csv", file.getFileName());
        // Line ends are normalized so the checks do not depend on the writer's line separator.
        String csv = new String(file.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        // The first line is the title, the second the column headers, and the rows include the
        // administrator and the scheduler user.
        assertTrue(csv.startsWith("Logins,\nFirst Name,Login Name\n") && csv.contains("administrator,administrator") && csv.contains("scheduler,scheduler"), csv);
        // the schedule moves on by its interval
        assertEquals(at + 86400000L, sql("SELECT NEXT_RUN_TIME FROM Schedule WHERE SCHEDULE_ID = ?", schedule));
    }

    @Test
    void protectedZipInTheFolderAndFailureMail() throws Exception {
        Path folder = Files.createTempDirectory("schedule-location");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("File_Protection", "Scheduled_Reports", "true");
        try {
            // Two PDF schedules due at once with no mail ids: one writes into a real folder, the
            // other points two levels below a folder that does not exist.
            schedule(System.currentTimeMillis(), "PDF", null, folder.toString());
            schedule(System.currentTimeMillis(), "PDF", null, folder.resolve("missing").resolve("reports").toString());
            // the folder that is not there: the owner is told, and the system log says so
            MimeMessage failure = awaitMails(1)[0];
            // Only the failing schedule produces a mail, sent to the owner and naming the report
            // in its content.
            assertEquals("owner@example.test", failure.getAllRecipients()[0].toString());
            assertEquals("Critical : Unable to generate scheduled report", failure.getSubject());
            assertTrue(failure.getContent().toString().contains("Logins"));
            // Exactly one log line is expected because reportFileThatCannotBeWrittenIsAFailure
            // deletes its own line for the owner.
            assertEquals(1L, sql("SELECT count(*) FROM SystemLog WHERE SUBMODULE = 'Scheduled Reports' AND CAUSE = 'Invalid path or Given path not accessible' AND USERID = ?", owner));
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("File_Protection", "Scheduled_Reports", "false");
        }
        // The working schedule's zip may be written after the failure mail arrives, so the folder
        // is polled for up to one minute.
        File[] zips = folder.toFile().listFiles((dir, name) -> name.endsWith(".zip"));
        for (int i = 0; i < 600 && zips.length == 0; i++) {
            Thread.sleep(100);
            zips = folder.toFile().listFiles((dir, name) -> name.endsWith(".zip"));
        }
        assertEquals(1, zips.length);
        // The zip's name ends with an underscore and the owner's id.
        assertTrue(zips[0].getName().endsWith("_" + owner + ".zip"), zips[0].getName());
        // Opened with the owner's password row; extractAll throws if it does not match.
        try (ZipFile zip = new ZipFile(zips[0], "owner-secret".toCharArray())) {
            assertTrue(zip.isEncrypted());
            zip.extractAll(folder.toString());
        }
        // Read as ISO-8859-1 so each byte maps to one character and the "%PDF" header can be
        // compared as text.
        assertTrue(new String(Files.readAllBytes(folder.resolve("Logins.pdf")), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    void protectedMailsOfCcRecipientsAreTheirOwn() throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("File_Protection", "Scheduled_Reports", "true");
        // Starts empty so the loop below keeps polling until the CC address has mail.
        MimeMessage[] cc = {};
        try {
            long schedule = schedule(System.currentTimeMillis() + 3000, "CSV", "owner@example.test, lead@example.test", null);
            // The CC address is set after the schedule exists, inside the three-second lead before
            // it comes due.
            execute("UPDATE ReportScheduleTask SET CC_MAILID = 'cc@example.test' WHERE TASKID = (SELECT TASKID FROM ReportToScheduleAPIMapping WHERE SCHEDULE_ID = " + schedule + ")");
            // Polls up to one minute for the CC copy; awaitMails then expects three messages in
            // all, one per address.
            for (int i = 0; i < 600 && cc.length == 0; i++) {
                Thread.sleep(100);
                cc = mail.getReceivedMessagesForDomain("cc@example.test");
            }
            awaitMails(3);
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("File_Protection", "Scheduled_Reports", "false");
        }
        // the recipient without a login gets a zip under the password of such recipients, not the owner's
        File zipped = Files.createTempFile("cc", ".zip").toFile();
        ((MimeBodyPart) ((MimeMultipart) cc[0].getContent()).getBodyPart(1)).saveFile(zipped);
        // Opening with the NULL-USERID password row is the check itself: extractAll throws if the
        // CC recipient's zip used another password.
        try (ZipFile zip = new ZipFile(zipped, "anyone-secret".toCharArray())) {
            zip.extractAll(zipped.getParent());
        }
    }

    @Test
    void reportFileThatCannotBeWrittenIsAFailure() throws Exception {
        // the file name of a title of 245 characters is too long for the file system
        execute("UPDATE CustomReport_Details SET REPORT_TITLE = repeat('L', 245) WHERE REPORTID = " + reportId);
        // The finally block restores the Logins title, which the file names Logins.csv and
        // Logins.pdf in the other tests depend on.
        try {
            // The location is a real temporary folder, so the failure can only come from writing
            // the file under the long title.
            schedule(System.currentTimeMillis(), "CSV", null, Files.createTempDirectory("schedule-location").toString());
            assertEquals("Critical : Unable to generate scheduled report", awaitMails(1)[0].getSubject());
            // its system log line is not for the other test to count
            execute("DELETE FROM SystemLog WHERE USERID = " + owner);
        } finally {
            execute("UPDATE CustomReport_Details SET REPORT_TITLE = 'Logins' WHERE REPORTID = " + reportId);
        }
    }

    @Test
    void exportOverTheLimitIsMailedAsALink() throws Exception {
        // The server URL points at the test server's port so the test can open the link the mail
        // carries.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SERVER_URL", "ServerSettings", "http://127.0.0.1:" + TestServer.port());
        execute("UPDATE Report_Modules SET IS_API_SUPPORTED = TRUE WHERE MODULEID = 1");
        // The tenth value, 0, allows no rows to be exported at once; the finally block restores
        // 20000 and turns module 1's API support back off.
        ReportStabilityUtil.getInstance().setConfiguration(null, null, null, null, null, null, null, null, null, 0, null, null);
        String session = TestServer.newSession("userID", owner);
        MimeMessage sent;
        try {
            // with no export of rows allowed at once (0), the report is mailed to the user
            HttpURLConnection export = TestServer.open("/CustomReportHandler.do?module=export&file_type=csv&report_id=" + reportId + "&previousConfig="
                    + URLEncoder.encode("{\"reportId\": " + reportId + ", \"reportTypeId\": 1}", "UTF-8"), session);
            // Instead of the file, the handler answers 200 with custom-header "isScheduled", and
            // the file comes by mail.
            assertEquals(200, export.getResponseCode());
            assertEquals("isScheduled", export.getHeaderField("custom-header"));
            // the export's audit line is not for the other report tests to count
            execute("DELETE FROM UserAuditLog WHERE USERID = " + owner);
            sent = awaitMails(1)[0];
        } finally {
            execute("UPDATE Report_Modules SET IS_API_SUPPORTED = FALSE WHERE MODULEID = 1");
            ReportStabilityUtil.getInstance().setConfiguration(null, null, null, null, null, null, null, null, null, 20000, null, null);
        }
        assertEquals("owner@example.test", sent.getAllRecipients()[0].toString());
        assertEquals("Logins", sent.getSubject());
        // Captures the path and token of the download link whose text is the file name Logins.csv.
        Matcher link = Pattern.compile("href=\"http://127.0.0.1:\\d+(/reports/download\\?token=\\w+)\">Logins.csv<").matcher(sent.getContent().toString());
        assertTrue(link.find(), sent.getContent().toString());
        HttpURLConnection download = TestServer.open(link.group(1), session);
        assertEquals("attachment; filename=\"Logins.csv\"", download.getHeaderField("Content-Disposition"));
        assertTrue(TestServer.body(download).contains("scheduler,scheduler"));
        // Without a session the link answers 302, a redirect, rather than the file.
        assertEquals(302, TestServer.open(link.group(1), null).getResponseCode());
        // the link is the owner's only
        assertEquals(404, TestServer.open(link.group(1), TestServer.newSession("userID", 1L)).getResponseCode());
        // Setting every link's expiry to 0 makes even the owner's session get 404.
        execute("UPDATE ReportDownloadLink SET EXPIRY_TIME = 0");
        assertEquals(404, TestServer.open(link.group(1), session).getResponseCode());
    }
}
