/*
 * Checks at startup that an install configured for FIPS really meets FIPS requirements, and that
 * an install not configured for it has no FIPS-only password hashing set up. A flag read once from
 * customer-config.xml when the class loads chooses the branch in validateFIPSMode. In FIPS mode it
 * then runs the database, JRE, password-hash, Tomcat connector and SNMPv3 credential checks in
 * that order. A failed check logs and throws IllegalStateException through one shared helper, so
 * the first failure halts startup with its message. The only state is that flag and a lazily
 * created instance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility class for handling FIPS mode.
 */
public class FIPSUtil {

    /**
     * Fixed for the life of the class: a change to customer-config.xml takes effect only after a
     * restart.
     */
    private static final Boolean IS_FIPS_ENABLED;
    private static FIPSUtil fipsUtil ;
    private static final String POSTGRES = "postgres";
    private static final String MSSQL = "mssql";

    private static final Logger logger = Logger.getLogger(FIPSUtil.class.getName());

    static {
        try {
            // Boolean.parseBoolean yields false for a missing or non-"true" value, so FIPS mode is
            // off unless the property is exactly "true" in any letter case. An unreadable file
            // fails class initialisation instead, which the JVM reports as
            // ExceptionInInitializerError.
            String fileName = SDDataManager.getInstance().getRootDir()+ File.separator+"conf"+File.separator+"customer-config.xml";
            ConfigurationParser parser = new ConfigurationParser(fileName);
            IS_FIPS_ENABLED = Boolean.parseBoolean(parser.getConfigurationValue("fips.file.changes.configured"));
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error while reading customer-config.xml file when validating FIPS mode.",e);
            throw new RuntimeException ("Error while reading customer-config.xml file when validating FIPS mode. Error Message :"+e.getMessage());
        }
    }

    private FIPSUtil() {}

    /**
     * Method to check if FIPS mode is enabled.
     * @return true if FIPS mode is enabled, false otherwise.
     */
    public static boolean isFIPSModeEnabled() {
        return IS_FIPS_ENABLED;
    }

    public static FIPSUtil getInstance() {
        if (fipsUtil == null) {
            fipsUtil = new FIPSUtil();
        }
        return fipsUtil;
    }

    /**
     * Validates FIPS mode settings for the application.
     *
     * @throws Exception if any validation step fails
     */
    public void validateFIPSMode() throws Exception {
        // Checks run in a fixed order and the first failure throws, so the later checks are never
        // reached; for example, a bad database setup hides any JRE problem.
        if(isFIPSModeEnabled()) {
            logger.log(Level.INFO,"Starting to Validating FIPS mode");
            validateDB();
            validateJRE();
            validatePasswordHash();
            validateConnection();
            // Unlike the other checks, this one returns a result, and the caller builds the
            // message.
            if(hasFipsRestrictedSnmpV3Credentials()){
                logAndthrowIllegalStateException("FIPS mode is enabled in this instance. Some credentials use protocols which are " +
                        "not supported in FIPS (DES, MD5, SHA). Please update or delete these credentials under Admin -> " +
                        "Credentials library before proceeding. Startup has been halted.");
            }
            logger.log(Level.INFO,"Successfully ended Validation of FIPS mode");

        }
        else{
            // If FIPS mode is not enabled, but the password hashing algorithm is FIPS compliant,
            // stop with a message indicating that FIPS mode should be enabled in setup.
            if(isFipsSpecificPasswordHashingAlgorithm()){
                logAndthrowIllegalStateException("FIPS mode is not enabled in setup, while DB is configured for FIPS. Please enable FIPS mode in setup.");
            }
            logger.log(Level.INFO, "FIPS mode is not enabled");
        }
    }

    private void validatePgAlgorithmAndPassword(String url, String defaultAuthMode, HashMap<String, String> credentials) throws Exception{
        logger.log(Level.INFO,"Validating Password hashing algorithm and password length of postgres users for FIPS mode");
        // The superuser connection is opened with the password looked up in validateDB. It is
        // needed to read pg_authid, which holds each role's stored password hash.
        try(Connection connection = DriverManager.getConnection(url, "postgres", credentials.get("postgres"))) {
            // The superuser is one of the map entries, so its own hash and length are checked too.
            for (Map.Entry<String, String> entry: credentials.entrySet()) {
                String algoCheck = "SELECT rolpassword ~ '^SCRAM-SHA-256\\$' AS has_upgraded FROM pg_authid where rolname::text = ?::text";
                
                try (DataSet ds = RelationalAPI.getInstance().executeQuery(connection, algoCheck, new Object[]{entry.getKey()})) {
                    // Only an explicit false result fails. If the role has no row, the check is
                    // skipped and the loop moves on to the length test.
                    if (ds.next() && Boolean.FALSE.equals(ds.getAsBoolean(1))) {
                        logAndthrowIllegalStateException("Password algorithm of postgres user:" + entry.getKey() + " is not in scram-sha256 hash");
                    }
                }

                // The length is that of the plain password held in the map. For example, a
                // 15-character password fails and a 16-character one passes.
                if(entry.getValue().length() < 16) {
                    logAndthrowIllegalStateException("Password length of postgres user:" + entry.getKey() + " is less than 16 characters");
                }
            }

            String defaultAlgoInDB = null;
            try (DataSet ds = RelationalAPI.getInstance().executeQuery("show password_encryption", connection)) {
                if (ds.next()) {
                    defaultAlgoInDB = ds.getAsString(1);
                }
            }

            // Objects.equals also covers the case where "show" returned no row and the value
            // stayed null; that fails the same way.
            if (!Objects.equals(defaultAlgoInDB, "scram-sha-256")){
                logAndthrowIllegalStateException("password_encryption is not set to scram-sha-256 in bundled PostgreSQL database");
            }
        }
        // Checked after the connection closes. validateDB passes "md5" when db.default.authmode is
        // absent, so a missing setting fails here.
        if(!"scram-sha-256".equals(defaultAuthMode)) {
            logAndthrowIllegalStateException("default authmode is not set to scram-sha-256 in database_params.conf");
        }
    }

