/*
 * Sends configured notifications for a form and records them, and fills notification templates
 * with values from a data object. Each notification type is loaded from its NotificationContent
 * configuration into a NotificationContentForm. Its recipients are resolved from a form method or
 * from the database and turned into addresses, and the message is sent by e-mail or SMS through
 * NotificationFactory. When entry recording is enabled, sent notifications are written to the
 * notification table and linked to their module record. triggerNotification hands this work to a
 * one-time job when the scheduler runs, and getNotificationcontent substitutes $variables in a
 * template's subject and description.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Shared through getInstance, which may return a subclass registered under "NOTIFY_UTIL".
 * Subclasses can replace the form factory and the disabled check.
 */
public class NotifyUtil {
	
	private static Logger logger = Logger.getLogger(NotifyUtil.class.getName());
	
	/**
	 * Set once by getInstance and then reused for every later call.
	 */
	private static NotifyUtil notifyUtil = null;
	
	public static synchronized NotifyUtil getInstance() throws Exception
	{
		if(notifyUtil == null)
        {
        	// The result is discarded, so this call runs only for the setup
        	// ServiceDeskUtil.getInstance performs before the registry lookup below.
        	ServiceDeskUtil.getInstance();
			// A registered implementation takes precedence, and the plain class is created only
			// when none is registered. Because the method is synchronized, two threads can't each
			// create an instance.
			notifyUtil = (NotifyUtil) ServiceDeskUtil.getUtilClassInstance("NOTIFY_UTIL", null);
            if (notifyUtil == null)
            {
            	notifyUtil = new NotifyUtil();
            }
        }
        return notifyUtil;
	}
		
	
	/**
	* To check if the notifications are disabled 
	**/
	public boolean checkNotificationDisabled(NotificationContentForm notifyForm,SDPBaseForm form,String notString) throws Exception{
		// The result depends only on the form's enabled flag: a disabled type returns true and is
		// skipped by sendNotification.
		if(!notifyForm.getIsenabled())
		{
			return true;
		}
		return false;
	}
	
