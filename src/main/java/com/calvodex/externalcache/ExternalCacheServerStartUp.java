/*
 * Starts and stops a Redis server that runs from paths relative to the working directory.
 * startRedisServer checks the feature flag, the START_REDIS_SERVER setting, a 64-bit architecture
 * and the OS, then calls the Linux or Windows starter. Each starter probes the configured port,
 * generates a config file, launches the server with Runtime.exec and waits ten seconds. Config
 * generation loads a Redis config as Properties and sets a fresh random password, memory limit,
 * bind address and port. It writes a temp file, rewrites it into Redis syntax at the path the
 * launch command uses, and stores the password in GlobalConfig. stopRedisServer flushes and shuts
 * down the server through a pooled connection.
 */
package com.calvodex.externalcache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

public class ExternalCacheServerStartUp {
    private static Logger logger = Logger.getLogger(ExternalCacheEntityHandler.class.getName());

    /**
     * Every member is static, and this private constructor blocks instantiation.
     */
    private ExternalCacheServerStartUp() {
    }

    /**
     * The port probe must pass before the config is generated and the process launched. Exceptions
     * are caught and logged rather than thrown, and the method returns nothing, so the outcome
     * shows only in the log.
     */
    public static void startRedisServerForLinux() {
        boolean isException = false;
        try {
            String paramValue = null;
            // The port arrives as a string; a missing or non-numeric value makes Integer.valueOf
            // throw, and the catch below reports the server as not started.
            paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue(ExternalCacheConstants.REDIS_PORT, ExternalCacheConstants.REDIS_CACHE);
            if (IsAvailable(Integer.valueOf(paramValue))) {
                logger.log(Level.INFO, "RedisServerForLinux : " + "Starting Redis Server For Linux.....");
                logger.log(Level.INFO, "RedisServerForLinux : " + "Please Wait For A While.....");
                // The config has to exist before exec, because the launch command names the
                // generated file.
                generateRedisConfigFileForLinux(paramValue);
                String command = ExternalCacheConstants.REDISSERVERSTARTUPCOMMANDFORLINUX;
                Runtime rt = Runtime.getRuntime();
                SecurityUtil.logRemoteCommand("ExternalCache : Start External cache server for Linux", command);
                Process process = rt.exec(command);
                // Only stderr is read. The thread drains it so the child is not held up by a full
                // pipe, and it joins the lines without separators into one log entry once the
                // stream ends.
                InputStreamReader errorInput = new InputStreamReader(process.getErrorStream());
                final BufferedReader bufferedReader = new BufferedReader(errorInput);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String error = "";
                            String errorOutput = "";
                            while ((error = bufferedReader.readLine()) != null) {
                                errorOutput = errorOutput + error;
                            }
                            if (!errorOutput.isEmpty()) {
                                logger.log(Level.INFO, "Error while starting Redis Server :" + errorOutput);
                            }
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // This is a fixed ten-second pause for the server to come up before the method
                // logs its outcome and returns.
                Thread.sleep(10000);
            } else {
                // An occupied port sets the same flag as an exception, so the final log says the
                // server was not started.
                isException = true;
                logger.log(Level.INFO, "RedisServerForLinux : " + "Redis Port 6379 was Already Occupied by some other process...");
                logger.log(Level.INFO, "RedisServerForLinux : " + "Kill the process running on the particular port 6379. Then try it..");
            }
        } catch (Exception e) {
            isException = true;
            e.printStackTrace();
            logger.log(Level.INFO, "RedisServerForLinux : " + e.getMessage());
        }
        if (!isException) {
            logger.log(Level.INFO, "RedisServerForLinux : " + "Redis Server was successfully started and running on port 6379");
        } else {
            logger.log(Level.INFO, "RedisServerForLinux : " + "Redis Server was not started due to the above error");
        }
    }

