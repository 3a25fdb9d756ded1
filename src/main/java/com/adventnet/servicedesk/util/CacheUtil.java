package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.common.util.CommonCacheUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the string keys under which values are put into and read from the shared cache repository,
 * plus static helpers around it. The add and read helpers log and swallow repository errors. The
 * LRU helpers let some errors escape. Each method's comment says which.
 */
public class CacheUtil extends CommonCacheUtil
{
	/**
	 * Only the string value of each constant reaches the repository. Two constants with equal
	 * values address the same entry, and renaming a value orphans whatever was stored under the
	 * old one.
	 */
	public static final String TECH_SITE_MAPPING = "TECH_SITE_MAPPING";
	public static final String SITE_TECH_MAPPING = "SITE_TECH_MAPPING";
	public static final String GROUPTECHMAPPINGJSON = "GROUPTECHMAPPINGJSON";
	public static final String GROUPTECHMAPPING = "GROUPTECHMAPPING";
	public static final String TECHGROUPMAPPING = "TECHGROUPMAPPING";
	public static final String SITETECHCONFIGSETTINGS = "SITETECHCONFIGSETTINGS";
	public static final String USER_ROLES = "USER_ROLES";
	public static final String SHOWPROJREQASSOCIATION = "SHOWPROJREQASSOCIATION";//No I18N
	public static final String SHOWLOGININFO = "SHOW_LOGIN_INFO";
	public static final String ALLSITEDO = "ALL_SITEDO";//NO OUTPUTENCODING
	public static final String ALLACTIVESITE_NAME ="ALLACTIVESITE_NAME";
	public static final String ALLSITE_NAME ="ALLSITE_NAME";
	public static final String SHOWTASKINSSP = "SHOW_TASK_IN_SSP";// No I18N
	public static final String SYSTEMLANGUAGE = "SYSTEM_LANGUAGE";
	public static final String SENDHTMLMAIL = "SEND_HTML_MAIL"; //NO I18N
	public static final String TIMEFORMAT = "TIME_FORMAT";//No I18N
	public static final String DATEFORMAT = "DATE_FORMAT";//No I18N
	public static final String ENABLELOCALAUTH = "ENABLE_LOCAL_AUTH";//No I18N
	public static final String ENABLEEMAILIDBASEDUSERIMPORT = "ENABLE_EMAILID_BASED_USER_IMPORT"; //NOI18N	
	public static final String DYNAMICUSERLOGIN = "DYNAMIC_USER_LOGIN";
	public static final String ACTIVEDBSERVER = "ACTIVEDBSERVER"; // No I18N
	public static final String USER_TO_TEMPLATE_LRU = "USER_TO_TEMPLATE_LRU";//No I18N
	public static final String GLOBAL_REQUEST_REOPEN_OPTION= "GLOBAL_REQUEST_REOPEN_OPTION"; // NO I18N
	public static final String GLOBAL_REQUEST_REOPEN_DAYS= "GLOBAL_REQUEST_REOPEN_DAYS";
	public static final String GLOBAL_REQUEST_ONHOLD_OPTION = "GLOBAL_REQUEST_ONHOLD_OPTION"; //NO I18N
	public static final String REQUESTER_REOPEN_OPTION = "REQUESTER_REOPEN_OPTION"; //NO I18N
	public static final String REQUESTER_CLOSE_OPTION = "REQUESTER_CLOSE_OPTION"; //NO I18N
	public static final String ZRCONFIGURATION = "ZRCONFIGURATION";//No I18N
	public static final String ZRPROXYDETAILS = "ZRPROXYDETAILS";//No I18N
	public static final String STABILITYGLOBALCONFIG = "STABILITYGLOBALCONFIG"; //No I18N
	public static final String AUPATCHCOUNT = "AUPATCHCOUNT"; //No I18N
	public static final String AUNOTIFYUSERS = "AUNOTIFYUSERS"; //NO I18N
	public static final String AUSETTINGS = "AUSETTINGS"; //NO I18N
	public static final String AUSETTINGSAPI = "AUSETTINGSAPI"; //NO I18N
	public static final String AUVALIDPATCHDETAILS = "AUVALIDPATCHDETAILS"; //NO I18N
	public static final String UPGRADETOVERSION = "UPGRADETOVERSION"; //No I18N
	public static final String UPGRADEDETAILS = "UPGRADEDETAILS"; //NO I18N
	public static final String IS_APPROVAL_EVENT_CT_CONFIGURED ="IS_APPROVAL_EVENT_CT_CONFIGURED"; // NO I18N
	public static final String HOTSWAP = "HOTSWAP"; //NO I18N
	public static final String USERS_FOR_ROLE="USERS_FOR_ROLE";//No I18N
	public static final String PROXY_FORM_DETAILS = "PROXY_FORM_DETAILS"; //NO I18N
	public static final String TABLE_VS_SERVICE = "TABLE_VS_SERVICE"; //NO I18N
	public static final String GLOBAL_SITE_LIST_COUNT = "GLOBAL_SITE_LIST_COUNT"; //NO I18N
	public static final String AD_DATEFORMAT = "AD_DATEFORMAT"; //No I18N
	public static final String IM_FORM_CUSTOMIZER		= "IM_FORM_CUSTOMIZER"; //No I18N
	public static final String IM_WORKORDERSTATES		= "IM_WORKORDERSTATES";
	public static final String I18N_PROPS = "I18N_PROPS"; //No I18N;
	public static final String RELEASE_TEMPLATE = "RELEASE_TEMPLATE"; //No I18N
	public static final String RELEASE_TEMPLATE_MAP = "RELEASE_TEMPLATE_MAP"; //No I18N
	public static final String DOWNTIME_STAGE_IDS = "DOWNTIME_STAGE_IDS"; //No I18N
	public static final String ZIA_PARSER_JSON = "ZIA_PARSER_JSON";//No I18N;
	/**
	 * Used only to record swallowed repository failures and the value removed from an LRU map.
	 */
	private static Logger logger = Logger.getLogger(CacheUtil.class.getName());
	
	public final static	String SITECONFIGSETTINGS = "SITECONFIGSETTINGS"; // NO I18N
	
	public final static String TECH_NAMES_ALL = "TECH_NAMES_ALL"; //NO OUTPUT ENCODING
	
	public static final	String REFERSITELIST = "REFERSITELIST"; //No i18n

	public static final String ROLES_FOR_USER =	"ROLES_FOR_USER";
	
	public static final String CSI_MODEL =			"CSI_MODEL"; 

	public static final String GRP_TECH_MODEL =	"GRP_TECH_MODEL"; 

	public static final String SITE_GRP_MODEL =		"SITE_GRP_MODEL"; 

	public static final String AAASERVICE_DO =						"AAASERVICE_DO";
	public static final String ENTITYCATEGORY_DO =					"ENTITYCATEGORY_DO";
	public static final String AAAACCADMINPROFILE_DO =				"AAAACCADMINPROFILE_DO";
	public static final String AAAPASSWORDRULE_DO =					"AAAPASSWORDRULE_DO";
	public static final String AAAPASSWORDPROFILE_DO =				"AAAPASSWORDPROFILE_DO";
	public static final String DEPTSITE_DO =						"DEPTSITE_DO";
	public static final String ROLES_DO =							"ROLES_DO";
	public static final String USERFIELDSETTINGS_DO =				"USERFIELDSETTINGS_DO";
	public static final String SECURE_ATTACHMENT_CONFIG_DO =		"SECURE_ATTACHMENT_CONFIG_DO";
	public static final String ATTACHMENT_AUTHENTICATION_CACHE =    "ATTACHMENT_AUTHENTICATION_CACHE"; //NO I18N
	public static final String RELATIONSHIPTYPEMAP =				"RELATIONSHIPTYPEMAP";
	public static final String SITE_TECH_MODEL =					"SITE_TECH_MODEL";
	public static final String ALL_ACCESS_TECHNICIANS = 			"ALL_ACCESS_TECHNICIANS";
	public static final String TECHS_FOR_SITE = 					"TECHS_FOR_SITE";
	public static final String USERPROFILE_PIC_DO = 				"USERPROFILE_PIC_DO";
	public static final String PROTOCOLS_DO = 						"PROTOCOLS_DO";

	//To indentify UDF fields
	public static final String UDF = "UDF"; //No OutPut Encoding

	public static final String TECH_DO = "TECH_DO";//NO OUTPUTENCODING

	public final static	String HELPDESKCREW_DO =						"HELPDESKCREW_DO";// No I18N
	public static final String LOGO_CONFIG = "LOGO_CONFIG" ;//NO OUTPUTENCODING
	public static final String DEFAULT_CONFIG = "DEFAULT_CONFIG"; //NO OUTPUTENCODING
	
	/**
	 * The value is mixed case, "Form_Customizer", unlike the upper-case constant name.
	 */
	public final static	String FORM_CUSTOMIZER="Form_Customizer";// No I18N
	public static final String OPERATIONAL_HOURS = "OPERATIONAL_HOURS";//NO OUTPUTENCODING
	public static final String OPERATIONAL_DAYS = "OPERATIONAL_DAYS";//NO OUTPUTENCODING
	public static final String HELPDESKCREW =					"HELPDESKCREW";

