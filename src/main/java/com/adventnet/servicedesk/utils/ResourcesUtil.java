package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SDUserTransaction;
import com.adventnet.taskengine.Scheduler;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

/**
 * The program's shared resources: the persistence handle, and the user's locale, bundle and time
 * settings.
 */
public class ResourcesUtil {

    private static final Logger LOGGER = Logger.getLogger(ResourcesUtil.class.getName());
    /** Base name of the program's message bundle. */
    public static final String BUNDLE_NAME = "ApplicationResources";
    public static final String DEFAULT_DATE_FORMAT = "MMM d, yyyy hh:mm a";

    private static ResourcesUtil resourcesUtil;

    private ResourcesUtil() {
    }

    public static synchronized ResourcesUtil getInstance() {
        if (resourcesUtil == null) {
            resourcesUtil = new ResourcesUtil();
        }
        return resourcesUtil;
    }

    public Persistence getPersistenceLite() throws DataAccessException {
        return DataAccessUtil.getPersistence();
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccessUtil.getInstance().add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccessUtil.getInstance().update(dataObject);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().delete(criteria);
    }

    public DataObject constructDataObject() throws DataAccessException {
        return DataAccessUtil.getInstance().constructDataObject();
    }

    /** The user's personal settings (UserPersonalization), or null. */
    private Row getUserPersonalization(Long userId) {
        if (userId == null) {
            return null;
        }
        try {
            return get("UserPersonalization", new Criteria(Column.getColumn("UserPersonalization", "USERID"), userId, QueryConstants.EQUAL))
                    .getFirstRow("UserPersonalization");
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Cannot read the personal settings of user " + userId, e);
            return null;
        }
    }

    /** The user's language as "ll_CC", or null when the user has not chosen one. */
    public String getUserLocale(Long userId) {
        Row row = getUserPersonalization(userId);
        return row == null ? null : row.getString("LANGUAGE");
    }

    public Locale getLocale(Long userId) {
        String locale = getUserLocale(userId);
        if (locale == null) {
            return Locale.US;
        }
        String[] parts = locale.split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    /** The logged-in user's language, else the browser's. */
    public Locale getLocale(HttpServletRequest request) {
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        if (getUserLocale(userId) != null) {
            return getLocale(userId);
        }
        return request.getLocale() == null ? Locale.US : request.getLocale();
    }

    public ResourceBundle getResourceBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        return getResourceBundle(getLocale(request));
    }

    /** The user's time zone id, or null when the user has not chosen one. */
    public String getUserTimeZone(Long userId) {
        Row row = getUserPersonalization(userId);
        return row == null ? null : row.getString("TIMEZONE");
    }

    /** The user's date pattern (java.text.SimpleDateFormat), or the program's default. */
    public String getUserDateFormat(Long userId) {
        Row row = getUserPersonalization(userId);
        return row == null || row.getString("DATEFORMAT") == null ? DEFAULT_DATE_FORMAT : row.getString("DATEFORMAT");
    }

    public static String formatLogMsg(String pattern, Object[] args) {
        return MessageFormat.format(pattern, args);
    }

    /** The time zones the program offers (TimeZoneDefinition), by TIMEZONEID. */
    public java.util.HashMap<Long, Row> getTimeZoneDefinitions() throws DataAccessException {
        java.util.HashMap<Long, Row> definitions = new java.util.HashMap<>();
        for (java.util.Iterator<Row> it = get("TimeZoneDefinition", null).getRows("TimeZoneDefinition"); it.hasNext(); ) {
            Row row = it.next();
            definitions.put(row.getLong("TIMEZONEID"), row);
        }
        return definitions;
    }

    /** The task engine that runs the program's background tasks. */
    public Scheduler getTaskEngine() {
        return Scheduler.getInstance();
    }

    /** The class that runs a task template (Task_Template), or null. */
    public String getTaskClassName(String templateName) throws DataAccessException {
        Row row = get("Task_Template", new Criteria(Column.getColumn("Task_Template", "TEMPLATE_NAME"), templateName, QueryConstants.EQUAL)).getFirstRow("Task_Template");
        return row == null ? null : row.getString("CLASS_NAME");
    }

    /** A transaction over the writes of the current thread until its commit or rollback. */
    public UserTransaction getUserTransaction() {
        return new SDUserTransaction();
    }
}