    private void validateDB() throws Exception{
        logger.log(Level.INFO,"Validating DB for FIPS mode");
        String databaseName = PersistenceInitializer.getConfigurationValue("DBName");
        Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        String url = dbProps.getProperty("url");
        // Only the PostgreSQL and MS SQL names get checks; any other database name passes without
        // one.
        if (POSTGRES.equals(databaseName)) {
            if (!RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
                logAndthrowIllegalStateException("External PostgreSQL database is not supported in FIPS mode");
            }
            // Fetches the stored superuser password from the DBCredentialsAudit row whose USERNAME
            // is "postgres". Only the first matching row's PASSWORD is used.
            String superUserPassword = (String) DataAccessUtil.getInstance().get(QueryConstructor.get("DBCredentialsAudit",
                    new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL),
                    new String[]{"USERNAME", "PASSWORD"})).getFirstValue("DBCredentialsAudit", "PASSWORD");
            // Keyed by user name, so if the application or read-only user is also named
            // "postgres", its password replaces the one before it and that user is checked only
            // once.
            HashMap<String,String> credentials = new HashMap<>();
            credentials.put("postgres", superUserPassword);
            credentials.put(dbProps.getProperty("username"), dbProps.getProperty("password"));
            // The read-only data source password is stored encrypted in the properties and is
            // decrypted here. The main password is used as read.
            credentials.put(dbProps.getProperty("rodatasource.username"), CryptoUtil.decrypt(dbProps.getProperty("rodatasource.password")));
            validatePgAlgorithmAndPassword(url, dbProps.getProperty("db.default.authmode", "md5"),credentials);
        }else if(MSSQL.equals(databaseName)){
            // Both substrings must appear. A URL with "encrypt=true" but no
            // "trustServerCertificate=false" still fails.
            if(!url.contains("encrypt=true") || !url.contains("trustServerCertificate=false")){
                logAndthrowIllegalStateException("SSL Connection is not enabled for MS SQL Server");
            }
        }
    }

    private boolean isFipsSpecificPasswordHashingAlgorithm() throws MetaDataException{
        logger.log(Level.INFO, "Checking if the password hashing algorithm is FIPS compliant");
        ColumnDefinition cd = MetaDataUtil.getTableDefinitionByName("AaaPassword").getColumnDefinitionByName("ALGORITHM");
        // Compares the column's declared default value in the table metadata, not the algorithm
        // recorded on existing password rows.
        return "PBKDF2WithHmacSHA512".equals(cd.defaultValue().toString());
    }

    private void validatePasswordHash() throws IllegalStateException, MetaDataException {
        logger.log(Level.INFO,"Validating Password hashing algorithm for FIPS mode");
        // Read here only to put the current default value into the error message.
        ColumnDefinition cd = MetaDataUtil.getTableDefinitionByName("AaaPassword").getColumnDefinitionByName("ALGORITHM");
        if(!isFipsSpecificPasswordHashingAlgorithm()){
            String message = "Password hashing algorithm is not set to PBKDF2WithHmacSHA512, instead it is set as FIPS non-compliant algorithm : "+cd.defaultValue().toString();
            logAndthrowIllegalStateException(message);
        }
    }

    private void validateJRE() throws IllegalStateException {
        logger.log(Level.INFO,"Validating JRE for FIPS mode");
        Provider[] providers = Security.getProviders();

        // Counts installed providers named BCFIPS or BCJSSE. A count below 2 means at least one of
        // them is missing.
        long countProvider = Arrays.stream(providers)
                .filter(provider -> Arrays.asList("BCFIPS", "BCJSSE").contains(provider.getName()))
                .count();

        // Each failing check below overwrites msg, so when several fail, only the message of the
        // last one is thrown.
        String msg = null;

        if(countProvider < 2){
            msg = "Bouncy Castle FIPS provider is not installed";
        }

        if(!(Boolean.TRUE.toString().equals(System.getProperty("org.bouncycastle.fips.approved_only")))){
            msg = "Bouncy Castle FIPS provider is not in approved mode";
        }

        if(!(Boolean.TRUE.toString().equals(System.getProperty("org.bouncycastle.jsse.client.assumeOriginalHostName")))){
            msg = "Bouncy Castle JSSE client is not set to assume the original host name";
        }

        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        // The system class loader is a URLClassLoader only on Java 8 and earlier. On later
        // runtimes the jar check is skipped.
        if (classLoader instanceof URLClassLoader) {
            Set<String> jarsToCheck = new HashSet<>(Arrays.asList(
                    "bc-fips.jar",
                    "bcpkix-fips.jar",
                    "bctls-fips.jar",
                    "bcutil-fips.jar"
                    ));

            // The jar name is the part of the URL path after the last '/'. Any one of the four
            // jars passes; the other three are not required.
            Optional<URL> bcJarUrl = Arrays.stream(((URLClassLoader) classLoader).getURLs()).filter(url -> {
                String path = url.getPath();
                String jarName = path.substring(path.lastIndexOf("/") + 1);
                return jarsToCheck.contains(jarName);
            }).findAny();

            if(!bcJarUrl.isPresent()) {
                msg = "Bouncy Castle FIPS jar is not present in classpath";
            }
        }
        if(msg != null)
            logAndthrowIllegalStateException(msg);

        // The keystore check runs only after all the checks above pass. Its IllegalStateException
        // is rethrown unchanged so callers see one exception type, and any other failure is
        // wrapped in a RuntimeException.
        try {
            validateKeystoreType();
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Error while validating keystore Type for FIPS",e);
        }

    }

    private void validateConnection() throws IllegalStateException {
        boolean isHttpsScheme = false;
        String keystoreType = null;
        try{
            File serverXmlFile = new File(SDDataManager.getInstance().getConfDir() + "server.xml");
            DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            Document document = docBuilder.parse(serverXmlFile);
            Element rootElement = document.getDocumentElement();
            NodeList connectorList = rootElement.getElementsByTagName("Connector");

            // Only the first connector with scheme "https" is examined. Later HTTPS connectors and
            // their keystore types are ignored.
            for (int i = 0; i < connectorList.getLength(); i++) {
                Element connectorElement = (Element) connectorList.item(i);

                // Check if the connector uses HTTPS scheme
                if (connectorElement.getAttribute("scheme").equals("https")) {
                    isHttpsScheme = true;
                    // DOM getAttribute returns an empty string when the attribute is missing. That
                    // does not match "pkcs12", so a connector without keystoreType passes.
                    keystoreType = connectorElement.getAttribute("keystoreType");
                    break;
                }
            }
        }catch(Exception e){
            // Any parse or I/O error becomes an IllegalStateException carrying the original
            // message, the same type every other failed check throws.
            logAndthrowIllegalStateException("Error while reading server.xml file.\nException Message : "+e.getMessage());
        }

        if(!isHttpsScheme){
            logAndthrowIllegalStateException("Tomcat connector is not configured with HTTPS mode.");
        } else if("pkcs12".equalsIgnoreCase(keystoreType)){
            logAndthrowIllegalStateException("Keystore type is PFX, which is not supported in FIPS mode.");
        }
    }

    /**
     * Shared exit for every failed check, so each failure is in the log at SEVERE before startup
     * stops.
     */
    private void logAndthrowIllegalStateException(String message) throws IllegalStateException{
        logger.log(Level.SEVERE,message);
        throw new IllegalStateException(message);
    }

    private boolean hasFipsRestrictedSnmpV3Credentials()
    {
        SelectQuery sq  = new SelectQueryImpl( Table.getTable("SnmpV3Credentials"));
        boolean hasRestrictedCreds = false;

        try {
            Criteria authCri = new Criteria(
                    Column.getColumn("SnmpV3Credentials", "AUTHENTICATIONPROTOCOL"),
                    new String[]{"MD5", "SHA"},
                    QueryConstants.IN
            );
            Criteria encCri = new Criteria(
                    Column.getColumn("SnmpV3Credentials", "ENCRYPTIONPROTOCOL"),
                    "DES",
                    QueryConstants.EQUAL
            );

            // A credential is restricted if either protocol is weak. For example, SHA
            // authentication with AES encryption still matches through authCri.
            sq.setCriteria(authCri.or(encCri));
            sq.addSelectColumn(Column.getColumn("SnmpV3Credentials", "CREDENTIALID"));

            // Only existence matters, so at most one row is fetched.
            sq.setRange(new Range(0, 1));
            hasRestrictedCreds = !DataAccessUtil.getInstance().get(sq).isEmpty();
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception in hasFipsRestrictedSnmpV3Credentials()");
        }

        return hasRestrictedCreds;
    }

    private void validateKeystoreType() throws Exception {
        // KeyStore.getDefaultType reads the "keystore.type" security property and falls back to
        // "jks" when it is unset. The comparison ignores case, so "BCFKS" and "bcfks" both pass.
        if(!"bcfks".equalsIgnoreCase(KeyStore.getDefaultType())){
            logAndthrowIllegalStateException("Default Keystore type is not BCFKS, which is required for FIPS compliance");
        }
    }
}
