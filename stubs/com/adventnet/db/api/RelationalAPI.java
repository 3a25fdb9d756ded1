/* Stand-in for the persistence framework's database access: JDBC connections to the PostgreSQL
 * server that conf/database_params.conf names. The first connection of the program creates the
 * schema from schema.sql on the class path when the database has none yet. */
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class RelationalAPI {

    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static final String SCHEMA_FILE = "/schema.sql";
    private static RelationalAPI instance;

    private final Properties dbProps;
    private volatile boolean schemaChecked;

    static {
        // In Tomcat, DriverManager looks for drivers before the web application's own jars are
        // loaded, so the PostgreSQL driver of WEB-INF/lib registers itself here.
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private RelationalAPI(Properties dbProps) {
        this.dbProps = dbProps;
    }

    public static synchronized RelationalAPI getInstance() {
        if (instance == null) {
            instance = new RelationalAPI(PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath()));
        }
        return instance;
    }

    /** Drops the settings read so far, so the next call reads conf/database_params.conf again. */
    public static synchronized void reset() {
        instance = null;
    }

    public Connection getConnection() throws SQLException {
        Connection con = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
        if (!schemaChecked) {
            createSchemaIfAbsent(con);
        }
        return con;
    }

    private synchronized void createSchemaIfAbsent(Connection con) throws SQLException {
        if (schemaChecked) {
            return;
        }
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT to_regclass('globalconfig')")) {
            rs.next();
            if (rs.getString(1) == null) {
                LOGGER.info("Creating the schema from " + SCHEMA_FILE);
                try (InputStream in = RelationalAPI.class.getResourceAsStream(SCHEMA_FILE)) {
                    if (in == null) {
                        throw new SQLException(SCHEMA_FILE + " is not on the class path");
                    }
                    st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (java.io.IOException e) {
                    throw new SQLException(e);
                }
            }
        }
        schemaChecked = true;
    }

    public DataSet executeQuery(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return new DataSet(ps, ps.executeQuery());
    }

    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        Statement st = connection.createStatement();
        return new DataSet(st, st.executeQuery(sql));
    }

    public DBAdapter getDBAdapter() {
        return new DBAdapter(dbProps.getProperty("url"));
    }

    /** The kind of database server the settings point at. */
    public static class DBAdapter {

        private final String url;

        DBAdapter(String url) {
            this.url = url;
        }

        /** True when the server runs on this machine with the program, as the bundled one does. */
        public boolean isBundledDB() {
            String host = URI.create(url.substring("jdbc:".length())).getHost();
            return "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host);
        }
    }
}
