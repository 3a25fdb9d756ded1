package com.adventnet.servicedesk.utils;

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
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The program's common answers: which edition and build this is (conf/edition.conf; the MSP and
 * SCP licences are the licence server's), who the current user is (MDHThreadLocal, bound per
 * request from the session's userID and by jobs), and user facing formats.
 */
public class ServiceDeskUtil {

    private static ServiceDeskUtil serviceDeskUtil;

    private ServiceDeskUtil() {
    }

    public static synchronized ServiceDeskUtil getInstance() {
        if (serviceDeskUtil == null) {
            serviceDeskUtil = new ServiceDeskUtil();
        }
        return serviceDeskUtil;
    }

    /** The MSP licence: the licence server is not part of this program, its stand-in answers unlicensed. */
    public static boolean isMSPLicense() {
        return false;
    }

    /** The customer-portal (SCP) licence: as isMSPLicense, unlicensed. */
    public static boolean isSCPLicense() {
        return false;
    }

    public static boolean isMSPOrSCP() {
        return isMSPLicense() || isSCPLicense();
    }

    public static boolean isOTPLoginEnabled() {
        return SDDataManager.getInstance().isEditionSettingOn("otp.login");
    }

    public boolean IsSasBuild() {
        return SDDataManager.getInstance().isEditionSettingOn("sas.build");
    }

    public boolean isAssetBuild() {
        return SDDataManager.getInstance().isEditionSettingOn("asset.build");
    }

    /** The service-desk build, as opposed to the asset-only build. */
    public boolean isServiceDeskBuild() {
        return !isAssetBuild();
    }