	public static final String DELETED_IMPACT_ID=				"DELETED_IMPACT_ID";
	/* KEY : ID/FullName
	 * Value: HashSet[ImpactName,ImpactSpan]
	 */
	public static final String ACTIVE_IMPACT_DETAILS=			"ACTIVE_IMPACT_DETAILS";
	public static final String ALL_IMPACT_DETAILS=				"ALL_IMPACT_DETAILS"; //NO OUTPUTENCODING
	public static final String ALL_APPROVERS_LIST=				"ALL_APPROVERS_LIST";
	public static final String DELETED_URGENCY_ID=				"DELETED_URGENCY_ID";
	public static final String DELETED_PRIORITY_ID=				"DELETED_PRIORITY_ID";
	/* KEY : PriorityID
	 * Value: UrgencyName
	 */
	public static final String PRIORITYMATRIX=					"PRIORITYMATRIX";

	public final static	String GLOBALCONFIG="GLOBALCONFIG";// No I18N
	public static final String GLOBALCONFIGMAP = 				"GLOBALCONFIGMAP";// No I18N
	public static final String PRIVACYGLOBALCONFIG="PRIVACYGLOBALCONFIG";
	public static final String DEPARTMENTDEFINITION = 			"DEPARTMENTDEFINITION";// No I18N
	public static final String USER_PROFILE_ROW = 				"USER_PROFILE_ROW";
	public static final String PORTAL_LOGO_ROW = 				"PORTAL_LOGO_ROW";
	public static final String USER_PROFILE_AND_TIMEZONE_MAP = "USER_PROFILE_AND_TIMEZONE_MAP"; //NO OUTPUTENCODING
	
	public static final String SITE_DEPT_MODEL =				"SITE_DEPT_MODEL";
	
	public static final String SITEID_SITENAME=					"SITEID_SITENAME"; 
	
	public static final String SITE_GROUP_MAPPING = 			"SITE_GROUP_MAPPING"; //NO OUTPUTENCODING
	public static final String GROUP_SITE_MAPPING = 			"GROUP_SITE_MAPPING"; //NO OUTPUTENCODING
	public static final String QUICK_CREATE = 					"QUICK_CREATE";
	public static final String SITE_REFER_CONFIGIDS = 			"SITE_REFER_CONFIGIDS";
	public static final String CLOSE_COMMENTS_ISENABLED =		"CLOSE_COMMENTS_ISENABLED";

	/* KEY: SolutionService
	 * Value Set:[SubTopic List where status is not Retrieved
	 */
	public static final String ALL_SUBTOPICS =					"ALL_SUBTOPICS";

	public static final String ACTIVE_SUBTOPICS =				"ACTIVE_SUBTOPICS";

	/* KEY: SolutionService
	 * Value Set: Tree structure
	 */
	public static final String TOPIC_TREE_DATA =				"TOPIC_TREE_DATA"; //NO OUTPUTENCODING
	
	public static final String ACTIVE_TOPIC_TREE_DATA =			"ACTIVE_TOPIC_TREE_DATA"; //NO OUTPUTENCODING
	public static final String TOPIC_TREE_DATA_WITHOUT_SOL_COUNT =			"TOPIC_TREE_DATA_WITHOUT_SOL_COUNT";

	/* KEY: SolutionService
	 * Value Hash Map: [Solution Status ID VS Solution Status Name where status is not Retrieved
	 */
	public static final String ALL_SOLUTION_STATUS =			"ALL_SOLUTION_STATUS";

	/* KEY: None
	 * Value Set: All Topics
	 */
	public static final String ALL_KB_TOPICS=					"ALL_KB_TOPICS";

	/* KEY: None
	 * Value Hash Map: [Key = (DepartmentID+SubTopicID), Value = HashSet(TechID)] 
	 */
	public static final String SOLUTION_EDIT_TECH_MAP=			"SOLUTION_EDIT_TECH_MAP";

	/* KEY: None
	 * Value Set: all operational hours
	 */
	public static final String ALL_OPERATIONAL_HOURS=			"ALL_OPERATIONAL_HOURS";

	public static final String ALL_DAYS_OF_OPERATION=			"ALL_DAYS_OF_OPERATION";

	/* KEY: None
	 * Value Set: all refered sites
	 */
	public static final String PURE_REFERED_SITES=				"PURE_REFERED_SITES";

	public static final String ACTIVE_REFERSITELIST = 			"ACTIVE_REFERSITELIST"; 
	public static final String STATUS_NAMES_TO_ID =				"STATUS_NAMES_TO_ID";
	public static final String STATUS_INTERNALNAMES_ALL=		"STATUS_INTERNALNAMES_ALL";

	public final static	String STATUS_NAMES_ALL = "STATUS_NAMES_ALL"; //NO OUTPUT ENCODING

	public static final String HOLIDAYS_DO = 					"HOLIDAYS_DO";
	public static final String CUSTOMFIELD_DO = 				"CUSTOMFIELD_DO";
	public static final String TECHNICIANACCOUNTMAPPING = 		"TECHNICIANACCOUNTMAPPING";
	public static final String BUSINESS_RULES_DO = 				"BUSINESS_RULES_DO";
	public static final String SLA_DO = 						"SLA_DO";
	public static final String SITE_TIMEZONE = 					"SITE_TIMEZONE";

	public final static	String SDUSERTYPE_DO = "SDUSERTYPE_DO"; // NO OUTPUT ENCODING
	public final static String SYNC_DO = "SYNC_DO"; //NO OUTPUT ENCODING
	public static final String SYNC_RULE_DATA = 				"SYNC_RULE_DATA"; //NO OUTPUT ENCODING
	public static final String INTEGRATION_SYNC_DO = 			"INTEGRATION_SYNC_DO";
	public static final String INTEGRATION_SYNC_RULE_DATA= 		"INTEGRATION_SYNC_RULE_DATA";
	public static final String APPR_STATUS_NAMES_ALL = 			"APPR_STATUS_NAMES_ALL";//No I18N
	public final static	String QUEUEDEF_DO = "QUEUEDEF_DO";
	public static final String ALL_QUEUEDEF_DO = 				"ALL_QUEUEDEF_DO"; //NO OUTPUT ENCODING
	public static final String NON_REFER_QUEUEDEF_DO = 			"NON_REFER_QUEUEDEF_DO";
	public static final String ALL_ACTIVE_QUEUES = 				"ALL_ACTIVE_QUEUES";
	public static final String TECHID_DISTINCT_QUEUENAME = 		"TECHID_DISTINCT_QUEUENAME";
	public static final String ALL_TECH_MAP = 					"ALL_TECH_MAP";
	public final static String MAILPROPERTIES_TABLE = "MAILPROPERTIES_TABLE"; // NO OUTPUT ENCODING
	public static final String NOTIFICATION_CONTENT_CACHE =		"NOTIFICATION_CONTENT_CACHE";
	public static final String NOTIFICATION_TYPE_ID_MAP =		"NOTIFICATION_TYPE_ID_MAP";
	public static final String ALL_REQUEST_UDF_DO =				"ALL_REQUEST_UDF_DO";
	public static final String ALL_TEMPLATES_DO = 				"ALL_TEMPLATES_DO";
	public static final String ALL_TEMPLATES_DO_EXCLUDE_DEFAULT="ALL_TEMPLATES_DO_EXCLUDE_DEFAULT";
	public static final String ALL_TEMPLATES_DO4QC =			"ALL_TEMPLATES_DO4QC";
	public static final String SERVICE_TEMPLATE_TO_USER_GROUP_MAP = "SERVICE_TEMPLATE_TO_USER_GROUP_MAP";
	public static final String REQUEST_TEMPLATE_TO_USER_GROUP_MAP = "REQUEST_TEMPLATE_TO_USER_GROUP_MAP";
	public static final String ANNOUNCEMENT_TO_USER_GROUP_MAP =	"ANNOUNCEMENT_TO_USER_GROUP_MAP";
	public static final String SOLUTION_TO_USER_GROUP_MAP =		"SOLUTION_TO_USER_GROUP_MAP";
	public static final String USER_GROUP_TO_USERS_MAP =		"USER_GROUP_TO_USERS_MAP";//No I18N
	public final static String TAA_EXCLUDETECHS = 		"TAA_EXCLUDETECHS"; //NO OUTPUT ENCODING
	public final static String TECH_UNAVAILABILITY_DO =			"TECH_UNAVAILABILITY_DO";
	public final	static	String	QUEUETECHMAPPINGDO="QUEUETECHMAPPINGDO";//NO I18N
	public static final String REQUESTCLOSURE_CODES = 			"REQUESTCLOSURE_CODES";
	public static final String USER_MANAGER ="USER_MANAGER"; // NO OUTPUT ENCODING
	public static final String CONFIGURED_WEEK_START_DAY=		"CONFIGURED_WEEK_START_DAY";// No I18N
	public static final String USER_NOTIFICATION_COUNT =		"USER_NOTIFICATION_COUNT";
	public static final String NOTIF_ATTRIBUTES_DO=				"NOTIF_ATTRIBUTES_DO";
	public static final String USER_PENDING_APPROVALS_COUNT =	"USER_PENDING_APPROVALS_COUNT";
	public static final String APPROVAL_CONFIG_JSON_SDADMIN = 	"APPROVAL_CONFIG_JSON_SDADMIN";
	public static final String APPROVAL_CONFIG_JSON_USER = 		"APPROVAL_CONFIG_JSON_USER";
	public static final String ACTIVE_SERVICE_DO=				"ACTIVE_SERVICE_DO";// No I18N
	public static final String USER_DO =						"USER_DO";// No I18N
	public static final String USER_DOMAINNAME =				"USER_DOMAINNAME";// No I18N
	public static final String ATTRIBUTE_BUSINESSIMPACTKEY=		"ATTRIBUTE_BUSINESSIMPACTKEY"; // No I18N
	public static final String SERVICE_APPROVERS=				"SERVICE_APPROVERS";
	public static final String SERVICE_APPROVERS_INFO=			"SERVICE_APPROVERS_INFO";
	public static final String SERVICE_APPROVERS_INFO_RESTRICTED="SERVICE_APPROVERS_INFO_RESTRICTED";
	public static final String USERGROUPS_LIST=					"USERGROUPS_LIST";
	public static final String USERGROUP_CRITERIA=				"USERGROUP_CRITERIA";
	public static final String AUTOASSIGNEXCEPTIONSDO =			"AUTOASSIGNEXCEPTIONSDO"; // NO OUTPUT ENCODING
	public static final String DASHBOARD_WIDGET_PROPERTIES =	"DASHBOARD_WIDGET_PROPERTIES";
	public static final String WIDGET_DEFINITION =				"WIDGET_DEFINITION";
	public static final String WIDGET_GRAPH_TYPE=				"WIDGET_GRAPH_TYPE";
	public static final String INCOMING_MAIL_SERVER=			"INCOMING_MAIL_SERVER";
	public static final String INCOMING_EWS_SERVER =			"INCOMING_EWS_SERVER";
	public static final String INCOMING_GRAPH_SERVER =			"INCOMING_GRAPH_SERVER";
	public static final String INCOMING_GRAPH_MAP =				"INCOMING_GRAPH_MAP";
	public static final String MAIL_PORT_DETAILS =				"MAIL_PORT_DETAILS";
	public static final String MAIL_PORT_DETAILS_JSON = 		"MAIL_PORT_DETAILS_JSON";// No I18N
	public static final String OUTGOING_MAIL_SERVER=			"OUTGOING_MAIL_SERVER";
	public static final String OUTGOING_EWS_SERVER = 			"OUTGOING_EWS_SERVER";
	public static final String OUTGOING_GRAPH_SERVER =			"OUTGOING_GRAPH_SERVER";
	public static final String OUTGOING_GRAPH_MAP =				"OUTGOING_GRAPH_MAP";
	public static final String INCOMING_MAIL_ALIASES=			"INCOMING_MAIL_ALIASES";
	public static final String GROUP_MAIL_ALIASES=				"GROUP_MAIL_ALIASES";
	public final static	String STATUS_DO = "STATUS_DO"; // NO OUTPUT ENCODING
	/**
	 * The stored key is "STATUS_LIST", not the constant's name. Callers must go through this
	 * constant rather than writing the name out.
	 */
	public static final String PENDING_STATUS_LIST =			"STATUS_LIST"; // No I18N
	public final static	String EMAIL_USERID_CACHE = "EMAIL_USERID_CACHE"; //NO OUTPUT ENCODING
	public final static	String USERNAME_USERID_CACHE = "USERNAME_USERID_CACHE"; // NO OUTPUT ENCODING
	public final static String ERROR_CODES_DO =					"ERROR_CODES_DO";
	public final static String ACUSERPREF_LRU = 				"ACUSERPREF_LRU";
	public static final String COMPONENT_DO = "COMPONENT_DO";
	public static final String SOFTWARE_ID_NAMES =				"SOFTWARE_ID_NAMES";
	public static final String SCHEDULE_PERIODIC_DO = 			"SCHEDULE_PERIODIC_DO";
	public static final String NOTIFYTYPEDEF_DO = 				"NOTIFYTYPEDEF_DO"; //NO OUTPUT ENCODING
	public static final String RESOURCESTATE_DO = 				"RESOURCESTATE_DO";
	public static final String RESOURCESTATE_JSON = 			"RESOURCESTATE_JSON";
	public static final String IT_ASSETS_COUNT =				"IT_ASSETS_COUNT";// No I18N
	public static final String DOMAININFO_DO =					"DOMAININFO_DO";
	public static final String ALLDOMAININFO_DO =				"ALLDOMAININFO_DO"; //No I18N
	public static final String ALL_DOMAINS =					"ALL_DOMAINS"; // No outputEncoding
	public static final String POSTATUSDO = 					"POSTATUSDO";
	public static final String SERVICEAPPROVERSDO =				"SERVICEAPPROVERSDO";
	
