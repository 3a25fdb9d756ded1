package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends the program's mail and SMS notifications and records them. Mail goes to the SMTP server of
 * the outgoing mail settings (GlobalConfig, category OutgoingMailServer: SERVER, PORT,
 * SENDER_ADDRESS). An SMS goes out as a plain mail to the user's address at a mail-to-SMS gateway
 * (AaaContactInfo.SMSMAILID). Sent notifications are recorded in NotificationEntry.
 */
public class NotificationFactory {

    private static final Logger logger = Logger.getLogger(NotificationFactory.class.getName());

    public static final String MAIL_SERVER_CATEGORY = "OutgoingMailServer";

    /** An img src holding a base64 "data:" image: quote, MIME type, data. */
    private static final Pattern DATA_IMAGE = Pattern.compile("src\\s*=\\s*([\"'])data:(image/[\\w.+-]+);base64,([^\"']*)\\1", Pattern.CASE_INSENSITIVE);

    private static NotificationFactory notificationFactory;

    private NotificationFactory() {
    }

    public static synchronized NotificationFactory getInstance() {
        if (notificationFactory == null) {
            notificationFactory = new NotificationFactory();
        }
        return notificationFactory;
    }

    /** Mails a plain-text message; the Message-ID of the mail, or null when there is no recipient. */
    public String sendMailNotification(String toAddress, String subject, String message, String ccAddress) throws Exception {
        return sendMailNotification(toAddress, subject, message, ccAddress, "text/plain");
    }

    public String sendMailNotification(String toAddress, String subject, String message, String ccAddress, String contentType) throws Exception {
        return sendMailNotification(toAddress, subject, message, ccAddress, contentType, null);
    }

    public String sendMailNotification(String toAddress, String subject, String message, String ccAddress, String contentType, String bccAddress) throws Exception {
        return sendMail(new OutgoingMailBuilder().setToAddress(toAddress).setCcAddress(ccAddress).setBccAddress(bccAddress)
                .setTitle(subject).setDescription(message).setContentType(contentType).build());
    }

    public String sendMailNotificationAsHtml(String toAddress, String subject, String message, String ccAddress, String bccAddress) throws Exception {
        return sendMailNotification(toAddress, subject, message, ccAddress, "text/html", bccAddress);
    }

    /**
     * Mails the notification to the recipients' mail-to-SMS gateway addresses (comma-separated)
     * as plain text.
     */
    public void sendSMSNotification(String module, Long moduleId, String toAddress, String title, String description, Long userId) throws Exception {
        String messageId = sendMailNotification(toAddress, title, description, null);
        logger.log(Level.INFO, "SMS {0} for {1} {2} sent by user {3} to {4}", new Object[]{messageId, module, moduleId, userId, toAddress});
    }

