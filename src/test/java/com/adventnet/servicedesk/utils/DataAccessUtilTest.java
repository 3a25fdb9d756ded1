/*
 * Checks DataAccessUtil by adding, reading, updating and deleting an AaaUser row and its AaaLogin
 * row, which are linked through USER_ID. The rows are read with select queries using EQUAL, IN and
 * LIKE criteria. A second test checks that a login pointing at a key no saved row generates is
 * refused.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.calvodex.servicedesk.test.TestEnvironment;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataAccessUtilTest {

    @BeforeAll
    static void database() throws Exception {
        TestEnvironment.init();
    }

    /**
     * The inner join on USER_ID means a user without a login is left out of the results.
     */
    private static SelectQuery usersWithLogins(Criteria criteria) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, QueryConstants.INNER_JOIN));
        sq.setCriteria(criteria);
        return sq;
    }

    @Test
    void rowsWithASharedGeneratedKeyAreAddedReadUpdatedAndDeleted() throws Exception {
        DataAccessUtil dau = DataAccessUtil.getInstance();
        DataObject dobj = dau.constructDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", "Ada");
        Row login = new Row("AaaLogin");
        // the user's key is not generated yet: the login carries it to the database
        login.set("USER_ID", user.get("USER_ID"));
        login.set("NAME", "ada");
        // The login is added ahead of the user it refers to, and add is still expected to succeed.
        dobj.addRow(login);
        dobj.addRow(user);
        dau.add(dobj);
        Long userId = (Long) user.get("USER_ID");
        assertNotNull(userId);
        assertEquals(userId, login.get("USER_ID"));

        Criteria byName = new Criteria(Column.getColumn("AaaLogin", "NAME"), "ada", QueryConstants.EQUAL);
        DataObject read = dau.get(usersWithLogins(byName));
        assertEquals("Ada", read.getFirstValue("AaaUser", "FIRST_NAME"));
        assertEquals(userId, read.getRow("AaaLogin").get("USER_ID"));
        // getRow, given the user row, returns the login row joined to that user.
        assertEquals(read.getFirstRow("AaaLogin"), read.getRow("AaaLogin", read.getFirstRow("AaaUser")));

        // The IN list matches "ada" and the environment's existing "guest" login, giving two
        // users.
        DataObject in = dau.get(usersWithLogins(new Criteria(Column.getColumn("AaaLogin", "NAME"), new String[]{"ada", "guest"}, QueryConstants.IN)));
        assertEquals(2, in.size("AaaUser"));
        // "*DA" is expected to match "Ada": "*" matches any leading text, and the letter case is
        // ignored.
        DataObject like = dau.get(usersWithLogins(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*DA", QueryConstants.LIKE)));
        assertEquals(userId, like.getFirstValue("AaaUser", "USER_ID"));
        // Only tables that are part of the query appear in the result.
        assertFalse(like.containsTable("GlobalConfig"));

        Row stored = read.getFirstRow("AaaUser");
        stored.set("LAST_NAME", "Lovelace");
        // updateRow records the change in the DataObject, and dau.update writes it to the
        // database.
        read.updateRow(stored);
        dau.update(read);
        assertEquals("Lovelace", dau.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL))
                .getFirstValue("AaaUser", "LAST_NAME"));

        // The login is removed through update before the user is deleted by criteria, which
        // deletes exactly one row.
        read.deleteRow(read.getFirstRow("AaaLogin"));
        dau.update(read);
        assertEquals(1, dau.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)));
        DataObject gone = dau.get(usersWithLogins(byName));
        assertTrue(gone.isEmpty());
        assertNull(gone.getFirstRow("AaaUser"));
    }

    @Test
    void aRowReferringToAKeyNoRowGeneratesIsRefused() throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row login = new Row("AaaLogin");
        // The key comes from a new user row that is never added, so no row in this add generates
        // it, and add must throw.
        login.set("USER_ID", new Row("AaaUser").get("USER_ID"));
        login.set("NAME", "orphan");
        dobj.addRow(login);
        assertThrows(DataAccessException.class, () -> DataAccessUtil.getInstance().add(dobj));
    }
}
