package com.calvodex.externalcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.servicedesk.server.utils.SDStartupListener;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.test.TestEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * The program's start-up starts redis-server from ../redis-8.2.2 of its working directory, so it
 * runs here in a child JVM whose working directory is bin/ of a temporary folder holding that
 * layout: links to Debian's redis-server, and a template redis.conf that keeps the server's pid
 * and log files in the folder.
 */
class ExternalCacheServerStartUpTest {

    /** The child JVM: the program's start-up, then its shutdown once a line is read. */
    public static void main(String[] args) throws Exception {
        SDStartupListener listener = new SDStartupListener();
        listener.contextInitialized(null);
        System.out.println("started");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        listener.contextDestroyed(null);
    }

    @Test
    void startUpStartsRedisWithANewPasswordAndShutdownStopsIt() throws Exception {
        Path home = TestEnvironment.init();
        Path dir = Files.createTempDirectory("redis-layout");
        Path redis = Files.createDirectories(dir.resolve("redis-8.2.2").resolve("src"));
        Files.createSymbolicLink(redis.resolve("redis-server"), Paths.get("/usr/bin/redis-server"));
        Files.writeString(redis.resolveSibling("redis.conf"), "daemonize yes\npidfile " + dir.resolve("redis.pid")
                + "\nlogfile " + dir.resolve("redis.log") + "\ndir " + dir + "\n");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("REDIS_PORT", "RedisCache", String.valueOf(port));
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("START_REDIS_SERVER", "RedisCache", "true");
        Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dsdp.home=" + home, ExternalCacheServerStartUpTest.class.getName())
                .directory(Files.createDirectories(dir.resolve("bin")).toFile())
                .redirectError(dir.resolve("child.log").toFile()).start();
        try {
            assertEquals("started", new BufferedReader(new InputStreamReader(child.getInputStream())).readLine());
            String password = GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_PASSWORD", "RedisCache");
            assertNotNull(password);
            assertFalse(Files.exists(redis.resolveSibling("redis_conf.conf")));
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                jedis.auth(password);
                assertEquals("PONG", jedis.ping());
            }
            child.getOutputStream().write('\n');
            child.getOutputStream().flush();
            assertEquals(0, child.waitFor());
            Thread.sleep(500);
            assertThrows(Exception.class, () -> new Jedis("127.0.0.1", port).ping());
        } finally {
            child.destroy();
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("START_REDIS_SERVER", "RedisCache", "false");
            // A server left running by a failed run is stopped here.
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                jedis.auth(GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_PASSWORD", "RedisCache"));
                jedis.shutdown();
            } catch (Exception gone) {
                // not running
            }
        }
    }
}