    /** The user the current thread works for, or null. */
    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }

    /** The logged-in user of a request: the session's userID, or null. */
    public Long getLoggedInUserID(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : (Long) session.getAttribute("userID");
    }

    private Row getLoginRow(Long userId) throws DataAccessException {
        return userId == null ? null : DataAccessUtil.getInstance()
                .get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
    }

    /**
     * The login id (AaaLogin.LOGIN_ID) of the logged-in user of the request being served (its
     * session's userID), or null when none is logged in: a technician key's user is not.
     */
    public Long getLoginId() throws DataAccessException {
        Row login = getLoginRow(getLoggedInUserID(getCurrentRequest()));
        return login == null ? null : login.getLong("LOGIN_ID");
    }

    /** The user's login name, or null. */
    public String getLoginNameFor(Long userId) throws DataAccessException {
        Row login = getLoginRow(userId);
        return login == null ? null : login.getString("NAME");
    }

    /** The user's full name, or null. */
    public String getUserName(Long userId) throws DataAccessException {
        Row user = userId == null ? null : DataAccessUtil.getInstance()
                .get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaUser");
        if (user == null) {
            return null;
        }
        String last = user.getString("LAST_NAME");
        return last == null ? user.getString("FIRST_NAME") : user.getString("FIRST_NAME") + " " + last;
    }

    /** The time in the pattern given, in the user's time zone (the server's when the user has none). */
    public static String getDatePersonalized(Long millis, String pattern, Long userId) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(pattern, ResourcesUtil.getInstance().getLocale(userId));
        String zone = ResourcesUtil.getInstance().getUserTimeZone(userId);
        format.setTimeZone(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
        return format.format(new Date(millis));
    }

    /** The time in the pattern given for the user, or the fallback when there is no time. */
    public static String getTimeAsString(Long userId, Long millis, String fallback, String pattern) {
        if (millis == null || millis <= 0) {
            return fallback;
        }
        try {
            return getDatePersonalized(millis, pattern, userId);
        } catch (Exception e) {
            return fallback;
        }
    }

    /** The time in the user's own date pattern, or the fallback when there is no time. */
    public static String getDateAsString(Long userId, Long millis, String fallback) {
        return getTimeAsString(userId, millis, fallback, ResourcesUtil.getInstance().getUserDateFormat(userId));
    }

    /** The names of the roles the user holds (AaaUserRole). */
    public List<String> getUserRoles(Long userId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUserRole"));
        sq.addSelectColumn(Column.getColumn("AaaRole", "*"));
        sq.addJoin(new Join("AaaUserRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, QueryConstants.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), userId, QueryConstants.EQUAL));
        List<String> roles = new ArrayList<>();
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(sq).getRows("AaaRole"); it.hasNext(); ) {
            roles.add(it.next().getString("NAME"));
        }
        return roles;
    }

    /** True when the current user holds the role. */
    public boolean isUserContainsRole(String roleName) throws DataAccessException {
        return getUserId() != null && getUserRoles(getUserId()).contains(roleName);
    }

    /** The user the program acts as when no one is logged in: the administrator account. */
    public Long getSystemUser() throws DataAccessException {
        Row login = DataAccessUtil.getInstance()
                .get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL)).getFirstRow("AaaLogin");
        return login == null ? null : login.getLong("USER_ID");
    }

    /**
     * The implementation registered for a util (GlobalConfig, category UTIL_CLASSES: the class
     * name), made with the argument as its constructor's one parameter (none when null); null
     * when none is registered.
     */
    public static Object getUtilClassInstance(String utilName, Object argument) throws Exception {
        String className = GlobalConfigUtil.getInstance().getGlobalConfigValue(utilName, "UTIL_CLASSES");
        if (className == null || className.isEmpty()) {
            return null;
        }
        Class<?> utilClass = Class.forName(className);
        return argument == null ? utilClass.getDeclaredConstructor().newInstance() : utilClass.getConstructor(argument.getClass()).newInstance(argument);
    }

    /** True when an outgoing mail server is set (GlobalConfig OutgoingMailServer/SERVER). */
    public boolean isOutgoingMailConfigured() throws DataAccessException {
        String server = GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER", "OutgoingMailServer");
        return server != null && !server.trim().isEmpty();
    }

    /** Whether notification mails are sent as HTML (GlobalConfig NotificationSettings/HTML_NOTIFICATION). */
    public Boolean isHtmlEnabledForNotification() throws DataAccessException {
        return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("HTML_NOTIFICATION", "NotificationSettings"));
    }

    /** Whether the user whose action raised a notification is left out of its recipients. */
    public boolean isIntelligentNotificationEnabled() throws DataAccessException {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("INTELLIGENT_NOTIFICATION", "NotificationSettings"));
    }

    /** The user's mail address (AaaContactInfo.EMAILID), or null. */
    public String getUserEMailID(Long userId) throws DataAccessException {
        return com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().getNotifyToAddress(userId, "E-Mail");
    }

    /** The user whose mail address this is (compared without regard to case), or null. */
    public Long getUserIdForMail(String mailId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, QueryConstants.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), mailId, QueryConstants.EQUAL, false));
        Row row = DataAccessUtil.getInstance().get(sq).getFirstRow("AaaUserContactInfo");
        return row == null ? null : row.getLong("USER_ID");
    }

    /** The program's settings: every GlobalConfig row. */
    public DataObject getGlobalConfigCache() throws DataAccessException {
        return DataAccessUtil.getInstance().get("GlobalConfig", null);
    }

    /** The largest attachment in MB (GlobalConfig FileAttachmentSize, category Attachment). */
    public String getFileAttachmentSize() throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("FileAttachmentSize", "Attachment");
    }

    /** The attachment setting (AttachmentConfig), or null. */
    public String getAttachmentConfigParamValue(String parameter) throws DataAccessException {
        return (String) DataAccessUtil.getInstance()
                .get("AttachmentConfig", new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), parameter, QueryConstants.EQUAL))
                .getFirstValue("AttachmentConfig", "PARAMVALUE");
    }

    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return SDAuthorizationUtil.getInstance();
    }

    /** Writes an entry of the system log (SystemLog) for the current user. */
    public void populateSystemLog(String module, String subModule, String message, String cause, int severity, int logType) throws DataAccessException {
        populateSystemLog(module, subModule, message, cause, severity, logType, getUserId());
    }

    public void populateSystemLog(String module, String subModule, String message, String cause, int severity, int logType, Long userId) throws DataAccessException {
        Row row = new Row("SystemLog");
        row.set("MODULE", module);
        row.set("SUBMODULE", subModule);
        row.set("MESSAGE", message);
        row.set("CAUSE", cause);
        row.set("SEVERITY", severity);
        row.set("LOGTYPE", logType);
        row.set("USERID", userId);
        row.set("LOGTIME", System.currentTimeMillis());
        com.adventnet.persistence.DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }

    /** The number of decimals shown for decimal numbers (GlobalConfig NumberFormat/DECIMAL_POINTS). */
    public int getNumberOfDecimalPointsAllowed() throws DataAccessException {
        return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DECIMAL_POINTS", "NumberFormat", "2").trim());
    }


    /** The scheme (http/https) the program is reached with: that of the request being served. */
    public String getScheme() {
        return getCurrentRequest().getScheme();
    }

    /** Host, port and context path the program is reached at (no scheme), from the request being served. */
    public String getSDWebUrl() {
        HttpServletRequest request = getCurrentRequest();
        return request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
    }

    private static HttpServletRequest getCurrentRequest() {
        HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
        if (request == null) {
            throw new IllegalStateException("No request is being served");
        }
        return request;
    }

    /** "Technician" for a user who is a technician of a portal (PortalTechnicians), else "Requester". */
    public String getUserType(Long userId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PortalUsers"));
        sq.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, QueryConstants.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(sq).containsTable("PortalTechnicians") ? "Technician" : "Requester";
    }

    /** Writes an entry into the program's error log. */
    public void populateErrorLog(String module, String message, String details) {
        Logger.getLogger(ServiceDeskUtil.class.getName()).log(Level.SEVERE, "{0}: {1} {2}", new Object[]{module, message, details});
    }

    /**
     * The login (AaaLogin) of the name in the domain (without regard to case; "-" = none) with
     * its AaaUserStatus row when the login is enabled; empty when there is no such login.
     */
    public DataObject getUserLoginStatus(String domainName, String loginName) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
        sq.addJoin(new Join("AaaLogin", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, QueryConstants.LEFT_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false)));
        return DataAccessUtil.getInstance().get(sq);
    }

    /** Whether domain users without a login are added at their first login (GlobalConfig AUTHENTICATION / DYNAMIC_USER_ADDITION). */
    public boolean isDynamicUserAdditionEnabled() throws DataAccessException {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DYNAMIC_USER_ADDITION", "AUTHENTICATION"));
    }

    /**
     * Binds the user to the current thread for work done on the user's behalf (scheduled
     * reports), after checking that the login name is the user's and that the login is enabled
     * (it has its AaaUserStatus row).
     */
    public void loadTechCredentials(Long userId, String loginName) throws Exception {
        if (loginName == null || !loginName.equals(getLoginNameFor(userId))) {
            throw new IllegalArgumentException("User " + userId + " has no login " + loginName);
        }
        if (!DataAccessUtil.getInstance().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL)).containsTable("AaaUserStatus")) {
            throw new IllegalStateException("The login " + loginName + " is disabled");
        }
        MDHThreadLocal.setUserId(userId);
    }

    /** The product's name: the rebranded name (GlobalConfig REBRAND / PRODUCT_NAME) when rebranded. */
    public String getProductName() throws DataAccessException {
        String rebranded = com.calvodex.servicedesk.utils.RebrandUtil.getInstance().isRebrand() ? GlobalConfigUtil.getInstance().getGlobalConfigValue("PRODUCT_NAME", "REBRAND") : null;
        return rebranded == null ? "AdventNet CalvoDex ServiceDesk" : rebranded;
    }

    /** The text without its HTML tags. */
    public String getHTMLStrippedValue(String html) {
        return html == null ? null : html.replaceAll("(?s)<[^>]*>", "");
    }

    /** The organisation's logo, customimages/company_logo.png under the program's root: its absolute file path ("getPath"). */
    public String getCompanyLogo(String what) {
        if (!"getPath".equals(what)) {
            throw new IllegalArgumentException(what);
        }
        return new java.io.File(SDDataManager.getInstance().getRootDir() + "customimages", "company_logo.png").getAbsolutePath();
    }
}