	/** 
	 * Send Mail notifications for the notifications to the user
	 * 
	 * @param notTypes -- the notification types to send
	 * 
	 */
	public void sendNotification(SDPBaseForm form , ArrayList notTypes) throws Exception
	{
		try
		{		
			// Each entry is used through toString as a notification type name, so Strings and
			// other objects naming a type both work.
			for(int i=0;i<notTypes.size();i++)
			{
				/*
				  * Get the values from this form elements and replace the values in the title and description
				  * Send the notification to the persons who may be configured
				  * Update the NotificationEntry and the Module_NotificationTable
				 */
				NotificationContentForm notifyForm = this.getNotificationDetailsForm(notTypes.get(i).toString());
				if(checkNotificationDisabled(notifyForm, form, notTypes.get(i).toString()))
				{
					continue;
				}
				
				ArrayList toAddress = getAddressesToNotify(form,notifyForm);
				// A null result means no recipient was resolved, so the type is skipped without
				// sending or recording anything.
				if(toAddress == null)
				{
					continue;
				}
				
				String title = notifyForm.getComposedTitle(form);			
				String desc = notifyForm.getComposedDescription(form);
				String messageID = null;
				Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
				String notifyMode = notifyForm.getNotifyMode();
				StringBuilder commaSepToAddress = new StringBuilder();
				int toAddressSize = toAddress.size();
				// Addresses are joined with a trailing separator, e.g. [a@x, b@y] becomes "a@x,
				// b@y, ".
				for(int j=0 ; j < toAddressSize ; j++){
					commaSepToAddress.append(toAddress.get(j) + ", ");				
				}
				String toAddressString = commaSepToAddress.toString();
				// The mode is compared literally. A mode that is neither value sends nothing, yet
				// still reaches the recording step with a null message ID. A null mode throws, and
				// the catch below then ends the loop for all remaining types.
				if(notifyMode.equals("E-Mail")){
					if(isHTML){	
						messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddressString,title,desc,null,null);	
					}else{
						messageID = NotificationFactory.getInstance().sendMailNotification(toAddressString,title,desc,null);				
					}									
				}
				else if(notifyMode.equals("SMS")){
					// SMS is sent without a module or module ID, and messageID stays null for this
					// mode.
					String module=null;
					Long moduleId= null;
					Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
					NotificationFactory.getInstance().sendSMSNotification(module, moduleId, toAddressString, title, desc, loggedInUserID);
					
				} 
				
				notifyForm.setNotificationMessageID(messageID);
				
				if(notifyForm.isNotificationEntryEnabled())
				{
					// The list can be empty even though it is not null, because
					// getAddressesToNotify drops null and empty addresses after its own emptiness
					// check.
					if(toAddress.size() > 0 )
					{
						// This call must run first: it stores the new notification ID on the form,
						// and populateModule_NotificationTable reads that ID.
						populateNotificationTable(notifyForm,form);
						populateModule_NotificationTable(notifyForm,form);					
					}
				}			
			}//EO For
		}//EO try
		catch(Exception e)
		{
			// Any failure ends processing of every remaining type. It is logged and reported to
			// the caller's form as a warning message instead of being rethrown.
			logger.log(Level.SEVERE, "Error occured while triggering notification");
			e.printStackTrace();
			form.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning","sdp.common.mail.failNote"));
		}
	}
	
	/**
	 * To get the notification form
	 */
	protected NotificationContentForm getNotificationContentForm() throws Exception{
		// Factory hook used by getNotificationDetailsForm, so a subclass can supply its own form
		// subtype.
		return new NotificationContentForm();
	}
	
	/** 
	 * Returns the NotificationContentForm for the notifyId passed
	 * @param Long notifyId 
	 */
	public NotificationContentForm getNotificationDetailsForm(Long notifyId) throws Exception
	{
		Criteria crt = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONCONTENTID"),notifyId,QueryConstants.EQUAL);
		// Resolves the numeric ID to its type name, then reuses the type-based lookup below.
		String notifType = (String)DBUtilities.getInstance().getTheFirstRow("NotificationContent",crt).get("NOTIFICATIONTYPE");
		return getNotificationDetailsForm(notifType);
	}	
	
	
	/** 
	 * Returns the NotificationContentForm for the notification type passed
	 * @param String notifType
	 */
	
	public NotificationContentForm getNotificationDetailsForm(String notifType) throws Exception
	{
		DataObject dob = NotificationFactory.getInstance().getNotificationDetails(notifType);
		NotificationContentForm notifyForm = getNotificationContentForm();
		// Copies the configuration columns into form properties using the table:column to property
		// map from getNotifyContentDBToJForm.
		SDFormUtil.getInstance().updateDOTOForm(dob,notifyForm,getNotifyContentDBToJForm());
		// Address deduplication is switched on only for types in the restricted list.
		notifyForm.setIsDuplicateAddressAllowed(!getDuplicateRestrictedNotifications().contains(notifType));
		
		// The raw configuration is kept on the form alongside the copied properties.
		notifyForm.setNotificationDataObject(dob);
		return notifyForm;
	}
	
	/**
	 * A new list is built on each call. TaskComment_Notification is currently its only entry.
	 */
	private List getDuplicateRestrictedNotifications(){
		List notifyList = new ArrayList();
		notifyList.add("TaskComment_Notification");
		return notifyList;
	}
	
	
	/** 
	 * Populate the notificationEntry Table 
	 */

	private void populateNotificationTable(NotificationContentForm notifyForm,SDPBaseForm formObj) throws Exception
	{
		/*
		 * Set all the properties after the successfull completion of the notification
		 */
		 String messageID = notifyForm.getNotificationMessageID();	
		 String subject = notifyForm.getSubject();
		 String content = notifyForm.getContent();
		 // The ArrayList's toString gives its bracketed form, e.g. "[a@x, b@y]".
		 String toAddress = notifyForm.getRecipientAddress().toString();		 
		 // In sendNotification, the recipient user ID is set only when exactly one user was
		 // resolved. For several users, this call receives whatever recipient the form otherwise
		 // holds.
		 Long notificationID = NotificationFactory.getInstance().populateNotificationTable(notifyForm.getRecipientUserID(), null, subject, content, notifyForm.getNotificationtype(), messageID, toAddress);
 		 notifyForm.setNotificationID(notificationID);
	}
	

	/** 
	 * Populate the module_notificationEntry Table 
	 */

	private void populateModule_NotificationTable(NotificationContentForm notifyForm,SDPBaseForm formObj) throws Exception
	{				
		Long moduleID = notifyForm.getModuleID(formObj);
		// The array is read positionally: [0] is the link table name, [1] the module ID column and
		// [2] the notification ID column.
		String[] moduleNotifTableDetails = notifyForm.getModule_NotificationTableDetails();
		DataObject dob = ResourcesUtil.getInstance().constructDataObject();		
		Row row = new Row(moduleNotifTableDetails[0]);
		row.set(moduleNotifTableDetails[1],moduleID);
		row.set(moduleNotifTableDetails[2],notifyForm.getNotificationID());		
		// Exactly one row is added, linking the module record to the notification recorded by
		// populateNotificationTable.
		dob.addRow(row);
		ResourcesUtil.getInstance().add(dob);
	}

	/** 
	 * Return a list of email addresses the notification needs to be send
	 * @return ArrayList
	 * 
	 */ 
	private ArrayList getAddressesToNotify(ActionForm form, NotificationContentForm notifyForm) throws Exception
	{
		List userids = null;
		
		// When a form method is configured, recipients come from calling it on the form. Otherwise
		// they come from the database. A method result that is neither a Long nor an ArrayList
		// leaves userids null, so the method returns null.
		String formMethod = notifyForm.getFormEmailProperty();		
		if (formMethod != null)
		{
			Object value =  SDFormUtil.getInstance().getFormMethodReturnValue(formMethod, form);
			if(value != null)
			{
				if(value instanceof Long)
				{
					userids = new ArrayList();
					userids.add(value);
				}
				else if(value instanceof ArrayList)
				{
					// The returned list is used as is, so the removal below works on this same
					// list object.
					userids = (ArrayList) value;
				}
			}
		}		
		else
		{
			userids = notifyForm.getEmailUsersFromDB();
		}	
		
		if(userids == null){
			return null;
		}		
		if(ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled()){
			Long userID=ServiceDeskUtil.getInstance().getUserId();
			// userID is declared as Long, so List.remove(Object) is chosen rather than removal by
			// index. Only the first equal element is removed, which keeps the acting user from
			// notifying themselves.
			userids.remove(userID);
		}
		
		if(userids.isEmpty())
		{
			return null;
		}
		else if (userids.size() == 1)
		{
			// A recipient user ID is stored only when there is a single user, because the entry
			// table takes one user.
			notifyForm.setRecipientUserID((Long)userids.get(0));
		}		
		
       ArrayList toAddresses = new ArrayList();
		for(int i=0;i<userids.size();i++){
           String tempAddr = NotificationFactory.getInstance().getNotifyToAddress((Long) userids.get(i), notifyForm.getNotifyMode());
           // With duplicates restricted, users 5 and 7 who both resolve to "a@x" give one entry.
           // With duplicates allowed, both are kept.
           if(notifyForm.getIsDuplicateAddressAllowed() || tempAddr == null || !toAddresses.contains(tempAddr))   {
        	   // Null and empty addresses are dropped whatever the duplicate rule says.
        	   if(tempAddr != null && !"".equals(tempAddr) ){
        		   toAddresses.add(tempAddr);
        	   }
           }
		}

        // Stored for populateNotificationTable, which records these addresses as text.
        notifyForm.setRecipientAddress(toAddresses);
		return toAddresses;
	}
	
	/**
	 * Send Mail notifications for the notifications to the user
	 * To send seperate Notification to users
	 * 
	 * @param notTypes -- the notification types to send
	 * 
	 */
	public void sendSeperateEmailNotification(SDPBaseForm form , ArrayList notTypes) throws Exception
	{
		try
		{		
			for(int i=0;i<notTypes.size();i++)
			{
				/*
				  * Get the values from this form elements and replace the values in the title and description
				  * Send the notification to each of the persons who may be configured
				  * Update the NotificationEntry
				 */
				NotificationContentForm notifyForm = this.getNotificationDetailsForm(notTypes.get(i).toString());
				// The enabled flag is read directly here, so an overridden
				// checkNotificationDisabled has no effect on this path.
				if(!notifyForm.getIsenabled())
				{
					continue;
				}
				
				ArrayList userIds = null;
                // Unlike sendNotification, the acting user is not removed and addresses are not
                // deduplicated.
                userIds = getUsersToNotify(form,notifyForm);
				if(userIds == null)
				{
					continue;
				}
				
				Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
				String notifyMode = notifyForm.getNotifyMode();
				for(int j=0;j<userIds.size();j++)
				{
					String messageID = null;
					ArrayList toAddresses = new ArrayList();
					// Only e-mail is handled here, so other modes send nothing for any user.
					if(notifyMode.equals("E-Mail")){
						// Title and description are composed again for each user so that each
						// message can carry that user's name in place of the Username variable.
						String title = notifyForm.getComposedTitle(form);			
						String desc = notifyForm.getComposedDescription(form);
						desc=StringUtil.getInstance().replaceNotificationVariable(desc,ServiceDeskUtil.getInstance().getUserName((Long) userIds.get(j)),"Username");
						String address = NotificationFactory.getInstance().getNotifyToAddress((Long) userIds.get(j), "E-Mail");
						if(address != null && !address.equals("")){						
							try
							{
								if(isHTML)
								{	
									messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(address,title,desc,null,null);
                                    // The address is added only after the send returns. A send
                                    // that throws therefore leaves both the list and messageID
                                    // empty.
                                    toAddresses.add(address);
								}else{
									messageID = NotificationFactory.getInstance().sendMailNotification(address,title,desc,null);
									toAddresses.add(address);
								}									
							}catch(Exception e)
							{
							}
							notifyForm.setRecipientUserID((Long) userIds.get(j));
							
							notifyForm.setRecipientAddress(toAddresses);
							
							notifyForm.setNotificationMessageID(messageID);
							
							if(notifyForm.isNotificationEntryEnabled())
							{
								// The entry is recorded only when a send returned a message ID, so
								// failed sends leave no entry.
								if(toAddresses.size() > 0 && messageID!=null)
								{
									populateNotificationTable(notifyForm,form);
								}
							}
						}
					}
				}
			}//EO For
		}//EO try
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error occured while triggering notification");
			e.printStackTrace();
			form.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning","sdp.common.mail.failNote"));
		}
	}

	/** 
	 * Return a list of user ids to notify
	 * @return ArrayList
	 * 
	 */ 
	private ArrayList getUsersToNotify(ActionForm form, NotificationContentForm notifyForm) throws Exception
	{
		ArrayList userids = null;
		
		String formMethod = notifyForm.getFormEmailProperty();		
		if (formMethod != null)
		{
			Object value =  SDFormUtil.getInstance().getFormMethodReturnValue(formMethod, form);
			if(value != null)
			{
				if(value instanceof Long)
				{
					userids = new ArrayList();
					if(!userids.contains(value)) {
						userids.add(value);
					}
				}
				else if(value instanceof ArrayList)
				{
					// The list is returned as received, with no copying or filtering.
					userids = (ArrayList) value;
				}
			}
		}		
		else
		{
			userids = notifyForm.getEmailUsersFromDB();
		}	
	return userids;
	}
	
	/**
	 * Keys take the form "Table:COLUMN" and values are form property names. updateDOTOForm uses
	 * them to move configuration columns onto the form.
	 */
	private Hashtable getNotifyContentDBToJForm() throws Exception{
    	Hashtable dbToJForm = new Hashtable();
    	dbToJForm.put("NotificationContent:NOTIFICATIONTYPE","Notificationtype");
    	dbToJForm.put("NotificationContent:SUBJECT","Subject");
    	dbToJForm.put("NotificationContent:CONTENT","Content");
    	dbToJForm.put("NotificationContent:ISENABLED","Isenabled");
    	dbToJForm.put("NotificationContent:ESCALATETOID","Escalatetoid");
    	dbToJForm.put("NotificationContent:MODULE","Module");
    	dbToJForm.put("NotificationContent:DISPLAYNAME","Displayname");
    	return dbToJForm;
    }
	
	/**
	 * With the scheduler running, the work is queued as a one-time job. For module "Task" the job
	 * JSON gets NOTIFY_FROM "TaskUtil", and the form is stored under "TASKFORM". Otherwise the
	 * notification is sent synchronously on the caller's thread. Any exception is printed and
	 * swallowed.
	 */
	public void triggerNotification(SDPBaseForm form, String module, ArrayList notificationType, JobExecutorEnum notifyJob, Long entityId){
        try{
			if(JobScheduler.isJobSchedulerRunning())
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ENTITY_NAME", module);
				jsonObject.put("ENTITY_ID", entityId);
				jsonObject.put("NOTIFY_FROM", module+"Util");
				jsonObject.put("NOTIFY_TYPES", notificationType);
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				jobInputObjectStore.addObject(module.toUpperCase()+"FORM", form);
				JobInput jobInput=new JobInput(jsonObject);
				JobQueue.addOneTimeJobToQueue(jobInput,jobInputObjectStore, notifyJob);
			}
			else
			{
				sendNotification(form, notificationType);
			}
        }
		catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	public String[] getNotificationcontent( String templateName, DataObject dObj) throws Exception
	   {
		DataObject availableTemplates = null;
		DataObject dObject = null;
		String subject=null;
		String description=null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		// The left join brings in each content row's template variable rows, each naming a
		// variable and its source table and column.
		Join join=new Join("NotificationContent","NotificationTemplate",new String[] {"NOTIFICATIONCONTENTID"},new String[] {"NOTIFICATIONCONTENTID"},QueryConstants.LEFT_JOIN);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		
		sql.addSelectColumn(Column.getColumn("NotificationTemplate", "*"));
		Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),templateName, QueryConstants.EQUAL, false);
		// Only enabled content rows are matched, so a disabled template yields null.
		cri = cri.and(Column.getColumn("NotificationContent", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
		sql.setCriteria(cri);				
		availableTemplates = DataAccessUtil.getInstance().get(sql);							
		if(availableTemplates.containsTable("NotificationTemplate"))
		
		{									
			SortedMap<String, String> templateVariables = new TreeMap<String, String>(Collections.reverseOrder());// Sorted in reverse order to avoid subnames variable to be affected if there is a variable as $SO and $SO_APPROVALLEVEL			
			Row row = null;
			for(Iterator it = availableTemplates.getRows("NotificationTemplate"); it.hasNext();){								
				row = (Row) it.next();				
				// Each value has the form "table:column:isDate", e.g. "T:C:false". It is split
				// apart again in the substitution loop.
				templateVariables.put((String) row.get("VARIABLENAME"), row.get("TABLENAME")+":"+row.get("COLUMNNAME")+":"+row.get("ISDATECOLUMN"));				
		}				
			String additionalTableName = null;			
			// Contract and purchase order or purchase request templates also expose their custom
			// field columns as variables.
			if("Contract_Notification".equals(templateName)){
				additionalTableName = "Contract_Fields";
			}else if ("Purchase_Notification".equals(templateName) || "POPendingApprovalNotification".equals(templateName) || "POApprovedNotification".equals(templateName) || "PORejectedNotification".equals(templateName) || "POCanceledNotification".equals(templateName) || "PORejectedNotificationForSRT".equals(templateName) || "POPartiallyReceivedNotificationForSRT".equals(templateName) || "POReceivedNotificationForSRT".equals(templateName) || "POCanceledNotificationForSRT".equals(templateName)) {
				additionalTableName = "PurchaseOrder_Fields";					
			}else if ("PROpenNotification".equals(templateName) || "PRPendingApprovalNotification".equals(templateName) || "PRApprovedNotification".equals(templateName) || "PRRejectedNotification".equals(templateName) || "PRCloseNotification".equals(templateName) || "PRCancelNotification".equals(templateName) || "PRReceivedNotification".equals(templateName) || "PRPartiallyReceivedNotification".equals(templateName) || "PROverdueNotification".equals(templateName)) {
				additionalTableName = "PurchaseRequest_Fields";					
			}
			
			if(additionalTableName != null){				
				dObject = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),additionalTableName,QueryConstants.EQUAL, false));
				// Purchase request aliases are listed under PurchaseRequest_Fields, but their
				// values are read from the udf_fields table in dObj.
				if("PurchaseRequest_Fields".equals(additionalTableName)){
					additionalTableName = "udf_fields";
				}
				if(dObject.containsTable("ColumnAliases")){
					Row tempRow = null;
					String columnName=null;	
					String dollarVariable="$";
					for(Iterator ad = dObject.getRows("ColumnAliases"); ad.hasNext();){						
						tempRow = (Row) ad.next();					
						columnName = (String) tempRow.get("COLUMNNAME");						
						// Only columns whose names contain UDF_DATE are flagged as dates and
						// formatted later.
						if(columnName.indexOf("UDF_DATE")<0){								
							templateVariables.put(dollarVariable+columnName, additionalTableName+":"+columnName+":false");														
						}else{
							templateVariables.put(dollarVariable+columnName, additionalTableName+":"+columnName+":true");		
						}
					}
				
				}
			}
			if (availableTemplates.containsTable("NotificationContent")) {
				// Subject and description come from the first matched content row, and all
				// substitutions are applied to these two strings.
				subject = (String) availableTemplates.getFirstValue("NotificationContent", "SUBJECT");
				description = (String) availableTemplates.getFirstValue("NotificationContent", "CONTENT");				
				for (Iterator it1 = templateVariables.keySet().iterator(); it1.hasNext();) {										
					String templateVariable = (String) it1.next();
					String tableDetails[] = templateVariables.get(templateVariable).split(":");
					String tableName = tableDetails[0];										
					String columnName =  tableDetails[1];
					String isDateColumn = tableDetails[2];
					// Variables whose table is absent from dObj are blanked out in the branch
					// below instead of being filled.
					if(dObj.containsTable(tableName)){	
						Object templateValue = null;
						Object subjectTempValue = null;
						if(dObj.size(tableName) == 1){							
							templateValue = dObj.getFirstValue(tableName,columnName);
							if(templateValue != null){
								// ItemName variables keep a raw copy for the subject and an
								// HTML-encoded copy for the description.
								if(templateVariable.indexOf("ItemName")>=0){
									subjectTempValue= String.valueOf(templateValue);
									templateValue = IAMEncoder.encodeHTML(String.valueOf(templateValue));
								}else{
									templateValue =String.valueOf(templateValue);
								}
								
							}						
						}								
						else{
							Row tempRow = null;
							// Values from several rows are joined with "<br>", e.g. rows "A" and
							// "B" give "A<br>B". A missing column value is concatenated as the
							// text "null".
							for(Iterator its = dObj.getRows(tableName); its.hasNext();){																										
								tempRow = (Row) its.next();
								if (templateValue != null) {
									if(templateVariable.indexOf("ItemName")>=0){
										subjectTempValue =subjectTempValue+ "<br>" +tempRow.get(columnName);
										templateValue = templateValue + "<br>" + IAMEncoder.encodeHTML((String)tempRow.get(columnName));	
									}else{
										templateValue = templateValue + "<br>" + tempRow.get(columnName);	
									}
								}
								else
								  {
									if(templateVariable.indexOf("ItemName")>=0){
										subjectTempValue =tempRow.get(columnName);
									   templateValue = IAMEncoder.encodeHTML(String.valueOf(tempRow.get(columnName)));
									}else{
										templateValue =String.valueOf(tempRow.get(columnName));
									}

									}
								}
						}
						if(templateValue==null){
							// The "-" placeholder stands in for a value that could not be found.
							templateValue="-";					
						}			
						// The first character of the key is replaced with "$" to form the text
						// searched for in the template.
						templateVariable  = "$"+templateVariable.substring(1,templateVariable.length());
						// Date columns hold epoch milliseconds. A positive value is formatted for
						// the current user, and a value of zero or less (or a row without one)
						// becomes "-"; the values of several rows are formatted each and joined
						// again. The "-" check keeps the Long parse from running on the
						// missing-value placeholder.
						if("true".equals(isDateColumn) && ! "-".equals(templateValue)){
								String dates = null;
								for(String dateValue : templateValue.toString().split("<br>")){
									Long dateLongValue = "null".equals(dateValue) ? 0L : new Long(dateValue);
									if(dateLongValue> 0){
										dateValue = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), dateLongValue, "N/A");
									}else{
										dateValue = "-";
									}
									dates = (dates == null) ? dateValue : dates + "<br>" + dateValue;
								}
								templateValue = dates;
						}else if(templateVariable.indexOf("RequestedItems")>=0){
							// RequestedItems is filled with an HTML table built from every
							// requested_items row, not with a single column value.
							templateValue = getRequestedItemsDetail(dObj);
                		}				
						try{	
							if(templateVariable.indexOf("ItemName")>=0){
								subject = subject.replace(templateVariable, (String)subjectTempValue);
							
							}else{
								subject = subject.replace(templateVariable, templateValue.toString());
							}
							if(templateVariable.indexOf("RequestedItems")>=0 || templateVariable.indexOf("ItemName")>=0){
								// These two variables already hold HTML: the item table, or item
								// names encoded above. Encoding them again would escape their
								// markup. All other values are encoded here.
								description = description.replace(templateVariable, templateValue.toString());
							}else{
								description = description.replace(templateVariable, IAMEncoder.encodeHTML(templateValue.toString()));
							}
							
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					else{
						logger.log(Level.INFO, "TEMPLATE VARIABLE VALUE NOT FOUND !!!");
						try
						   {
							// replaceAll treats its first argument as a regular expression, where
							// "$" is an anchor, so the dollar sign is escaped to match it
							// literally.
							templateVariable  = "\\$"+templateVariable.substring(1,templateVariable.length());
								subject = subject.replaceAll(templateVariable, "");
								description = description.replaceAll(templateVariable, "");
						   }
						   catch(Exception e)
						   {
							e.printStackTrace();
						   }
						continue;
						
					}
					
				}
				
			}
		}
		
		// Null is returned when the NotificationTemplate table is absent from the query result,
		// since subject and description are then never read.
		if(subject != null && description != null){
			return new String[]{subject, description};
		}
		return null;
	}
	
	/**
	 * Each requested item becomes one table row, with item name and description HTML-encoded and a
	 * missing description shown as "-". Total is quantity times estimated cost, e.g. 2.0 × 15.5
	 * gives 31.0. Without a requested_items table the result is an empty string.
	 */
	private String getRequestedItemsDetail(DataObject dObj) throws Exception {    	
    	StringBuffer buffer = new StringBuffer();
		if(dObj.containsTable("requested_items")){
			buffer.append("<table style='background-color: #E8E8E8;' cellspacing='1' width='100%'><tbody><tr style='height:30px;'><th width='25%'><nobr>Item Name</nobr></th><th width='30%'><nobr>Description</nobr></th><th align='center' width='10%'><nobr>Quantity</nobr></th><th align='center' width='10%'><nobr>Received</nobr></th><th align='right' width='15%'><nobr>Estimated cost&nbsp;</nobr></th><th align='right' width='10%'><nobr>Total&nbsp;</nobr></th></tr>");    		
			Row rowObj=null;
			for(Iterator it = dObj.getRows("requested_items"); it.hasNext();){
				rowObj = (Row)it.next();
				buffer.append("<tr style='padding-left: 3px;height: 32px;background-color: #FFF;'><td align='center'>"+XSSEncoder.getInstance().encodeHTML((String)rowObj.get("ITEMNAME"))+"</td>");
				buffer.append("<td align='center'>"+(rowObj.get("DESCRIPTION")==null?"-":XSSEncoder.getInstance().encodeHTML((String)rowObj.get("DESCRIPTION")))+"</td>");
				buffer.append("<td align='center'>"+rowObj.get("QUANTITY")+"</td>");
				buffer.append("<td align='center'>"+rowObj.get("RECEIVED")+"</td>");
				buffer.append("<td align='right'>"+(rowObj.get("ESTIMATED_COST"))+"</td>");
				buffer.append("<td align='right'>"+(((Double)rowObj.get("QUANTITY")).doubleValue()*((Double)rowObj.get("ESTIMATED_COST")).doubleValue())+"</td></tr>");
			}
			buffer.append("</table>");
		}
    	return buffer.toString();
    }
	
}
