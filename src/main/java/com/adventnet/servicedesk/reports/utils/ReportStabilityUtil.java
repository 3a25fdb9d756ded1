/*
 * Throttles report generation by sorting each report's SQL into complexity level 1, 2 or 3,
 * writing a row cap for that level into the SQL, and admitting the user into one of three running
 * sets keyed by user id. Limits come from the StabilityGlobalConfig table: getInstance reads them
 * lazily and setConfiguration rewrites them. Callers pass report state through ReportUtil user
 * properties keyed by user id, such as the query, the stored level and the filled JasperPrint. A
 * run admitted by applyReportStabilityRestriction holds its slot until endReportOperation is
 * called on the same thread. fillReport and exportReport bound long work by the timeout in
 * minutes.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRBaseFiller;
import net.sf.jasperreports.engine.fill.JRFiller;
import net.sf.jasperreports.export.Exporter;

import org.json.JSONObject;

public class ReportStabilityUtil {

    /**
     * Single shared instance; its limits stay at the field defaults until getInstance loads them
     * from the database.
     */
    private static ReportStabilityUtil staticInstance = new ReportStabilityUtil();
    /**
     * Columns whose use in a query puts the report at level 1, the most tightly limited;
     * getReportLevel matches each by its table alias and column name in the lowercased SQL text.
     */
    private static final List<Column> RESTRICTED_COLUMNS = Arrays.asList(
            Column.getColumn("WORKORDER", "DESCRIPTION"),
            Column.getColumn("WORKORDERTODESCRIPTION", "FULLDESCRIPTION"),
            Column.getColumn("REQUESTRESOLUTION", "RESOLUTION"));
    /**
     * Tables whose name appearing in a query with no module puts the report at level 2.
     */
    private static final List<String> RESTRICTED_TABLES = Arrays.asList("WORKORDER", "ARC_WORKORDER");
    /**
     * Resource keys of module names that put a report at level 2 when getReportLevel is given a
     * module; List.contains compares them by exact string equality.
     */
    private static final List<String> RESTRICTED_MODULES = Arrays.asList("sdp.home.summary.allRequestsTitle", "sdp.report.title.incidentrequest", "sdp.requests.viewrequest.servicerequests", "sdp.archive.arcRequests");
    /**
     * Running reports per level, each mapping a user id to the id of the thread that was admitted.
     * They are static and shared by every caller, and are changed only inside blocks synchronized
     * on the single instance. A user id sits in at most one of the three maps at a time, because
     * applyUserLimit refuses a user already present in any of them.
     */
    private static HashMap<Long, Long> reportUsersL1 = new HashMap<Long, Long>();
    private static HashMap<Long, Long> reportUsersL2 = new HashMap<Long, Long>();
    private static HashMap<Long, Long> reportUsersL3 = new HashMap<Long, Long>();

    /**
     * Defaults used until database values are loaded; DEFAULT_REQUEST_ROWS_LIMIT seeds both the
     * level 2B and level 3 row caps.
     */
    public static final int DEFAULT_DESC_ROWS_LIMIT = 5000;
    public static final int DEFAULT_UDFCHAR_ROWS_LIMIT = 30000;
    public static final int DEFAULT_REQUEST_ROWS_LIMIT = 50000;
    public static final int DEFAULT_MAX_ROWS_LIMIT = 50000;
    public static final int DEFAULT_MAX_REPORT_USERS = 15;
    public static final int DEFAULT_REPORT_TIMEOUT = 20; // in minutes.
    
    /**
     * Row caps per level. Level 1 uses l1ReportLimit. Level 2 uses l2AReportLimit when the query
     * reaches request_additional_fields through a udf_char column or a star, and l2BReportLimit
     * otherwise. Level 3 uses l3ReportLimit. Every load or change of l3ReportLimit copies it into
     * l2BReportLimit, so the two are always equal.
     */
    private int l1ReportLimit = DEFAULT_DESC_ROWS_LIMIT;
    private int l2AReportLimit = DEFAULT_UDFCHAR_ROWS_LIMIT;
    private int l2BReportLimit = DEFAULT_REQUEST_ROWS_LIMIT;
    private int l3ReportLimit = DEFAULT_REQUEST_ROWS_LIMIT;
    /**
     * Row cap for API reports that show a multi-select column; nothing reads it from or writes it
     * to the database, so it stays at DEFAULT_DESC_ROWS_LIMIT.
     */
    private int maxMultiValueFieldsRowsLimit = DEFAULT_DESC_ROWS_LIMIT;
    /**
     * Concurrency caps: l2MaxReportUsers bounds levels 1 and 2 together, and l1MaxReportUsers
     * bounds level 1 alone. Each load or change derives l1MaxReportUsers as a quarter of
     * l2MaxReportUsers, with a minimum of 1.
     */
    private int l1MaxReportUsers = 3; // 3 initially. Later updated.
    private int l2MaxReportUsers = DEFAULT_MAX_REPORT_USERS;
    /**
     * Minutes a fill or export may run on its worker thread before it is interrupted; it is
     * multiplied by 60000 to get the join timeout in milliseconds.
     */
    private int reportTimeOut = DEFAULT_REPORT_TIMEOUT;
    private int reportLinkExpiry = 7; // Report link expiry period in days. Default is 7 days.
    /**
     * Cap on workstation ids for the audit report query, which applyRowLimit also writes into that
     * SQL as its row limit; zero until loaded.
     */
    private int maxWorkstation = 0;
    private int criteriaValuesLimit = 0;
    private int descCharactersSizeLimit =  0;
    private int maxFieldsCount = 50;
    private int maxRowsPerPage = 50;
    private int maxRowsToBeExported = 20000;
    /**
     * Entity name recorded in the admin audit history when setConfiguration saves changes.
     */
    private static final String ENTITY = "performance_settings";


    /**
     * Set only when a load succeeds, so a failed load is tried again on the next getInstance call.
     */
    private static boolean isReportStabilityConfLoaded = Boolean.FALSE;

    /**
     * Reads the rows of the six stability categories in one query, then takes each parameter from
     * the returned DataObject by its PARAMETER name and parses the stored string as an integer.
     * Any exception, including a parameter that is absent or not numeric, is logged and the method
     * returns false. Fields assigned before the failing parameter keep their new values; later
     * fields keep their previous ones. On success the loaded values are logged at FINE level and
     * true is returned.
     */
    private boolean loadReportStabilityConfiguration() {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
            sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), new String[] { "ReportUsers", "ReportRows", "ReportTime","AuditReport" , "Reports", "APIReports"}, QueryConstants.IN));

            DataObject dataObject = DataAccessUtil.getInstance().get(sq);

            this.l1ReportLimit = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "upperRowsLimit", QueryConstants.EQUAL)));
            this.l2AReportLimit = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "udfCharRowsLimit", QueryConstants.EQUAL)));
            this.l3ReportLimit = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxRowsLimit", QueryConstants.EQUAL)));
            // Level 2B shares the level 3 cap and is not a stored parameter of its own.
            this.l2BReportLimit = this.l3ReportLimit;
            
            this.l2MaxReportUsers = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxReportUsers", QueryConstants.EQUAL)));
            // For example, 15 report users gives 15 / 4 = 3 level 1 slots, 7 gives 1, and anything
            // below 4 gives 1, so level 1 always has at least one slot.
            this.l1MaxReportUsers = (this.l2MaxReportUsers < 4) ? 1 : this.l2MaxReportUsers/4;
            this.reportTimeOut = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "reportTimeOut", QueryConstants.EQUAL)));
            this.maxWorkstation = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxWorkstation", QueryConstants.EQUAL)));
            this.criteriaValuesLimit = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "criteriaValuesLimit", QueryConstants.EQUAL)));
            this.descCharactersSizeLimit = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "descCharactersSizeLimit", QueryConstants.EQUAL)));
            this.maxRowsPerPage = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxRowsPerPage", QueryConstants.EQUAL)));
            this.maxRowsToBeExported = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxRowsToBeExported", QueryConstants.EQUAL)));
            this.maxFieldsCount = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxFieldsCount", QueryConstants.EQUAL)));
            this.reportLinkExpiry = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "reportLinkExpiry", QueryConstants.EQUAL)));

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Report :: Exception while getting report stability configuration from database: ", e);
            return Boolean.FALSE;
        }

        StringBuffer logBuffer = new StringBuffer();
        logBuffer.append("Report Stability configuration loaded details:");
        logBuffer.append("\n l1ReportLimit (descRowsLimit) = ").append(this.l1ReportLimit);
        logBuffer.append("\n l2AReportLimit (udfCharRowsLimit) = ").append(this.l2AReportLimit);
        logBuffer.append("\n l2BReportLimit (requestRowsLimit) = ").append(this.l2BReportLimit);
        logBuffer.append("\n l3ReportLimit (maxRowstLimit) = ").append(this.l3ReportLimit);
        logBuffer.append("\n l2MaxReportUsers = ").append(this.l2MaxReportUsers);
        logBuffer.append("\n l1MaxReportUsers = ").append(this.l1MaxReportUsers);
        logBuffer.append("\n reportTimeOut = ").append(this.reportTimeOut);
        logBuffer.append("\n maxWorkstation = ").append(this.maxWorkstation);
        logBuffer.append("\n criteriaValuesLimit = ").append(this.criteriaValuesLimit);
        logBuffer.append("\n descCharactersSizeLimit = ").append(this.descCharactersSizeLimit);
        logBuffer.append("\n maxRowsPerPage = ").append(this.maxRowsPerPage);
        logBuffer.append("\n maxRowsToBeExported = ").append(this.maxRowsToBeExported);
        logBuffer.append("\n maxFieldsCount = ").append(this.maxFieldsCount);
        logBuffer.append("\n reportLinkExpiry = ").append(this.reportLinkExpiry);
        logger.log(Level.FINE, "{0}", logBuffer);

        return Boolean.TRUE;
    }
    private static Logger logger = Logger.getLogger(ReportStabilityUtil.class.getName());

    private ReportStabilityUtil() {

    }

    /**
     * Returns the single instance whether or not the load succeeded; after a failure the previous
     * or default limits apply.
     */
    public static ReportStabilityUtil getInstance() {
        if (!isReportStabilityConfLoaded) {
            isReportStabilityConfLoaded = staticInstance.loadReportStabilityConfiguration();
        }
        return staticInstance;
    }

    /**
     * What the caller is doing. It selects which user property holds the query, how the level is
     * derived and how the row cap is written into the SQL.
     */
    public static enum Operation {

        GENERATE_QUERY_REPORT,
        GENERATE_TABULAR_REPORT,
        GENERATE_AUDIT_REPORT,
        GENERATE_MATRIX_REPORT,
        EXPORT_REPORT
    }

    // returns the level (1, 2 or 3) of the report.
    private int getReportLevel(String queryString, SelectQueryImpl query, String module) throws Exception {
        String queryStringL = queryString.toLowerCase();

        int level = 3;

        // if any of the restricted columns are used, then level = 1.
        for (Column restrictedColumn : RESTRICTED_COLUMNS) {

            String tableNameforRegex = restrictedColumn.getTableAlias();
            String columnNameforRegex = restrictedColumn.getColumnName();
            String starRegex = "(?i)(?s)\\b+select\\s\\*\\sfrom\\s(" + tableNameforRegex + ")";
            // tableRegex needs the lowercased table name to stand alone. It must be preceded by
            // the start of the query, whitespace or a double quote, and followed by the end,
            // whitespace, a closing parenthesis or a double quote. So WORKORDERTODESCRIPTION does
            // not count as a use of WORKORDER.
            String tableRegex = "(?s)((.*)(\\s))?((.*)[\"])?"+tableNameforRegex.toLowerCase()+"([)](.*))?([\"](.*))?((\\s)(.*))?";

            // Only queries that use the column's table go on to the column checks.
            if (queryStringL.matches(tableRegex)) {
                Pattern p = Pattern.compile(starRegex);
                Matcher m = p.matcher(queryString);
                // matches needs the whole query to fit starRegex, so this fires only for a query
                // that is exactly select * from followed by the table name, with single spaces, in
                // any case.
                if (m.matches() == true) {
                    level = 1;
                    break;
                } else {
                    // When the column name appears, it counts if written as table.column.
                    // Otherwise, if some qualified .column occurs, only alias.column counts, the
                    // alias being the first space-separated token from the index StringUtil
                    // returns for the table name. If no qualified form occurs at all, the bare
                    // name counts.
                    if (queryStringL.contains(columnNameforRegex.toLowerCase())) {
                        if (queryStringL.contains(tableNameforRegex.toLowerCase() + "." + columnNameforRegex.toLowerCase())) {
                            level = 1;
                            break;
                        } else if (queryStringL.contains("." + columnNameforRegex.toLowerCase())) {
                            int tableIndex = StringUtil.getInstance().getIndex(queryString, "\\s+" + tableNameforRegex + "\\s+", "first", "end");
                            String subString = queryString.substring(tableIndex);
                            String[] arr = subString.split(" ");
                            String aliasName = arr[0].trim();
                            aliasName = aliasName.toLowerCase();
                            if (queryStringL.contains(aliasName + "." + columnNameforRegex.toLowerCase())) {
                                level = 1;
                                break;
                            }
                        } else if (queryStringL.contains(columnNameforRegex.toLowerCase())) {
                            level = 1;
                            break;
                        }
                    }
                }
            }
        }

        // Level 2 is considered only when no restricted column was found. With no module it goes
        // by restricted table names anywhere in the lowercased SQL, including inside longer names
        // such as ARC_WORKORDER. With a module it goes by the module alone.
        if (level != 1) {
            if (module == null) {
                for (String tableName : RESTRICTED_TABLES) {
                    if (queryStringL.contains(tableName.toLowerCase())) {
                        level = 2;
                        break;
                    }
                }
            } else {
                if (RESTRICTED_MODULES.contains(module)) {
                    level = 2;
                }
            }
        }

        return level;
    }

    // applies row limit to queryString, not executing query.
    private String applyRowLimit(int level, Long userId, Operation operation, String queryString) throws Exception {

        if(!queryString.trim().toLowerCase().startsWith("select")) {
            return queryString;
        }

        long limit = (level == 1) ? this.l1ReportLimit : (level == 2) ? this.l2AReportLimit : this.l3ReportLimit;

        // For example, select * from request_additional_fields gets the level 2A cap, while select
        // title from workorder gets 2B, because no udf_char column or star comes before
        // request_additional_fields.
        String regex = "(?i)(?s).*(\\budf_char\\d+\\b|\\*).*(\\brequest_additional_fields\\b).*";
        if (level == 2 && (!queryString.matches(regex)) ) { // if udfcharnum or * is present then l2A. else l2B.
            limit = this.l2BReportLimit;
        }
        
        // set limit in user's property
        ReportUtil.getInstance().setUserReportProperties(userId + "_report_row_limit", limit);

        if(operation == Operation.GENERATE_QUERY_REPORT) {
	        // SQL Server takes TOP after select or select distinct, and a TOP already present is
	        // only lowered, never raised. For example, with a cap of 5000, select top 100 x is
	        // kept and select top 90000 x becomes select top 5000 x.
	        if (ReportUtil.getInstance().getActiveDBServer().equals("mssql")) {
	
	            // if distinct is present then check the limit in it.
	            if (queryString.matches("(?i)(?s)\\s*select\\s+distinct\\s+top+\\s+\\d+.*")) {
	
	                Matcher m = Pattern.compile("(?i)(?s)select\\s+distinct\\s+top\\s+(.*?)\\s+").matcher(queryString);
	
	                long oldLimit = Long.MAX_VALUE;
	
	                if (m.find()) {
	                    // group(1) is the text between TOP and the next whitespace, e.g. 100 in
	                    // select distinct top 100 name.
	                    oldLimit = Long.valueOf(m.group(1));
	                }
	
	                if (oldLimit > limit) {
	                    queryString = queryString.replaceFirst("(?i)select\\s+distinct\\s+top\\s+\\d+", "select distinct top " + limit);
	                }
	
	            } else if (queryString.matches("(?i)(?s)\\s*select\\s+distinct\\s+.*")) { // distinct by itself.
	                // TOP is inserted after DISTINCT, the order SQL Server expects; e.g. select
	                // distinct name becomes select distinct top 5000 name.
	                queryString = queryString.replaceFirst("(?i)select\\s+distinct\\s+", "select distinct top " + limit + " ");
	            } else if (queryString.matches("(?i)(?s)\\s*select\\s+top\\s+\\d+.*")) { // only top 
	
	                Matcher m = Pattern.compile("(?i)select\\s+top\\s+(.*?)\\s+").matcher(queryString);
	
	                long oldLimit = Long.MAX_VALUE;
	
	                if (m.find()) {
	                    oldLimit = Long.valueOf(m.group(1));
	                }
	
	                if (oldLimit > limit) {
	                    queryString = queryString.replaceFirst("(?i)select\\s+top\\s+\\d+", "select top " + limit);
	                }
	
	            } else { // both not present, add the limit to the beginning.
	
	                // Only the first select is rewritten, so later selects in the text are left as
	                // they are; e.g. select name from t becomes select top 5000 name from t.
	                queryString = queryString.replaceFirst("(?i)select", "select top " + limit);
	            }
	
	        } else {

	            // Other databases take a trailing LIMIT n or LIMIT offset, n. Only a LIMIT at the
	            // very end of the query is recognised; any other query gets the cap appended.
	            if(queryString.matches("(?i)(?s).*\\blimit\\s+((\\d+)|(\\d+\\s*[,]\\s*\\d+))\\s*$")) {
                    // lastIndexOf finds the trailing LIMIT keyword; the text after its five
                    // letters is either a count or an offset, count pair.
                    int endIndex = queryString.toLowerCase().lastIndexOf("limit");
                    String limitValue = queryString.substring((endIndex + 5)).trim();
                    if(limitValue.matches("\\d+")) {
                        long oldLimit;
                        try{
                            oldLimit = Long.valueOf(limitValue);
                        } catch(NumberFormatException e) {
                            oldLimit = Long.MAX_VALUE;
                        }
                        // Only lowers the query's own limit: with a cap of 5000, limit 100 stays
                        // and limit 90000 becomes limit 5000. A count too large for a long is
                        // treated as unlimited and replaced.
                        if (oldLimit > limit) {
	                        queryString = queryString.substring(0, endIndex) + " limit " + limit;
	                    }
                    } else {
                        // Offset form: the offset is kept and only the count is capped, e.g. limit
                        // 10, 90000 becomes limit 10, 5000. An offset too large to parse falls
                        // back to 0, and such a count falls back to unlimited.
                        String limits[] = limitValue.split(",");
                        long lowerLimit;
                        try{
                            lowerLimit = Long.valueOf(limits[0].trim());
                        } catch(NumberFormatException e) {
                            lowerLimit = 0;
                        }
                        long oldLimit;
                        try{
                            oldLimit = Long.valueOf(limits[1].trim());
                        } catch(NumberFormatException e) {
                            oldLimit = Long.MAX_VALUE;
                        }
	                    if (oldLimit > limit) {
	                        queryString = queryString.substring(0, endIndex) + " limit " + lowerLimit + ", " + limit;
	                    }
                    }
	            } else {
	                // No trailing LIMIT, so one is appended; e.g. select name from t becomes
	                // select name from t limit 5000.
	                queryString = queryString + " limit " + limit;
	            }

	        }
        }
        else if(operation == Operation.GENERATE_TABULAR_REPORT || operation == Operation.GENERATE_MATRIX_REPORT){
        // Tabular and matrix SQL gets the cap without checking for an existing TOP or LIMIT: TOP
        // after the first select on SQL Server, a trailing LIMIT elsewhere.
        if(ReportUtil.getInstance().getActiveDBServer().equals("mssql")){
                        queryString = queryString.replaceFirst("(?i)select", "select top " + limit);
        }else{
                        queryString = queryString+" limit "+limit;
        }
        }
        else if (operation == Operation.GENERATE_AUDIT_REPORT) {
            // Audit reports are capped by the workstation limit instead of the level cap. On SQL
            // Server the replacement applies only where the query holds that exact lowercase text.
            limit = getMaxWorkstation();
            if("mssql".equals(ReportUtil.getInstance().getActiveDBServer())) {
                queryString = queryString.replace("select distinct(ah.WORKSTATIONID)", "select distinct top "+limit+" ah.WORKSTATIONID");
            }else {
                queryString = queryString + " limit "+ limit;
            }
        }
        return queryString;
    }

    // adds user to resp report level. throws exception if the limits are reached.
    private void applyUserLimit(int level, Long userId) throws Exception {

        SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));

        // The check and the insert happen under one lock on the single instance, so two threads
        // cannot both take the last free slot.
        synchronized (this) {
            if (reportUsersL1.containsKey(userId) || reportUsersL2.containsKey(userId) || reportUsersL3.containsKey(userId)) {
                logger.log(Level.INFO, "Report :: Report already runnning: while userid  ({0}) tried to run report.", userId);
                throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), ReportException.ERRORCODE_REPORT_ALREADY_RUNNING);
            } else if (level == 1 || level == 2) {
                if ((reportUsersL2.size() + reportUsersL1.size()) >= this.l2MaxReportUsers) {
                    logger.log(Level.INFO, "Report :: Max report limit reached: while userid ({0}) tried to run report", userId);
                    throw new ReportException(bnd.getString("sdp.reports.generalLimitReached", new Object[]{this.l2MaxReportUsers}), ReportException.ERRORCODE_MAX_GENERAL_REPORT_LIMIT_REACHED);
                } else if (level == 1) {
                    if (reportUsersL1.size() >= this.l1MaxReportUsers) {
                        //max users with level 1 config reached
                        logger.log(Level.INFO, "Report :: Max report limit reached: while userid ({0}) tried to run report", userId);
                        throw new ReportException(bnd.getString("sdp.reports.descriptionLimitReached", new Object[]{this.l1MaxReportUsers}), ReportException.ERRORCODE_MAX_DESC_REPORT_LIMIT_REACHED);
                    }
                    // The admitting thread's id is stored so that endReportOperation releases the
                    // slot only when called from that same thread.
                    reportUsersL1.put(userId, Thread.currentThread().getId());
                    logger.log(Level.INFO, "Report :: Put Thread Id: {0} in L1 for user ID: {1}", new Object[]{Thread.currentThread().getId(), userId});
                } else {
                    reportUsersL2.put(userId, Thread.currentThread().getId());
                    logger.log(Level.INFO, "Report :: Put Thread Id: {0} in L2 for user ID: {1}", new Object[]{Thread.currentThread().getId(), userId});
                }
            } else {
                reportUsersL3.put(userId, Thread.currentThread().getId());
                logger.log(Level.INFO, "Report :: Put Thread Id: {0} in L3 for user ID: {1}", new Object[]{Thread.currentThread().getId(), userId});
            }
        }
        
        logger.log(Level.INFO, "Report :: Report stability applied for userid:  {0}", userId);
    }

    // @param operation: type of operation to be performed. currently either a report generate or file generation operation.
    // depending on its value the necessary report value will be fetched by the function.
    public String applyReportStabilityRestriction(Long userId, Operation operation, boolean isScheduledReport) throws Exception {
        String queryString = null;
        SelectQueryImpl query = null;
        int level = 3;  //  default level
        try {
            Object reportID = ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
            ServiceDeskUtil.getInstance().getUserName(userId);
            logger.log(Level.INFO, "Report :: Stability to be applied for report: {0} userid: ({1})", new Object[]{reportID, userId});

            printReportUsers();

            // get the query for the report:
            if (operation == Operation.EXPORT_REPORT) {
                Integer storedLevel = (Integer) ReportUtil.getInstance().getUserReportProperties(userId+"_report_complexity_level");
                if(storedLevel != null) {
                    level = storedLevel;
                }
            } else {
                if (operation == Operation.GENERATE_QUERY_REPORT) {
                    queryString = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_helpdesk_report_query");
                    level = getReportLevel(queryString, null, null);
                } else if (operation == Operation.GENERATE_AUDIT_REPORT) {
                    queryString = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_main_query");
                    // Audit reports are always level 2 without inspecting the SQL, so they share
                    // the combined level 1 and 2 concurrency cap.
                    level = 2;
                } else if (operation == Operation.GENERATE_TABULAR_REPORT) {
                    queryString = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_query");
                    query = (SelectQueryImpl)ReportUtil.getInstance().getUserReportProperties(userId + "_select_query_object");
                    // The module is resolved from the stored module id and decides level 2 in
                    // place of table names.
                    String module = ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID"));
                    level = getReportLevel(queryString, query, module);
                } else if (operation == Operation.GENERATE_MATRIX_REPORT) {
                    queryString = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_query");
                    String module = ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID"));
                    level = getReportLevel(queryString, null, module);
                }
                
                // Stored so that exportReport and a later EXPORT_REPORT call can reuse the level
                // without the query.
                ReportUtil.getInstance().setUserReportProperties(userId+"_report_complexity_level", level);
                
                // Only an audit report with no stored query skips the row limit; every other
                // operation passes its query through applyRowLimit.
                if (operation != Operation.GENERATE_AUDIT_REPORT || queryString != null) {
                    queryString = applyRowLimit(level, userId, operation, queryString);
                }
            }
            if (!isScheduledReport) {
                applyUserLimit(level, userId);
            }

        } catch (ReportException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Report :: Exception while applying stability strategy on report", e);
            throw e;
        }

        return queryString;
    }

    // removes the thread id from corr. level
    public void endReportOperation(Long userId) throws Exception {
        try {
            
            logger.log(Level.INFO, "Report :: End report operation for user ID: {0} called  by thread Id: {1}", new Object[]{userId, Thread.currentThread().getId()});
            synchronized (this) {
                if (reportUsersL1.containsKey(userId) && reportUsersL1.get(userId).equals(Thread.currentThread().getId())) {
                    reportUsersL1.remove(userId);
                    logger.log(Level.INFO, "Report :: Removed threadID: {0} from L1 for user ID: {1}", new Object[]{Thread.currentThread().getId(), userId});
                } else if (reportUsersL2.containsKey(userId) && reportUsersL2.get(userId).equals(Thread.currentThread().getId())) {
                    reportUsersL2.remove(userId);
                    logger.log(Level.INFO, "Report :: Removed threadID: {0} from L2 for user ID: {1}", new Object[]{Thread.currentThread().getId(), userId});
                } else if (reportUsersL3.containsKey(userId) && reportUsersL3.get(userId).equals(Thread.currentThread().getId())) {
                    reportUsersL3.remove(userId);
                    logger.log(Level.INFO, "Report :: Removed threadID: {0} from L3 for user ID: {1}", new Object[]{Thread.currentThread().getId(), userId});
                } else {
                    logger.log(Level.INFO, "Report :: No condition match has occured for thread Id: {0}", Thread.currentThread().getId());
                }
            }
            
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Report :: Exception while applying stability strategy on report", e);
            throw e;
        }
    }
    /**
     * Fills the compiled report named by jasper_file on a worker thread from conn, or from ds when
     * conn is null, waiting at most reportTimeOut minutes. On timeout the worker is interrupted
     * and a ReportException with the timed-out code is thrown. The REPORT_COUNT variable is stored
     * as the user's _report_row_count property, and the print is handed back through a user
     * property that is removed before returning.
     */
    public JasperPrint fillReport(Long userId, String jasper_file, Map<String, Object> map, Connection conn, JRDataSource ds) throws Exception {
        
       // Filling runs on its own thread so the wait can be bounded. Results come back through user
       // properties, not a return value, and a failure through fillFailure.
       Exception[] fillFailure = new Exception[1];
       Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    JasperPrint print = null;
                    JasperReport jasperReport = ReportUtil.getInstance().getJasperReport(jasper_file);
                    DefaultJasperReportsContext defaultJasperReportsContext = DefaultJasperReportsContext.getInstance();
                    // Missing fonts are ignored instead of failing the fill; the setting goes on
                    // the shared default context, so it applies to every report using that
                    // context.
                    defaultJasperReportsContext.setProperty("net.sf.jasperreports.awt.ignore.missing.font", String.valueOf(Boolean.TRUE));
                    jasperReport.setJasperReportsContext(defaultJasperReportsContext);

                    JRBaseFiller filler = JRFiller.createFiller(defaultJasperReportsContext, jasperReport);
                    if(conn != null) {
                        print = filler.fill(map, conn);
                    } else if (ds != null) {
                        print = filler.fill(map, ds);
                    }
                    Integer rowCount = (Integer) filler.getVariableValue("REPORT_COUNT");
                    ReportUtil.getInstance().setUserReportProperties(userId + "_report_row_count", rowCount);
                    ReportUtil.getInstance().setUserReportProperties(userId + "_jasperprint_object", print);

                } catch (Exception e) {
                    // A fill failure is printed and rethrown to the caller after the wait.
                    e.printStackTrace();
                    fillFailure[0] = e;
                }
            }
        };
        t.start();
        // The default of 20 minutes gives a wait of 20 * 60000 = 1,200,000 ms; join returns early
        // once the worker finishes.
        t.join(reportTimeOut * 60000);
        if(t.isAlive()) {
            // interrupt only asks the worker to stop; the caller throws at once without waiting
            // for the fill to end.
            t.interrupt();
            throw new ReportException(ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId)).getString("sdp.reports.reportGenerationTimedOut"), ReportException.ERRORCODE_REPORT_TIMEDOUT);
        }
        if (fillFailure[0] != null) {
            throw fillFailure[0];
        }
            
        // Read back from the property the worker wrote, then removed from the user's properties.
        JasperPrint print = (JasperPrint) ReportUtil.getInstance().getUserReportProperties(userId + "_jasperprint_object");
        ReportUtil.getInstance().removeUserProperty(userId + "_jasperprint_object");
        return print;
    }
    /**
     * Runs the exporter directly for level 3, or when no level is stored. For levels 1 and 2 it
     * runs on a worker bounded by reportTimeOut minutes, which is interrupted on expiry with a
     * ReportException carrying the timed-out code. An export exception is rethrown on the caller's
     * thread.
     */
    public void exportReport(Long userId, Exporter exporter) throws Exception {
        Integer level = (Integer) ReportUtil.getInstance().getUserReportProperties(userId +  "_report_complexity_level");
        if(level == null || level > 2) {
            exporter.exportReport();
        } else {
            // The one-element array lets the anonymous worker hand its exception back, since
            // captured locals must be effectively final.
            Exception[] exportFailure = new Exception[1];
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        exporter.exportReport();
                    } catch (Exception e) {
                        // An export failure inside the worker is printed and rethrown to the
                        // caller after the wait.
                        e.printStackTrace();
                        exportFailure[0] = e;
                    }
                }
            };
            t.start();
            t.join(reportTimeOut * 60000);
            if (t.isAlive()) {
                t.interrupt();
                ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                throw new ReportException(bnd.getString("sdp.reports.reportExportTimedOut"), ReportException.ERRORCODE_REPORT_TIMEDOUT);
            }
            if (exportFailure[0] != null) {
                throw exportFailure[0];
            }
        }
    }

    /**
     * Logs each level's running users as (user id) -> thread id, e.g. L1 = {(5) -> 42, }; an
     * exception while building the message is logged and not rethrown.
     */
    private void printReportUsers() {
        try {
            
            String msg = "Reports being used by:\nL1 = {";
            for(Long userId: reportUsersL1.keySet()) {
                msg += "(" + userId + ") -> " + reportUsersL1.get(userId) + ", ";
            }
            msg += "}\nL2 = {";
            for(Long userId: reportUsersL2.keySet()) {
                msg += "(" + userId + ") -> " + reportUsersL2.get(userId) + ", ";
            }
            msg += "}\nL3 = {";
            for(Long userId: reportUsersL3.keySet()) {
                msg += "(" + userId + ") -> " + reportUsersL3.get(userId) + ", ";
            }
            msg += "}";
            logger.log(Level.INFO, msg);
        
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Report :: Exception while printing users.", e);
        }
    }
    
    /**
     * Accessors return the current in-memory values, which setConfiguration or a reload may change
     * between calls.
     */
    public Integer getMaxRowLimit() {
        return this.l3ReportLimit;       
    }
    
    public Integer getUDFCharRowLimit() {
        return this.l2AReportLimit;
    }
    
    public Integer getRequestRowLimit() {
        return this.l2BReportLimit;
    }
    
    public Integer getDescRowLimit() {
        return this.l1ReportLimit;
    }
     
    public Integer getReportTimeOut() {
        return this.reportTimeOut;
    }
    
    public int getMaxWorkstation(){
        return this.maxWorkstation;
    }
    
    public int getCriteriaValuesLimit(){
        return this.criteriaValuesLimit;
    }
    
    public int getDescCharactersSizeLimit(){
    	return this.descCharactersSizeLimit;
    }
    
    /**
     * Caps rows per page at the level 3 row limit and stores the capped value back. A later larger
     * l3ReportLimit does not raise it again until setConfiguration or a reload sets
     * maxRowsPerPage. For example, 80000 per page with a 50000 cap returns and keeps 50000.
     */
    public int getRowsPerPageForAPIReport() {
    	return this.maxRowsPerPage = this.maxRowsPerPage < this.l3ReportLimit ? this.maxRowsPerPage : this.l3ReportLimit;
    }
    
    public int getMaxRowsToBeExported() {
    	return this.maxRowsToBeExported;
    }
    
    public int getMaxFieldsCount() {
    	return this.maxFieldsCount;
    }
    
    /**
     * Updates each limit whose new value is non-null, in range and different from the current one.
     * Row caps, user cap, timeout and link expiry must be positive, link expiry at most 365; the
     * other values may be zero. Changes are staged on one DataObject and saved in a single user
     * transaction, then an admin audit entry and a system log entry are written. On failure the
     * transaction is rolled back, stored values are reloaded and the exception is rethrown.
     * Nothing is written when no value changed.
     */
    public void setConfiguration(Integer newL1ReportLimit, Integer newL2ReportLimit, Integer newL3ReportLimit, Integer newL2MaxReportUsers, Integer newReportTimeOut, Integer newMaxWorkstation, 
    		Integer newCriteriaValuesLimit, Integer newDescCharactersSizeLimit, Integer newMaxRowsPerPage, Integer newMaxRowsToBeExported, Integer newMaxFieldsCount, Integer newReportLinkExpiry) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
        sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), new String[] { "ReportUsers", "ReportRows", "ReportTime","AuditReport" , "Reports", "APIReports"}, QueryConstants.IN));

        DataObject dataObject = DataAccessUtil.getInstance().get(sq);

        StringBuilder msg = new StringBuilder();
        boolean updated = false;
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        // The Integer argument is unboxed for the comparison with the int field, so an equal value
        // is skipped by value, not by identity.
        if(newL1ReportLimit != null && newL1ReportLimit > 0 && newL1ReportLimit != this.l1ReportLimit) {
            Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "upperRowsLimit", QueryConstants.EQUAL));
            row.set("PARAMVALUE", newL1ReportLimit);
            dataObject.updateRow(row);
            msg.append("Row limit for report with request description/resolution updated to ").append(newL1ReportLimit).append(" from ").append(this.l1ReportLimit).append(".\n");
            fieldDiffArrayList.add(new FieldDiff("upper_rows_limit",this.l1ReportLimit,newL1ReportLimit));
            // The in-memory field takes the new value as soon as the change is staged, before the
            // transaction below commits; a failed save reloads the stored values.
            this.l1ReportLimit = newL1ReportLimit;
            updated = true;
        }
        if(newL2ReportLimit != null && newL2ReportLimit > 0 && newL2ReportLimit != this.l2AReportLimit) {
            Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "udfCharRowsLimit", QueryConstants.EQUAL));
            row.set("PARAMVALUE", newL2ReportLimit);
            dataObject.updateRow(row);
            msg.append("Row limit for report with request text additional fields updated to ").append(newL2ReportLimit).append(" from ").append(this.l2AReportLimit).append(".\n");
            fieldDiffArrayList.add(new FieldDiff("udf_char_rows_limit",this.l2AReportLimit,newL2ReportLimit));
            this.l2AReportLimit = newL2ReportLimit;
            updated = true;
        }
        if(newL3ReportLimit != null && newL3ReportLimit > 0 && newL3ReportLimit != this.l3ReportLimit) {
            Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxRowsLimit", QueryConstants.EQUAL));
            row.set("PARAMVALUE", newL3ReportLimit);
            dataObject.updateRow(row);
            msg.append("Report max row limit updated to ").append(newL3ReportLimit).append(" from ").append(this.l3ReportLimit).append(".\n");
            fieldDiffArrayList.add(new FieldDiff("max_rows_limit",this.l3ReportLimit,newL3ReportLimit));
            this.l3ReportLimit = newL3ReportLimit;
            // Level 2B follows the level 3 cap, as on load.
            this.l2BReportLimit = this.l3ReportLimit;

            updated = true;
        }
        if(newL2MaxReportUsers != null && newL2MaxReportUsers > 0 && newL2MaxReportUsers != this.l2MaxReportUsers) {
            Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxReportUsers", QueryConstants.EQUAL));
            row.set("PARAMVALUE", newL2MaxReportUsers);
            dataObject.updateRow(row);
            msg.append("Report max users limit updated to ").append(newL2MaxReportUsers).append(" from ").append(this.l2MaxReportUsers).append(".\n");
            fieldDiffArrayList.add(new FieldDiff("max_report_users",this.l2MaxReportUsers,newL2MaxReportUsers));
            this.l2MaxReportUsers = newL2MaxReportUsers;
            // Same derivation as on load; e.g. 20 users gives 20 / 4 = 5 level 1 slots.
            this.l1MaxReportUsers = (this.l2MaxReportUsers < 4) ? 1 : this.l2MaxReportUsers/4;
            updated = true;
        }
        if(newReportTimeOut != null && newReportTimeOut > 0 && newReportTimeOut != this.reportTimeOut) {
            Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "reportTimeOut", QueryConstants.EQUAL));
            row.set("PARAMVALUE", newReportTimeOut);
            dataObject.updateRow(row);
            msg.append("Report timeout updated to ").append(newReportTimeOut).append(" minutes from ").append(this.reportTimeOut).append(" minutes.\n");
            fieldDiffArrayList.add(new FieldDiff("report_timeout",this.reportTimeOut,newReportTimeOut));
            this.reportTimeOut = newReportTimeOut;
            updated = true;
        }
        if(newMaxWorkstation != null && newMaxWorkstation > -1 && newMaxWorkstation != this.maxWorkstation) {
            Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxWorkstation", QueryConstants.EQUAL));
            row.set("PARAMVALUE", newMaxWorkstation);
            dataObject.updateRow(row);
            msg.append("Max WorkStation limit updated to ").append(newMaxWorkstation).append("  from ").append(this.maxWorkstation).append(".\n");
            fieldDiffArrayList.add(new FieldDiff("max_workstation",this.maxWorkstation,newMaxWorkstation));
            this.maxWorkstation = newMaxWorkstation;
            updated = true;
        }
        if(newCriteriaValuesLimit != null && newCriteriaValuesLimit > -1 && newCriteriaValuesLimit != this.criteriaValuesLimit) {
        	// Same row update as the branches above, done through updateConfiguration.
        	updateConfiguration(dataObject,"criteriaValuesLimit",newCriteriaValuesLimit);
            msg.append("Maximum criteria values limit updated to ").append(newCriteriaValuesLimit).append(" from ").append(this.criteriaValuesLimit).append(".\n");
            fieldDiffArrayList.add(new FieldDiff("criteria_values_limit",this.criteriaValuesLimit,newCriteriaValuesLimit));
            this.criteriaValuesLimit = newCriteriaValuesLimit;
            updated = true;
        }
        if(newDescCharactersSizeLimit != null && newDescCharactersSizeLimit > -1 && newDescCharactersSizeLimit != this.descCharactersSizeLimit) {
        	updateConfiguration(dataObject,"descCharactersSizeLimit",newDescCharactersSizeLimit);
        	msg.append("Maximum Description characters limit updated to ").append(newDescCharactersSizeLimit).append(" from ").append(this.descCharactersSizeLimit).append(".\n");
        	fieldDiffArrayList.add(new FieldDiff("desc_characters_size_limit",this.descCharactersSizeLimit,newDescCharactersSizeLimit));
            this.descCharactersSizeLimit = newDescCharactersSizeLimit;
            updated = true;
        }
        if(newMaxRowsPerPage != null && newMaxRowsPerPage > -1 && newMaxRowsPerPage != this.maxRowsPerPage) {
        	updateConfiguration(dataObject,"maxRowsPerPage",newMaxRowsPerPage);
        	msg.append("Maximum Rows per page updated to ").append(newMaxRowsPerPage).append(" from ").append(this.maxRowsPerPage).append(".\n");
        	fieldDiffArrayList.add(new FieldDiff("max_rows_per_page",this.maxRowsPerPage,newMaxRowsPerPage));
            this.maxRowsPerPage = newMaxRowsPerPage;
            updated = true;
        }
        if(newMaxRowsToBeExported != null && newMaxRowsToBeExported > -1 && newMaxRowsToBeExported != this.maxRowsToBeExported) {
        	updateConfiguration(dataObject,"maxRowsToBeExported",newMaxRowsToBeExported);
        	msg.append("Maximum rows limit to be exported updated to ").append(newMaxRowsToBeExported).append(" from ").append(this.maxRowsToBeExported).append(".\n");
        	fieldDiffArrayList.add(new FieldDiff("max_rows_to_be_exported",this.maxRowsToBeExported,newMaxRowsToBeExported));
            this.maxRowsToBeExported = newMaxRowsToBeExported;
            updated = true;
        }
        if(newMaxFieldsCount != null && newMaxFieldsCount > -1 && newMaxFieldsCount != this.maxFieldsCount) {
        	updateConfiguration(dataObject,"maxFieldsCount",newMaxFieldsCount);
        	msg.append("Maximum Fields count updated to ").append(newMaxFieldsCount).append(" from ").append(this.maxFieldsCount).append(".\n");
        	fieldDiffArrayList.add(new FieldDiff("max_fields_count",this.maxFieldsCount,newMaxFieldsCount));
        	this.maxFieldsCount = newMaxFieldsCount;
        	updated = true;
        }
	    if(newReportLinkExpiry != null && newReportLinkExpiry > 0 && newReportLinkExpiry != this.reportLinkExpiry && newReportLinkExpiry <= 365) {
		    updateConfiguration(dataObject,"reportLinkExpiry",newReportLinkExpiry);
		    msg.append("Report link expiry limit updated to ").append(newReportLinkExpiry).append(" from ").append(this.reportLinkExpiry).append(".\n");
		    fieldDiffArrayList.add(new FieldDiff("report_link_expiry",this.reportLinkExpiry,newReportLinkExpiry));
		    this.reportLinkExpiry = newReportLinkExpiry;
		    updated = true;
	    }
        if(updated) {
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().update(dataObject);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // The audit entry is written after the commit; an exception from it reaches the
                // same catch block.
                ReportUtil.getInstance().populatingAdminAuditHistory(fieldDiffArrayList,null,null,null,1L,ENTITY,"UPDATE");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Report :: Exception while saving report stability settings: ", e);
                ResourcesUtil.getInstance().getUserTransaction().rollback();
                // Reloading restores the fields from the database, replacing the in-memory values
                // this call set above.
                loadReportStabilityConfiguration();
                throw e;
            }

            logger.log(Level.INFO, "Report :: Report stability settings updated by userid ({0}):\n{1}", new Object[]{ServiceDeskUtil.getInstance().getUserId(), msg});
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report Stability", String.valueOf(msg), "", 2, 2);
        }
    }
    /**
     * Sets PARAMVALUE on the stability row whose PARAMETER equals paramName in the given
     * DataObject; nothing is saved until that DataObject is updated, as setConfiguration does.
     */
    public void updateConfiguration(DataObject dataObject,String paramName,Integer newValue) throws Exception{
    	Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), paramName, QueryConstants.EQUAL));
        row.set("PARAMVALUE", newValue);
        dataObject.updateRow(row);
    }

    /**
     * Returns the row cap for an API report from its entity and display columns. Entities listed
     * by getAssetCMDBModuleEntityNames instead get their total count by requesting the identifier
     * field with :count; that count is also passed to APITabularReportGenerator. Other entities
     * start at l3ReportLimit and drop to maxMultiValueFieldsRowsLimit when any column is
     * multi-select. For request, l1ReportLimit or l2AReportLimit then replaces that value.
     */
    public int getRowCountForAPIReport(ArrayList<String> disp_cols, String entityName) throws Exception {
    	if(ReportUtil.getInstance().getAssetCMDBModuleEntityNames().contains(entityName)) {
    		String identifierFieldName = EntityFields.getIdentifierField(Entity.getByName(entityName)).getName();
    		String functionCol = identifierFieldName+":count";
    		ArrayList<String> fieldRequired = new ArrayList<>();
    		fieldRequired.add(functionCol);
    		JSONObject input = new JSONObject ();
    		input.put("start_index",1);
    		input.put("fields_required",fieldRequired);
    		input.put("get_total_count",true);
    		JSONObject listInfo = APIReportUtil.getInstance().getMergedResponseObject(input,entityName,ServiceDeskUtil.getInstance().getUserId(),false,0,false).getJSONObject("list_info");
    		APITabularReportGenerator.getInstance().setTotalRowCountValue(listInfo.getInt("total_count"));
    		return listInfo.getInt("total_count");
	    }
        int row_count = l3ReportLimit;
        for (String displayColumn: disp_cols) {
        	ColumnData columnData = APIReportConfig.getInstance().getColumnDataFromId(entityName,displayColumn);
        	if ("MultiSelect".equals(columnData.display_type)) {
            	row_count = maxMultiValueFieldsRowsLimit;
            }
        }
        // For request, showing description, resolution, short_description or content gives
        // l1ReportLimit; otherwise a udf_fields.udf_sline or udf_mline column gives
        // l2AReportLimit. These replace any multi-select cap, so a multi-select column plus
        // udf_fields.udf_sline1 yields l2AReportLimit.
        if("request".equals(entityName)) {
            if (disp_cols.contains("description") || disp_cols.contains("resolution") || disp_cols.contains("short_description") || disp_cols.contains("content")) {
                row_count = l1ReportLimit;
            } else {
                for (String columnId : disp_cols) {
                    if (columnId.matches("udf_fields\\.udf_((s|m)line).*")) {
                        row_count = l2AReportLimit;
                    }
                }
            }
        }
        return row_count;
    }

    /**
     * Days a generated report link stays valid: 7 unless loaded or set otherwise; setConfiguration
     * accepts 1 to 365.
     */
    public int getReportLinkExpiry () {
		return reportLinkExpiry;
	}
}
