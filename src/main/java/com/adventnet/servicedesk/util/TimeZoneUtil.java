/*
 * Finds the server's time zone, maps it to a country and that country's regions, and decides
 * whether a feature is shown using a region include list and a country exclude list. isDisplayable
 * calls retrieveTimeZone, then retrieveCountry, then retrieveRegions, each reading configuration,
 * a cache or mapping tables and falling back when a read fails. The cache keys used for country
 * and regions are fixed strings, so every caller shares one cached country and one cached region
 * list. Separate static helpers format epoch millis as text, and parse dates or build calendars in
 * a user's own time zone through ResourcesUtil.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeZoneUtil {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static TimeZoneUtil timeZoneUtil = null;

    private static final Logger LOGGER = Logger.getLogger(TimeZoneUtil.class.getName());

    // Countries in which the SalesIQ time zone option is visible.
    private static String[] salesIQTimeZoneAllowedList = new String[] { "United States", "United Kingdom", "Australia",
            "India" };

    private TimeZoneUtil() {
        LOGGER.log(Level.FINE, "TimeZoneUtil class has been instantiated");
    }

    public static TimeZoneUtil getInstance() {
        if (timeZoneUtil == null) {
            timeZoneUtil = new TimeZoneUtil();
        }
        return timeZoneUtil;
    }
    // Get the value from GLOBALCONFIG table if found return that, else take it from TimeZone.getDefault()
    // and store it in GLOBALCONFIG
    public String retrieveTimeZone() {

        String zoneName = null;
        try {
            // Reads key Server_Timezone in category Server_Properties; when this throws, zoneName
            // becomes the JVM default and is not empty, so the finally block does not store it.
            zoneName = GlobalConfigUtil.getInstance().getGlobalConfigValue("Server_Timezone", "Server_Properties");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to fetch Server_Timezone from GLOBALCONFIG table in the method retrieveTimeZone: {0}",
                    e.getMessage());
            zoneName = TimeZone.getDefault().getID();
        } finally {
            // A failed read falls back to the JVM default zone for this call only; a missing or
            // empty value is replaced by that default, and storing it makes later calls return
            // it even if the JVM default changes.
            if (zoneName == null || zoneName.equals("")) {
                zoneName = TimeZone.getDefault().getID();
                try {
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Server_Timezone", "Server_Properties", zoneName);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unable to set Server_Timezone into GLOBALCONFIG table in the method retrieveTimeZone: {0}",
                            e.getMessage());
                }
            }
        }
        return zoneName;
    }

    /**
     * Looks up the row whose ZONENAME equals zoneName and returns its COUNTRYNAME. Returns null
     * when no row matches or the query fails, and callers treat null as an unknown country.
     */
    public String retrieveCountryDB(String zoneName) {
        try {
            String countryName = null;
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ZoneCountryMappingDefinition"));
            sq.addSelectColumn(Column.getColumn("ZoneCountryMappingDefinition", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("ZoneCountryMappingDefinition", "ZONENAME"), zoneName, QueryConstants.EQUAL));
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            // The table is absent from the result when no row matched, which leaves countryName
            // null.
            if (dataObject.containsTable("ZoneCountryMappingDefinition")) {
                Row row = dataObject.getRow("ZoneCountryMappingDefinition");
                countryName = (String) row.get("COUNTRYNAME");
            }
            return countryName;
        /**DataAccessException and Exception errors are listed for identifying the error's during retrieveCountryDB*/    
        } catch (DataAccessException d) {
            LOGGER.log(Level.SEVERE, "DataAccessException thrown in the method retrieveCountryDB: {0}", d.getMessage());
            return null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception thrown in the method retrieveCountryDB: {0}", e.getMessage());
            return null;
        }
    }
    // Fetch the Country Name from cache, else from ZoneCountryMappingDefinition
    public String retrieveCountry(String zoneName) {
        String countryName = null;
        try {
            // The key does not include zoneName, so once a country is cached it is returned
            // whatever zone is passed in.
            countryName = (String) CacheUtil.getFromCache("ZONE_COUNTRY_MAPPING");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to fetch Server Country from cache in the method retrieveCountry: {0}", e.getMessage());
        } finally {
            // A null or empty country goes to the database, so a zone with no mapping triggers a
            // query on every call.
            if (countryName == null || countryName.equals("")) {
                countryName = retrieveCountryDB(zoneName);
                try {
                    CacheUtil.addToCache("ZONE_COUNTRY_MAPPING", countryName, null);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unable to set Server Country into cache in the method retrieveCountry: {0}", e.getMessage());
                }
            }
        }
        return countryName;
    }

    /**
     * Collects REGIONNAME from every row matching the country, in the order the query returns
     * them. Returns an empty list when nothing matches and null on failure.
     */
    public ArrayList<String> retrieveRegionsDB(String countryName) {
        try {
            ArrayList<String> regionNames = null;
            regionNames = new ArrayList<String>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CountryRegionMappingDefinition"));
            sq.addSelectColumn(Column.getColumn("CountryRegionMappingDefinition", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("CountryRegionMappingDefinition", "COUNTRYNAME"), countryName, QueryConstants.EQUAL));
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            Iterator iter = dataObject.getRows("CountryRegionMappingDefinition");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                regionNames.add((String) row.get("REGIONNAME"));
            }
            return regionNames;
        /**DataAccessException and Exception errors are listed for identifying the error's during retrieveRegionsDB*/    
        } catch (DataAccessException d) {
            LOGGER.log(Level.SEVERE, "DataAccessException thrown in the method retrieveRegionsDB: {0}", d.getMessage());
            return null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception thrown in the method retrieveRegionsDB: {0}", e.getMessage());
            return null;
        }
    }

    public ArrayList<String> retrieveRegions(String countryName) {
        ArrayList<String> regionNamesList = null;
        try {
            // Like the country cache, this key ignores countryName, so the first region list
            // stored is shared by all callers.
            regionNamesList = (ArrayList<String>) CacheUtil.getFromCache("COUNTRY_REGION_MAPPING");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to fetch Server Regions from cache in the method retrieveRegions: {0}", e.getMessage());
        } finally {
            // Only null forces a database read; a cached empty list is returned as is and never
            // refreshed here.
            if (regionNamesList == null) {
                regionNamesList = retrieveRegionsDB(countryName);
                try {
                    CacheUtil.addToCache("COUNTRY_REGION_MAPPING", regionNamesList, null);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unable to set Server Regions into cache in the method retrieveRegions: {0}", e.getMessage());
                }
            }
        }
        return regionNamesList;
    }

    /**
     * A null include list means no region restriction, so the result is true. Otherwise the result
     * is true when any region also appears in the include list. For example, regions [A, B] with
     * include list [C, B] match on B and give true, while null regions give false.
     */
    public Boolean checkRegionIncludeList(ArrayList<String> regionNames, ArrayList<String> regionIncludeArray) {
        if (regionIncludeArray == null) {
            return true;
        }
        if (regionNames == null) {
            return false;
        }
        for (String region : regionNames) {
            for (int i = 0; i < regionIncludeArray.size(); i++) {
                if (region.equals(regionIncludeArray.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null exclude list excludes nothing. When a list is given, a null country counts as
     * excluded, so an unknown country is hidden.
     */
    public Boolean checkCountryExcludeList(String countryName, ArrayList<String> countryExcludeList) {
        if (countryExcludeList == null) {
            return false;
        }
        if (countryName == null) {
            return true;
        }
        for (int i = 0; i < countryExcludeList.size(); i++) {
            if (countryName.equals(countryExcludeList.get(i))) {
                return true;
            }
        }
        return false;
    }
    //Give call to all other method to return isDisplayable value
    public Boolean isDisplayable(ArrayList<String> regionIncludeList, ArrayList<String> countryExcludeList) {
        // Regions are looked up only when a country was found; otherwise regionNames stays null
        // for the checks below.
        ArrayList<String> regionNames = null;
        String zoneName = retrieveTimeZone();
        String countryName = retrieveCountry(zoneName);
        if (countryName != null) {
            regionNames = retrieveRegions(countryName);
        }
        // "ALL" as the first region skips both lists. A country whose regions start with ALL is
        // shown even if it is on the exclude list.
        if (regionNames != null && !regionNames.isEmpty() && regionNames.get(0).equals("ALL")) {
            return true;
        }
        // The country must pass the region check before the exclude list is consulted. With no
        // country and both lists given, the region check already returns false.
        Boolean isIncludedInRegionList = checkRegionIncludeList(regionNames, regionIncludeList);
        if (isIncludedInRegionList) {
            Boolean isExcludedInCountryList = checkCountryExcludeList(countryName, countryExcludeList);
            if (isExcludedInCountryList) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * A positive value is formatted in UTC as day-month-year hour:minute:second with no zero
     * padding. For example, 86400000 gives "2-Jan-1970 0:0:0". Zero or a negative value instead
     * formats the current time in the IST zone. A null argument throws NullPointerException when
     * it is unboxed for the comparison.
     */
    public static String getTimeAsString(Long timeInMilliSeconds) {

        String currentTimeString = null;

        if (timeInMilliSeconds > 0l) {
            TimeZone timezone = TimeZone.getTimeZone("UTC");
            Calendar calendar = Calendar.getInstance(timezone);
            calendar.setTimeInMillis(timeInMilliSeconds);
            currentTimeString = calendar.get(Calendar.DAY_OF_MONTH) + "-";
            currentTimeString = currentTimeString + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + "-";
            currentTimeString = currentTimeString + calendar.get(Calendar.YEAR) + " ";
            currentTimeString = currentTimeString + calendar.get(Calendar.HOUR_OF_DAY) + ":";
            currentTimeString = currentTimeString + calendar.get(Calendar.MINUTE) + ":";
            currentTimeString = currentTimeString + calendar.get(Calendar.SECOND);
        } else {

            TimeZone timezone = TimeZone.getTimeZone("IST");
            Calendar calendar = Calendar.getInstance(timezone);
            currentTimeString = calendar.get(Calendar.DAY_OF_MONTH) + "-";
            currentTimeString = currentTimeString + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + "-";
            currentTimeString = currentTimeString + calendar.get(Calendar.YEAR) + " ";
            currentTimeString = currentTimeString + calendar.get(Calendar.HOUR_OF_DAY) + ":";
            currentTimeString = currentTimeString + calendar.get(Calendar.MINUTE) + ":";
            currentTimeString = currentTimeString + calendar.get(Calendar.SECOND);
        }

        return currentTimeString;
    }

    public Long getCurrentTimeInISTMillis() {
        TimeZone serverTimezone = TimeZone.getDefault();

        TimeZone timeZone = TimeZone.getTimeZone("IST");
        Long presentTime = new Date().getTime();
        // Shifts the current epoch millis by the IST offset minus the server's offset, so the
        // result shown in the server zone reads as IST wall-clock time. With a UTC server and IST
        // at +5:30, 19,800,000 ms are added.
        return presentTime - serverTimezone.getOffset(presentTime) + timeZone.getOffset(presentTime);

    }

    /**
     * Returns true only when the server's mapped country exactly matches one of the allowed names,
     * with case counting. An unknown country gives false.
     */
    public Boolean checkSalesIQTimeZoneVisibility() {
        String serverTimezone = retrieveTimeZone();
        String serverCountryName = retrieveCountry(serverTimezone);
        if (serverCountryName == null) {
            return false;
        } else {
            for (int i = 0; i < salesIQTimeZoneAllowedList.length; i++) {
                if (serverCountryName.equals(salesIQTimeZoneAllowedList[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    //common Method to get Date String from milliSeconds
    public static String getDatePersonalized(Long millisecond, String format, Long userID) throws Exception {
        // Formatting is delegated entirely to ServiceDeskUtil with the same arguments.
        return ServiceDeskUtil.getDatePersonalized(millisecond, format, userID);

    }
    
    //common Method to get millisecond from Date String
    public static Long getMilliSecondsPersonalized(String date,String format,Long userID) throws Exception {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        String timeZone = null;
        try {
            // A failure here is only logged, and parsing then goes on in the JVM default zone.
            timeZone =  ResourcesUtil.getInstance().getUserTimeZone(userID);
        } catch(Exception e) {
            LOGGER.log(Level.INFO,  "Exception occurred while getting user time zone", e);
        }
        if (timeZone != null) {
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad stored
            // zone parses as GMT instead of failing.
            formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        }

        // Unparseable text makes parse throw ParseException, which reaches the caller through the
        // throws clause.
        return formatter.parse(date).getTime();

    }

    public static Calendar getCalendarPersonalized(Locale locale, Long userID) {
        // The calendar starts at the current time in the default zone with locale-specific week
        // rules; only its zone changes below.
        Calendar calendar = new GregorianCalendar(locale);

        String timeZone = null;
        try {
            timeZone =  ResourcesUtil.getInstance().getUserTimeZone(userID);
        } catch(Exception e) {
            LOGGER.log(Level.INFO,  "Exception occurred while getting user time zone", e);
        }
        if (timeZone != null) {
            // An unrecognised zone ID becomes GMT here too, while a failed lookup keeps the
            // default zone.
            calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return calendar;

    }

    public String getTimeZoneCode(Long id) throws Exception {
        String timeZoneCode = null;
        // The map is keyed by time zone definition id. An id that is not present gives a null code
        // rather than an exception, but a failure inside getTimeZoneDefinitions does reach the
        // caller.
        HashMap<Long, Row> timezonedefinition = ResourcesUtil.getInstance().getTimeZoneDefinitions();
        if (timezonedefinition.containsKey(id)) {
            Row row = timezonedefinition.get(id);
            timeZoneCode = (String) row.get("TIMEZONECODE");
        }
        return timeZoneCode;
    }
}
