package com.calvodex.servicedesk.utils;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

/**
 * The persistence beans of the program by the work they do.
 */
public final class SDPersistenceBeanUtil {

    /**
     * Reads and writes rows of every help desk (no help desk scoping) and sends no notifications:
     * the framework's Persistence bean, which does neither.
     */
    public static final Persistence ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION = lookup("Persistence");

    private SDPersistenceBeanUtil() {
    }

    private static Persistence lookup(String beanName) {
        try {
            return (Persistence) BeanUtil.lookup(beanName);
        } catch (Exception e) {
            throw new IllegalStateException("No persistence bean " + beanName, e);
        }
    }
}
