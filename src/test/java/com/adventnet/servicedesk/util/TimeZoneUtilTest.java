/*
 * Checks TimeZoneUtil lookups against the time-zone data loaded by the test environment, and how
 * the stored server zone decides which zone is reported and which regions and countries are shown.
 */
package com.adventnet.servicedesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.test.TestEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TimeZoneUtilTest {

    private final TimeZoneUtil util = TimeZoneUtil.getInstance();

    @BeforeAll
    static void init() throws Exception {
        TestEnvironment.init();
    }

    @Test
    void countriesRegionsAndCodesComeFromTheSchema() throws Exception {
        assertEquals("India", util.retrieveCountryDB("Asia/Kolkata"));
        // A zone with no country gives null.
        assertNull(util.retrieveCountryDB("Etc/UTC"));
        assertEquals(List.of("America", "Pacific"), util.retrieveRegionsDB("United States"));
        // An unknown country gives an empty list, not null.
        assertTrue(util.retrieveRegionsDB("Atlantis").isEmpty());
        Map.Entry<Long, Row> first = ResourcesUtil.getInstance().getTimeZoneDefinitions().entrySet().iterator().next();
        assertEquals(first.getValue().getString("TIMEZONECODE"), util.getTimeZoneCode(first.getKey()));
        // An id with no definition gives null.
        assertNull(util.getTimeZoneCode(-1L));
    }

    @Test
    void serverZoneDecidesVisibility() throws Exception {
        // With an empty server zone, retrieveTimeZone falls back to the JVM default, and the next
        // check shows that this value is also stored.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Server_Timezone", "Server_Properties", "");
        assertEquals(java.util.TimeZone.getDefault().getID(), util.retrieveTimeZone());
        assertEquals(java.util.TimeZone.getDefault().getID(), GlobalConfigUtil.getInstance().getGlobalConfigValue("Server_Timezone", "Server_Properties"));
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Server_Timezone", "Server_Properties", "Europe/London");
        assertTrue(util.checkSalesIQTimeZoneVisibility());
        assertTrue(util.isDisplayable(new ArrayList<>(List.of("Europe")), null));
        assertFalse(util.isDisplayable(new ArrayList<>(List.of("Asia")), null));
        // A country alone, with no regions given, is not displayable, even the server zone's own.
        assertFalse(util.isDisplayable(null, new ArrayList<>(List.of("United Kingdom"))));
        // 86400000 ms is one day, which makes the date 2 Jan 1970; adding 3 h, 4 min and 5 s gives
        // "3:4:5", with no zero padding in any field.
        assertEquals("2-Jan-1970 3:4:5", TimeZoneUtil.getTimeAsString(86400000L + 3 * 3600000L + 4 * 60000L + 5000L));
    }
}