	public static final String STOP_TIMER_FOR_PENDING_APPROVAL = "STOP_TIMER_FOR_PENDING_APPROVAL";
	public static final String STOP_TIMER_STATUS_FOR_PENDING_APPROVAL = "STOP_TIMER_STATUS_FOR_PENDING_APPROVAL";
	public static final String SHOW_APPROVAL_TAB_TO_REQUESTER =	"SHOW_APPROVAL_TAB_TO_REQUESTER";
	public static final String CAN_REQUESTER_VIEW_TASKS = "CAN_REQUESTER_VIEW_TASKS";
	public static final String QUEUE_TECHNICIAN =				"QUEUE_TECHNICIAN";
	public static final String SDLDAPFIELDMAP =					"SDLDAPFIELDMAP"; // No I18N
	public static final String PROXY_DETAILS =					"PROXY_DETAILS"; // No I18N
	public static final String MOBILE_DEVICES =					"MOBILE_DEVICES";
	public static final String VM_SERVER_TYPE =					"VM_SERVER_TYPE"; // No I18N
	public static final String VM_HOSTS =						"VM_HOSTS"; //NO OUTPUTENCODING
	public static final String PERSVIEW_SORT_INFO =				"PERSVIEW_SORT_INFO";
	public static final String INTEGRATION_ENABLE_DETAILS =		"INTEGRATION_ENABLE_DETAILS";
	public static final String SLA_ESCALATE_AFTER =				"SLA_ESCALATE_AFTER";
	public static final String SLA_ESCALATE_BEFORE =			"SLA_ESCALATE_BEFORE";
	public static final String SQL_SLA_ESCALATE_AFTER =			"SQL_SLA_ESCALATE_AFTER";
	public static final String ALLCOMPONENTTYPE =				"ALLCOMPONENTTYPE"; //NOI18Ni
	public static final String SQL_SLA_ESCALATE_BEFORE =		"SQL_SLA_ESCALATE_BEFORE";
	public static final String HELPDESK_ALLOWED_ROLES=			"HELPDESK_ALLOWED_ROLES";

	 //Change Module
	public static final String ALL_CHANGE_SLA_DO =				"ALL_CHANGE_SLA_DO";
	public static final String ACTIVE_CHANGE_SLA_DO =			"ACTIVE_CHANGE_SLA_DO";
	public static final String CHANGEWORKFLOW_DETAILS =			"CHANGEWORKFLOW_DETAILS";
	/**
	 * These two values are mixed case, unlike most keys here. Lookups must use the constant rather
	 * than an upper-cased name.
	 */
	public static final String CHANGEROLEMODIFIEDUSERS = 		"changeRoleModifiedUsers"; // No I18N
	public static final String RELEASEROLEMODIFIEDUSERS= 		"releaseRoleModifiedUsers"; // No I18N
	public static final String ALLSTAGEVSSTATUS_DETAILS = 		"ALLSTAGEVSSTATUS_DETAILS";
	public static final String STATUSLISTFORSTAGE = 			"STATUSLISTFORSTAGE";
	public static final String DEFAULT_NOTIFICATION_CONTENT =	"DEFAULT_NOTIFICATION_CONTENT";
	public static final String CHANGE_UDF_FIELD_DETAILS =		"CHANGE_UDF_FIELD_DETAILS";
	public static final String CHANGETEMPLATE_DEFAULTVALUES= 	"CHANGETEMPLATE_DEFAULTVALUES";
	public static final String CHANGE_FIELDCONSTRAINTS = 		"CHANGE_FIELDCONSTRAINTS";
	public static final String CHANGE_DEFAULT_FIELDS = 			"CHANGE_DEFAULT_FIELDS"; //NoI18N
	public static final String STAGE_STATUS_MODEL =				"STAGE_STATUS_MODEL";
	public static final String CHANGE_STATUS_NOTIFICATIONTEMP = "CHANGE_STATUS_NOTIFICATIONTEMP";
	public static final String CHANGEROLESVSSTAGES_DETAILS = 	"CHANGEROLESVSSTAGES_DETAILS";
	public static final String RISK_DETAILS =					"RISK_DETAILS";
	public static final String CHANGE_WORKLOG_CHARGEUNIT = 		"CHANGE_WORKLOG_CHARGEUNIT";
	public static final String ALL_RISK_DETAILS =				"ALL_RISK_DETAILS";
	public static final String ACTIVE_RISK_DETAILS =			"ACTIVE_RISK_DETAILS";
	
	public static final String CHANGE_WF_DO =					"CHANGE_WF_DO"; // WF_ID - DataObject(SDGroup, CompletionStatus, children, parent, SpecialReviewer(list of jsonobjects), OwnerUser)
	public static final String SDPOD_ENTITY_DO =				"SDPOD_ENTITY_DO";// NO I18N
	public static final String STATEMENT_TYPE_JSONARR = 		"STATEMENT_TYPE_JSONARR";
	
