/*
 * Runs report queries through QueryTransformer.getTransformedQuery and then
 * ReportUtil.executeQuery, comparing the result rows to check that references to dropped tables
 * and moved columns are rewritten to the current schema. The rows inserted once before all tests
 * give three resources across help desks 1 and 2, two CIs associated with resources 11 and 12, and
 * network data for 11 and 12. A test that binds a help desk id on MDHThreadLocal relies on unbind
 * clearing it after each test.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.test.TestEnvironment;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class QueryTransformerTest {

    @BeforeAll
    static void rows() throws Exception {
        // Resource 13 has no CI association and no network row, so outer joins on it yield nulls,
        // and resource 12 belongs to help desk 2.
        TestEnvironment.execute("INSERT INTO Resources (RESOURCEID, LOCATION, HELPDESKID) VALUES (11, 'Lab', 1), (12, 'Lab', 2), (13, 'Office', 1)",
                "INSERT INTO CI (CIID, CINAME) VALUES (21, 'web01'), (22, 'db01')",
                "INSERT INTO EntityInstanceAssociation (INSTANCE_ID, ASSOCIATED_INSTANCE_ID, ASSOCIATED_ENTITY_ID) VALUES (21, 11, 1), (22, 12, 1)",
                "INSERT INTO NetworkInfo (WORKSTATIONID, IS_DHCP) VALUES (11, TRUE), (12, FALSE)");
    }

    @AfterEach
    void unbind() {
        // The help desk binding is per thread, and clearing it keeps the next test from running
        // with a leftover id.
        MDHThreadLocal.remove();
    }

    /** Runs the report query as the program rewrites it. */
    private static List<List<Object>> run(String query) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        // Arrays.asList wraps each row so the nested lists compare by content with assertEquals.
        for (Object[] row : ReportUtil.executeQuery(QueryTransformer.getTransformedQuery(query), new ArrayList<>())) {
            rows.add(Arrays.asList(row));
        }
        return rows;
    }

    @Test
    void aSubqueryOverARemovedTableReadsTheCurrentHelpDesksRows() throws Exception {
        // With help desk 1 bound, only Lab resources of help desk 1 qualify: 11 matches, 12 is Lab
        // but in help desk 2, and 13 is in the Office.
        MDHThreadLocal.setHelpdeskId(1L);
        assertEquals(List.of(List.of(11L)), run("SELECT r.RESOURCEID FROM Resources r"
                + " WHERE r.RESOURCEID IN (SELECT \"rl\".RESOURCEID FROM ResourceLocation \"rl\" WHERE \"rl\".LOCATION = 'Lab')"));
    }

    @Test
    void aMovedColumnIsReadFromItsNewTable() throws Exception {
        // Resources.CIID is now CI.CIID, reached through joins added after Resources; the derived
        // table after them still has its own moved column (NetworkInfo.ISDHCP) renamed
        assertEquals(List.of(List.of(11L, 21L, true), List.of(12L, 22L, false), Arrays.asList(13L, null, null)),
                run("SELECT r.RESOURCEID, r.CIID, x.dhcp FROM Resources r"
                        + " LEFT JOIN (SELECT n.WORKSTATIONID, n.ISDHCP AS dhcp FROM NetworkInfo n) x ON x.WORKSTATIONID = r.RESOURCEID"
                        + " ORDER BY r.RESOURCEID"));
    }

    @Test
    void theHardwareAuditHistoryNamesTheColumnsOfSubHistoryChanges() throws Exception {
        TestEnvironment.execute("INSERT INTO operationsource (sourceid, name) VALUES (31, 'SCAN')",
                "INSERT INTO assethistorygroup (historyid, source) VALUES (31, 31)",
                "INSERT INTO assethistorydiff (diffid, group_id, table_name, columnname, operation) VALUES (31, 31, 'HardDisk', 'DISKS', 'add')",
                "INSERT INTO assetsubhistory (historyid, operation) VALUES (31, 'edit')",
                "INSERT INTO assetsubhistorymapping (assethistorydiffid, assetsubhistoryid) VALUES (31, 31)",
                "INSERT INTO assetsubhistorydiff (historyid, table_name, columnname) VALUES (31, 'HardDisk', 'CAPACITY')");
        // Audit 31 yields one row per change: the diff's DISKS column and the sub-history's
        // CAPACITY column, ordered by name. In these rows the diff's 'add' comes out as 1 and the
        // sub-history's 'edit' as 2.
        assertEquals(List.of(List.of("CAPACITY", 2), List.of("DISKS", 1)),
                run("SELECT h.columnname, h.operation FROM hwaudithistory h WHERE h.auditid = 31 ORDER BY h.columnname"));
    }
}
