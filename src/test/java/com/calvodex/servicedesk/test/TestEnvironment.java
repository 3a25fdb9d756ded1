/*
 * Builds one throwaway program root and PostgreSQL database per JVM for the tests, and offers
 * helpers that add fixture rows and run SQL on that database. init reads the shipped
 * conf/database_params.conf, drops and re-creates the test database, writes the same settings with
 * the new URL into a temporary root, and points sdp.home there before resetting the persistence
 * layer's cached state. execute and startMailServer call init themselves. sql, addTechnicianKey
 * and addUser do not, so a test must have called init before using them. The static home path is
 * the only state the methods share.
 */
package com.calvodex.servicedesk.test;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * The tests' own program root and database: a temporary root whose conf/database_params.conf is
 * the shipped one pointed at a database made afresh, which the program fills from schema.sql on
 * its first connection.
 */
public final class TestEnvironment {

    /** The tests' database; -Dsdp.test.db=... gives another name. */
    private static final String DB_NAME = System.getProperty("sdp.test.db", "sdp_test");
    /**
     * Set only at the end of a successful init. Once it is non-null, later calls reuse the root
     * and database and never drop it again.
     */
    private static Path home;

    private TestEnvironment() {
    }

    /**
     * Synchronized together with the home check, so parallel callers create the database once. If
     * any step throws, home stays null and the next call starts over, dropping the database again.
     */
    public static synchronized Path init() throws Exception {
        if (home != null) {
            return home;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(Paths.get("conf", "database_params.conf").toFile())) {
            props.load(in);
        }
        String url = props.getProperty("url");
        String base = url.substring(0, url.lastIndexOf('/') + 1);
        // Connects to the server's postgres maintenance database, because PostgreSQL cannot drop
        // the database a session is connected to.
        try (Connection con = DriverManager.getConnection(base + "postgres", props.getProperty("username"), props.getProperty("password"));
             Statement st = con.createStatement()) {
            // WITH (FORCE) ends other sessions still attached to a leftover test database, which
            // would otherwise make the drop fail. DB_NAME is inserted unquoted, so it must be a
            // plain SQL identifier.
            st.execute("DROP DATABASE IF EXISTS " + DB_NAME + " WITH (FORCE)");
            st.execute("CREATE DATABASE " + DB_NAME);
        }
        // Only the URL changes; the username and password stay the shipped ones.
        props.setProperty("url", base + DB_NAME);
        Path root = Files.createTempDirectory("sdp-home");
        Files.createDirectories(root.resolve("conf"));
        try (OutputStream out = new FileOutputStream(root.resolve("conf").resolve("database_params.conf").toFile())) {
            props.store(out, null);
        }
        // Files.copy fails if the target exists, which cannot happen here because the temporary
        // directory was just created.
        Files.copy(Paths.get("conf", "customer-config.xml"), root.resolve("conf").resolve("customer-config.xml"));
        // sdp.home is set before the resets below, so anything the persistence layer rebuilds
        // afterwards sees the temporary root.
        System.setProperty("sdp.home", root.toString());
        RelationalAPI.reset();
        MetaDataUtil.clear();
        PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        // Assigned only after every step above has succeeded.
        home = root;
        return home;
    }

    /** A new API key of the technician, stored in TechnicianKey. */
    public static String addTechnicianKey(Long technicianId) throws Exception {
        // The key is stored through DataAccessUtil, so the database must already be initialised
        // when this is called.
        String key = TechnicianKeyUtil.getInstance().generateTechAPIKey(technicianId, null);
        Row row = new Row("TechnicianKey");
        row.set("API_KEY", key);
        row.set("TECHNICIANID", technicianId);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
        return key;
    }

    /** Runs SQL statements on the tests' database. */
    public static void execute(String... statements) throws Exception {
        // Calls init first, so a test can run SQL before anything else has touched the database.
        init();
        // All statements run in order on one connection. The first one that fails throws, and the
        // rest are not run.
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            for (String sql : statements) {
                st.execute(sql);
            }
        }
    }

    /** A started SMTP server on a free port of 127.0.0.1, set as the program's outgoing mail server. */
    public static GreenMail startMailServer() throws Exception {
        init();
        int port;
        // Port 0 makes the operating system pick a free port. The socket is closed before
        // GreenMail binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        // The server is started before the program is pointed at it, so mail sent right after this
        // call finds a listening server.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SERVER", "OutgoingMailServer", "127.0.0.1");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PORT", "OutgoingMailServer", String.valueOf(port));
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SENDER_ADDRESS", "OutgoingMailServer", "helpdesk@example.test");
        return greenMail;
    }

    /** Runs the SQL on the tests' database: the first value of its first row, or null. */
    public static Object sql(String sql, Object... params) throws Exception {
        // Does not call init: the caller must have done so. Parameters are bound in order,
        // starting at index 1.
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            // execute returns false for statements that give an update count, such as INSERT or
            // UPDATE, which yield null here.
            if (!ps.execute()) {
                return null;
            }
            try (ResultSet rs = ps.getResultSet()) {
                // An empty result and an SQL NULL in the first column both give null.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * Adds a user with an enabled login (domain "-" for none) and an account for the System
     * service with the default profiles and this password; returns the user's id.
     */
    public static Long addUser(String name, String domain, String password) throws Exception {
        DataObject rows = DataAccessUtil.getInstance().constructDataObject();
        // Child rows take their keys from get calls on rows already built, so parents must be
        // created first. All rows are inserted together by the single add below.
        Row user = row(rows, "AaaUser", "FIRST_NAME", name);
        row(rows, "SDUser", "USERID", user.get("USER_ID"));
        row(rows, "AaaUserStatus", "USER_ID", user.get("USER_ID"), "STATUS", "ACTIVE");
        Row login = row(rows, "AaaLogin", "USER_ID", user.get("USER_ID"), "NAME", name, "DOMAINNAME", domain);
        Row account = row(rows, "AaaAccount", "LOGIN_ID", login.get("LOGIN_ID"), "SERVICE_ID", 1L, "ACCOUNTPROFILE_ID", 2L);
        Row pwd = row(rows, "AaaPassword", "ACCOUNT_ID", account.get("ACCOUNT_ID"), "PASSWDPROFILE_ID", 2L);
        AuthUtil.setPassword(pwd, password);
        row(rows, "AaaPasswordStatus", "PASSWORD_ID", pwd.get("PASSWORD_ID"), "STATUS", "ACTIVE");
        DataAccessUtil.getInstance().add(rows);
        return (Long) user.get("USER_ID");
    }

    /**
     * values alternates column name and value. An odd count throws ArrayIndexOutOfBoundsException,
     * and a non-String name throws ClassCastException.
     */
    private static Row row(DataObject rows, String table, Object... values) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        rows.addRow(row);
        return row;
    }
}