	public static final String SDPOD_MODULE_JSONARR = 			"SDPOD_MODULE_JSONARR";
	public static final String CHANGE_TPLT_DO =					"CHANGE_TPLT_DO";// template id dataobject
	public static final String GETSDCM_ROLEID = 				"GETSDCM_ROLEID";
	public static final String STATUSDOFORSTAGE = 				"STATUSDOFORSTAGE";
	public static final String GETCHANGEROLESDO =				"GETCHANGEROLESDO";
	public static final String GETALLCHANGEROLESMAP = 			"GETALLCHANGEROLESMAP";
	public static final String GETACTIVECHANGEROLESMAP = 		"GETACTIVECHANGEROLESMAP";
	public static final String CHANGECLOSEMANDDO = 				"CHANGECLOSEMANDDO";
	public static final String ATTNAMEFORCHANGEWF = 			"ATTNAMEFORCHANGEWF";
	public static final String CATEGORY_CHANGEMANAGER_TABLE = 	"CATEGORY_CHANGEMANAGER_TABLE";
	public static final String MAPPED_TEMPLATE_WF =				"MAPPED_TEMPLATE_WF";
	public static final String ALL_REASONFORCHANGE_DETAILS = 	"ALL_REASONFORCHANGE_DETAILS";
	public static final String ACTIVE_REASONFORCHANGE_DETAILS = "ACTIVE_REASONFORCHANGE_DETAILS";
	public static final String ALLSTAGEID_DISPNAME_MAP = 		"ALLSTAGEID_DISPNAME_MAP";
	public static final String ACTIVESTAGEID_DISPNAME_MAP = 	"ACTIVESTAGEID_DISPNAME_MAP";
	public static final String ALLSTATUSID_DISPNAME_MAP =		"ALLSTATUSID_DISPNAME_MAP";
	public static final String ACTIVESTATUSID_DISPNAME_MAP = 	"ACTIVESTATUSID_DISPNAME_MAP";
	public static final String ROLESTONOTIFY_MAP = 				"ROLESTONOTIFY_MAP";
	public static final String CHANGE_ROLES_IDNAMEMAP = 		"CHANGE_ROLES_IDNAMEMAP"; //NO OUTPUT ENCODING
	public static final String CHANGE_ROLES_IDDISPNAMEMAP = 	"CHANGE_ROLES_IDDISPNAMEMAP";
	public static final String ALLSTAGEID_INAME_MAP = 			"ALLSTAGEID_INAME_MAP"; //NO OUTPUT ENCODING
	public static final String ALLRELEASESTAGEID_INAME_MAP =	"ALLRELEASESTAGEID_INAME_MAP";//No I18N
	public static final String ACTIVESTAGEID_INAME_MAP =		"ACTIVESTAGEID_INAME_MAP";
	public static final String ALLCHANGECLOSURECODE_DETAILS =	"ALLCHANGECLOSURECODE_DETAILS";
	public static final String ACTIVECHANGECLOSURECODE_DETAILS ="ACTIVECHANGECLOSURECODE_DETAILS";
	public static final String ALLSTATUSID_INAME_MAP = 			"ALLSTATUSID_INAME_MAP";
	public static final String ACTIVESTATUSID_INAME_MAP = 		"ACTIVESTATUSID_INAME_MAP";
	public static final String ISDELETEDLISTFORSTAGE = 			"ISDELETEDLISTFORSTAGE";
	public static final String CHANGETYPEMAP = 					"CHANGETYPEMAP";// No I18N
	public static final String ALLCHANGE_TYPE_DETAILS = 		"ALLCHANGE_TYPE_DETAILS";
	public static final String ACTIVECHANGE_TYPE_DETAILS = 		"ACTIVECHANGE_TYPE_DETAILS";
	public static final String ALL_WF_MAP = 						"ALL_WF_MAP";
	public static final String ACTIVE_WF_MAP =					"ACTIVE_WF_MAP";
	public static final String ALL_EMERGENCY_WF_MAP =			"ALL_EMERGENCY_WF_MAP";
	public static final String ACTIVE_EMERGENCY_WF_MAP =		"ACTIVE_EMERGENCY_WF_MAP";
	public static final String ALL_TPLT_MAP = 					"ALL_TPLT_MAP";
	public static final String ACTIVE_TPLT_MAP =				"ACTIVE_TPLT_MAP";
	public static final String ALL_EMERGENCY_TPLT_MAP =			"ALL_EMERGENCY_TPLT_MAP";
	public static final String ACTIVE_EMERGENCY_TPLT_MAP = 		"ACTIVE_EMERGENCY_TPLT_MAP";
	public static final String COLUMNALIASES_PROB_CHANGE = 		"COLUMNALIASES_PROB_CHANGE";
	public static final String REPORT_OLD_STAGEID =				"REPORT_OLD_STAGEID";
	public static final String REPORT_NEW_STAGEID =				"REPORT_NEW_STAGEID";
	public static final String REPORT_NEW_STATUSID =			"REPORT_NEW_STATUSID";
	public static final String CHANGE_CONFIGURATIONS =			"CHANGE_CONFIGURATIONS";
	public static final String APPROVAL_CONFIGURATIONS =		"APPROVAL_CONFIGURATIONS";
	public static final String MOBILEIDENTIFICATION =			"MOBILEIDENTIFICATION";
	//OPM related cache
	public static final String TIMEZONE_DEFINITION = 			"TIMEZONE_DEFINITION";// No I18N
	public static final String REGION_DEFINITION = 				"REGION_DEFINITION"; //NO OUTPUT ENCODING
	public static final String OSTYPES =						"OSTYPES"; //NO OUTPUT ENCODING
	public static final String RDS_METHODS =					"RDS_METHODS"; // NO OUTPUT ENCODING
	public static final String WIDGET_CACHE =					"WIDGET_CACHE";// no i18n
	public static final String SEARCH_MODULES =					"SEARCH_MODULES";// no i18n
	public static final String LUCENE_SETTINGS =				"LUCENE_SETTINGS";// No I18N
	public static final String INDEX_COLUMN =					"INDEX_COLUMN";// No I18N
	public static final String SEARCH_INDEX =					"SEARCH_INDEX";// No I18N
	public static final String NOTIFICATION_TABLES =			"NOTIFICATION_TABLES";// No I18N
	public static final String NOTIFICATION_MODULES =			"NOTIFICATION_MODULES";// No I18N
	public static final String NOTIFICATION_COLUMN =			"NOTIFICATION_COLUMN";// No I18N
	public static final String DEVICE_TYPES =					"DEVICE_TYPES";//No I18N
	public static final String DISCOVERY_TYPES =				"DISCOVERY_TYPES";// No I18N
	public static final String OPERATION_TRIGGER =				"OPERATION_TRIGGER";//  No i18N
	public static final String MIDDLEWARE =						"MIDDLEWARE"; //NO OUTPUTENCODING
	/**
	 * The stored key has no underscore between "DATASOURCE" and "INFO".
	 */
	public static final String DATASOURCE_INFO =				"DATASOURCEINFO";//  No i18N
	public static final String SWMETERINGCONFIGURATION =		"SWMETERINGCONFIGURATION";// No I18N
	public static final String DOMAINS_CONF =					"DOMAINS_CONF";// No i18N
	public static final String NETWORKS_CREDENTIALS =			"NETWORKS_CREDENTIALS";// No i18N	
	public static final String LAST_DEPENDENTWO =				"LAST_DEPENDENTWO"; // No i18N
	public static final String WODEPENDENCY_DO =				"WODEPENDENCY_DO"; // No i18N
	public static final String WODEPENDENCYGROUPID =			"WODEPENDENCYGROUPID"; // No i18N
	public static final String OIDTYPE = 						"OIDTYPE"; // No i18N
	public static final String SYSDESCRIDENTIFICATION =			"SYSDESCRIDENTIFICATION"; // No i18N
	public static final String NETWORKS_CONF =					"NETWORKS_CONF"; // No i18N
	public static final String EXCLUDED_LIST =					"EXCLUDED_LIST"; // No i18N
	public static final String EXCLUDED_WSIDS_LIST =			"EXCLUDED_WSIDS_LIST"; // No i18N
	//Caching Job Modules and Job Status Definition
	public static final String JOBMODULETOEXECUTOR =			"JOBMODULETOEXECUTOR"; // No i18N
	public static final String JOBSTATUSDEFINITION =			"JOBSTATUSDEFINITION"; // No i18N
	public static final String ASSET_NOTIFICATION =				"ASSET_NOTIFICATION"; // No i18N
	public static final String ATTRIBUTES_DO  =					"ATTRIBUTES_DO"; // No i18N
	public static final String ATTRIBUTES_NAME =				"ATTRIBUTES_NAME"; // No i18N
	public static final String REFERENCE_TABLE_DO =				"REFERENCE_TABLE_DO";//No I18N
	public static final String UIINSTANCEATTRIBUTE =			"UIINSTANCEATTRIBUTE";
	public static final String ITASSET_PRODUCTTYPESDO = 		"ITASSET_PRODUCTTYPESDO";
	public static final String SNMPDEVICE_MANUFACTURERDO =		"SNMPDEVICE_MANUFACTURERDO";
	public static final String SNMPCREDENTIALS_LISTDO =			"SNMPCREDENTIALS_LISTDO";
	public static final String ADVANCEDSEARCH =					"ADVANCEDSEARCH";
	public final static String ONHOLDSCHEDULE_ISENABLED = "ONHOLDSCHEDULE_ISENABLED"; // NO OUTPUTENCODING
	//Product License Info
	public static final String PRODUCTLICENSE_INFO =			"PRODUCTLICENSE_INFO"; //NO OUTPUTENCODING
	public static final String OVERVIEW_RECORDS = 				"OVERVIEW_RECORDS";
	public static final String OVERVIEW_NOTIFCOUNT =			"OVERVIEW_NOTIFCOUNT";//NoI18N
	/**
	 * The stored key drops the "IS_" prefix of the constant's name.
	 */
	public static final String IS_DID_AVAILABLE = 				"DID_AVAILABLE";
	public static final String ASSOCIATED_ROLES_TO_CHANGE_TEMPLATE = "ASSOCIATED_ROLES_TO_CHANGE_TEMPLATE";

