/* Stand-in for the framework's bean registry: the beans the program looks up by name. */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.PersistenceImpl;

public final class BeanUtil {

    private BeanUtil() {
    }

    public static Object lookup(String beanName) throws Exception {
        if ("Persistence".equals(beanName)) {
            return PersistenceImpl.getInstance();
        }
        throw new IllegalArgumentException("No bean named " + beanName);
    }
}
