/*
 * Checks that NotifyUtil fills each enabled notification type's subject and content placeholders
 * from the rows of a form's DataObject, sends the result as a mail or an SMS mail to a local
 * GreenMail server, and records each sent notification in NotificationEntry with its module in
 * Module_Notification. setUp inserts the users, contact addresses, four notification types, their
 * placeholders and their recipients once for the whole class. freshMailbox empties the mailbox and
 * NotificationEntry before each test and makes user 1 current, so the counts and positions a test
 * asserts cover only its own sends. Tests that change a global setting set it back after their
 * call.
 */
package com.adventnet.servicedesk.notification.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.test.TestEnvironment;
import com.icegreen.greenmail.util.GreenMail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class NotifyUtilTest {

    /**
     * Started once in setUp and shared by every test; GreenMail keeps one copy of a message per
     * recipient, so a mail to two addresses counts as two received messages.
     */
    private static GreenMail mail;

    /** A module's form: its technician is the recipient of the types whose FORMEMAILPROPERTY names getTechnicianID. */
    public static class TaskForm extends SDPBaseForm {
        /**
         * Fixed at 703, the user Tom, whose contact row has only an SMS address; Task_SMS, whose
         * FORMEMAILPROPERTY names this getter, is therefore texted to that address and recorded
         * with RECIPIENTID 703.
         */
        public Long getTechnicianID() {
            return 703L;
        }
    }

    /**
     * Task_Created maps $Title and $CreatedTime to Task columns, $RequestedItems to the
     * requested_items rows and $Gone to a table the form never holds, and lists users 701, 702 and
     * 1 as recipients. Task_Off is disabled, Task_SMS has no recipient rows and relies on its form
     * getter, and Task_Each goes to 701 and 702. Contact row 700 belongs to user 1, the user
     * freshMailbox makes current.
     */
    @BeforeAll
    static void setUp() throws Exception {
        mail = TestEnvironment.startMailServer();
        TestEnvironment.execute(
                "INSERT INTO AaaUser (USER_ID, FIRST_NAME, LAST_NAME) VALUES (701, 'Ann', 'Lee'), (702, 'Bob', NULL), (703, 'Tom', NULL)",
                "INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID, SMSMAILID) VALUES (701, 'ann@example.test', NULL),"
                        + " (702, 'bob@example.test', NULL), (703, NULL, '5550100@sms.example.test'), (700, 'admin@example.test', NULL)",
                "INSERT INTO AaaUserContactInfo VALUES (701, 701), (702, 702), (703, 703), (1, 700)",
                "INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT, ISENABLED, NOTIFYMODE, FORMEMAILPROPERTY) VALUES"
                        + " (701, 'Task_Created', 'Task $Title', '<p>$Title on $CreatedTime$Gone</p>$RequestedItems', TRUE, 'E-Mail', NULL),"
                        + " (702, 'Task_Off', 'Off', 'Off', FALSE, 'E-Mail', NULL),"
                        + " (703, 'Task_SMS', 'SMS $Title', 'Task $Title is yours', TRUE, 'SMS', 'getTechnicianID'),"
                        + " (704, 'Task_Each', 'Task $Title', 'Dear $Username, see $Title', TRUE, 'E-Mail', NULL)",
                "INSERT INTO NotificationTemplate VALUES (701, '$Title', 'Task', 'TITLE', FALSE), (701, '$CreatedTime', 'Task', 'CREATEDTIME', TRUE),"
                        + " (701, '$Gone', 'NoSuchTable', 'X', FALSE), (701, '$RequestedItems', 'requested_items', 'ITEMNAME', FALSE),"
                        + " (703, '$Title', 'Task', 'TITLE', FALSE), (704, '$Title', 'Task', 'TITLE', FALSE)",
                "INSERT INTO NotificationRecipients VALUES (701, 701), (701, 702), (701, 1), (702, 701), (704, 701), (704, 702)");
    }

    @AfterAll
    static void tearDown() {
        // Stops the shared server after every test in the class has run.
        mail.stop();
    }

    @BeforeEach
    void freshMailbox() throws Exception {
        // Without these two resets, messages and NotificationEntry rows left by an earlier test
        // would shift the counts and indexes the next test asserts.
        mail.purgeEmailFromAllMailboxes();
        TestEnvironment.execute("DELETE FROM NotificationEntry");
        // The first test expects the current user's address to be left out of Task_Created's mail,
        // although user 1 is one of that type's recipients.
        MDHThreadLocal.setUserId(1L);
    }

    /**
     * The title holds an ampersand so the tests can see where it is escaped: bodies expect
     * "&amp;", subjects keep "&". Each item row has QUANTITY 2.0 and ESTIMATED_COST 15.5, and the
     * first test looks for their product 31.0 in the item table; module 42 is what recorded
     * entries carry when the form has a module.
     */
    private static TaskForm taskForm(long created) throws Exception {
        DataObject dobj = new WritableDataObject();
        Row task = new Row("Task");
        task.set("TITLE", "Paper & ink");
        task.set("CREATEDTIME", created);
        dobj.addRow(task);
        for (String item : new String[]{"Pen", "Ink"}) {
            Row row = new Row("requested_items");
            row.set("ITEMNAME", item);
            row.set("QUANTITY", 2.0);
            row.set("ESTIMATED_COST", 15.5);
            row.set("RECEIVED", 1.0);
            dobj.addRow(row);
        }
        TaskForm form = new TaskForm();
        form.setDataObject(dobj);
        form.setModuleID(42L);
        return form;
    }

    private static List<Row> entries() throws Exception {
        List<Row> rows = new ArrayList<>();
        // Reads every NotificationEntry row; sorting ascending by NOTIFICATIONID gives the tests a
        // fixed order to index into.
        DataObject dobj = DataAccessUtil.getInstance().get("NotificationEntry", null);
        dobj.sortRows("NotificationEntry", new com.adventnet.ds.query.SortColumn[]{new com.adventnet.ds.query.SortColumn(Column.getColumn("NotificationEntry", "NOTIFICATIONID"), true)});
        for (Iterator<Row> it = dobj.getRows("NotificationEntry"); it.hasNext(); ) {
            rows.add(it.next());
        }
        return rows;
    }

    private static Object moduleOf(Row entry) throws Exception {
        // The entry's module is found in Module_Notification by its NOTIFICATIONID; getFirstValue
        // returns the MODULEID of the first matching row.
        return DataAccessUtil.getInstance().get("Module_Notification", new Criteria(Column.getColumn("Module_Notification", "NOTIFICATIONID"),
                entry.get("NOTIFICATIONID"), QueryConstants.EQUAL)).getFirstValue("Module_Notification", "MODULEID");
    }

    @Test
    void eachEnabledTypeIsFilledFromTheEntityMailedOrTextedAndRecorded() throws Exception {
        // The setting is on only around this one send and switched back to false right after it.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("INTELLIGENT_NOTIFICATION", "NotificationSettings", "true");
        long created = 1700000000000L;
        TaskForm form = taskForm(created);
        // Task_Off is disabled, so of the three types only Task_Created and Task_SMS are expected
        // to produce a mail.
        NotifyUtil.getInstance().sendNotification(form, new ArrayList<>(Arrays.asList("Task_Created", "Task_Off", "Task_SMS")));
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("INTELLIGENT_NOTIFICATION", "NotificationSettings", "false");

        assertTrue(form.getStatusMSGs().isEmpty());
        MimeMessage[] sent = mail.getReceivedMessages();
        // one mail to Ann and Bob (the current user, administrator, left out), one SMS mail to Tom
        assertEquals(3, sent.length);
        // sent[0] and sent[1] are the two recipients' copies of the one Task_Created mail, and
        // sent[2] is the SMS mail.
        MimeMessage task = sent[0];
        assertEquals("Task Paper & ink", task.getSubject());
        assertEquals(Arrays.asList(new InternetAddress("ann@example.test"), new InternetAddress("bob@example.test")),
                Arrays.asList(task.getRecipients(RecipientType.TO)));
        assertTrue(task.getContentType().startsWith("text/html"));
        String body = (String) task.getContent();
        // The expected date is built from 1700000000000 with the same pattern in the JVM's default
        // time zone, so the expected text follows whatever zone the test runs in.
        String date = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.US).format(new Date(created));
        // "<table" directly after "</p>" means $Gone, whose table is not in the form, is expected
        // to become empty text, and $RequestedItems an HTML table.
        assertTrue(body.startsWith("<p>Paper &amp; ink on " + date + "</p><table"), body);
        // 31.0 is one item row's quantity times its cost, 2.0 × 15.5.
        assertTrue(body.contains("<td align='center'>Pen</td>") && body.contains("<td align='center'>Ink</td>") && body.contains(">31.0</td>"), body);
        MimeMessage sms = sent[2];
        assertEquals("5550100@sms.example.test", sms.getRecipients(RecipientType.TO)[0].toString());
        assertEquals("SMS Paper & ink", sms.getSubject());
        assertTrue(sms.getContentType().startsWith("text/plain"));
        // Even the plain-text SMS body is expected to carry the title HTML-escaped.
        assertEquals("Task Paper &amp; ink is yours", ((String) sms.getContent()).trim());

        List<Row> entries = entries();
        // One entry per sent notification, not per recipient: the Task_Created row lists both
        // addresses in TOADDRESS and the SMS row names its recipient by id.
        assertEquals(2, entries.size());
        assertEquals("Task_Created", entries.get(0).get("NOTIFICATIONTYPE"));
        assertEquals("[ann@example.test, bob@example.test]", entries.get(0).get("TOADDRESS"));
        assertEquals(task.getMessageID(), entries.get(0).get("MESSAGEID"));
        assertEquals(703L, entries.get(1).get("RECIPIENTID"));
        assertEquals(42L, moduleOf(entries.get(0)));
        assertEquals(42L, moduleOf(entries.get(1)));
    }

    @Test
    void aFailedSendWarnsOnTheFormAndRecordsNothing() throws Exception {
        // An empty OutgoingMailServer makes the send fail; the finally block restores the server
        // the other tests send through, even if the call throws.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SERVER", "OutgoingMailServer", "");
        TaskForm form = taskForm(0);
        try {
            NotifyUtil.getInstance().sendNotification(form, new ArrayList<>(Arrays.asList("Task_Created")));
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SERVER", "OutgoingMailServer", "127.0.0.1");
        }
        // The failure is expected as a warning status message on the form rather than an
        // exception, with neither a mail nor an entry left behind.
        assertEquals("warning", form.getStatusMSGs().get(0).get("type"));
        assertEquals("The notification mail could not be sent. Check the outgoing mail server settings.", form.getStatusMSGs().get(0).get("message"));
        assertEquals(0, mail.getReceivedMessages().length);
        assertTrue(entries().isEmpty());
    }

    @Test
    void separateMailsCarryEachUsersNameAndEachIsRecordedForItsUser() throws Exception {
        // With HTML mail off each mail is expected as text/plain; finally turns it back on.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("HTML_NOTIFICATION", "NotificationSettings", "false");
        try {
            NotifyUtil.getInstance().sendSeperateEmailNotification(taskForm(0), new ArrayList<>(Arrays.asList("Task_Each")));
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("HTML_NOTIFICATION", "NotificationSettings", "true");
        }
        MimeMessage[] sent = mail.getReceivedMessages();
        // One mail per Task_Each recipient, with $Username filled per user: "Ann Lee" from both
        // names, "Bob" alone because his LAST_NAME is NULL.
        assertEquals(2, sent.length);
        assertEquals("ann@example.test", sent[0].getRecipients(RecipientType.TO)[0].toString());
        assertEquals("Dear Ann Lee, see Paper &amp; ink", ((String) sent[0].getContent()).trim());
        assertTrue(sent[0].getContentType().startsWith("text/plain"));
        assertEquals("Dear Bob, see Paper &amp; ink", ((String) sent[1].getContent()).trim());
        List<Row> entries = entries();
        assertEquals(2, entries.size());
        // i = 0 pairs Ann's mail with RECIPIENTID 701 and i = 1 Bob's with 702, so each entry's
        // TOADDRESS holds only its own mail's address.
        for (int i = 0; i < 2; i++) {
            assertEquals(701L + i, entries.get(i).get("RECIPIENTID"));
            assertEquals("[" + sent[i].getRecipients(RecipientType.TO)[0] + "]", entries.get(i).get("TOADDRESS"));
            assertEquals(sent[i].getMessageID(), entries.get(i).get("MESSAGEID"));
        }
    }

    @Test
    void aTriggeredNotificationIsSentByTheSchedulersJobOrAtOnceWithoutIt() throws Exception {
        ArrayList<String> types = new ArrayList<>(Arrays.asList("Task_SMS"));
        // With the scheduler stopped, triggerNotification is expected to send at once, so the mail
        // is already there when the call returns and no wait is needed.
        JobScheduler.getInstance().stop();
        TaskForm form = taskForm(0);
        NotifyUtil.getInstance().triggerNotification(form, "Task", types, JobExecutorEnum.NOTIFICATION, 43L);
        assertEquals(1, mail.getReceivedMessages().length);

        // Once restarted, the scheduler's job sends instead; clearing moduleID means the module
        // recorded for this send can only come from the id 44 passed in.
        JobScheduler.getInstance().start();
        form = taskForm(0);
        form.setModuleID(null);
        NotifyUtil.getInstance().triggerNotification(form, "Task", types, JobExecutorEnum.NOTIFICATION, 44L);
        // The mailbox is not purged between the sends, so the count of 2 includes the first mail;
        // the wait lasts at most 10000 ms.
        assertTrue(mail.waitForIncomingEmail(10000, 2));
        // the job records the entity id it was given
        for (int i = 0; i < 50 && entries().size() < 2; i++) {
            // Polls at most 50 times 100 ms, five seconds, since the job's entry may be recorded
            // after its mail arrives.
            Thread.sleep(100);
        }
        // In NOTIFICATIONID order, the immediate send's entry with the form's module 42 comes
        // first and the job's with 44 second.
        assertEquals(Arrays.asList(42L, 44L), Arrays.asList(moduleOf(entries().get(0)), moduleOf(entries().get(1))));
    }

    @Test
    void theDetailsFormIsFilledFromTheTypesRowByIdOrType() throws Exception {
        // The details form is read by the type's id here and by its type name below; duplicate
        // addresses are expected to be allowed for Task_SMS.
        NotificationContentForm form = NotifyUtil.getInstance().getNotificationDetailsForm(703L);
        assertEquals("Task_SMS", form.getNotificationtype());
        assertEquals("SMS $Title", form.getSubject());
        assertEquals(Boolean.TRUE, form.getIsenabled());
        assertEquals("SMS", form.getNotifyMode());
        assertEquals("getTechnicianID", form.getFormEmailProperty());
        assertTrue(form.getIsDuplicateAddressAllowed());
        NotificationContentForm off = NotifyUtil.getInstance().getNotificationDetailsForm("Task_Off");
        assertFalse(off.getIsenabled());
        // Task_Off's only recipient row is user 701.
        assertEquals(Arrays.asList(701L), off.getEmailUsersFromDB());
    }
}