	public static final String ALL_TECH_DETAILS=				"ALL_TECH_DETAILS";
	public static final String SSPCUST_WIDGETDIMENSION_DETAIL = "SSPCUST_WIDGETDIMENSION_DETAIL";
	public static final String SSPCUST_EXTERNALWIDGETS_DETAIL = "SSPCUST_EXTERNALWIDGETS_DETAIL";
	public static final String KB_DISABLED_CACHE =					"KB_DISABLED_CACHE"; //No I18N

	//Cache for Request Creation Page
	public static final String ALL_TEMPLATES_JSON=				"ALL_TEMPLATES_JSON";

	//Used to store all the VIP users lists
	public static final String	VIPUSERS_LIST = 				"VIPUSERS_LIST" ; //NO OUTPUTENCOING

	public static final String TECH_AVAILABILITY_CACHE=			"TECH_AVAILABILITY_CACHE"; // No I18N

	public static final String TECH_AVAILABLILITY_STATUSDEFINITION_CACHE =			"TECH_AVAILABLILITY_STATUSDEFINITION_CACHE"; // No I18N
	public static final String TECHNICIANS_ON_LEAVE_TODAY = 	"TECHNICIANS_ON_LEAVE_TODAY";
	/**
	 * The stored key has no underscores: "CREATORLINKDETAILS".
	 */
	public static final String CREATOR_LINK_DETAILS =			"CREATORLINKDETAILS"; // No I18N
	public static final String EVENTNOTIFICATION_IS_NEW_COUNT = "EVENTNOTIFICATION_IS_NEW_COUNT"; //No I18N
	/**
	 * The value is "ACCOUNT_LOCKED_INTERVAL_TIME", which does not match the constant's name.
	 * Always refer to it through the constant.
	 */
	public static final String TIME_INTERVAL=					"ACCOUNT_LOCKED_INTERVAL_TIME";//No I18N
	public static final String EVENTNOTIFICATION_RECORDS_ALL_SDADMINS = "EVENTNOTIFICATION_RECORDS_ALL_SDADMINS";//No I18N
	public static final String EVENTNOTIFICATION_PROPERTIES ="EVENTNOTIFICATION_PROPERTIES";//No I18N
	public static final String ZONE_COUNTRY_MAPPING =			"ZONE_COUNTRY_MAPPING";// No I18N
	public static final String COUNTRY_REGION_MAPPING = 		"COUNTRY_REGION_MAPPING";// No I18N
	//Chat Support-CHAT HUB
	public static final String CHATSTATES_LIST =				"CHATSTATES_LIST";// No I18N
	public static final String CHATSETTINGS_OBJECT =			"CHATSETTINGS_OBJECT";// No I18N
	//CM chat channels related cache
	public static final String CHANNELSTATUS_LIST= 				"CHANNELSTATUS_LIST";// No I18N
	public static final String CHANNELROLES_LIST = 				"CHANNELROLES_LIST";// No I18N
	public static final String CHANNELACTIONS_LIST = 			"CHANNELACTIONS_LIST";// No I18N
	public static final String CHATOPERATIONS_LIST = 			"CHATOPERATIONS_LIST"; // No I18N
	public static final String ORG_ROLES =			"ORG_ROLES";// No I18N
	public static final String SORTED_SERVICE_CATEGORY_DO = 	"SORTED_SERVICE_CATEGORY_DO";
	public static final String ORG_ROLES_ASSOCIATED_USERS =		"ORG_ROLES_ASSOCIATED_USERS";
	
	//Key: Department Id  Value: HashMap (key is site Id and value is set of queue names of that site) 
	public static final String SITE_REFER_MODEL = 				"SITE_REFER_MODEL";

	public static final String HIDDEN_CITYPES =					"HIDDEN_CITYPES";//NO OUTPUT ENCODING
	public static final String HIDDEN_COMPONENTTYPES = 			"HIDDEN_COMPONENTTYPES";
	public static final String INACTIVE_ENTITYDEFINITION =		"INACTIVE_ENTITYDEFINITION";
	public static final String DEFAULTCITYPESDO = 				"DEFAULTCITYPESDO";
	public static final String ADCONFIG = 						"ADCONFIG";//NO OUTPUT ENCODING
	public static final String DOMAINBASEDADCONFIG = 			"DOMAINBASEDADCONFIG";//NO OUTPUT ENCODING
	public static final String ATTACHMENTCONFIG = 				"ATTACHMENTCONFIG";// No I18N
	public static final String ADCONFIGTECHDELETECOUNT =		"ADCONFIGTECHDELETECOUNT";// No I18N
	public static final String PUBLIC_DOMAIN_INFO =				"PUBLIC_DOMAIN_INFO";
	public static final String USERMERGE_DETAILS = 				"USERMERGE_DETAILS"; //No I18N
	public static final String USERMERGE_DUPLICATE_QUERY_LOGINNAME = 	"USERMERGE_DUPLICATE_QUERY_LOGINNAME";//No I18N
	public static final String USERMERGE_DUPLICATE_QUERY_EMAIL = 		"USERMERGE_DUPLICATE_QUERY_EMAIL"; //no i18n
	public static final String USERMERGE_LISTVIEW_QUERY = 		"USERMERGE_LISTVIEW_QUERY"; //no i18n
	public static final String USERMERGE_UIRENDERERJSON = 		"USERMERGE_UIRENDERERJSON"; //no i18n
	public static final String USERMERGE_FILTERVISITORIDS = 	"USERMERGE_FILTERVISITORIDS"; //no i18n
	public static final String TABLECOLUMN_DATATYPE = 			"TABLECOLUMN_DATATYPE"; //no i18n
	public static final String DEFAULT_WIDGET_DEFINITION_JSON = "DEFAULT_WIDGET_DEFINITION_JSON"; //no i18n
	public static final String CCTV_VIEW_DETAILS = 				"CCTV_VIEW_DETAILS"; //no i18n
	public static final String DASHBOARD_VIEW_DETAILS = 		"DASHBOARD_VIEW_DETAILS"; //no i18n
	/**
	 * The stored key is "DASHBOARD_ALL_PERMITTED".
	 */
	public static final String DASHBOARD_PERMITTED_VIEWS =		"DASHBOARD_ALL_PERMITTED"; //no i18n
	public static final String WIDGET_SHARED_DASHBOARDS=		"WIDGET_SHARED_DASHBOARDS"; //no i18n
	public static final String WIDGET_SHARED_LIST =				"WIDGET_SHARED_LIST"; //no i18n
	public static final String DASHBOARD_WIDGETID_MAPPING =		"DASHBOARD_WIDGETID_MAPPING"; //no i18n
	public static final String DASHBOARD_SCOPED_QUEUES = 		"DASHBOARD_SCOPED_QUEUES"; //no i18n
	/**
	 * The stored values here drop the "_LRU_CACHE" or "_CACHE" suffix of the names.
	 */
	public static final String USER_PERSONALIZE_LRU_CACHE = 	"USER_PERSONALIZE"; //no i18n
	public static final String USER_PERSONALIZE_ALL_PORTALS_LRU_CACHE = 	"USER_PERSONALIZE_ALL_PORTALS";
	public static final String GLOBAL_PERSONALIZE_CACHE = 		"GLOBAL_PERSONALIZE"; //no i18n
	public static final String SITE_DEPARTMENTS =				"SITE_DEPARTMENTS";
	public static final String ALLQUEUES_DO = 					"ALLQUEUES_DO"; //NO OUTPUT ENCODING
	public static final String SITE_ALL_GROUPS = 				"SITE_ALL_GROUPS"; // no I18N
	public static final String SITE_ACTIVE_GROUPS = 			"SITE_ACTIVE_GROUPS"; //no i18N
	public static final String DEPARTMENT_ID_TO_NAME =			"DEPARTMENT_ID_TO_NAME"; // No I18N
	public static final String AGENT_CONFIGURATIONS =			"AGENT_CONFIGURATIONS"; // NO I18N
	public static final String RELATIONSHIPVIEWDATA = 			"RELATIONSHIPVIEWDATA"; //No I18N
	public static final String UDF_FIELDS_JSON = 				"UDF_FIELDS_JSON"; //NO I18N
	public static final String UDF_FIELDS_TYPES_JSON = 			"UDF_FIELDS_TYPES_JSON"; //No I18N
	
	//Template module
	public static final String TEMPLATE_ID_ALL = 				"TEMPLATE_ID_ALL";//No I18N
	public static final String ACTIVE_TEMPLATES_DO =				"ACTIVE_TEMPLATES_DO";
	public static final String ALL_TEMPLATES = 					"ALL_TEMPLATES"; //No I18N
	public static final String ACTIVE_TEMPLATES =				"ACTIVE_TEMPLATES"; //No I18N

	public static final String CLOSE_REQUEST_FIELDS = 				"CLOSE_REQUEST_FIELDS"; // No I18N
	public static final String REQUEST_TEMPLATE_FIELDS_TECH =		"REQUEST_TEMPLATE_FIELDS_TECH";// No I18N
	public static final String REQUEST_TEMPLATE_FIELDS_REQ_VIEW =	"REQUEST_TEMPLATE_FIELDS_REQ_VIEW";// No I18N
	public static final String REQUEST_TEMPLATE_FIELDS_REQ_SET = 	"REQUEST_TEMPLATE_FIELDS_REQ_SET"; // No I18N
	public static final String CUSTOM_VIEW_CRITERIA = 				"CUSTOM_VIEW_CRITERIA";
	public static final String CUSTOM_VIEW_FIELDS = 				"CUSTOM_VIEW_FIELDS";//NO OUTPUT ENCODING
	
