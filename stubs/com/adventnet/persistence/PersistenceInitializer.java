/* Stand-in for the persistence framework's start-up settings: the database settings of
 * <program root>/conf/database_params.conf. The program's root is the system property sdp.home,
 * else the working directory. */
package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PersistenceInitializer {

    private PersistenceInitializer() {
    }

    public static String getDBParamsFilePath() {
        return System.getProperty("sdp.home", System.getProperty("user.dir")) + File.separator + "conf" + File.separator + "database_params.conf";
    }

    public static Properties getDBProps(String path) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the database settings " + path, e);
        }
        return props;
    }

    /** "DBName" is the kind of database the url names (postgres, mssql, ...); other keys are read from the settings. */
    public static String getConfigurationValue(String key) {
        Properties props = getDBProps(getDBParamsFilePath());
        if ("DBName".equals(key)) {
            String kind = props.getProperty("url").split(":")[1];
            return "postgresql".equals(kind) ? "postgres" : "sqlserver".equals(kind) ? "mssql" : kind;
        }
        return props.getProperty(key);
    }
}
