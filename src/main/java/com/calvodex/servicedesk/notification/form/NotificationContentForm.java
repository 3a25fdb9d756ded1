package com.calvodex.servicedesk.notification.form;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A notification type as NotifyUtil sends it: its NotificationContent row (and, in the
 * notification DataObject, its NotificationRecipients rows), and what one send resolved: the
 * recipients, the message id and the NotificationEntry id. A module may extend it for its own
 * recipients and entry table (NotifyUtil.getNotificationContentForm).
 */
public class NotificationContentForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    private String notificationtype;
    private String subject;
    private String content;
    private Boolean isenabled;
    private Long escalatetoid;
    private String module;
    private String displayname;
    private Long recipientUserID;
    private ArrayList recipientAddress;
    private boolean isDuplicateAddressAllowed = true;
    private String notificationMessageID;
    private Long notificationID;
    private transient DataObject notificationDataObject;
    /** The subject and content filled from the entity's rows, once composed. */
    private String[] composed;

    public String getNotificationtype() {
        return notificationtype;
    }

    public void setNotificationtype(String notificationtype) {
        this.notificationtype = notificationtype;
    }

    /** The template's subject, its variables not filled. */
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** The template's content, its variables not filled. */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Boolean getIsenabled() {
        return isenabled;
    }

    public void setIsenabled(Boolean isenabled) {
        this.isenabled = isenabled;
    }

    public void setEscalatetoid(Long escalatetoid) {
        this.escalatetoid = escalatetoid;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public Long getRecipientUserID() {
        return recipientUserID;
    }

    public void setRecipientUserID(Long recipientUserID) {
        this.recipientUserID = recipientUserID;
    }

    public ArrayList getRecipientAddress() {
        return recipientAddress;
    }

    public void setRecipientAddress(ArrayList recipientAddress) {
        this.recipientAddress = recipientAddress;
    }

    public boolean getIsDuplicateAddressAllowed() {
        return isDuplicateAddressAllowed;
    }

    public void setIsDuplicateAddressAllowed(boolean isDuplicateAddressAllowed) {
        this.isDuplicateAddressAllowed = isDuplicateAddressAllowed;
    }

    public String getNotificationMessageID() {
        return notificationMessageID;
    }

    public void setNotificationMessageID(String notificationMessageID) {
        this.notificationMessageID = notificationMessageID;
    }

    public Long getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(Long notificationID) {
        this.notificationID = notificationID;
    }

    public void setNotificationDataObject(DataObject notificationDataObject) {
        this.notificationDataObject = notificationDataObject;
    }

    /** "E-Mail" or "SMS" (NotificationContent.NOTIFYMODE). */
    public String getNotifyMode() throws Exception {
        return (String) notificationDataObject.getFirstValue("NotificationContent", "NOTIFYMODE");
    }

    /** The name of the module form's method that gives the recipients' user ids, or null. */
    public String getFormEmailProperty() throws Exception {
        return (String) notificationDataObject.getFirstValue("NotificationContent", "FORMEMAILPROPERTY");
    }

    /** The user ids of the type's NotificationRecipients. */
    public ArrayList getEmailUsersFromDB() throws Exception {
        ArrayList userIds = new ArrayList();
        for (Iterator<Row> it = notificationDataObject.getRows("NotificationRecipients"); it.hasNext(); ) {
            userIds.add(it.next().getLong("USERID"));
        }
        return userIds;
    }

    /** The subject with its variables filled from the form's entity rows. */
    public String getComposedTitle(SDPBaseForm form) throws Exception {
        return compose(form)[0];
    }

    /** The content with its variables filled from the form's entity rows. */
    public String getComposedDescription(SDPBaseForm form) throws Exception {
        return compose(form)[1];
    }

    /** The template filled by NotifyUtil.getNotificationcontent; as it is when it has no variables. */
    private String[] compose(SDPBaseForm form) throws Exception {
        if (composed == null) {
            if (form.getDataObject() != null) {
                composed = NotifyUtil.getInstance().getNotificationcontent(notificationtype, form.getDataObject());
            }
            if (composed == null) {
                composed = new String[]{subject, content};
            }
        }
        return composed;
    }

    /** Each send is recorded in NotificationEntry and Module_Notification. */
    public boolean isNotificationEntryEnabled() {
        return true;
    }

    /** The module entity the notification was sent for: the form's module id. */
    public Long getModuleID(SDPBaseForm form) {
        return form.getModuleID();
    }

    /** The table that links module entities to their notifications: table, module-id column, notification-id column. */
    public String[] getModule_NotificationTableDetails() {
        return new String[]{"Module_Notification", "MODULEID", "NOTIFICATIONID"};
    }
}