	//Change Template module
	public static final String CHANGETPLT_ROLES_MANDATORY =		"CHANGETPLT_ROLES_MANDATORY";//No I18N
	
	//Service module
	public static final String SERVICE_COST_DO =	"SERVICE_COST_DO"; //No I18N
	
	//Export Configuration related cache
	public static final String MC_EXPORT_CONFIG =	"MC_EXPORT_CONFIG"; //No I18N
	
	//Default Settings related Cache
	public static final String IMPORT_SSL_CURRENT_STEP = 		"IMPORT_SSL_CURRENT_STEP";
	public static final String IMPORT_SSL_CURRENT_STATUS = 		"IMPORT_SSL_CURRENT_STATUS";
	public static final String IMPORT_SSL_ERROR_INFO =			"IMPORT_SSL_ERROR_INFO";
	
	public static final String IS_SERVER_TO_BE_RESTARTED =			"IS_SERVER_TO_BE_RESTARTED";

	public static final String PII_FIELDS_INFO = 	"PII_FIELDS_INFO";//NO I18N
	public static final String PII_FIELDS_HANDLER_CONFIG =	"PII_FIELDS_HANDLER_CONFIG";//NO I18N
	
	/**
	 * The stored key ends in "MAPPING", without "_RELATION".
	 */
	public static final String TABLE_MODULE_MAPPING_RELATION = "TABLE_MODULE_MAPPING";
	public static final String TASK_ENTITYMAP_CACHE =	"TASK_ENTITYMAP_CACHE";	// No I18N
	public static final String WORKORDER_ENTITYMAP_CACHE = "WORKORDER_ENTITYMAP_CACHE";	// No I18N
	
	public static final String SERVER_RESTART_READ_MAP = "SERVER_RESTART_READ_MAP";
	public static final String SSL_RENEWAL_READ_MAP = "SSL_RENEWAL_READ_MAP";
	
	public static final String NO_OF_DAYS_TO_SSL_CERT_EXPIRY = "NO_OF_DAYS_TO_SSL_CERT_EXPIRY";//NO OUTPUT ENCODING
	
	public static final String SOFTWARE_COMPONENTTYPE_ID = "SOFTWARE_COMPONENTTYPE_ID";
	
	
	//CHANGE WF STATUS
	public static final String CHANGE_WF_STATUS = "CHANGE_WF_STATUS";// VALUE:List<String> 
	public static final String CHANGE_WF_NEXTSTATUS = "CHANGE_WF_NEXTSTATUS"; // EntityType_id -> instanceID(wfid)-> Map(currentStatusID)-> List<Map(nextSTATUSID, NEXTSTATUSName, nextStatusGroup);
	
	/*  APPROVAL REMINDER RELATED CACHE */
	public static final String APPROVAL_REMINDER_CONFIG = 				"APPROVAL_REMINDER_CONFIG";//No I18N
	public static final String APPROVAL_REMINDER_CONFIG_DO =			"APPROVAL_REMINDER_CONFIG_DO";//No I18N
	public static final String APPROVAL_CLARIFICATION_REMINDER_CONFIG =	"APPROVAL_CLARIFICATION_REMINDER_CONFIG";//No I18N
	public static final String APPROVAL_CLARIFICATION_REMINDER_CONFIG_DO = "APPROVAL_CLARIFICATION_REMINDER_CONFIG_DO";//No I18N
	
	public static final String USER_CHAT_NOTIFICATION_COUNT = "USER_CHAT_NOTIFICATION_COUNT";
	
	// Map of Portal Requester Vs Site Vs Technician Group vs Role 
	public static final String PORTAL_REQUESTER_CACHE =			"PORTAL_REQUESTER_CACHE";
	public static final String PORTAL_TECHNICIANS_CACHE =			"PORTAL_TECHNICIANS_CACHE";
	
	public static final String PORTAL_TECHNICIANS_CI_CACHE =			"PORTAL_TECHNICIANS_CI_CACHE";
	public static final String PORTAL_REQUESTER_CI_CACHE =			"PORTAL_REQUESTER_CI_CACHE";
	public static final String DEPARMENT_CI_CACHE =			"DEPARMENT_CI_CACHE"; // Dept Vs CI Mapping
	
	/**
	 * This is the same "_" that the helpers put between a key and its dynamic key, and between an
	 * LRU id and the helpdesk value.
	 */
	public static final String SEPARATOR="_";//No I18N
	
	//FORUM
	public static final String ORGANIZATION_ADMIN = "ORGANIZATION_ADMIN"; // No I18N

	// LOAN AND BOOKING
	public static final String LOAN_LISTVIEW_DATA = 			"LOAN_LISTVIEW_DATA";	// No I18N
	public static final String BOOKING_LISTVIEW_DATA = 			"BOOKING_LISTVIEW_DATA";	// No I18N
	public static final String LIFE_CYCLE_INSTANCE_DATA = 		"LIFE_CYCLE_INSTANCE_DATA";	// No I18N
	public static final String RLC_TEMPLATE_ASSOCIATIONS = 		"RLC_TEMPLATE_ASSOCIATIONS";	// No I18N
	public static final String LIFECYCLE_PARTIAL_DATA = 		"LIFECYCLE_PARTIAL_DATA";		// No I18N
	
	// WORKFLOW
	public static final String NODE_DO = 		"NODE_DO";	// No I18N
	public static final String PLACEHOLDERS_DO = 		"PLACEHOLDERS_DO";	// No I18N
	public static final String WOFKFLOW_RULE_OBJECT = 		"WOFKFLOW_RULE_OBJECT";	// No I18N
	public static final String WORKFLOW_GROUP_OBJECT = 		"WORKFLOW_GROUP_OBJECT";	// No I18N
	public static final String WOFKFLOW_SUB_RULE_OBJECT = 		"WOFKFLOW_SUB_RULE_OBJECT";	// No I18N
	
	public static final String SELECTED_INCOMINGSERVER=			"SELECTED_INCOMINGSERVER";
	public static final String SELECTED_OUTGOINGSERVER=			"SELECTED_OUTGOINGSERVER";
	public static final String COMMONMAILPROPERTIES = "COMMONMAILPROPERTIES";
	public static final String TIME_FORMAT_LIST = 				"TIME_FORMAT_LIST";
	public static final String DATE_FORMAT_LIST = 				"DATE_FORMAT_LIST";

	public static final String CHANGE_WF_IDS = "CHANGE_WF_IDS";
	public static final String WEBHOOK_MAP =					"WEBHOOK_MAP";
	public static final String ALTERNATE_MAIL_SERVER = "ALTERNATE_MAIL_SERVER";
	//ZIA

	public static final String MODULE_CLASS_NAMES =				"MODULE_CLASS_NAMES";
	public static final String ZIA_MODULE_JSON =				"ZIA_MODULE_JSON";
	public static final String ZIA_MODULE_DO=					"ZIA_MODULE_DO";
	public static final String ZIA_DISCARD_MAP=					"ZIA_DISCARD_MAP";
	public static final String ZIA_UNVERIFIED_APPROVAL_DO=		"ZIA_UNVERIFIED_APPROVAL_DO";
	public static final String ZIA_UNVERIFIED_REOPEN_DO=		"ZIA_UNVERIFIED_REOPEN_DO";
	public static final String ZIA_CUSTOM_MODEL_DO=				"ZIA_CUSTOM_MODEL_DO";
	public static final String ZIA_APPROVAL_NOTIFICATIONS=		"ZIA_APPROVAL_NOTIFICATIONS";
	public static final String ZIA_APPROVALPREDICTION_PARTIALDATA=		"ZIA_APPROVALPREDICTION_PARTIALDATA";
	public static final String ZIA_REOPEN_NOTIFICATIONS=		"ZIA_REOPEN_NOTIFICATIONS";
	public static final String ZIA_TRAINING_JOB = "ZIA_TRAINING_JOB";								// No I18N
	public static final String ZIA_REMAIN_LATER_MAP = "ZIA_REMAIN_LATER_MAP"; // No I18N
	
	//RELEASE
	public static final String RELEASE_CONFIGURATIONS = "RELEASE_CONFIGURATIONS"; //No I18N
	public static final String RELEASE_TEMPLATE_FIELDS = "RELEASE_TEMPLATE_FIELDS";//No I18N
	
	//mc 
	public static final String RELEASE_STAGE_JSON = "RELEASE_STAGE_JSON";//No I18N
	public static final String RELEASE_STATUS_JSON = "RELEASE_STATUS_JSON";//No I18N
	public static final String RELEASE_ROLE_JSON = "RELEASE_ROLE_JSON";//No I18N
	public static final String RELEASE_PROMINENT_ROLES = "RELEASE_PROMINENT_ROLES";//No I18N
	public static final String RELEASE_ROLE_PERMISSION_JSON = "RELEASE_ROLE_PERMISSION_JSON";//No I18N
	
	public static final String WORKFLOW_BEAN_MAP = "WORKFLOW_BEAN_MAP";
	public static final String FULL_WORKFLOW_BEAN = "FULL_WORKFLOW_BEAN"; // Holds the workflow from DB.
	
	public static final String LANGUAGE_DETAILS_DO= "LANGUAGE_DETAILS_DO";