    /**
     * Follows the same sequence as the Linux starter, differing only in the config paths and in a
     * launch command that goes through cmd start /b.
     */
    public static void startRedisServerForWindows() {
        boolean isException = false;
        try {
            String paramValue = null;
            paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue(ExternalCacheConstants.REDIS_PORT, ExternalCacheConstants.REDIS_CACHE);
            if (IsAvailable(Integer.valueOf(paramValue))) {
                logger.log(Level.INFO, "RedisServerForWindows : " + "Starting Redis Server For Windows.....");
                logger.log(Level.INFO, "RedisServerForWindows : " + "Please Wait For A While.....");
                generateRedisConfigFileForWindows(paramValue);
                String command = ExternalCacheConstants.REDISERVERSTARTUPCOMMANDFORWINDOWS;
                Runtime rt = Runtime.getRuntime();
                SecurityUtil.logRemoteCommand("ExternalCache : Start External cache server for Windows", command);
                Process process = rt.exec(command);
                InputStreamReader errorInput = new InputStreamReader(process.getErrorStream());
                final BufferedReader bufferedReader = new BufferedReader(errorInput);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String error = "";
                            String errorOutput = "";
                            while ((error = bufferedReader.readLine()) != null) {
                                errorOutput = errorOutput + error;
                            }
                            if (!errorOutput.isEmpty()) {
                                logger.log(Level.INFO, "Error while starting Redis Server :" + errorOutput);
                            }
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                Thread.sleep(10000);
            } else {
                isException = true;
                logger.log(Level.INFO, "RedisServerForWindows : " + "Redis Port 6379 was Already Occupied by some other process...");
                logger.log(Level.INFO, "RedisServerForWindows : " + "Kill the process running on the particular port 6379. Then try it..");
            }
        } catch (Exception e) {
            isException = true;
            e.printStackTrace();
            logger.log(Level.INFO, "RedisServerForWindows : " + e.getMessage());
        }
        if (!isException) {
            logger.log(Level.INFO, "RedisServerForWindows : " + "Redis Server was successfully started and running on port 6379");
        } else {
            logger.log(Level.INFO, "RedisServerForWindows : " + "Redis Server was not started due to the above error");
        }
    }

    // True if nothing listens on the port, or if a reachable Redis server there was shut down.
    private static boolean IsAvailable(int port) {
        // The socket connects only when something accepts connections on localhost at this port. A
        // refusal raises IOException and the port counts as free, and try-with-resources closes
        // the probe socket in either case.
        try (Socket ignored = new Socket("localhost", port)) {
            Jedis jedis = null;
            // A non-null connection is taken to mean Redis is listening, so its data is flushed
            // and it is shut down to free the port. A null result is treated as some other process
            // holding the port.
            jedis = ExternalCacheConnection.checkConnection();
            if (jedis != null) {
                jedis.flushDB();
                jedis.shutdown();
                logger.log(Level.INFO, "Killed the already running redis server on this port");
                return true;
            } else {
                logger.log(Level.INFO, "Some other process running on this port ");
                return false;
            }
        } catch (IOException ignored) {
            return true;
        }
    }

    /**
     * The finally block deletes the temp file whether generation succeeds or fails; the catch
     * rethrows so the caller's catch sees the original exception.
     */
    public static void generateRedisConfigFileForWindows(String port) throws Exception {
        String confFilePath = ExternalCacheConstants.CONFFILEPATHFORWINDOWS;
        String tempConfFilePath = ExternalCacheConstants.TEMPCONFFILEPATHFORWINDOWS;
        String originalFilePath = ExternalCacheConstants.ORIGINALCONFFILEPATHFORWINDOWS;
        try {
            configureRedisPropertiesStoredInTempFile(confFilePath, tempConfFilePath, port);
            copyTemporaryConfFileToOriginalConfFile(tempConfFilePath, originalFilePath);
        } catch (Exception e) {
            throw e;
        } finally {
            deleteTemporaryFile(tempConfFilePath);
        }
    }

    /**
     * Linux counterpart of the Windows generator, using the Linux file paths.
     */
    public static void generateRedisConfigFileForLinux(String port) throws Exception {
        String confFilePath = ExternalCacheConstants.CONFFILEPATHFORLINUX;
        String tempConfFilePath = ExternalCacheConstants.TEMPCONFFILEPATHFORLINUX;
        String originalFilePath = ExternalCacheConstants.ORIGINALCONFFILEPATHFORLINUX;
        try {
            configureRedisPropertiesStoredInTempFile(confFilePath, tempConfFilePath, port);
            copyTemporaryConfFileToOriginalConfFile(tempConfFilePath, originalFilePath);
        } catch (Exception e) {
            throw e;
        } finally {
            deleteTemporaryFile(tempConfFilePath);
        }
    }

