package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.externalcache.ExternalCacheConstants;
import com.calvodex.externalcache.ExternalCacheServerStartUp;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Globals;
import org.apache.catalina.WebResourceRoot;
import org.apache.tomcat.util.http.Rfc6265CookieProcessor;

/**
 * What the program starts by itself when it starts, and stops when it stops.
 */
public class SDStartupListener implements ServletContextListener {

    private static final Logger LOGGER = Logger.getLogger(SDStartupListener.class.getName());
    private boolean redisServerStarted;

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // FIPS mode (conf/customer-config.xml): a failed check stops the start.
        try {
            FIPSUtil.getInstance().validateFIPSMode();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        // The server's time zone, recorded in GlobalConfig on the first start.
        LOGGER.log(Level.INFO, "Server time zone: {0}", TimeZoneUtil.getInstance().retrieveTimeZone());
        // The external cache's Redis server, when GlobalConfig (RedisCache) says START_REDIS_SERVER.
        try {
            redisServerStarted = ExternalCacheConstants.TRUE.equals(GlobalConfigUtil.getInstance()
                    .getGlobalConfigValue(ExternalCacheConstants.START_REDIS_SERVER, ExternalCacheConstants.REDIS_CACHE))
                    && ExternalCacheServerStartUp.startRedisServer();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the external cache settings", e);
        }
        // The cookies the program sets (the session's, the remember-me cookie) carry the SameSite
        // value of the security settings (none where it gives none), through the context's
        // cookie processor.
        try {
            ((WebResourceRoot) event.getServletContext().getAttribute(Globals.RESOURCES_ATTR)).getContext().setCookieProcessor(new Rfc6265CookieProcessor() {
                @Override
                public String generateHeader(Cookie cookie, HttpServletRequest request) {
                    String sameSite = SecurityUtil.getInstance().getSameSiteValue(!request.isSecure());
                    return super.generateHeader(cookie, request) + (sameSite == null ? "" : "; SameSite=" + sameSite);
                }
            });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot set the SameSite value of the cookies", e);
        }
        JobScheduler.getInstance().start();
        try {
            NotificationServlet.register(event.getServletContext());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot deploy the real-time notification socket", e);
        }
        // The task engine: runs the stored schedules (scheduled reports) at their time.
        Scheduler.getInstance().start();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        if (redisServerStarted) {
            ExternalCacheServerStartUp.stopRedisServer();
        }
        try {
            JobScheduler.getInstance().stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Scheduler.getInstance().stop();
    }
}