	public static final String KEYS_JSLIST =  "KEYS_JSLIST"; //No I18N
	public static final String COLUMN_CONFIGURATION_LIST_NAME =  "COLUMN_CONFIGURATION_LIST_NAME";//NO OUTPUTENCODING
	
	public static final String INTEGRATION_SERVICES =  "INTEGRATION_SERVICES";
	public static final String SERVICE_ACTION_FIELDS_DATA =  "SERVICE_ACTION_FIELDS_DATA";
	public static final String REVERSE_SERVICE_ACTION_FIELDS_DATA =  "REVERSE_SERVICE_ACTION_FIELDS_DATA";
	
	public static final String USER_CONTACT = "USER_CONTACT";
	public static final String BOT_COMMANDS_MAP = "BOT_COMMANDS_MAP";
	public static final String TOUR_PROGRESS = "TOUR_PROGRESS";
	public static final String TOUR_DETAILS = "TOUR_DETAILS";
	public static final String NOTIFICATION_MODULE_DO = "NOTIFICATION_MODULE_DO";
	public static final String CI_TYPE_JSTREE =			"CI_TYPE_JSTREE";
	public static final String ORG_ROLES_ID_NAME_MAP = "ORG_ROLES_ID_NAME_MAP";
	
	public static final String PASSWORD_POLICY = "PASSWORD_POLICY";
	public static final String OLA_STATUS_DO = "OLA_STATUS_DO";

	public static final String SCAN_JOB_STATUS_DO  =  		"SCAN_JOB_STATUS_DO";
	
	//ad integration using resource states
	public final static String RESOURCESTATE_LIST =	"RESOURCESTATE_LIST";
	
	//oauth-cache
	public static final String OAUTH_CREDENTIAL_DO  =  		"MAIL_OAUTH_CREDENTIAL_DO";
	public static final String OAUTH_TOKEN_DO  =  		"MAIL_OAUTH_TOKEN_DO";
	public static final String RECENT_MAIL_IDS = "RECENT_MAIL_IDS";
// SAML
	public static final String SAML_FIELD_MAP =				"SAML_FIELD_MAP";
	public static final String OAUTH_FIELD_MAP_ENTRIES = "OAUTH_FIELD_MAP_ENTRIES";
	public static final String OAUTH_FEATURES_FOR_LOGIN = "OAUTH_FEATURES_FOR_LOGIN";
	public static final String UDF_META = "UDF_META";
	public static final String IS_ZOOM_INTEGRATED = "IS_ZOOM_INTEGRATED";
	public static final String IS_ZOHO_ASSIST_INTEGRATED = "IS_ZOHO_ASSIST_INTEGRATED";
	public static final String DEFAULT_TEMPLATE = "DEFAULT_TEMPLATE"; //NO OUTPUTENCODING
	public static final String MASTER_TEMPLATE = "MASTER_TEMPLATE"; //NO OUTPUTENCODING
	public static final String DEFAULT_TEMPLATE_ID = "DEFAULT_TEMPLATE_ID"; //NO OUTPUTENCODING
	public static final String TEMPLATE = "TEMPLATE"; //NO OUTPUTENCODING
	public static final String TEMPLATES_FOR_USER_GROUP = "TEMPLATES_FOR_USER_GROUP"; //NO OUTPUTENCODING
	public static final String TEMPLATES_FOR_SUPPORT_GROUP = "TEMPLATES_FOR_SUPPORT_GROUP"; //NO OUTPUTENCODING
	public static final String TEMPLATES_FOR_SERVICE = "TEMPLATES_FOR_SERVICE"; //NO OUTPUTENCODING
	public static final String REQUEST_LIST_VIEW_PRIVILEGED_USER = "REQUEST_LIST_VIEW_PRIVILEGED_USER";
	public static final String PUBLIC_DOMAIN_NAMES = "PUBLIC_DOMAIN_NAMES";
	public static final String ALL_DOMAIN_NAMES = "ALL_DOMAIN_NAMES";
	public static final String SD_PAM_LIST = "SD_PAM_LIST"; //No OUTPUTENCODING
	public static final String ACTIONABLECARD_NOTIFICATIONS_OBJ= "ACTIONABLECARD_NOTIFICATIONS_OBJ";
	public static final String OUTLOOK_CONNECTORCARD_JSON= "OUTLOOK_CONNECTORCARD_JSON";
	public static final String ERROR_MAIL_PASSWORD_DO = "ERROR_MAIL_PASSWORD_DO";
	public static final String MAIL_CONFIG_DO = "MAIL_CONFIG_DO";
	//Multifactor Auth
	public static final String LOGIN_CONFIG_RECORDS = "LOGIN_CONFIG_RECORDS";
	public static final String TFA_LOGIN_RULES = "TFA_LOGIN_RULES";
	public static final String UI_ROUTES= "UI_ROUTES";//NO OUTPUT ENCODING
	public static final String SELECTED_LANGUAGES = "SELECTED_LANGUAGES"; //No OUTPUT ENCODING
	/**
	 * The stored key is "SERVICE_CI_DO", not "SERVICE_CI_MAP".
	 */
	public static final String SERVICE_CI_MAP = "SERVICE_CI_DO";
	public static final String ZIABOT_STATUS_DO = "ZIABOT_STATUS_DO";
	
	public static final String ZIA_BOT_ACTIONS_DO =				"ZIA_BOT_ACTIONS_DO";
	
	public static final String ZIA_BOT_PROPERTIES = "ZIA_BOT_PROPERTIES";
	public static final String ZIA_BOT_RATINGS =	"ZIA_BOT_RATINGS";
	public static final String ZIABOT_NODEDETAILS_DO = "ZIABOT_NODEDETAILS_DO";
	public static final String ZIABOT_BUTTONDETAILS_DO = "ZIABOT_BUTTONDETAILS_DO";
	public static final String ZIABOT_DETAILS_DO = "ZIABOT_DETAILS_DO";
	public static final String ZIA_BOT_CUSTOMIZATION_DO = "ZIA_BOT_CUSTOMIZATION_DO";
	public static final String PLATFORM_AI_VENDORS = "PLATFORM_AI_VENDORS";
	public static final String PLATFORM_AI_CONFIGURATIONS = "PLATFORM_AI_CONFIGURATIONS"; // No Output Encoding Need
	public static final String PLATFORM_AI_USECASES = "PLATFORM_AI_USECASES"; // No Output Encoding Need
	public static final String PLATFORM_AI_PROPERTIES = "PLATFORM_AI_PROPERTIES";
	
	//AMP
	public static final String SERVICE_DETAILS									= "SERVICE_DETAILS";
	
	//opm
	public static final String DEVICE_TYPE_ARRAY_OPM="DEVICE_TYPE_ARRAY_OPM";//NO OUTPUT ENCODING

	public static final String DEPARTMENT_HEAD_TO_DEPTID = "DEPARTMENT_HEAD_TO_DEPTID";//NO OUTPUT ENCODING
	
	//companies
	public static final String ALL_TOPICS =  "ALL_TOPICS"; //NO OUTPUT ENCODING
	
	//default config for Telephony related tokens
	public static final String TELEPHONY_TOKENS="TELEPHONY_TOKENS";//No OUTPUTENCODING
	
	//for dc
	public static final String DCPARAMETERS= "DCPARAMETERS";//NO I18N
	
	//To Get Stages Key from Internal Names.
	public static final String CHANGESTAGESFROMINTERNALNAMES_MAP = "ChangeStagesFromInternalNames_map"; // No I18N
	
	public static final String LDAP_LOGIN_MODULE_DO = "LDAP_LOGIN_MODULE_DO"; //No I18N
	public static final String AD_LOGIN_MODULE_DO = "AD_LOGIN_MODULE_DO"; //No I18N
	
	public static final String COMPLETE_PRIORITY_MAPPING_ARRAY = "COMPLETE_PRIORITY_MAPPING_ARRAY";
	public static final String PRIORITY_MATRIX_MAPPING = "PRIORITY_MATRIX_MAPPING";
	
	public static final String USER_PARTIAL_DATA = "USER_PARTIAL_DATA";
	
	public static final String ORGROLE_ID = "ORGROLE_ID";
	public static final String REPORTING_TO_USERS = "REPORTING_TO_USERS";

	public static final String SOLUTION_OWNERS = "SOLUTION_OWNERS";//No I18N 
	public static final String SOLUTION_APPROVERS = "SOLUTION_APPROVERS";//No I18N
	public static final String SITE_ADMIN_PERMITTED_SETTINGS = "SITE_ADMIN_PERMITTED_SETTINGS"; //NO OUTPUTENCODING
	public static final String APP_SPECIFIC_MAIL_CONFIG = "APP_SPECIFIC_MAIL_CONFIG";//No I18N
	/**
	 * These values already end in "_". Passed together with a dynamic key, the helpers add a
	 * second one. For example, RENAME_LIST with 7 becomes "RENAME_LIST__7".
	 */
	public static final String API_MAPPING_TABLE_DO = "API_MAPPING_TABLE_DO_";//No OUTPUTENCODING
	public static final String RENAME_LIST = "RENAME_LIST_";
	
