package com.calvodex.externalcache;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

/**
 * Connections to the external cache's Redis server on this machine, at the port, password and
 * timeout (ms) that GlobalConfig (category RedisCache) holds.
 */
public class ExternalCacheConnection {

    private static final Logger LOGGER = Logger.getLogger(ExternalCacheConnection.class.getName());
    private static ExternalCacheConnection externalCacheConnection;

    private ExternalCacheConnection() {
    }

    public static synchronized ExternalCacheConnection getInstance() {
        if (externalCacheConnection == null) {
            externalCacheConnection = new ExternalCacheConnection();
        }
        return externalCacheConnection;
    }

    private static String getSetting(String parameter) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, ExternalCacheConstants.REDIS_CACHE);
    }

    private static int getTimeout() throws Exception {
        String timeout = getSetting(ExternalCacheConstants.REDIS_CONNECTION_TIMEOUT);
        return timeout == null ? 2000 : Integer.parseInt(timeout);
    }

    /** A connection to the server, or null when the server cannot be reached. */
    public Jedis getJedis() {
        return checkConnection();
    }

    /** Closes the connection. */
    public void returnResource(Jedis jedis) {
        jedis.close();
    }

    /**
     * A connection to whatever listens on the external cache's port, authenticated with the stored
     * password; null when that is not the external cache's Redis server.
     */
    public static Jedis checkConnection() {
        Jedis jedis = null;
        try {
            jedis = new Jedis(ExternalCacheConstants.REDIS_MACHINE_ADDRESS, Integer.parseInt(getSetting(ExternalCacheConstants.REDIS_PORT)), getTimeout());
            String password = getSetting(ExternalCacheConstants.REDIS_PASSWORD);
            if (password != null && !password.isEmpty()) {
                jedis.auth(password);
            }
            jedis.ping();
            return jedis;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "The listener on the external cache port is not its Redis server: {0}", e.getMessage());
            if (jedis != null) {
                jedis.close();
            }
            return null;
        }
    }
}
