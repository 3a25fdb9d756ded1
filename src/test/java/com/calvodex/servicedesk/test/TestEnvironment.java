package com.calvodex.servicedesk.test;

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
    private static Path home;

    private TestEnvironment() {
    }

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
        try (Connection con = DriverManager.getConnection(base + "postgres", props.getProperty("username"), props.getProperty("password"));
             Statement st = con.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + DB_NAME + " WITH (FORCE)");
            st.execute("CREATE DATABASE " + DB_NAME);
        }
        props.setProperty("url", base + DB_NAME);
        Path root = Files.createTempDirectory("sdp-home");
        Files.createDirectories(root.resolve("conf"));
        try (OutputStream out = new FileOutputStream(root.resolve("conf").resolve("database_params.conf").toFile())) {
            props.store(out, null);
        }
        Files.copy(Paths.get("conf", "customer-config.xml"), root.resolve("conf").resolve("customer-config.xml"));
        System.setProperty("sdp.home", root.toString());
        RelationalAPI.reset();
        MetaDataUtil.clear();
        PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        home = root;
        return home;
    }

    /** A new API key of the technician, stored in TechnicianKey. */
    public static String addTechnicianKey(Long technicianId) throws Exception {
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
        init();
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
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SERVER", "OutgoingMailServer", "127.0.0.1");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PORT", "OutgoingMailServer", String.valueOf(port));
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SENDER_ADDRESS", "OutgoingMailServer", "helpdesk@example.test");
        return greenMail;
    }
}