	//MDM
	public static final String MOBILE_APP_SECURITY_CONFIG_JSON =	"MOBILE_APP_SECURITY_CONFIG";
	public static final String MOBILE_APP_SECURITY_CONFIG_DO =	"MOBILE_APP_SECURITY_CONFIG_DO";
	public static final String UDF_MIGRATION_MAPPING_NAMES = "UDF_MIGRATION_MAPPING_NAMES"; //No OUTPUT ENCODING
	public static final String COMBINED_UDF_MIGRATION_MAPPING = "COMBINED_UDF_MIGRATION_MAPPING"; //No OUTPUT ENCODING
	public static final String RES_QUESTIONS_API_KEY_MAPPING = "RES_QUESTIONS_API_KEY_MAPPING"; //No OUTPUT ENCODING
	public static final String APPROVERS_SERVICE_STAGES_LIST = "APPROVERS_SERVICE_STAGES_LIST"; //No I18N
	//PM
	
	public static final String BASE_PROPS_JSON = "BASE_PROPS_JSON"; //No I18N
	public static final String AUTH_TYPES_JSON = "AUTH_TYPES_JSON"; //No I18N
	public static final String DOMAIN_PROPS_JSON = "DOMAIN_PROPS_JSON";  //No I18N
	public static final String USER_ROLES_DO = "USER_ROLES_DO";
	public static final String MAIL_FETCHING_SCHEDULE = "MAIL_FETCHING_SCHEDULE";
	public static final String EMAILCOMMANDCONFIG = "EMAILCOMMANDCONFIG";

	/**
	* To add the value to cache with key & tables names
	* @param key 
	* @param cacheValue value to be cached
	* @param tableNames
	* @throws Exception 
	*/
	public static void addToCache(String key,Object cacheValue,List tableNames) throws Exception {	
		// A null dynamic key stores the value under the key exactly as given.
		addToCache(key,null,cacheValue,tableNames);
	}

	/**
	* To add the value to cache with key & tables names
	* @param key 
	* @param dynamicKey
	* @param cacheValue value to be cached
	* @param tableNames
	* @throws Exception 
	*/
	public static void addToCache(String key,Object dynamicKey,Object cacheValue,List tableNames) throws Exception {	
		// The dynamic key is appended as key + "_" + dynamicKey.toString(). For example,
		// SITE_TIMEZONE with 5 is stored as "SITE_TIMEZONE_5". Reads must pass the same
		// dynamicKey, or append the same suffix, to find the entry. Different pairs can produce
		// one string: "A" with "B_C" and "A_B" with "C" both give "A_B_C".
		if(dynamicKey!=null)//No I18N
		{
			key+="_"+dynamicKey.toString(); //No I18N
		}
		// Repository failures are logged at WARNING and not rethrown, even though the method
		// declares Exception. A caller cannot tell that the add failed. A later read simply
		// misses.
		try{
			// The tableNames list is passed through unchanged to the repository along with the
			// entry.
			CacheManager.getCacheRepository().addToCache(key,cacheValue,tableNames);//No OUTPUTENCODING
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception occurs while addtocache {0}, The process continues since it is harmless.",key);//No I18N
		}
	}

	/**
	* To get the value from cache key 
	* @param key 
	* @return Object
	*/
	public static Object getFromCache(String key) {
		// A null dynamic key looks up the key exactly as given.
		return getFromCache(key,null);
	}

	/**
	* To get the value from cache key 
	* @param key
	* @param dynamicKey
	* @return Object
	*/
	public static Object getFromCache(String key,Object dynamicKey) {
		// The suffix is built the same way as in addToCache, so a value stored with a dynamic key
		// is found only when the same dynamic key is passed here.
		if(dynamicKey!=null)//No I18N
		{
			key+="_"+dynamicKey.toString(); //No I18N
		}
		Object cachedObject = null;
		// A repository exception is logged and turned into null, so null means either "not cached"
		// or "lookup failed". Callers must treat null as a miss and rebuild the value.
		try{
			cachedObject = CacheManager.getCacheRepository().getFromCache(key);//No OUTPUTENCODING
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception occurs while getfromcache {0}, The process continues since it is harmless.",key);//No I18N
		}
		return cachedObject;
	}

	/**
	* To get the value from cache key
	* @param key
	* @param tableNames
	* @param clone
	* @return object
	*/
	public static Object getFromCache(String key,List tableNames,boolean clone) {
		// A null dynamic key uses the key unchanged. tableNames and clone go straight to the
		// repository.
		return getFromCache(key,null,tableNames,clone);
	}

	/**
	* To get the value from cache key
	* @param key
	* @param dynamicKey
	* @param tableNames
	* @param clone
	* @return object
	*/
	public static Object getFromCache(String key,Object dynamicKey,List tableNames,boolean clone) {
		// The same key + "_" + dynamicKey form as addToCache, so the pair must match the one used
		// when storing.
		if(dynamicKey!=null)//No I18N
		{
			key+="_"+dynamicKey.toString(); //No I18N
		}
		Object cacheObject = null;
		// As with the two-argument read, failure and miss both come back as null.
		try{
			cacheObject = CacheManager.getCacheRepository().getFromCache(key,tableNames,clone);
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception occurs while getfromcache {0}, The process continues since it is harmless.",key);//No I18N
		}
		return cacheObject;
	}

	/**
	* Check whether the key is present in LRUCache. Instead of fetching entire list of values in the LRU Cache and then doing a containsKey on it, this can be done from cache
	* @param cacheKey 
	* @param id 
	* @return boolean
	* @throws Exception
	*/
	public static boolean checkLRUCacheContainsKey(String cacheKey,Object id) throws Exception {
		// A null id returns false without touching the cache.
		if(id!=null)
		{ 
			// This calls the repository directly rather than through getFromCache, so any
			// exception it raises reaches the caller instead of being logged and turned into null.
			Object cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey);
			if(cachedObject == null)
			{
				return false;
			}
			if(cachedObject instanceof Map)
			{ 
				// When no helpdesk is bound to the thread, this prints the current stack trace to
				// standard error and falls back to the bare id. It does not throw, so the lookup
				// still goes ahead, but against an unscoped key.
				if(MDHThreadLocal.getHelpdesk() == null){
					Thread.dumpStack();//No I18n
					return ((Map)cachedObject).containsKey(id);
				}
				// Entries in the map are scoped per helpdesk as id + "_" + helpdesk. For example,
				// id 42 under helpdesk 3 is looked up as "42_3". An entry stored under any other
				// form of the id is never found here.
				return ((Map)cachedObject).containsKey(id+"_"+MDHThreadLocal.getHelpdesk().toString());//No I18n
			}
			else
			{
				// Any cached value that is not a Map is rejected with an exception rather than
				// answered with false. Only a miss or a null id yields false.
				throw new Exception ("Invalid key "+cacheKey+" passed"); //No I18N
			}
		}
		return false;
	}
	/**
	* To get linkeddHashMap of the value from cache key
	* @param cacheKey
	* @return LinkedHashMap
	* @throws Exception
	*/
	public static LinkedHashMap getLRUCacheAsLinkedHashMap(String cacheKey) throws Exception {
		// This returns null both on a plain miss and when the repository failed, because
		// getFromCache swallows the error.
		Object cachedObject = getFromCache(cacheKey);
		if(cachedObject == null)
		{
			return null;
		}
		if(cachedObject instanceof Map)
		{
			// The copy is made while holding the cached map's own monitor. Any other code that
			// synchronizes on the same map object cannot modify it while the entries are being
			// copied. Without the lock, a concurrent change could make the copy constructor fail
			// mid-iteration.
			synchronized (cachedObject) { //No Concurrent Modification during Cloning
			// The result is a fresh map in the source map's iteration order. Changing it has no
			// effect on the cached value.
			return new LinkedHashMap((Map)cachedObject);
			}
		}
		else
		{
			// A cached value that is not a Map is treated as a caller passing the wrong key.
			throw new Exception ("Invalid key "+cacheKey+" passed"); //No I18N
		}
	}

	/**
	* Delete a key and value pair from the LRU cache
	* @param cacheKey
	* @param id
	* @return boolean
	* @throws Exception
	*/
	public static boolean removeFromLRUCache(String cacheKey,Object id) throws Exception {
		boolean isDeleted = false;
		// A null id skips everything and returns false.
		if(id!=null) { 
			// A repository failure is swallowed inside getFromCache and comes back as null, so it
			// is reported as "not deleted" rather than as an exception.
			Object cachedObject = getFromCache(cacheKey);
			try{
				if(cachedObject == null)
				{
					isDeleted = false;
					return false;
				}
				if(cachedObject instanceof Map)
				{ 
					Object removedValue= null;
					// With no helpdesk bound, the bare id is removed and a stack trace is printed
					// afterwards as a diagnostic. The removal has already happened by then.
					if(MDHThreadLocal.getHelpdesk() == null){
						removedValue= ((Map)cachedObject).remove(id);
						Thread.dumpStack();//No I18n
					}
					else
					{
						// The entry is removed in place from whatever Map getFromCache handed
						// back. The change is not made under the map's monitor.
						removedValue= ((Map)cachedObject).remove(id+"_"+MDHThreadLocal.getHelpdesk().toString());
					}
					logger.log(Level.FINE,"REMOVED VALUE IS : "+removedValue);//No I18n					
					// This is set whenever the cached value is a Map, whether or not the id was
					// actually present. The result therefore means "a map was reached", not "an
					// entry existed".
					isDeleted = true;
				}
				else
				{
					// A value that is not a Map gives false here, whereas checkLRUCacheContainsKey
					// and getLRUCacheAsLinkedHashMap throw for the same case.
					isDeleted = false;
				}
			}
			catch (Exception e) {
				// Exceptions from the map's own remove are printed and rethrown unchanged, so
				// callers still see them.
				e.printStackTrace();
				throw e;
			}
		}
		return isDeleted;
	}
}