    public static void configureRedisPropertiesStoredInTempFile(String conFilePath, String tempConfFilePath, String port) throws Exception {
        File configFile = null;
        FileReader confReader = null;
        Properties redisConfigProperties = null;
        FileOutputStream tempFileOutput = null;
        try {
            SelectQuery globalConfigSelectQuery = null;
            String maxMemoryValue = null;
            globalConfigSelectQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            globalConfigSelectQuery.addSelectColumn(new Column("GlobalConfig", "*"));
            Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), ExternalCacheConstants.REDIS_CACHE, QueryConstants.EQUAL);
            criteria1 = criteria1.and(Column.getColumn("GlobalConfig", "PARAMETER"), ExternalCacheConstants.REDIS_MAX_MEMORY, QueryConstants.EQUAL);
            globalConfigSelectQuery.setCriteria(criteria1);
            // The memory limit is kept in megabytes, e.g. 512 becomes 536870912 bytes for
            // maxmemory.
            maxMemoryValue = (String) DataAccessUtil.getInstance().get(globalConfigSelectQuery).getRow("GlobalConfig").get("PARAMVALUE");
            maxMemoryValue = convertMegaBytesTOBytes(maxMemoryValue);
            configFile = new File(conFilePath);
            confReader = new FileReader(configFile);
            redisConfigProperties = new Properties();
            // Properties.load splits each line at the first '=', ':' or whitespace, so "save 900
            // 1" becomes key save with value "900 1". Lines starting with '#' are skipped. One
            // value is kept per key, so repeated directives collapse to the last one read, and
            // line order is lost.
            redisConfigProperties.load(confReader);
            // A new UUID password is generated on every start, and the same string is later
            // written to the REDIS_PASSWORD row.
            UUID uuid = UUID.randomUUID();
            String randomUUIDString = uuid.toString();
            redisConfigProperties.put("requirepass", randomUUIDString);
            redisConfigProperties.setProperty("requirepass", randomUUIDString);
            redisConfigProperties.setProperty(ExternalCacheConstants.MAXMEMORY, maxMemoryValue);
            // Turning off the append-only file and setting save to an empty value disables
            // persistence, so data lives only in memory. stop-writes-on-bgsave-error no keeps
            // writes accepted if a background save fails.
            redisConfigProperties.setProperty("appendonly", "no");
            redisConfigProperties.setProperty("stop-writes-on-bgsave-error", "no");
            redisConfigProperties.setProperty("save", "\"\"");
            redisConfigProperties.setProperty("bind", GlobalConfigUtil.getInstance().getGlobalConfigValue(ExternalCacheConstants.REDIS_IP_ADDRESS, ExternalCacheConstants.REDIS_CACHE));
            redisConfigProperties.setProperty("port", port);
            tempFileOutput = new FileOutputStream(tempConfFilePath);
            // store writes key=value lines after a comment line holding a timestamp. It escapes
            // characters such as ':', '=' and '#' inside keys and values with a backslash.
            redisConfigProperties.store(tempFileOutput, null);
            // The password update runs only after the temp file is written, so if any earlier step
            // throws, GlobalConfig keeps its previous password.
            UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), ExternalCacheConstants.REDIS_CACHE, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("GlobalConfig", "PARAMETER"), ExternalCacheConstants.REDIS_PASSWORD, QueryConstants.EQUAL);
            uquery.setCriteria(criteria);
            uquery.setUpdateColumn("PARAMVALUE", randomUUIDString);
            DataAccessUtil.getInstance().update(uquery);
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw e;
        } finally {
            if (confReader != null) {
                confReader.close();
            }
            if (tempFileOutput != null) {
                tempFileOutput.close();
            }
        }
    }

    /**
     * Redis separates a directive from its arguments with spaces, so every '=' on each line
     * becomes a space, e.g. port=6380 becomes port 6380. An '=' inside a value is replaced too.
     * The '#' line from store stays a comment for Redis, and FileWriter truncates the destination
     * first.
     */
    public static void copyTemporaryConfFileToOriginalConfFile(String tempConfFilePath, String originalFilePath) throws Exception {
        BufferedReader confFilebufferReader = null;
        BufferedWriter confFilebufferWriter = null;
        FileReader confFileReader = null;
        FileWriter confFileWriter = null;
        String readConfigFileLine = null;
        try {
            confFileReader = new FileReader(tempConfFilePath);
            confFilebufferReader = new BufferedReader(confFileReader);
            confFileWriter = new FileWriter(originalFilePath);
            confFilebufferWriter = new BufferedWriter(confFileWriter);
            while ((readConfigFileLine = confFilebufferReader.readLine()) != null) {
                readConfigFileLine = readConfigFileLine.replace("=", " ");
                confFilebufferWriter.write(readConfigFileLine + "\n");
            }
            confFilebufferWriter.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing the buffered wrapper closes the reader or writer underneath it, so the later
            // close calls on the inner streams have no further effect.
            if (confFilebufferWriter != null) {
                confFilebufferWriter.close();
            }
            if (confFilebufferReader != null) {
                confFilebufferReader.close();
            }
            if (confFileReader != null) {
                confFileReader.close();
            }
            if (confFileWriter != null) {
                confFileWriter.close();
            }
        }
    }

    /**
     * startRedisServer also uses this to remove the generated config after launch. A missing file
     * is skipped, and the boolean returned by delete is not checked.
     */
    public static void deleteTemporaryFile(String tempConfFilePath) {
        File tempFile = null;
        try {
            tempFile = new File(tempConfFilePath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Gets a pooled connection, flushes the current database and shuts the server down, returning
     * the connection to the pool in finally. Returns false only when an exception occurs; a null
     * connection counts as success without stopping anything.
     */
    public static boolean stopRedisServer() {
        Jedis jedis = null;
        try {
            jedis = ExternalCacheConnection.getInstance().getJedis();
            if (jedis != null) {
                jedis.flushDB();
                jedis.shutdown();
                logger.log(Level.INFO, "Stopping Redis Server ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (jedis != null) {
                ExternalCacheConnection.getInstance().returnResource(jedis);
            }
        }
        return true;
    }

    /**
     * Returns false only when isMSPOrSCP holds with the feature flag off, or when an exception
     * reaches the catch. Skipping because of the setting, the build type or a non-64-bit
     * architecture still returns true. So do failures inside the OS starters, which log instead of
     * throwing.
     */
    public static boolean startRedisServer() {
        if (ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_REDIS_CACHE_ENABLED) {
            logger.severe("Redis cache feature is disabled!");
            return false;
        }
        // The property is lowercased so the later "win" test matches regardless of case, e.g.
        // "Windows Server" contains "win".
        String os_name = System.getProperty(ExternalCacheConstants.OS_NAME).toLowerCase();
        try {
            String startRedisServer = GlobalConfigUtil.getInstance().getGlobalConfigValue(ExternalCacheConstants.START_REDIS_SERVER, ExternalCacheConstants.REDIS_CACHE);
            // equals is case-sensitive, so "TRUE" or "True" leaves the server unstarted while the
            // method still returns true.
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && startRedisServer.equals(ExternalCacheConstants.TRUE)) {
                String arch = System.getProperty(ExternalCacheConstants.OS_ARCH);
                // The architecture counts as 64-bit only when os.arch ends with "64", e.g. amd64
                // or aarch64. x86 or a missing property yields "32", and nothing is started.
                String realArch = arch != null && arch.endsWith("64") ? "64" : "32";
                if (realArch != null && realArch.equals("64")) {
                    boolean isWindows = os_name.indexOf("win") >= 0;
                    if (!isWindows) {
                        startRedisServerForLinux();
                        // Deletes the generated config, which holds the password, after the
                        // starter's ten-second wait has returned.
                        deleteTemporaryFile(ExternalCacheConstants.ORIGINALCONFFILEPATHFORLINUX);
                    } else {
                        startRedisServerForWindows();
                        deleteTemporaryFile(ExternalCacheConstants.ORIGINALCONFFILEPATHFORWINDOWS);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Multiplies by 1024 twice, e.g. "512" → 536870912. A non-numeric or null input throws
     * NumberFormatException, and inputs above Long.MAX_VALUE / 1048576 overflow silently.
     */
    public static String convertMegaBytesTOBytes(String value) {
        return String.valueOf(Long.parseLong(value) * 1024 * 1024);
    }
}
