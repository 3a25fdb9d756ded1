package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Where the program is installed, and which edition and build it is (conf/edition.conf). The program's root is the system property sdp.home, else the
 * working directory.
 */
public class SDDataManager {

    private static SDDataManager sdDataManager;

    private SDDataManager() {
    }

    public static synchronized SDDataManager getInstance() {
        if (sdDataManager == null) {
            sdDataManager = new SDDataManager();
        }
        return sdDataManager;
    }

    /** The program's root, ending with a separator. */
    public String getRootDir() {
        String root = System.getProperty("sdp.home", System.getProperty("user.dir"));
        return root.endsWith(File.separator) ? root : root + File.separator;
    }

    /** The settings folder under the root, ending with a separator. */
    public String getConfDir() {
        return getRootDir() + "conf" + File.separator;
    }

    /**
     * A setting of conf/edition.conf: the edition and build answers of this installation. What
     * ships answers for the plain on-premise service-desk build; a missing file or key is false.
     */
    public boolean isEditionSettingOn(String key) {
        Properties edition = new Properties();
        try (InputStream in = new FileInputStream(getConfDir() + "edition.conf")) {
            edition.load(in);
        } catch (IOException e) {
            return false;
        }
        return Boolean.parseBoolean(edition.getProperty(key));
    }

    public boolean isDemoBuild() {
        return isEditionSettingOn("demo.build");
    }
}
