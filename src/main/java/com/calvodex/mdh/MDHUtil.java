package com.calvodex.mdh;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Pages of a multi-desk (MDH) setup.
 */
public class MDHUtil {

    private static final Logger LOGGER = Logger.getLogger(MDHUtil.class.getName());
    private static MDHUtil mdhUtil;

    private MDHUtil() {
    }

    public static synchronized MDHUtil getInstance() {
        if (mdhUtil == null) {
            mdhUtil = new MDHUtil();
        }
        return mdhUtil;
    }

    /**
     * The page a user lands on after logging out of a multi-desk setup: the GlobalConfig setting
     * LANDING_PAGE_URL (category MDH), a path within the program or a full URL. Null when MDH setup
     * is off or no landing page is set.
     */
    public String getRedirectUrlForLandingPage(HttpServletRequest request) {
        String url;
        try {
            url = GlobalConfigUtil.getInstance().getGlobalConfigValue("LANDING_PAGE_URL", "MDH");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Cannot read the landing page setting", e);
            return null;
        }
        if (url == null || url.trim().isEmpty() || !MDHSettings.getInstance().isMDHSetup()) {
            return null;
        }
        return url.startsWith("/") ? request.getContextPath() + url : url;
    }
}
