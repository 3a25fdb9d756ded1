/*
 * Tests FIPSUtil.validateFIPSMode against the test database in two settings. With FIPS mode off,
 * the check passes until the default of AaaPassword.ALGORITHM is changed, then throws. With FIPS
 * mode on, a separate class loader loads FIPSUtil under a temporary root whose customer-config.xml
 * enables the flag. The test then rewrites database_params.conf between calls to see which check
 * fails first. This second test needs root access to run psql through su postgres. It changes the
 * postgres superuser password and restores the saved hash at the end.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.servicedesk.test.TestEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;


import org.junit.jupiter.api.Test;

class FIPSUtilTest {

    /**
     * Clears cached metadata after the DDL, so the next check does not read a column default
     * cached before the change.
     */
    private static void execute(String sql) throws Exception {
        TestEnvironment.execute(sql);
        MetaDataUtil.clear();
    }

    @Test
    void withFipsOffOnlyThePasswordHashDefaultIsChecked() throws Exception {
        TestEnvironment.init();
        // This first call must pass with the shipped default, so the later failure can only come
        // from the changed default.
        FIPSUtil.getInstance().validateFIPSMode();
        execute("ALTER TABLE AaaPassword ALTER COLUMN ALGORITHM SET DEFAULT 'PBKDF2WithHmacSHA512'");
        try {
            assertEquals("FIPS mode is not enabled in setup, while DB is configured for FIPS. Please enable FIPS mode in setup.",
                    assertThrows(IllegalStateException.class, () -> FIPSUtil.getInstance().validateFIPSMode()).getMessage());
        } finally {
            // Restored in finally because the database is shared by every test in the JVM.
            execute("ALTER TABLE AaaPassword ALTER COLUMN ALGORITHM SET DEFAULT 'PBKDF2WithHmacSHA256'");
        }
    }

    /**
     * FIPS mode is read once per class load, so it runs in a class loader of its own over a
     * program root whose customer-config.xml turns it on. The database checks connect as the
     * server's superuser, whose password the test sets (as root, through su postgres) and puts
     * back when it ends.
     */
    @Test
    void withFipsOnTheFirstFailingCheckStopsTheStart() throws Exception {
        Path home = TestEnvironment.init();
        // The stored hash is read so the exact state can be put back later. Empty output means the
        // role had no password.
        String savedPassword = asPostgres("SELECT rolpassword FROM pg_authid WHERE rolname = 'postgres'", "");
        String superPassword = UUID.randomUUID().toString();
        // A random UUID string is 36 characters, above the 16-character minimum that the first
        // check below enforces.
        TestEnvironment.sql("INSERT INTO DBCredentialsAudit (USERNAME, PASSWORD) VALUES ('postgres', ?)", superPassword);
        // Creates the temporary root and its conf folder in one step; getParent returns the root
        // itself.
        Path fipsHome = Files.createDirectories(Files.createTempDirectory("sdp-fips").resolve("conf")).getParent();
        // the shipped settings (the read-only user and the key its password is encrypted under), FIPS mode on
        Files.writeString(fipsHome.resolve("conf/customer-config.xml"), Files.readString(Path.of("conf", "customer-config.xml"))
                .replace("\"fips.file.changes.configured\" value=\"false\"", "\"fips.file.changes.configured\" value=\"true\""));
        // The FIPS root gets the test root's settings, so both roots use the same test database.
        Properties db = PersistenceInitializer.getDBProps(home.resolve("conf/database_params.conf").toString());
        asPostgres(SET_PASSWORD, superPassword);
        String originalHome = System.getProperty("sdp.home");
        // Set before FIPSUtil is loaded in the new loader, so its class load reads the FIPS root.
        System.setProperty("sdp.home", fipsHome.toString());
        // The parent is the platform loader rather than the application loader. FIPSUtil and
        // everything else on the class path therefore load again with fresh static state.
        try (URLClassLoader loader = new URLClassLoader(Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(p -> { try { return new File(p).toURI().toURL(); } catch (Exception e) { throw new IllegalStateException(e); } })
                .toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            Class<?> fips = loader.loadClass(FIPSUtil.class.getName());
            Object instance = fips.getMethod("getInstance").invoke(null);
            // The settings file is written after getInstance and rewritten between calls, because
            // the test relies on validateFIPSMode reading it at each call.
            store(db, fipsHome);
            // Reflection wraps the thrown exception in InvocationTargetException, and getCause
            // recovers FIPSUtil's own message. The shipped user is expected to fail the
            // 16-character length check.
            assertEquals("Password length of postgres user:" + db.getProperty("username") + " is less than 16 characters",
                    assertThrows(InvocationTargetException.class, () -> fips.getMethod("validateFIPSMode").invoke(instance)).getCause().getMessage());
            // With the superuser and its 36-character password, the length check passes, so the
            // next check in order is the one that fails.
            db.setProperty("username", "postgres");
            db.setProperty("password", superPassword);
            store(db, fipsHome);
            assertEquals("Bouncy Castle JSSE client is not set to assume the original host name",
                    assertThrows(InvocationTargetException.class, () -> fips.getMethod("validateFIPSMode").invoke(instance)).getCause().getMessage());
        } finally {
            System.setProperty("sdp.home", originalHome);
            // the hash read before (an empty one clears the password, as it was)
            asPostgres(SET_PASSWORD, savedPassword);
        }
    }

    private static void store(Properties db, Path home) throws Exception {
        try (FileOutputStream out = new FileOutputStream(home.resolve("conf/database_params.conf").toFile())) {
            db.store(out, null);
        }
    }

    /**
     * :'value' makes psql insert the variable as a quoted literal.
     */
    private static final String SET_PASSWORD = "ALTER ROLE postgres PASSWORD :'value'";

    /** Runs the SQL as the server's superuser with the psql variable value; its output. */
    private static String asPostgres(String sql, String value) throws Exception {
        // -qtAX makes psql print only raw values, with no headers and no psqlrc. The value reaches
        // psql through the SDP_VALUE environment variable, expanded by the shell inside quotes,
        // not through the command text. Errors go to the test's own stderr.
        ProcessBuilder psql = new ProcessBuilder("su", "postgres", "-c", "psql -qtAX -v value=\"$SDP_VALUE\"").redirectError(ProcessBuilder.Redirect.INHERIT);
        psql.environment().put("SDP_VALUE", value);
        Process process = psql.start();
        // Closing stdin ends psql's input, so it runs the SQL and exits.
        try (OutputStream in = process.getOutputStream()) {
            in.write(sql.getBytes(StandardCharsets.UTF_8));
        }
        // Output is read fully before waitFor, so psql cannot block on a full pipe. trim drops the
        // trailing newline.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // A nonzero exit of su or psql fails the test.
        assertEquals(0, process.waitFor());
        return out;
    }
}