    /**
     * Sends the mail through the outgoing mail server; its Message-ID, or null when it has no
     * recipient. Throws when no server is set or the server refuses the mail.
     */
    public String sendMail(OutgoingMail mail) throws Exception {
        InternetAddress[] to = parseAddresses(mail.getToAddress());
        InternetAddress[] cc = parseAddresses(mail.getCcAddress());
        InternetAddress[] bcc = parseAddresses(mail.getBccAddress());
        if (to.length + cc.length + bcc.length == 0) {
            return null;
        }
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
            throw new MessagingException("The outgoing mail server is not configured");
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", config.getGlobalConfigValue("SERVER", MAIL_SERVER_CATEGORY).trim());
        props.put("mail.smtp.port", config.getGlobalConfigValue("PORT", MAIL_SERVER_CATEGORY, "25"));
        props.put("mail.smtp.connectiontimeout", "60000");
        props.put("mail.smtp.timeout", "60000");
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        String sender = config.getGlobalConfigValue("SENDER_ADDRESS", MAIL_SERVER_CATEGORY);
        if (sender == null || sender.isEmpty()) {
            message.setFrom();
        } else {
            message.setFrom(new InternetAddress(sender));
        }
        message.setRecipients(RecipientType.TO, to);
        message.setRecipients(RecipientType.CC, cc);
        message.setRecipients(RecipientType.BCC, bcc);
        message.setSubject(mail.getTitle(), "UTF-8");
        message.setSentDate(new Date());
        String contentType = mail.getContentType() == null ? "text/plain" : mail.getContentType();
        if (!contentType.toLowerCase(Locale.ROOT).contains("charset")) {
            contentType += "; charset=UTF-8";
        }
        String body = mail.getDescription() == null ? "" : mail.getDescription();
        List<MimeBodyPart> images = new ArrayList<>();
        if (mail.hasBase64InlineImage()) {
            body = extractInlineImages(body, images);
        }
        if (images.isEmpty()) {
            message.setContent(body, contentType);
        } else {
            MimeMultipart related = new MimeMultipart("related");
            MimeBodyPart text = new MimeBodyPart();
            text.setContent(body, contentType);
            related.addBodyPart(text);
            for (MimeBodyPart image : images) {
                related.addBodyPart(image);
            }
            message.setContent(related);
        }
        Transport.send(message);
        return message.getMessageID();
    }

    private static InternetAddress[] parseAddresses(String addresses) throws MessagingException {
        return addresses == null ? new InternetAddress[0] : InternetAddress.parse(addresses);
    }

    /** Moves each "data:" image of the HTML into an inline part and points the img at its cid. */
    private static String extractInlineImages(String html, List<MimeBodyPart> images) throws MessagingException {
        Matcher m = DATA_IMAGE.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String cid = "inline" + images.size() + "." + System.currentTimeMillis() + "@servicedesk";
            MimeBodyPart image = new MimeBodyPart();
            image.setDataHandler(new DataHandler(new ByteArrayDataSource(Base64.getMimeDecoder().decode(m.group(3)), m.group(2))));
            image.setContentID("<" + cid + ">");
            image.setDisposition(Part.INLINE);
            images.add(image);
            m.appendReplacement(sb, Matcher.quoteReplacement("src=" + m.group(1) + "cid:" + cid + m.group(1)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The notification type's NotificationContent row and its NotificationRecipients rows. */
    public DataObject getNotificationDetails(String notificationType) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
        sq.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sq.addSelectColumn(Column.getColumn("NotificationRecipients", "*"));
        sq.addJoin(new Join("NotificationContent", "NotificationRecipients", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, QueryConstants.LEFT_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Records a sent notification in NotificationEntry: the recipient user (null for several),
     * the user it was sent for, what was sent and to which addresses. The entry's id.
     */
    public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String notificationType, String messageId, String toAddress) throws DataAccessException {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("NotificationEntry");
        row.set("RECIPIENTID", recipientId);
        row.set("SENDERID", senderId);
        row.set("TITLE", title);
        row.set("DESCRIPTION", description);
        row.set("NOTIFICATIONTYPE", notificationType);
        row.set("MESSAGEID", messageId);
        row.set("TOADDRESS", toAddress);
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
        return (Long) row.get("NOTIFICATIONID");
    }

    public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String notificationType, String messageId) throws DataAccessException {
        return populateNotificationTable(recipientId, senderId, title, description, notificationType, messageId, null);
    }

    /**
     * The user's address for the mode: "SMS" gives the mail-to-SMS gateway address
     * (AaaContactInfo.SMSMAILID), else the mail address (EMAILID); null when the user has none.
     */
    public String getNotifyToAddress(Long userId, String notifyMode) throws DataAccessException {
        String column = "SMS".equals(notifyMode) ? "SMSMAILID" : "EMAILID";
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, QueryConstants.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(sq).getRows("AaaContactInfo"); it.hasNext(); ) {
            String address = it.next().getString(column);
            if (address != null && !address.trim().isEmpty()) {
                return address.trim();
            }
        }
        return null;
    }
}
