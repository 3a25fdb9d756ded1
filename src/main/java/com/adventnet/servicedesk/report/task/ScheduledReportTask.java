/*
 * Runs report jobs for the task engine: either a one-off export whose parameters arrive as the
 * task's user object, or a stored schedule looked up by SCHEDULE_ID, and delivers the output by
 * mail, downloadable link or files in a folder. executeTask first waits for any API report
 * migration to finish, then takes a global running flag on ReportUtil so that one run proceeds at
 * a time. Each report is built by generateReport, which picks a generator by report type and
 * leaves the title, row count, complexity level and row limit in instance fields. executeTask
 * reads those fields right after each call for the empty-report check and getReportStabilityNote,
 * while writeReport and sendFailureMailNotification handle file output and failure mails.
 */
package com.adventnet.servicedesk.report.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.action.ReportRequestHandler;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.CIHistoryReportUtil;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.generate.APIMatrixReportGenerator;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.migrate.APIReportMigratorUtil;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.ReportUtilities;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;

public class ScheduledReportTask implements Task { 
	
	/**
	 * Title of the report currently being handled. generateReport sets it, executeTask later
	 * replaces it with a translated, file-name-safe form or a zip name, and
	 * sendFailureMailNotification puts it into the failure mail.
	 */
	private String reportTitle = "NA";
	/**
	 * Module of the last report passed to generateReport; it decides whether the API generators
	 * support the report.
	 */
	private Long moduleId = 0l;
    static Logger logger = Logger.getLogger(ScheduledReportTask.class.getName());
    /**
     * Figures that the generators left in the per-user report properties during the latest
     * generateReport call. executeTask and getReportStabilityNote must read them before the next
     * generateReport call overwrites them.
     */
    private Integer reportRowCount = null, reportLevel = null;
    /**
     * Row limit that goes with reportRowCount; getReportStabilityNote compares the two to see
     * whether the output stopped at the limit.
     */
    private Long reportRowLimit = null;
    /**
     * Kept per instance: once a run sees that no migration is running, later runs on this instance
     * skip the polling loop altogether.
     */
    private boolean isMigrationCompleted = false;
    /**
     * Reset at the start of every executeTask and set to true only by generateReport, so after a
     * schedule loop it is true if any report in that run went over the export row cap.
     */
    private boolean isOverLimitReport = false;
    
    
    /**
     * Looks up the login name for the user and loads that user's technician credentials, so that
     * report generation runs with the owner's permissions. String.valueOf turns a null login name
     * into the text "null" before the load call.
     */
    public void loadcredential(Long userId) throws Exception{
    	String loginName = String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(userId));
    	ServiceDeskUtil.getInstance().loadTechCredentials(userId, loginName);
    }

    /**
     * Entry point called by the task engine. It blocks until migration is over and the global flag
     * is free, then runs exactly one export or schedule and releases the flag.
     */
    public void executeTask(TaskContext context) {

    	boolean isFlagTaken = false;
    	isOverLimitReport = false;
    	try {
    	
	    	if(!isMigrationCompleted) {
	    		// Polls every 5 seconds with no upper bound; an interrupt during the sleep lands
	    		// in the outer catch and ends the run without a report.
	    		while (true) {
			        if (!APIReportMigratorUtil.getInstance().getMigrationRunningStatus()) {
			        	isMigrationCompleted = true;
			            break;
			        }
			        logger.log(Level.INFO,"API Report Migration is running.. Hence this Schedule report is waiting...");
		            Thread.sleep(5000);       
			    }	    	
	    	}
	    	// Only one report run at a time: the global flag is tested and set under one lock before
	    	// work starts and cleared on every exit of the run that set it. Waiting runs poll it
	    	// every 5 seconds with no upper bound.
	    	while (true) {
	    		synchronized (ReportUtil.class) {
	    			isFlagTaken = !ReportUtil.getInstance().getScheduleReportRunningStatus();
	    			if (isFlagTaken) ReportUtil.getInstance().setScheduleReportRunningStatus(true);
	    		}
	            if (isFlagTaken) {
	            	// A non-null user object marks an on-demand export to the requesting user's
	            	// own mail address. A null one means the run belongs to a stored schedule
	            	// described by the task input DataObject.
	            	HashMap<String, Object> exportParams = (HashMap) context.getUserObject();
	            	if (exportParams != null) {
		        		logger.log(Level.INFO,"Executing Scheduled Report Export in thread : {0}", Thread.currentThread().getName());
		            	// userId and reportId go through toString before parsing, so both numbers
		            	// and numeric strings are accepted; a missing key throws and ends the run
		            	// in the outer catch.
		            	long userId = Long.parseLong(exportParams.get("userId").toString());
		            	long reportId = Long.parseLong(exportParams.get("reportId").toString());
		            	String reportFormat = (String) exportParams.get("reportFormatType");
		            	
		            	// The user and helpdesk thread locals have to be set before credentials
		            	// load and the report is generated; the outer finally clears them again.
		            	MDHThreadLocal.setUserId(userId);
		            	MDHThreadLocal.setHelpdeskId((Long) exportParams.get("helpDeskId"));

		            	// A credential failure is only logged, and generation still goes ahead
		            	// under whatever context is already loaded.
		            	try {
		            		loadcredential(userId);
		            	}
		            	catch (Exception e) {
		            		logger.log(Level.INFO,"Exception while loading credentials in scheduled reports export\n"+e.getMessage());
						}
				        // The bundle uses the requesting user's locale, so note texts and error
				        // texts come out in that user's language.
				        SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
				        
		            	try {
		        			// No account or site is passed, so on the MSP non-API path
		        			// generateReport falls back to account 0 and a null site.
		        			ByteArrayOutputStream byteArrayOutputStream = generateReport(reportId, userId, reportFormat, null, null);
		        			String mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
		        			// With no mail address on record, the report is generated but nothing
		        			// is sent and no failure mail goes out either.
		        			if(mailId != null && !"".equals(mailId)){
		        				NotificationFactory nf = NotificationFactory.getInstance();
		        				// The stored title is passed through the resource bundle in case
		        				// it is a message key; when the lookup throws, the raw title is
		        				// kept and logged.
		        				reportTitle = ReportDataUtil.getInstance().getReports().get(reportId).getString("REPORT_TITLE");
			        			try {
			        				reportTitle = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId)).getString(reportTitle);
			        			} catch(Exception ex) {
		            				logger.log(Level.INFO, "reportTitle ===>> "+reportTitle);
			        			}
			        			// The title becomes the attachment name, so special characters and
			        			// path-traversal sequences are stripped from it first.
			        			reportTitle = StringUtil.getInstance().replaceSpecialCharactersInFileName(reportTitle);
			                    reportTitle = SecurityUtil.getInstance().removeDirectoryTraversalChars(reportTitle);
			                    // The stability note relies on the row figures that generateReport
			                    // stored just above; it is empty unless the output hit its row
			                    // limit.
			                    StringBuilder message = new StringBuilder(getReportStabilityNote(userId));
								message.append("\n\n"+bnd.getString("sdp.common.notes")).append(" : ").append(bnd.getString("reports.permalink.mail.info")).append("\n");
			        			String subject = reportTitle;
								// isFileProtectionRequired returns a String, so protection applies
								// only when it is exactly "true". In that case the report is
								// zipped with the user's password, and a null password means no
								// mail at all.
								if(ReportUtil.getInstance().isFileProtectionRequired().equals("true")) {
									message.append("\n\n")
									.append(bnd.getString("sdp.reports.mail.privacy.message"));
									String emailPassword = ReportUtil.getInstance().getPasswordForUserId(userId);
									if(emailPassword != null) {
										try {
											byteArrayOutputStream = ReportUtil.getInstance().zipTheStream(byteArrayOutputStream, emailPassword, reportFormat);
											logger.log(Level.INFO,"mail send for password protected zip file");
											// The protected export always goes out as a
											// downloadable link to a single zip named after the
											// report title.
											ReportUtilities.getInstance().sendDownloadableLinkMail("zip", userId, true, mailId, null, null, message.toString(), subject.toString(), nf, new ArrayList<String>(Arrays.asList(reportTitle)), new ArrayList<ByteArrayOutputStream>(Arrays.asList(byteArrayOutputStream)));
											
										}catch(Exception e) {
											logger.log(Level.INFO,"Exception while trying to zip report file for userID "+userId);
											e.printStackTrace();
										}
									}else {
										logger.log(Level.INFO,"password obtained for userID "+userId+" is null");
									}	
								}else {
									// Without protection, the report is sent as a downloadable
									// link whose file type is the requested format in lower case.
									ReportUtilities.getInstance().sendDownloadableLinkMail(reportFormat.toLowerCase(), userId, true, mailId, null, null, message.toString(), subject.toString(), nf, new ArrayList<String>(Arrays.asList(reportTitle)), new ArrayList<ByteArrayOutputStream>(Arrays.asList(byteArrayOutputStream)));
								}
		        			}
		            	} catch (Exception e) {
		            		// On any failure the user gets a localized failure subject and message
		            		// with the exception text appended; if the bundle lookup itself fails,
		            		// English fallbacks are used instead.
		            		String mailSubject = null, mailMessage = null;
	        				try {
								mailSubject = bnd.getString("reports.schedule.report.export.error.subject");
								mailMessage = "\n"+bnd.getString("reports.schedule.report.export.error.message")+"\n\n"+e.getMessage(); 
	        				} catch(Exception ex) {
	        					mailSubject = "Unable to export report";
	        					mailMessage = "\nReport export failed with the given error message: \n\n"+e.getMessage(); 
	        					ex.printStackTrace();
	        				}
	        				String logMessage = "\nReport Id  :  " + reportId;
		        			// sendFailureMailNotification also writes a system log entry and wraps
		        			// its own failures in a RuntimeException, which the outer catch
		        			// handles.
		        			sendFailureMailNotification(userId, "exported", "Scheduled Report Export", mailSubject, mailMessage, e.getMessage(), logMessage);
		        			e.printStackTrace();
		            	}
		            } 
	            	else {
	                	// Boolean.valueOf returns true only for the text "true" in any case, so a
	                	// missing or other value leaves schedules enabled. The early return still
	                	// runs the outer finally, which clears the flag because isFlagTaken is
	                	// true.
	                	Boolean isDisableAll = Boolean.valueOf(ReportDataUtil.getInstance().getReportConfigParamValue("Scheduled_Reports", "Disable_All"));		
	                	if (isDisableAll){
	                		logger.log(Level.INFO, "Schedule Report :: All Scheduled Report are Disabled, {0} schedule not generated", Thread.currentThread().getName());          		
	                		return;
                		}
                	
		        		logger.log(Level.INFO,"Schedule Report :: Executing Schedule Report in thread : {0}", Thread.currentThread().getName());
		
		            	DataObject taskDO = context.getTaskInputDO();
		                Long taskID = null;
		                
		            	if (taskDO.containsTable("Task_Input")) {
		                    // SCHEDULE_ID is cast to a primitive long, so the Task_Input row must
		                    // carry a non-null value.
		                    final long scheduleID = (long) taskDO.getFirstValue("Task_Input", "SCHEDULE_ID");
		                    Long reportId = null;
		                    Long userId = null;
		                    Long accountId = null;
		                    Long siteId = null;
		                    String scheduleLocation = null;
		                    String mailIds = null;
		                    String ccMailIds = null;
		                    String bccMailIds = null;
		                    String reportFormat = null;
		                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		                    StringBuilder subject = null;
		                    StringBuilder message = null;
		                    Long helpdeskId = null;
		                    String productName =  ServiceDeskUtil.getInstance().getProductName();
		                    // The support address is chosen by an exact match on the full product
		                    // name, with the first value as the default. It is used only in the
		                    // critical HTML mail below.
		                    String supportMailId = "helpdesk-team@vendor.example";
		                    String isFileProtectionReq = "";
		                    Boolean isDownloadableLink = null;
		                    DataObject dObject = getReportTaskDetails(scheduleID);
		                    
		                    if (dObject.containsTable("ReportScheduleTask")) {
		                        
		                        if (productName.equals("AdventNet CalvoDex AssetExplorer")) {
		                        	supportMailId = "inventory-team@vendor.example";
		                        }
		                        else if (productName.equals("AdventNet CalvoDex ServiceDesk Plus - MSP")) {
		                        	supportMailId = "provider-team@vendor.example";
		                        }
		                        else if (productName.equals("AdventNet CalvoDex FacilitiesDesk Plus")) {
		                            supportMailId = "building-team@vendor.example";
		                        }
		                        else if (productName.equals("AdventNet CalvoDex SupportCenter Plus")) {
		                            supportMailId = "customer-team@vendor.example";
		                        }
		                        
		                        
							   
		                        // Builds that are not rebranded drop the common name prefix, so
		                        // the log below shows the short product name.
		                        if(!RebrandUtil.getInstance().isRebrand()) 
		                        	productName = productName.split("AdventNet CalvoDex ")[1];
		                        
		                        logger.log(Level.FINE, "Schedule Report :: Product Name = {0}, Support Mail Id = {0}", new Object[] {productName, supportMailId});
		                        // Only the critical-mail branch below reads this buffer, through
		                        // its size and text.
		                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		                        // reportTitles and generatedReports are appended together, so
		                        // index i in one always pairs with index i in the other. The mail
		                        // senders, zippers and file writer below all depend on that
		                        // pairing.
		                        RowMap<String, Object> reportMap = new RowMap<>();
		                        ArrayList <String> reportTitles = new ArrayList<>();
		                        ArrayList<ByteArrayOutputStream> generatedReports = new ArrayList<>();
		                        try {
		                            Iterator it = dObject.getRows("ReportScheduleTask");
		                            // Only the first ReportScheduleTask row returned for the
		                            // schedule is used; it supplies the owner, recipients, format
		                            // and mail text for every report in the schedule.
		                            if (it.hasNext()) {
		                                Row userRow = (Row) it.next();
		
		                                helpdeskId = (Long)userRow.get("HELPDESKID");
		                                userId = (Long) userRow.get("OWNERID");
		                                taskID = userRow.getLong("TASKID");
						                // Helpdesk details load before the user and helpdesk ids
						                // are set, so that lookups made with the owner's identity
						                // resolve inside the right helpdesk.
						                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);					                				                
						                MDHThreadLocal.setUserId(userId);
						                MDHThreadLocal.setHelpdeskId(helpdeskId);
		                                SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
		                                scheduleLocation=userRow.get("SCHEDULELOCATION") != null ? userRow.get("SCHEDULELOCATION").toString() : null;
		                                mailIds = userRow.get("MAILID") != null ? userRow.get("MAILID").toString() : null;
		                                ccMailIds = userRow.get("CC_MAILID") != null ? userRow.get("CC_MAILID").toString() : null;
		                                bccMailIds = userRow.get("BCC_MAILID") != null ? userRow.get("BCC_MAILID").toString() : null;
		                                isFileProtectionReq = ReportUtil.getInstance().isFileProtectionRequired();
		                                // REPORT_TYPE is read without a null check; every other
		                                // delivery field may be null, and null is treated as not
		                                // configured.
		                                reportFormat = userRow.get("REPORT_TYPE").toString();
		                                // Subject and message are StringBuilders because the
		                                // report loop may prefix the subject and append no-data,
		                                // error, stability and privacy notes to the message.
		                                subject = userRow.get("SUBJECT") != null ? new StringBuilder(String.valueOf(userRow.get("SUBJECT"))) : new StringBuilder();
		                                message = userRow.get("MESSAGE") != null ? new StringBuilder(String.valueOf(userRow.get("MESSAGE"))) : new StringBuilder();
		                                // The downloadable-link setting has three states: null
		                                // means plain attachments even when a report is over the
		                                // row cap, while true or an over-cap report selects the
		                                // link mail.
		                                isDownloadableLink = userRow.get("IS_DOWNLOADABLELINK") != null ? userRow.getBoolean("IS_DOWNLOADABLELINK") : null;

				                // With an MSP license, the schedule's site mapping row scopes the
				                // reports. A present row with no account falls back to account 0,
				                // and with no row both the site and the account stay null.
				                if (ServiceDeskUtil.getInstance().isMSPLicense() && dObject.containsTable("ScheduleSiteMapping")) {
					                final Row scheduleMapping = dObject.getRow("ScheduleSiteMapping");
					                if (scheduleMapping != null) {
										siteId = (Long) scheduleMapping.get("SITEID");
										accountId = (Long) scheduleMapping.get("ACCOUNTID");
										if(accountId==null){
						                    accountId= new Long("0");
						                }
					            	}
							}
		                                // Credentials are loaded before the mapped reports are
		                                // generated, so every report runs with the schedule
		                                // owner's permissions; a failure is only logged.
		                                try {
		                            		loadcredential(userId);
		                            	}
		                            	catch (Exception e) {
		                            		logger.log(Level.INFO,"Schedule Report :: Exception while loading credentials in scheduled reports\n {0}", e.getMessage());
		                            	}		
		
		                                // Every ReportScheduleMapping row for this TASKID is one
		                                // report in the schedule, and each is generated with the
		                                // same owner, format, account and site.
		                                Criteria cri = new Criteria(Column.getColumn("ReportScheduleMapping", "TASKID"), userRow.getLong("TASKID"), QueryConstants.EQUAL);
		                                DataObject dObj =  ResourcesUtil.getInstance().get("ReportScheduleMapping", cri);
		                                Iterator itr = dObj.getRows("ReportScheduleMapping");
		                                while (itr.hasNext()){
		                                	try {
		                                		Row mapRow = (Row) itr.next();
			                                    reportId = mapRow.getLong("REPORTID");
			                                    // generateReport refreshes reportRowCount and the
			                                    // other figures, and the empty check below reads
			                                    // them for this same report.
			                                    byteArrayOutputStream = generateReport(reportId , userId, reportFormat, accountId, siteId);
	
												// The title is resolved before the empty check so
												// that a no-data note can name the report. A missing
												// bundle key silently keeps the stored title.
												reportMap = ReportDataUtil.getInstance().getReports().get(reportId);
												reportTitle = reportMap.getString("REPORT_TITLE");
												try {
													reportTitle = bnd.getString(reportTitle);
												} catch (Exception e) {}

												// Zero rows becomes a ReportException with the
												// empty-report code. The catch below turns it into a
												// no-data note, and the report gets no attachment.
												if(reportRowCount != null && reportRowCount == 0) {
													throw new ReportException("No data available to generate the report for the given criteria ...", ReportException.ERRORCODE_EMPTY_REPORT);
												}
			                                    reportTitle = StringUtil.getInstance().replaceSpecialCharactersInFileName(reportTitle);
			                                    reportTitle = SecurityUtil.getInstance().removeDirectoryTraversalChars(reportTitle);
			                                    // The title and its output are added only after
			                                    // every earlier step has succeeded, which keeps the
			                                    // two lists aligned.
			                                    reportTitles.add(reportTitle);
			                                    generatedReports.add(byteArrayOutputStream);
		                                	} catch (ReportException re) {
											// Only error code 70006 adds a "no data" note. Any
											// other ReportException, one without a code too, is
											// dropped with no note in the mail. With one mapped
											// report the subject gets the prefix; with several,
											// each empty report gets its own line in the body.
											if(Long.valueOf(ReportException.ERRORCODE_EMPTY_REPORT).equals(re.getErrorCode())) {
												try {
													// For example, with one mapped report and no data,
													// the subject "Weekly" gets the localized no-data
													// text put in front of it.
													if(dObj.size("ReportScheduleMapping") == 1) {
														subject.insert(0, bnd.getString("sdp.reports.GReportSurveyDis.nodata"));
														message.append("\n"+bnd.getString("sdp.reports.schedule.nodata.message"));
													} else {
														message.append("\n\n").append(reportTitle).append(" - ").append(bnd.getString("sdp.reports.schedule.nodata.message"));
													}
												} catch (Exception ex) {
													ex.printStackTrace();
													if(dObj.size("ReportScheduleMapping") == 1) {
														subject.insert(0, "	No data available to generate report: ");
														message.append("\nThe scheduled report was not generated due to lack of data.");
													} else {
														message.append("\n\n"+reportTitle+" - The scheduled report was not generated due to lack of data.");
													}
												}
												logger.log(Level.FINE, "Schedule Report :: Ignoring attachment as the report has no data", re); // ignoring attachment as there is no data to be shown in the report
												
											}
		                                	} catch (Exception ex) {
												// Other failures add a per-report error line only
												// when the schedule maps several reports. With a
												// single report, nothing is noted in the message,
												// and the mail goes out with no attachment.
												try {
													if(dObj.size("ReportScheduleMapping") != 1) {
														message.append("\n\n"+reportTitle+" - "+bnd.getString("reports.schedule.error.message")); // ignoring attachment as the report has error
													}
												} catch (Exception e) {
													e.printStackTrace();
													if(dObj.size("ReportScheduleMapping") != 1) {
														message.append("\n\n"+reportTitle+" - The scheduled report was not generated due to some internal error."); // ignoring attachment as the report has error
													}										
												}
												logger.log(Level.FINE, "Schedule Report :: Ignoring attachment as the report has error", ex);
		                                	}
		                                }
		                            }
		                            // The invalid-schedule notice is sent only when both fields
		                            // are null; empty strings do not trigger it. It goes to the
		                            // owner's own address and is also written to the system log.
		                            if (mailIds == null && scheduleLocation == null) {
		                                logger.log(Level.FINE, "Schedule Report :: " +
		                                		"Invalid Schedule\n Mail Id and ScheduleLocation are null or invalid\nSchedule Information : \n\tSchedule ID : {2}",
		                                        new Object[]{mailIds, scheduleLocation, taskID});
		                                String mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
		                                String mailSubject = "Invalid Scheduled Report";
				                        String mailMessage = "Invalid Mail or Location are given";
				                        NotificationFactory nf = NotificationFactory.getInstance();
										
										/* Invalid schedule Email Notification */	                        
				                        OutgoingMail outgoingMail = new OutgoingMailBuilder().setToAddress(mailId).setTitle(mailSubject).setDescription(mailMessage+"<br>").setContentType("text/html").setHasBase64InlineImage(true).build();
										nf.sendMail(outgoingMail);
				                        String logMessage = "\n\nTask ID	:	"+ taskID+"\nReport Ids	:	"+ reportId;
				                        ServiceDeskUtil.getInstance().populateSystemLog("Reports","Scheduled Reports", mailSubject + mailMessage + logMessage, "Invalid path or mail given", 2, 1, userId);
		                            }
		
									// Mail delivery runs only when a To address is set. CC and BCC
									// addresses are used only together with it.
									if (mailIds != null && ! "".equals(mailIds)) {
		
		                                NotificationFactory nf = NotificationFactory.getInstance();
		                                ReportUtil reportUtil = ReportUtil.getInstance();
		
		                                try {
		                                	if(reportTitles.size() <= 0 && bytes.size() != 0){
		                                		String msg = "<html><title></title><style type=\"text/css\">table { border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;border-collapse=collapse;background-color:#FAF0E6; padding:2px; }</style><body><table width=\"100%\" border=\"1px\"><tr width=\"100%\"><td width=\"20%\">Message</td><td>Dear user,<br><ol>Unable to generate the report you have scheduled, So please contact your Administrator [OR] <br>servicedesk support for further assistance to resolve the issue and forward this mail and support file(s) to <font color=\"#0000FF\">"+XSSEncoder.getInstance().encodeHTML(supportMailId)+"<br><br>Report Title : "+XSSEncoder.getInstance().encodeHTML(reportTitle)+"<br>Your Message : "+XSSEncoder.getInstance().encodeHTML(String.valueOf(message))+"<br></font></ol></td></tr> <tr width=\"100%\"><td>Error Trace</td><td><ol>"+XSSEncoder.getInstance().encodeHTML(bytes.toString())+"</ol></td></tr> </table></body></html>";
		                                		nf.sendMailNotification(mailIds,"Critical : Unable to generate scheduled report", msg, null, "text/html", null);
		                                	}
		                                	else {
		                                		ByteArrayOutputStream inlineHtmlByteArray = null;	
							                	// Inline HTML merges all generated reports into one
							                	// HTML body. The size check can switch the run back
							                	// to attachment mode before the send branch below is
							                	// chosen.
							                	if ("INLINEHTML".equals(reportFormat)) { //if it's inline html
							                		
						                            //to get inline html content
							                		inlineHtmlByteArray = reportUtil.inlineHtmlContent(reportTitles, generatedReports);
							                		//maximum size for inline html report
							                		if(inlineHtmlByteArray.size() > 31457280){						                			
								                		// Above 31457280 bytes the body is not inlined: a
								                		// note is appended and the format becomes HTML, so
								                		// the reports go out as attachments through the
								                		// branch below.
								                		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
								                		try {
								                			message.append("\n\n"+bnd.getString("reports.schedule.maximuminlinehtml.message"));
								                		} catch (Exception ex) {
															ex.printStackTrace();
															message.append("\n\nDue to maximum inline html report size, it is sent as an attachment.");
								                		}
								                		
							                			reportFormat = "HTML";
							                		}
							                	}
		                                		
		                                		if ("INLINEHTML".equals(reportFormat)) {
				                                	// The user text is stripped of HTML and its line
				                                	// breaks become <br>, so "Hi\r\nAll" turns into
				                                	// "Hi<br>All" ahead of the inline report content.
				                                	message = new StringBuilder(RegExUtils.replaceAll(ServiceDeskUtil.getInstance().getHTMLStrippedValue(String.valueOf(message)), "\r?\n", "<br>"));
													
													OutgoingMail outgoingMail = new OutgoingMailBuilder().setToAddress(mailIds).setCcAddress(ccMailIds).setBccAddress(bccMailIds).setTitle(ServiceDeskUtil.getInstance().getHTMLStrippedValue(String.valueOf(subject))).setDescription(message+"<br>"+inlineHtmlByteArray).setContentType("text/html").setHasBase64InlineImage(true).build();
													nf.sendMail(outgoingMail);
													inlineHtmlByteArray.flush();
												}
				                                else {
				                                	// The stability note reflects only the figures from
				                                	// the last generateReport call in the loop, not each
				                                	// report.
				                                	message.append(getReportStabilityNote(userId));
													// With file protection, each recipient (To, CC and
													// BCC) gets a separate mail with a copy of the message in their
													// own locale. The zip is protected by that
													// recipient's password if their login is enabled,
													// and by getPasswordForUserId(null) otherwise. A
													// recipient with no password gets no mail.
													if(isFileProtectionReq.equals("true") && !generatedReports.isEmpty()) {
														// Joins To, CC and BCC and splits on a comma
														// followed by any spaces or commas. For example,
														// "a@x" with no CC and BCC "c@z" gives "a@x,,c@z",
														// which splits into "a@x" and "c@z", and trailing
														// empty entries are dropped by split.
														String[] mailIdList = (mailIds + "," + (ccMailIds != null ? ccMailIds : "") + "," + (bccMailIds != null ? bccMailIds : "")).split(",[\\s,]*");
														int noOfMailIds = mailIdList.length;
														String emailPassword=null;
														for(int i=0;i<noOfMailIds;i++) {
															// Each recipient gets a fresh copy of the message,
															// so their privacy note and link note do not pile up
															// across recipients.
															StringBuilder messageForUser = new StringBuilder(message);
															String mailId = mailIdList[i].trim();
															SDResourceBundle bnd = null;
															// A recipient address that matches a user gets that
															// user's locale; any other address falls back to the
															// schedule owner's locale.
															Long emailUserId = ServiceDeskUtil.getInstance().getUserIdForMail(mailId);
															if(emailUserId != null) {
																bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(emailUserId));
															} else {
																bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
															}				        																
															messageForUser.append("\n\n")
															.append(bnd.getString("sdp.reports.mail.privacy.message"));
				        																
															if(ReportUtilities.getInstance().isUserLoginEnabled(emailUserId)) {
				        																emailPassword = reportUtil.getPasswordForUserId(emailUserId);
															}else {
																emailPassword = reportUtil.getPasswordForUserId(null);
															}
				        															
															if(emailPassword != null) {
																try {
																	// The whole set of reports is zipped again for every
																	// recipient with that recipient's password. The zip
																	// is named ownerId_currentMillis through
																	// reportTitle.
																	byteArrayOutputStream = ReportUtil.getInstance().zipMultipleReports(reportTitles, generatedReports, emailPassword, reportFormat);
																	reportTitle = userId+"_"+System.currentTimeMillis();
																	logger.log(Level.INFO,"Schedule Report :: Mail sent for password protected zip file");
																	if(exportParams!=null && exportParams.containsKey("isOverLimitReport")) {
																		isOverLimitReport = (Boolean) exportParams.get("isOverLimitReport");
																	}
																	if (isDownloadableLink != null && (isDownloadableLink || isOverLimitReport)) {
																		if(isOverLimitReport) {
																			messageForUser.append("\n\n").append(bnd.getString("sdp.common.notes")).append(" : ").append(bnd.getString("reports.permalink.mail.info")).append("\n");
																		}
																		// The link mail is sent in the owner's context but
																		// only to this one recipient, with no CC or BCC,
																		// because each recipient's zip has a different
																		// password.
																		ReportUtilities.getInstance().sendDownloadableLinkMail("zip", userId, true, mailId, null, null, String.valueOf(messageForUser), String.valueOf(subject), nf, new ArrayList<String>(Arrays.asList(reportTitle)), new ArrayList<ByteArrayOutputStream>(Arrays.asList(byteArrayOutputStream)));
																	} else {
																		reportUtil.sendMailNotification(mailId, null, null,String.valueOf(subject),String.valueOf(messageForUser), "text/html", new ArrayList<String>(Arrays.asList(reportTitle)), new ArrayList<ByteArrayOutputStream>(Arrays.asList(byteArrayOutputStream)),"zip");
																	}
																}catch(Exception e) {
																	logger.log(Level.INFO,"Schedule Report :: Exception while trying to zip report file for userID "+emailUserId, e);
																	
																}
															}else {
				        																logger.log(Level.INFO,"Schedule Report :: Password obtained for userID {0} is null",userId);
															}
														}
													}else {
														// This branch also runs when protection is on but
														// nothing was generated, so the no-data and error
														// notes still reach all To, CC and BCC recipients in
														// one mail.
														if (isDownloadableLink != null && (isDownloadableLink || isOverLimitReport)) {
															if(isOverLimitReport) {
																SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
																message.append("\n\n").append(bnd.getString("sdp.common.notes")).append(" : ").append(bnd.getString("reports.permalink.mail.info")).append("\n");
															}
															ReportUtilities.getInstance().sendDownloadableLinkMail(reportFormat.toLowerCase(), userId, true, mailIds, ccMailIds, bccMailIds, String.valueOf(message), String.valueOf(subject), nf, reportTitles, generatedReports);
						                                } else {
						                                	// Plain attachments use the lower-cased format as
						                                	// the file extension, one attachment per entry in
						                                	// reportTitles.
						                                	reportUtil.sendMailNotification(mailIds, ccMailIds, bccMailIds, String.valueOf(subject), String.valueOf(message), "text/html", reportTitles, generatedReports, reportFormat.toLowerCase());
						                                }
													}
												}
					                        }
		                                }
		                                catch (Exception e) {
		                                    // Delivery failures are only printed, and the
		                                    // schedule-location step below still runs.
		                                    e.printStackTrace();
		                                }
		                            }
		
		                            if (scheduleLocation != null && ! "".equals(scheduleLocation)) {
		                            	// Files cannot be inline, so inline HTML is written to
		                            	// disk as HTML.
		                            	if("INLINEHTML".equalsIgnoreCase(reportFormat)){
				                			reportFormat = "HTML";
				                		}
		                                logger.log(Level.FINE, "Schedule Report :: Schedule Location: {0}", scheduleLocation);
		                                // An inaccessible folder does not throw. It takes the else
		                                // branch, which sends a failure mail and writes a system
		                                // log entry.
		                                boolean pathAccessible = ReportUtil.getInstance().isPathAccessible(scheduleLocation);
		                                if (pathAccessible) {
		                                    ReportUtil reportUtil = ReportUtil.getInstance();
		                                    try {
		                                        if (isFileProtectionReq.equals("true")) {
		                                            // With protection, all reports are written as one
		                                            // zip named currentMillis_ownerId.zip and protected
		                                            // with the owner's password.
		                                            String filename = System.currentTimeMillis() + "_" + userId + ".zip";
				    						        byteArrayOutputStream = reportUtil.zipMultipleReports(reportTitles, generatedReports,
				    						        		ReportUtil.getInstance().getPasswordForUserId(userId),reportFormat);
		                                            String filePath = new File(scheduleLocation + File.separator + filename).getCanonicalPath();
		                                            writeReport(filePath, byteArrayOutputStream);
		                                        }
		                                        else {
		                                            // Without protection, each report becomes its own
		                                            // file named currentMillis_title.format, with the
		                                            // title cleaned of path-traversal characters again.
		                                            int numberOfReports = reportTitles.size();
		                                            for (int i = 0;i < numberOfReports; i++) {
		                                                ByteArrayOutputStream report = generatedReports.get(i);
		                                                String fileLocation = new File(scheduleLocation + File.separator + System.currentTimeMillis() + "_" + SecurityUtil.getInstance().removeDirectoryTraversalChars(reportTitles.get(i)) + "." + reportFormat.toLowerCase()).getCanonicalPath();
							    						writeReport(fileLocation, report);
												    }
		                                        }
		                                    }catch(Exception e) {
												
												// A write failure sends the failure mail and then
												// rethrows; the catch around the schedule path below
												// only prints it.
												String mailSubject = "Schedule Location path is not accessible";
												String mailMessage = "Given location to scheduled reports is not accessible. \nPath	:	\""+scheduleLocation+"\"";
												String logMessage = "\n\nTask ID	:	"+ taskID+"\nReport Ids	:	"+ reportId;
												sendFailureMailNotification(userId, "scheduled", "Scheduled Reports", mailSubject, mailMessage, "Invalid path or Given path not accessible", logMessage);
												
												logger.log(Level.FINE, "Schedule Location is not accessible "+scheduleLocation); 
												throw e;
											}
		                                    // This log line is reached only when every file was
		                                    // written.
		                                    logger.log(Level.INFO, "Schedule Report :: Report generated to schedule location for schedule :: {0}, Task ID : {0} Report Title : {1}", new Object[]{taskID, String.join(",", reportTitles)});
		                                } 
		                                else {
											String mailSubject = "Schedule Location path is not accessible";
											String mailMessage = "Given location to scheduled reports is not accessible. \nPath	:	\""+scheduleLocation+"\"";
											String logMessage = "\n\nTask ID	:	"+ taskID+"\nReport Ids	:	"+ reportId;
											sendFailureMailNotification(userId, "scheduled", "Scheduled Reports", mailSubject, mailMessage, "Invalid path or Given path not accessible", logMessage);
											
		                                    logger.log(Level.FINE, "Schedule Location is not accessible "+scheduleLocation); 
		                                }
		                            }
		                        }
		                        catch (Exception e) {
		                            e.printStackTrace();
		                        }
		                    }
	            		}
	            		else {
	            			// A task input without a Task_Input table does nothing, and the flag
	            			// is released at once.
	            			ReportUtil.getInstance().setScheduleReportRunningStatus(false);
	            		}
	            	}
	            	// The finally clears the global running flag as the loop is left by this
	            	// break, on both the export path and the schedule path. The outer finally
	            	// clears it if an exception or return skips this point.
	            	try {
	            		break;
	            	}
	            	finally {
	            		isFlagTaken = false;
	            		ReportUtil.getInstance().setScheduleReportRunningStatus(false);
	            	}
	            }
	            else {
	            	// Another run holds the flag, so this one retries every 5 seconds until the
	            	// flag is free.
	            	logger.log(Level.INFO, "Schedule Report :: Another report is running.. Hence this Schedule report is waiting...");
	            	Thread.sleep(5000);
	            }
	        }
	    }
	    catch (Exception e) {
	        // Catches failures from every stage, including an interrupted sleep, so the task
	        // engine never sees an exception from this method.
	        e.printStackTrace();
	    }
	    finally {
	    	if (isFlagTaken) ReportUtil.getInstance().setScheduleReportRunningStatus(false);
	    	// Thread locals are cleared so that a task-engine thread reused for another task does
	    	// not keep this owner's user and helpdesk ids.
	    	MDHThreadLocal.remove();
	    }    
    }

    /**
     * Does nothing; a running report cannot be stopped early.
     */
    public void stopTask() {
    }

    
	/**
	 * Builds one report into memory. It fills a Properties set for the designer, picks the API
	 * generator or the designer path by report type and module support, and then stores the row
	 * figures that the generators left in per-user properties. It also overwrites reportTitle and
	 * moduleId, and can set isOverLimitReport.
	 */
	public ByteArrayOutputStream generateReport(long reportId, long userId, String reportFormat, Long accountId, Long siteId) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
    	Properties prop = new Properties();
		prop.setProperty("user_id", "" + userId);
		prop.setProperty("reportId", "" + reportId);
		prop.setProperty("report_type", reportFormat);
		// The logo property is added only when the organization logo is enabled, and it carries
		// the logo's absolute file path.
		if (ReportUtil.getInstance().isOrgLogoEnabled()) {
			String icon = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");	// Returns the logo's absolute file path in the system
			prop.setProperty("logo", icon);
		}
		// Temporary chart and report files go under "temp" in the server root. mkdir creates only
		// that last folder level, so the root must already exist.
		String fpath = SDDataManager.getInstance().getRootDir() + "temp";
		if (!new File(fpath).isDirectory()) {
			new File(fpath).mkdir();
		}
		
		RowMap<String, Object> reportRow = ReportDataUtil.getInstance().getReports().get(reportId);
		reportTitle = reportRow.getString("REPORT_TITLE");
		moduleId = reportRow.getLong("MODULE_ID");
		// Commas, quotes and ampersands in the title become underscores, so "Q&A, 'Open'" becomes
		// "Q_A_ _Open_".
		reportTitle = reportTitle.replace(',','_');
		reportTitle = reportTitle.replace('\'','_');
		reportTitle = reportTitle.replace('"','_');
		reportTitle = reportTitle.replace('&','_');
		
		// A fresh UUID after the report id gives every call its own temporary chart and report
		// paths, for example <temp>/12<uuid>.png.
		String randomFileName = UUID.randomUUID().toString();
		prop.setProperty("graph_path", fpath+ File.separator+reportRow.get("REPORTID")+randomFileName+".png");
        SDResourceBundle bnd = new SDResourceBundle(locale);
		try {
			reportTitle = bnd.getString(reportTitle);
		} catch (Exception e) {
		}			
		
		// The reassignment only changes the temporary file extension; the caller's format is left
		// as it is.
		if ("INLINEHTML".equals(reportFormat))
			reportFormat = "html";
		prop.setProperty("report_file", fpath+ File.separator+reportRow.get("REPORTID")+randomFileName+"."+reportFormat.toLowerCase());

		prop.setProperty("module", "schedule_export");
		

		Long reportType = reportRow.getLong("REPORTTYPE_ID");
		
		// Per-user report properties are cleared before generation, so the figures read after it
		// come from this report only.
		ReportUtil.getInstance().clearUserProperties(userId);
		CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
    	
		// The API generators apply only to report types 1, 3 and 4, and only when the report's
		// module supports them; every other case uses the designer.
		boolean isAPISupported = (reportType.equals(1L) || reportType.equals(3L) || reportType.equals(4L)) ? APIReportUtil.getInstance().isAPISupported(moduleId) : false ;
		APIReportConfig rc = null;
    	if(isAPISupported) {
    		rc = APIReportConfig.getInstance().getAPIReportConfig(reportId);
	    	// For API reports on MSP, the site and account go straight into the report config as
	    	// text. A null site becomes the text "null" through String.valueOf.
	    	if(ServiceDeskUtil.isMSPLicense()) {
	    		MSPFactory.getMSPDeskUtil().updateAccountSiteInAPIReportConfig(rc, String.valueOf(siteId), String.valueOf(accountId));
	    	}
    	}else {
	    	if (ServiceDeskUtil.isMSPLicense()) {
	    		// Designer reports on MSP need the account and site in both the designer's
	    		// properties and the export properties. Missing designer properties are created
	    		// first, and a null account falls back to 0.
	    		Properties crdProp = crd.getProperties();
				if(crdProp == null){
					crdProp = new Properties();
					crd.setProperties(crdProp);
				}
				
				if(accountId==null){
					accountId = new Long(0);
				}
		    	crdProp.setProperty("account_id", ""+accountId);
				crdProp.setProperty("site_id", ""+siteId);
		    	prop.setProperty("account_id", ""+accountId);
				prop.setProperty("site_id", ""+siteId);
				new ReportRequestHandler().setMSPReportProperties(userId, String.valueOf(accountId), String.valueOf(siteId));
				
			}
    	}
    	
    	// Types 3 and 4 go to the matrix generators, 1 and 8 to the tabular ones, and 5, 6 and 7
    	// each to their own generator. Any other type runs as an SQL report with all pages
    	// exported.
    	if (reportType.equals(new Long(3)) || reportType.equals(new Long(4))) {
        	if(isAPISupported) {
        		 byteArrayOutputStream = APIMatrixReportGenerator.getInstance().generateReport(rc, null, prop, userId, false);
        	}else {
			byteArrayOutputStream = crd.generateMatrixReportCompiledJasper(null, prop);
			}
		}
		else if (reportType.equals(new Long(1)) || reportType.equals(8L)) {
			if(isAPISupported) {
				byteArrayOutputStream = ReportUtilities.getInstance().exportAPIReport(userId, null, prop);
				// isOverLimitReport is set to true only here and cleared at the start of each run.
				// The caller then sends a downloadable link instead of attachments.
				if(rc.isTabularReport()) {
					// The over-cap check applies only to tabular API reports. It compares the row
					// total from the tabular generator's last run with the export cap.
					if(APITabularReportGenerator.getInstance().getTotalRowCountValue() > ReportStabilityUtil.getInstance().getMaxRowsToBeExported()) { 
						isOverLimitReport = Boolean.TRUE;
					 }
				}
			}
			else {
			byteArrayOutputStream = crd.generateReportCompiledJasper(null, prop);
		}
		}else if (reportType.equals(new Long(5))) {
			byteArrayOutputStream = crd.generateCompiledSummaryReport(null,prop);
		}else if (reportType.equals(new Long(6))) {
			AuditReportUtil autil = new AuditReportUtil(userId);
			byteArrayOutputStream = autil.generateCompiledReport(null,prop);
		}else if (reportType.equals(new Long(7))) {
			CIHistoryReportUtil ciHis = new CIHistoryReportUtil(userId);
			Locale loc = ResourcesUtil.getInstance().getLocale(userId);
			byteArrayOutputStream = ciHis.generateCompiledReport(null,prop, loc);
		}
		else {
			// SQL reports export every page rather than only the first one.
			prop.setProperty("EXPORT_ALL_PAGES","true");
			byteArrayOutputStream = DesignerObject.getDesignerObject(userId).generateSQLReport(null, reportTitle, Boolean.TRUE, prop);
		}	
		
		// The generators leave these figures in per-user properties under userId-prefixed keys.
		// They are copied into fields here and cleared right after, so the next call starts empty.
		reportRowCount = (Integer) ReportUtil.getInstance().getUserReportProperties(userId + "_report_row_count");
		reportLevel = (Integer) ReportUtil.getInstance().getUserReportProperties(userId + "_report_complexity_level");
		reportRowLimit = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_report_row_limit");
		
		ReportUtil.getInstance().clearUserProperties(userId);
		return byteArrayOutputStream;
	}
 
	/**
	 * This method gets schedule information along with report details from database using schedule id.
	 * 
	 * @param schedule_id
	 * @return the report schedule information as dataobject
	 * @throws Exception
	 */
	private DataObject getReportTaskDetails(Long schedule_id) throws Exception {
		// Selects every column of ReportScheduleTask, left-joined on TASKID to the mapping that
		// carries SCHEDULE_ID, and filters on the given schedule id.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));
        sql.addSelectColumn(Column.getColumn("ReportScheduleTask", "*"));
        Column column = Column.getColumn("ReportToScheduleAPIMapping", "SCHEDULE_ID");
        Criteria cri = new Criteria(column, schedule_id, QueryConstants.EQUAL);
        Join taskIdJoin = new Join("ReportScheduleTask", "ReportToScheduleAPIMapping",new String[] {"TASKID"}, new String[] {"TASKID"}, QueryConstants.LEFT_JOIN);
        sql.addJoin(taskIdJoin);
        // With an MSP license, the site mapping is joined on TASKID as well and its columns are
        // added, so the caller can read SITEID and ACCOUNTID.
        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
			sql.addSelectColumn(new Column("ScheduleSiteMapping", "*"));
			cri.and(new Criteria(new Column("ScheduleSiteMapping", "TASKID"), new Column("ReportScheduleTask", "TASKID"), QueryConstants.EQUAL));
			Join join = new Join("ReportScheduleTask","ScheduleSiteMapping", new String[] {"TASKID"}, new String[] {"TASKID"}, QueryConstants.LEFT_JOIN);
			sql.addJoin(join);
		}
        sql.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Returns an empty string unless all three row figures are set and the row count equals the
	 * row limit, meaning the output stopped at the limit. The note is HTML, starting with two <br>
	 * tags and an important-note label.
	 */
	private String getReportStabilityNote(Long userId) throws Exception {
		ReportStabilityUtil reportStabilityUtil = ReportStabilityUtil.getInstance();
		String message = "";
		if(this.reportLevel!=null && this.reportRowLimit!=null && this.reportRowCount!=null && this.reportRowCount.equals(this.reportRowLimit.intValue())) {
			SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
			message = message+"<br><br>"+bnd.getString("sdp.reports.importantNote")+" : ";
			
			// Asset builds always state the maximum row limit. Otherwise the level and the
			// matching limit pick the text: for example, level 1 with 1000 rows against a
			// description limit of 1000 gives the description-limit message.
			if(ServiceDeskUtil.getInstance().isAssetBuild()) {
				message = message+bnd.getString("ae.reports.rowLimitMessage", new String[]{reportStabilityUtil.getMaxRowLimit().toString()});
			}else if(this.reportLevel.equals(1) && this.reportRowCount.equals(reportStabilityUtil.getDescRowLimit())) {
				message = message+bnd.getString("sdp.reports.descRowLimitMessage", new String[]{reportStabilityUtil.getDescRowLimit().toString()});
			}else if(this.reportLevel.equals(2) && this.reportRowCount.equals(reportStabilityUtil.getUDFCharRowLimit())) {
				message = message+bnd.getString("sdp.reports.udfCharRowLimitMessage", new String[]{reportStabilityUtil.getUDFCharRowLimit().toString()});
			}else if(this.reportLevel.equals(2) && this.reportRowCount.equals(reportStabilityUtil.getRequestRowLimit())) {
				message = message+bnd.getString("sdp.reports.maxRowLimitMessage", new String[]{reportStabilityUtil.getMaxRowLimit().toString()});
			}else if(this.reportLevel.equals(3) && this.reportRowCount.equals(reportStabilityUtil.getMaxRowLimit())) {
				message = message+bnd.getString("sdp.reports.maxRowLimitMessage", new String[]{reportStabilityUtil.getMaxRowLimit().toString()});
			}	
		}
		return message;
	}
	
	/**
	 * Writes one report to disk after checking the path and turning it into a canonical path. An
	 * inaccessible path throws a RuntimeException, and write errors are logged and rethrown.
	 */
	private void writeReport(String filePath, ByteArrayOutputStream report) throws Exception{
		if(ReportUtil.getInstance().isPathAccessible(filePath)) {
			String fileLocation = new File(filePath).getCanonicalPath();
			
			try(FileOutputStream fileOutputStream = new FileOutputStream(fileLocation);) { 
			long length = report.size();
			int offset = 0;
			// Writes in chunks of at most 1 MiB. A 2621440-byte report is written as 1048576,
			// 1048576 and then 524288 bytes; an empty report skips the loop and leaves an empty
			// file.
			int chunkSize = ( (length > (1024*1024)) ? (1024*1024) : (int)report.size());
			while(offset < length){
				fileOutputStream.write(report.toByteArray(), offset, chunkSize);
				offset += chunkSize; 
				// The last chunk shrinks to whatever remains, so the write never goes past the end
				// of the buffer.
				chunkSize = ((length-offset) > chunkSize) ? chunkSize : (int) (report.size() - offset);
			}
			} catch (Exception e) {
				logger.log(Level.FINE, "Schedule Report :: Exception while trying to write report at location : : \n{0}{1}", new Object[] {filePath, e});
				throw e;
			}
		}else {
			throw new RuntimeException("Schedule Report :: Given schedule location is not accessible.");
		}
	}
	
	/**
	 * Builds an HTML failure mail with the product name, the current reportTitle and the message,
	 * HTML-encoded. It writes a system log entry and mails the user's own address. Any failure is
	 * rethrown as a RuntimeException.
	 */
	private void sendFailureMailNotification(Long userId, String scheduleType, String submodule, String mailSubject, String mailMessage, String cause, String logMessage){
		String mailId = null;
		try {						
			mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
			String supportMailId = "helpdesk-team@vendor.example";
			NotificationFactory nf = NotificationFactory.getInstance();
				
//			MESSAGE
			String msg = "<html><body><b><div>"+ServiceDeskUtil.getInstance().getProductName()+"<div></b><br><br><div>Dear user,<br>Unable to generate the report you have "+scheduleType+" , So please contact your Administrator [OR] <br>servicedesk support for further assistance to resolve the issue and forward this mail and support file(s) to <span style=\"color: #0000FF\">"+XSSEncoder.getInstance().encodeHTML(supportMailId)+"</span><br><br><b>Report Title</b> : "+XSSEncoder.getInstance().encodeHTML(reportTitle)+"<br><b>Message</b> : "+ XSSEncoder.getInstance().encodeHTML(mailMessage)+"<br></font></div></body></html>";

//			LOG
			ServiceDeskUtil.getInstance().populateSystemLog("Reports", submodule, mailSubject + mailMessage + logMessage, cause, 2,1, userId);						

//			EMAIL NOTIFICATION
			nf.sendMailNotification(mailId, "Critical : Unable to generate "+scheduleType+" report", msg, null, "text/html", null);	
						
		}
		catch(Exception e){
			// Wrapping the failure means an error in this notice ends the caller's current step
			// instead of being silently dropped.
			throw new RuntimeException(e);
		}
	}
}
