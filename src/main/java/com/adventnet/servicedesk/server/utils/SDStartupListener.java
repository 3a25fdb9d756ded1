package com.adventnet.servicedesk.server.utils;

import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts what the program runs by itself when it starts, and stops it when it stops.
 */
public class SDStartupListener implements ServletContextListener {

    private static final Logger logger = Logger.getLogger(SDStartupListener.class.getName());

    @Override
    public void contextInitialized(ServletContextEvent event) {
        JobScheduler.getInstance().start();
        try {
            NotificationServlet.register(event.getServletContext());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot deploy the real-time notification socket", e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        try {
            JobScheduler.getInstance().stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
