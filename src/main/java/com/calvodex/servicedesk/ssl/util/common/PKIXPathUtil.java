/*
 * Checks TLS handshakes against remote hosts and manages per-module custom truststores that hold
 * the certificates those hosts present. A handshake is checked against either the JRE truststore
 * or a module's keystore file, and its outcome is reported as a small JSON status with an
 * ErrorCode. Adding or updating a module's truststore performs a handshake against the keystore
 * being built, stores the server's leaf certificate in it, then writes the CustomTrustStore row
 * and a history row, in that order. Module entries are read through a cached JSON map keyed by
 * module name, and keystore files sit in a per-helpdesk directory under conf/ssl.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.calvodex.servicedesk.utils.HTTPTimeoutConfig;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.json.JSONObject;

/**
 * Stateless apart from static fields, so all instance methods share the lazily created singleton,
 * the cache name and the timeout configuration.
 */
public class PKIXPathUtil
{

	/**
	 * Created on the first getInstance call and reused afterwards; the protected constructor also
	 * lets subclasses exist.
	 */
	private static PKIXPathUtil pkixPathUtil=null; //No I18N
	
	private static Logger logger=Logger.getLogger(PKIXPathUtil.class.getName());

	/**
	 * Ends with a separator, so callers append a helpdesk directory name or a file name directly.
	 */
	public static final String CUSTOM_TRUSTSTORE_PATH = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "ssl" + File.separator; // No I18N

	/**
	 * Supplies the "connectionTimeout" value used when connecting plain sockets and the
	 * "socketTimeout" value set on every socket before reading.
	 */
	private static final JSONObject CONNECTION_CONFIG = HTTPTimeoutConfig.getTimeoutConfig("custom_truststore"); // No I18N

	protected PKIXPathUtil() {
	}

	/**
	 * Numeric codes 4000 to 4006 returned in the "code" field of a failed handshake status.
	 */
	public static enum ErrorCode{

		UNKNOWN_ERROR(4000),
		PKIX_FAILED(4001),
		UNTRUSTED_SAN(4002),
		SOCKET_ERROR(4003),
		UNKNOWN_SSL_ERROR(4004),
		INTERNAL_ERROR(4005),
		NO_SAN(4006);

		private int errorCode;

		private ErrorCode(int code)
		{
			this.setErrorCode(code);
		}

		private void setErrorCode(int code) {
			this.errorCode=code;
		}

		public int getErrorCode() {
			return this.errorCode;
		}
	}

	/**
	 * Its single HTTPS value is used as the endpoint identification algorithm, which makes the
	 * handshake check the host name against the certificate.
	 */
	public static enum ProtocolName {
		HTTPS("HTTPS"); // No I18N

		private String protocol;

		private ProtocolName(String protocol) {
			this.setProtocol(protocol);
		}

		private void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public String getProtocolName() {
			return this.protocol;
		}
	}


	/**
	 * Lazy initialisation without locking; the first caller creates the instance.
	 */
	public static PKIXPathUtil getInstance() 
	{
		if(pkixPathUtil==null) {
			pkixPathUtil=new PKIXPathUtil();
		}
		return pkixPathUtil;
	}

	/**
	 * Uses the JRE truststore, since no module is passed, and plain TLS without STARTTLS.
	 */
	public JSONObject getHandshakeStatus(String host,int port,JSONObject proxyJson)
	{
		return this.getHandshakeStatus(host, port, proxyJson, null, false);
    }

	public JSONObject getHandshakeStatus(String host, int port, JSONObject proxyJson, boolean supportStartTLS) {
		return this.getHandshakeStatus(host, port, proxyJson, null, supportStartTLS);
    }

    /**
     * When checkForProxyByDefault is true the configured proxy details are fetched; an empty or
     * missing proxy map becomes null, meaning a direct connection.
     */
    public JSONObject getHandshakeStatus(String host, int port, boolean checkForProxyByDefault, boolean supportStartTLS) {
        JSONObject proxyJson = null;
		if (checkForProxyByDefault) {
				proxyJson = this.convertToProxyJson(HttpClientUtil.fetchProxyDetails());
		}
		return this.getHandshakeStatus(host, port, proxyJson, supportStartTLS);
	}

	/**
	 * Defaults to looking up the configured proxy and to plain TLS.
	 */
	public JSONObject getHandshakeStatus(String host, int port) {
        return this.getHandshakeStatus(host, port, true, false);
	}

	/**
	 * A null module selects the JRE truststore; a configured module selects its keystore. Any
	 * exception from loading the keystore or from the handshake setup is turned into an
	 * UNKNOWN_ERROR status, so callers always receive a JSON status instead of an exception.
	 */
	private JSONObject getHandshakeStatus(String host,int port,JSONObject proxyJson, String module, boolean supportStartTLS){

		logger.log(Level.INFO,"Getting Handshake Status for {0}:{1}...",new Object[] {maskHost(host),port});

		KeyStore keyStore = null;
		JSONObject validationStatus = null;
		try {
			keyStore = this.getKeystoreForHandshake(module, true);
			validationStatus = this.performHandshake(keyStore, host, port, proxyJson, supportStartTLS);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getHandshakeStatus",e);
			validationStatus = constructHandshakeStatus("failed", "error", ErrorCode.UNKNOWN_ERROR); //No I18N
		} 
		return validationStatus;
	}


	/**
	 * Unlike the public overloads above, the module's own keystore is used when one is configured;
	 * otherwise the JRE truststore is used.
	 */
	public JSONObject getHandshakeStatusWithCustomTrustStore(String host,int port, JSONObject proxyJson, String module){

		return this.getHandshakeStatus(host, port, proxyJson, module, false);
	}

	public JSONObject getHandshakeStatusWithCustomTrustStore(String host, int port, String module, boolean checkForProxyByDefault, boolean supportStartTLS){
		JSONObject proxyJson = null;
		if(checkForProxyByDefault){
				proxyJson = this.convertToProxyJson(HttpClientUtil.fetchProxyDetails());
		}
		return this.getHandshakeStatus(host, port, proxyJson, module, supportStartTLS);
	}

	/**
	 * With isReturnDefault true the module keystore is used only when the module has an entry;
	 * with false the module's entry is always read. A missing keystore file makes
	 * getCustomTruststorePath delete the entry and throw FileNotFoundException, and this method
	 * then retries with a null module, which lands in the JRE branch.
	 */
	private KeyStore getKeystoreForHandshake(String module, boolean isReturnDefault) throws Exception{
		KeyStore keyStore;
		String keyStoreFilePath;
		String keyStorePassPhrase;
		// For example module "mail" with an entry goes to the first branch; module null with
		// isReturnDefault true goes to the JRE branch.
		if((module!=null && this.isCustomTrustStoreConfigured(module)) || isReturnDefault == false){
			JSONObject moduleDetails = this.fetchValuesForModuleName(module);
			try {
				keyStoreFilePath = getCustomTruststorePath(moduleDetails.getString("filename"), module);
			}catch(FileNotFoundException fileNotFoundException) {
				logger.log(Level.SEVERE,"Custom Trust Store file not found, falling back to default trust store", fileNotFoundException);
				return this.getKeystoreForHandshake(null, true);
			}
			keyStorePassPhrase = moduleDetails.getString("password");
		}
		else{
			// Builds <root>/jre/lib/security/ so the bundled JRE's truststore is used instead of
			// the one the running JVM may point to.
			keyStoreFilePath=SDDataManager.getInstance().getRootDir()+File.separator+"jre"+File.separator+"lib"+File.separator+"security"+File.separator;

			//Prefer jssecacerts when it exists, otherwise use cacerts
			File file = new File(keyStoreFilePath+"jssecacerts");
			if(file.exists()){
				keyStoreFilePath=keyStoreFilePath+"jssecacerts";
			}
			else{
				keyStoreFilePath=keyStoreFilePath+"cacerts";
			}
			keyStorePassPhrase="changeit";//default cacerts password
		}
		// The keystore type is the platform default, so module keystores written by
		// handleKeystoreFile use the same type they are read back with.
		keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream fin = new FileInputStream(keyStoreFilePath)){
			keyStore.load(fin, keyStorePassPhrase.toCharArray());
		}
		return keyStore;
	}

	/**
	 * A success status holds only "status"; a failure adds "type" and "code", for example
	 * {"status":"failed","type":"warning","code":4001} for a PKIX failure. errorCode may be null
	 * only when status is not "failed".
	 */
	private JSONObject constructHandshakeStatus(String status, String type, ErrorCode errorCode){
		logger.log(Level.INFO,"Constructing Handshake Status JSONObject...");
		JSONObject handshakeStatus=new JSONObject();
		handshakeStatus.put("status", status);//No I18N
		if("failed".equals(status)) {//No I18N
			handshakeStatus.put("type", type);//No I18N
			handshakeStatus.put("code", errorCode.getErrorCode());//No I18N
		}
		return handshakeStatus;
	}

	/**
	 * Maps each failure to an ErrorCode; a PKIX path failure is reported as a warning and every
	 * other failure as an error. The catch order matters: SSLHandshakeException and
	 * SocketException are subclasses of Exception and must come before the generic handler.
	 */
	private JSONObject performHandshake(KeyStore keyStore, String host, int port, JSONObject proxyJson, boolean supportStartTLS) {

		JSONObject handshakeStatus=new JSONObject();
		try{
			// Passing false for returnTrustManager makes any handshake failure propagate here
			// instead of returning the captured chain.
			this.performHandshake(keyStore, host, port, proxyJson, false, supportStartTLS);
			handshakeStatus=constructHandshakeStatus("success", null, null);//No I18N
		} catch (SSLHandshakeException ex) {
			if (ex.getMessage().contains("PKIX path building failed")) {//No I18N
				handshakeStatus = constructHandshakeStatus("failed", "warning", ErrorCode.PKIX_FAILED); //No I18N
			} else {
				logger.log(Level.SEVERE, "SSLHandshakeException during performHandshake", ex);
				// The longer message is tested first because "No subject alternative" is also a
				// prefix of it: a message containing "No subject alternative names present" yields
				// NO_SAN (4006), while one such as "No subject alternative DNS name matching ..."
				// yields UNTRUSTED_SAN (4002).
				if (ex.getMessage().contains("No subject alternative names present")) { // No I18N
					handshakeStatus = constructHandshakeStatus("failed", "error", ErrorCode.NO_SAN); //No I18N
				} else if (ex.getMessage().contains("No subject alternative")) { // No I18N
					handshakeStatus = constructHandshakeStatus("failed", "error", ErrorCode.UNTRUSTED_SAN); //No I18N
				} else {
					handshakeStatus = constructHandshakeStatus("failed", "error", ErrorCode.UNKNOWN_SSL_ERROR); //No I18N
				}
			}
		} catch (SocketException ex) {
			logger.log(Level.SEVERE, "SocketException while Connecting", ex);  // No I18N
			handshakeStatus = constructHandshakeStatus("failed", "error", ErrorCode.SOCKET_ERROR); //No I18N
		}  catch (Exception ex) {
			//Generic any other problem
			if(FIPSUtil.isFIPSModeEnabled()){
				ErrorCode errorCode = this.checkForSSLHandshakeExceptionInFIPSMode(ex);
				String type = (errorCode.equals(ErrorCode.PKIX_FAILED)) ? "warning" : "error"; // No I18N
				handshakeStatus = constructHandshakeStatus("failed",type,errorCode); //No I18N
				if("error".equals(type)){ // No I18N
					logger.log(Level.SEVERE, "Exception in Handshake in FIPS mode ",ex); //No I18N
				}
			}
			else{
				logger.log(Level.SEVERE, "Unknown Exception ",ex); //No I18N
				handshakeStatus=constructHandshakeStatus("failed", "error", ErrorCode.UNKNOWN_ERROR); //No I18N
			}
		} catch(InternalError e) {
			logger.log(Level.SEVERE, "InternalError", e);
			handshakeStatus = constructHandshakeStatus("failed", "error", ErrorCode.INTERNAL_ERROR);
		}
		return handshakeStatus;
	}

	/**
	 * Builds a TLS context whose only trust manager is an SDPTrustManager wrapping the first trust
	 * manager produced from keyStore, opens a socket directly or through an HTTP proxy, and starts
	 * the handshake. It returns that SDPTrustManager, from which callers read the certificate
	 * chain. The socket is always closed before returning.
	 */
	private SDPTrustManager performHandshake(KeyStore keyStore, String host, int port, JSONObject proxyJson, Boolean returnTrustManager, boolean supportStartTLS) throws Exception{

		SSLContext context = SSLContext.getInstance("TLS"); // No I18N

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);

		X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);

		context.init(null, new TrustManager[] { tm }, null);

        SSLSocketFactory factory = context.getSocketFactory();
        SSLSocket socket;
        // A proxy is used only when both proxyHost and proxyPort are present and non-null;
        // otherwise the direct branch runs.
        if (proxyJson != null && proxyJson.has("proxyHost") && proxyJson.has("proxyPort") && !proxyJson.isNull("proxyHost") && !proxyJson.isNull("proxyPort")) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyJson.getString("proxyHost"), proxyJson.getInt("proxyPort"))); // No I18N
            // Credentials are registered process-wide through Authenticator.setDefault, and only
            // when both a user name and a password are present.
            if (proxyJson.has("proxyUsername") && proxyJson.has("proxyPassword") && !proxyJson.isNull("proxyUsername") && !proxyJson.isNull("proxyPassword")) { // No I18N
                Authenticator authenticator = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(proxyJson.getString("proxyUsername"), proxyJson.getString("proxyPassword").toCharArray()); // No I18N
                    }
                };
                Authenticator.setDefault(authenticator);
            }
            logger.log(Level.INFO, "Opening connection to {0}:{1} via proxy...", new Object[] { maskHost(host), port });
            if (supportStartTLS) {
                socket = getSocketForStartTLS(host, port, factory, proxy);
            } else {
                Socket proxySocket = new Socket(proxy);
                proxySocket.connect(new InetSocketAddress(host, port), CONNECTION_CONFIG.getInt("connectionTimeout")); // No I18N
                // The SSL socket is layered over the already connected proxy socket; autoClose
                // true means closing the SSL socket also closes the underlying one.
                socket = (SSLSocket) factory.createSocket(proxySocket, host, port, true);
            }
        } else {
            logger.log(Level.INFO, "Opening connection to {0}:{1}...", new Object[] { maskHost(host), port });
            if (supportStartTLS) {
                socket = getSocketForStartTLS(host, port, factory, null);
            } else {
                Socket underlying = new Socket();
                underlying.connect(new InetSocketAddress(host, port), CONNECTION_CONFIG.getInt("connectionTimeout")); // No I18N
                socket = (SSLSocket) factory.createSocket(underlying, host, port, true);
            }
        }
        // Setting HTTPS endpoint identification makes the handshake compare the host name with the
        // certificate's subject alternative names, which produces the SAN messages classified
        // above.
        SSLParameters sslParams = new SSLParameters();
        sslParams.setEndpointIdentificationAlgorithm(PKIXPathUtil.ProtocolName.HTTPS.getProtocolName());
        socket.setSSLParameters(sslParams);
        // Read timeout is applied here for both the direct and the STARTTLS paths before the
        // handshake starts.
        socket.setSoTimeout(CONNECTION_CONFIG.getInt("socketTimeout")); // No I18N

		try {
            logger.log(Level.INFO, "Starting SSL handshake..."); // No I18N
            socket.startHandshake();
            logger.log(Level.INFO, "No errors, certificate is already trusted");
		} catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in Handshake {0}", ex.getMessage()); // No I18N
			// When returnTrustManager is false, or no chain was obtained, the original exception
			// is rethrown for the caller to classify.
			if(returnTrustManager && tm.getCertificateChain()!=null){ //the server chain was captured, so hand it back despite the failed handshake
				return tm;
			}
			else{
				throw ex;
			}
		} finally {
			socket.close();
		}
		return tm;
	}

	/**
	 * Speaks an SMTP-style exchange in plain text: reads the greeting, sends EHLO with the host
	 * name and, if the reply mentions STARTTLS, sends STARTTLS and reads the reply. In both
	 * outcomes the same connected socket is wrapped in an SSL socket with autoClose true. The
	 * reader and writer are not closed here because closing them would close the socket the SSL
	 * layer still needs.
	 */
	private SSLSocket getSocketForStartTLS(String host, int port, SSLSocketFactory factory, Proxy proxy) throws Exception {
        logger.log(Level.INFO, "Inside getSocketForStartTLS, for checking STARTTLS"); // No I18N
        Socket socket;
        if (proxy != null) {
            socket = new Socket(proxy);
        } else {
            socket = new Socket();
        }
        // The connect timeout applies to the TCP connection; the read timeout set next bounds each
        // wait for the server's plain-text replies.
        socket.connect(new InetSocketAddress(host, port), CONNECTION_CONFIG.getInt("connectionTimeout")); // No I18N
        socket.setSoTimeout(CONNECTION_CONFIG.getInt("socketTimeout")); // No I18N
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        String response = readResponse(reader);
        logger.log(Level.FINE, "Server Greeting: {0}", response); // No I18N
        sendResponse(writer, ("EHLO " + host + "\r\n"));
        response = readResponse(reader);
        logger.log(Level.FINE, "Server EHLO response: {0} ", response);// No I18N
        // Matching is a plain substring test over the whole EHLO reply, for example
        // "250-host\r\n250 STARTTLS\r\n" contains it.
        if (response.contains("STARTTLS")) { // No I18N
            logger.log(Level.INFO, "Server supports STARTTLS");// No I18N
            sendResponse(writer, "STARTTLS\r\n");
            response = readResponse(reader);
            logger.log(Level.FINE, "Server STARTTLS response: {0} ", response);// No I18N
            logger.log(Level.INFO, "Returning SSLSocket for STARTTLS");// No I18N
            // Handing over the connected plain socket lets the TLS handshake run on the same
            // connection the STARTTLS command was sent on.
            return (SSLSocket) factory.createSocket(socket, host, port, true);
        } else {
            logger.log(Level.INFO, "Server does not support STARTTLS,hence falling back to normal SSL");// No I18N
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, true);
            sslSocket.setSoTimeout(CONNECTION_CONFIG.getInt("socketTimeout")); // No I18N
            return sslSocket;
        }
    }

	  /**
     * Reads the lines currently available from the BufferedReader, stopping
     * at EOF or once no more data is ready
     *
     * @param reader the BufferedReader providing the data
     * @return the read response as a String
     * @throws IOException if reading fails
     */
    private String readResponse(BufferedReader reader) throws IOException {
        // Each line gets "\r\n" appended back; an immediate end of stream returns an empty string.
        StringBuilder fullResponse = new StringBuilder();
        String response;

        while ((response = reader.readLine()) != null) {
            fullResponse.append(response).append("\r\n");
            // Stops as soon as the reader has no buffered or immediately available data, so a
            // multi-line reply is only fully collected when its lines have already arrived.
            if (!reader.ready()) {
                break;
            }
        }

        return fullResponse.toString();
    }

	/**
	 * Sends a response to the server via the BufferedWriter.
	 *
	 * @param writer the BufferedWriter to write the response
	 * @param msg    the response message to send
	 * @throws IOException if an I/O error occurs
	 */
	private void sendResponse(BufferedWriter writer, String msg) throws IOException {

		// Flushing right away is needed because the server replies only after receiving the whole
		// command.
		writer.write(msg);
		writer.flush();
	}

	/**
	 * Prepares the keystore, runs a handshake against that same keystore with returnTrustManager
	 * true, and stores the server's leaf certificate chain[0] under certificateAlias before
	 * writing the whole keystore back. On failure the file is removed only when this call created
	 * it and the certificate was not yet stored, so a pre-existing keystore is never deleted by a
	 * failed update.
	 */
	private void handleKeystoreFile(String host,int port,String keyStoreFilePath,char[] keyStorePassPhrase, String certificateAlias, JSONObject proxyJson, boolean isDeleteWhenExist, boolean supportStartTLS) throws Exception {
		OutputStream out = null;
		FileInputStream fin = null;
		KeyStore keyStore;
		Boolean keystoreCreated = false;
		Boolean certificateUpdated = false;
		try{
			File file = new File(keyStoreFilePath);

			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

			// Three cases: an existing non-empty file with isDeleteWhenExist true is replaced by
			// an empty keystore; an existing non-empty file otherwise is loaded with the
			// passphrase; a missing or zero-length file is created and an empty keystore is
			// initialised with load(null, ...).
			if(file.exists() && file.length()!=0 && isDeleteWhenExist == true) {
				FileAccessAPI.getInstance().deleteFile(keyStoreFilePath);
				FileAccessAPI.getInstance().createNewFile(keyStoreFilePath);
				keystoreCreated= true;
				keyStore.load(null, keyStorePassPhrase);
			} else if (file.exists() && file.length() != 0 && isDeleteWhenExist == false){
				fin = new FileInputStream(keyStoreFilePath);
				keyStore.load(fin, keyStorePassPhrase);
				fin.close();
			} else {
				FileAccessAPI.getInstance().createNewFile(keyStoreFilePath);
				keystoreCreated = true;
				keyStore.load(null, keyStorePassPhrase);
			}
			// For a fresh empty keystore the handshake fails on path building, but the chain is
			// still returned because returnTrustManager is true; for an existing keystore that
			// already trusts the server the handshake succeeds and the same trust manager comes
			// back.
			SDPTrustManager tm = this.performHandshake(keyStore,host,port, proxyJson, true, supportStartTLS);
			X509Certificate[] chain = tm.getCertificateChain(); 
			
			X509Certificate cert = chain[0];

			// Using the same alias again replaces the earlier certificate for that alias instead
			// of adding a second entry.
			keyStore.setCertificateEntry(certificateAlias,cert);
			out = new FileOutputStream(keyStoreFilePath);
			keyStore.store(out, keyStorePassPhrase);

			certificateUpdated = true;
			logger.log(Level.INFO, "Added certificate to keystore using alias {0}", certificateAlias);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while creating keystore file {0}", ex.getMessage()); // No I18N
			File file = new File(keyStoreFilePath);
			if(file.exists() && keystoreCreated && !certificateUpdated){
				FileAccessAPI.getInstance().deleteFile(keyStoreFilePath);
				logger.log(Level.INFO, "Reverted the keystore file {0} created upon exception", file.getName()); // No I18N
                logger.log(Level.FINE, "Reverted the keystore file on path : {0}", keyStoreFilePath);
			}
            throw ex;
		} finally{
			if(out!=null)
				out.close();
			if(fin!=null)
				fin.close();
		}
	}

    /**
     * The value -1 stands for "resolve the helpdesk from the current thread" in the overload
     * below.
     */
    private String getInstanceSpecificDirectory(String fileName) throws Exception {
		return getInstanceSpecificDirectory(fileName, Long.valueOf(-1));
	}

	/**
	 * Resolves a keystore file name to an absolute path inside the helpdesk's truststore
	 * directory, creating the directory if needed. A non-positive helpDeskId uses the current
	 * thread's helpdesk, a null one or an ESM context uses "esm_directory", and asset builds use
	 * the shared directory for every helpdesk. For example helpdesk 5 and "mail.keystore" give
	 * <root>/conf/ssl/5/mail.keystore.
	 */
	private String getInstanceSpecificDirectory(String fileName, Long helpDeskId) throws Exception {

		String helpDesk;
		String current_trust_store_path;

		if(MDHSettings.getInstance().isAssetBuild()){
			current_trust_store_path = CUSTOM_TRUSTSTORE_PATH + File.separator;
		}
		else{
			if(helpDeskId != null && helpDeskId <= 0){
				Long currentHelpDeskID = this.getHelpdeskId();
				helpDesk = currentHelpDeskID == null ? "esm_directory" : currentHelpDeskID.toString(); //No I18N
			}
			else{
				helpDesk = helpDeskId == null ? "esm_directory" : helpDeskId.toString(); //No I18N
			}

			current_trust_store_path = CUSTOM_TRUSTSTORE_PATH + helpDesk + File.separator;
		}

		if(!FileAccessAPI.getInstance().isDirectory(current_trust_store_path)){
			FileAccessAPI.getInstance().createDirectory(current_trust_store_path);
		}

		// Canonicalising the directory first gives a stable base to compare the resolved file
		// against.
		String canonicalPath = new File(current_trust_store_path).getCanonicalPath() + File.separator;

		File keystoreFile = new File(canonicalPath+fileName);

		//To avoid path traversal validation check
		if(!keystoreFile.getCanonicalPath().equals(canonicalPath + keystoreFile.getName()))
		{
			logger.log(Level.SEVERE, "Attempt For Path Traversal, undesired custom truststore canonical path :: "+keystoreFile.getCanonicalPath()+"\n Obtained file Name :: "+ fileName); // No I18N
			throw new RuntimeException("Attempt For Path Traversal, undesired custom truststore path :: "+keystoreFile.getCanonicalPath()+"\n Obtained file Name :: "+fileName ); // No I18N
		}

		return keystoreFile.getCanonicalPath();
	}

	/**
	 * Writes the keystore file first, then the CustomTrustStore row, then a history row; if the
	 * handshake or file write throws, neither row is written. The file name is the module plus
	 * ".keystore", for example "mail" gives "mail.keystore".
	 */
	public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isAddNewCST, JSONObject proxyJson, JSONObject paramMap, boolean supportStartTLS) throws Exception{
		String fileName = module + ".keystore";
		String keystorePass;

		// A new truststore gets a random UUID password; an update reuses the stored password so
		// the existing keystore file can still be opened.
		if(isAddNewCST){
			keystorePass = UUID.randomUUID().toString();
		}else{
			JSONObject customTrustStoreJson = this.fetchValuesForModuleName(module);
			keystorePass = customTrustStoreJson.getString("password");
		}

		String keyStoreFilePath = this.getInstanceSpecificDirectory(fileName);
		// The host is passed as the certificate alias, so each host has at most one certificate in
		// a module's keystore and re-adding a host replaces its certificate.
		this.handleKeystoreFile(host, port, keyStoreFilePath, keystorePass.toCharArray(), host, proxyJson, isAddNewCST, supportStartTLS);

		Row customTrustStoreRow = this.addorUpdateCustomTrustStoreRow(module, fileName, keystorePass);

		//added to history table
		String description = "Module=" + module + ",Host=" + host + ":" + port; // No I18N
		// The operation string recorded in history distinguishes add from update using the same
		// flag that chose the password and the file handling.
		String operation = isAddNewCST ? "add_custom_truststore" : "update_custom_truststore";

		this.addHistoryForCustomTrustStoreOperation(customTrustStoreRow.getLong("TRUSTSTOREID"), ServiceDeskUtil.getInstance().getUserId(), description, operation, customTrustStoreRow.getLong("MODULEID"), paramMap);
	}

	public void addorUpdateCustomTrustStoreForModule(String module,String host,int port,boolean isAddNewCST, JSONObject proxyJson, JSONObject paramMap) throws Exception{
		this.addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, proxyJson, paramMap, false);
	}

	/**
	 * Resolves the proxy decision from paramMap and uses plain TLS.
	 */
	public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isAddNewCST, JSONObject paramMap) throws Exception{
		this.addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, paramMap, false);
	}

	public void addorUpdateCustomTrustStoreForModule (String module, String host, int port, boolean isAddNewCST, JSONObject paramMap,boolean supportStartTLS) throws Exception {

        boolean checkWithProxyByDefault = true;
        // "connect_with_proxy" in paramMap overrides the default; when absent or null the
        // configured proxy is used.
        if (paramMap != null && paramMap.has("connect_with_proxy") && !paramMap.isNull("connect_with_proxy")) {
            checkWithProxyByDefault = paramMap.getBoolean("connect_with_proxy");
        }
        JSONObject proxyJson=null;
        if(checkWithProxyByDefault){
                proxyJson = this.convertToProxyJson(HttpClientUtil.fetchProxyDetails());
        }
        this.addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, proxyJson, paramMap, supportStartTLS);
    }

	/**
	 * Binds the row to the helpdesk of the current thread, which is null in an ESM context.
	 */
	private Row addorUpdateCustomTrustStoreRow(String module, String fileName, String password) throws Exception{
		Long currentHelpDeskID = this.getHelpdeskId();
		return this.addorUpdateCustomTrustStoreRow(module, fileName, password, currentHelpDeskID);
	}

	/**
	 * Returns the MODULEID of the existing ModuleDefinition row for the module, or inserts one and
	 * returns the id from the added row, so each call yields an id without duplicating an existing
	 * definition.
	 */
	private Long addModuleDefinition(String module) throws Exception{
		Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL);

		DataObject dob = ResourcesUtil.getInstance().get("ModuleDefinition", cr);
		if(dob.isEmpty()){
			logger.log(Level.INFO,"Adding Entry to ModuleDefinition table...");
			Row row = new Row("ModuleDefinition");
			row.set("MODULE", module);

			DataObject addDO = ResourcesUtil.getInstance().constructDataObject();
			addDO.addRow(row);

			return ResourcesUtil.getInstance().add(addDO).getFirstRow("ModuleDefinition").getLong("MODULEID");
		}
		else{
			return dob.getFirstRow("ModuleDefinition").getLong("MODULEID");
		}
	}

	/**
	 * Deletes every ModuleDefinition row whose MODULE equals the given name.
	 */
	private void removeModuleDefinition(String module) throws Exception {

		Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL); //No I18N
		ResourcesUtil.getInstance().delete(cr);
	}

	/**
	 * Returns null when the module has no definition row.
	 */
	private Long getModuleId(String module) throws Exception {
		Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL); //No I18N
		DataObject dob = ResourcesUtil.getInstance().get("ModuleDefinition", cr); //No I18N

		if(dob.isEmpty()) {
			return null;
		}
		else{
			return dob.getFirstRow("ModuleDefinition").getLong("MODULEID"); //No I18N
		}
	}

	/**
	 * Ensures the module definition exists, then looks up the CustomTrustStore row for the module
	 * within the current helpdesk. An existing row keeps its own MODULEID and is updated;
	 * otherwise a new row is added. FILENAME, PASSWORD and HELPDESKID are overwritten in both
	 * cases.
	 */
	private Row addorUpdateCustomTrustStoreRow(String module, String fileName, String password, Long helpdeskId) throws Exception{
		boolean isModuleRowPresent =true;

		Long moduleID = this.addModuleDefinition(module);

		Criteria fetchRowCriteria = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"),module, QueryConstants.EQUAL); //No I18N
		DataObject custom_truststore_Dobj = this.getCustomTrustStoreDO(fetchRowCriteria);
		Row customTrustStoreRow = custom_truststore_Dobj.getRow("CustomTrustStore"); // No I18N

		if(customTrustStoreRow == null){
			customTrustStoreRow = new Row("CustomTrustStore"); //No I18N
			isModuleRowPresent = false;
		}
		else{
			moduleID = customTrustStoreRow.getLong("MODULEID"); // No I18N
		}
		customTrustStoreRow.set("MODULEID", moduleID); //No I18N
		customTrustStoreRow.set("FILENAME", fileName); //No I18N
		customTrustStoreRow.set("PASSWORD", password); //No I18N
		customTrustStoreRow.set("HELPDESKID", helpdeskId); //No I18N

		if(isModuleRowPresent == false){
			custom_truststore_Dobj.addRow(customTrustStoreRow); // No I18N
		}
		else{
			custom_truststore_Dobj.updateRow(customTrustStoreRow); //No I18N
		}

		ResourcesUtil.getInstance().update(custom_truststore_Dobj); //No I18N

		// The row is read back from the data object after the update so the caller can take
		// TRUSTSTOREID and MODULEID from it for the history entry.
		return custom_truststore_Dobj.getRow("CustomTrustStore"); //No I18N
	}

	public void removeCustomTrustStore(String module, JSONObject paramMap) throws Exception{
		this.removeCustomTrustStore(module, this.getHelpdeskId(), paramMap);
	}

	/**
	 * Uses the explicit helpdeskId in the criteria and skips the current-thread helpdesk filter,
	 * so one helpdesk's truststore can be removed from another context. The keystore file is
	 * deleted before the row, and the history entry uses the row captured before deletion.
	 */
	public void removeCustomTrustStore(String module, Long helpdeskId, JSONObject paramMap) throws Exception{

		Criteria removalCriteria = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"),module, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CustomTrustStore", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)); //No I18N
		DataObject custom_truststore_Dobj = this.getCustomTrustStoreDO(removalCriteria, true);

		if(custom_truststore_Dobj.isEmpty() && custom_truststore_Dobj.containsTable("CustomTrustStore")){ //No I18N
			logger.log(Level.INFO, "No Custom Trust Store found for module {0} in helpdesk {1}", new Object[]{module, helpdeskId}); // No I18N
			return;
		}

		Row customTrustStoreRow = custom_truststore_Dobj.getRow("CustomTrustStore"); //No I18N

		if(customTrustStoreRow!=null) {
            // The file is resolved under the given helpdesk's directory, not the current thread's,
            // so it matches where the row's file was stored.
            String keyStoreFilePath = this.getInstanceSpecificDirectory(customTrustStoreRow.getString("FILENAME"), helpdeskId);
			File file = new File(keyStoreFilePath);
			if(file.exists()){
				FileAccessAPI.getInstance().deleteFile(keyStoreFilePath);
			}

			custom_truststore_Dobj.deleteRow(customTrustStoreRow);
			ResourcesUtil.getInstance().update(custom_truststore_Dobj);

			//Add to history table
			this.addHistoryForCustomTrustStoreOperation(customTrustStoreRow.getLong("TRUSTSTOREID"), ServiceDeskUtil.getInstance().getUserId(), "Module="+module, "remove_custom_truststore", customTrustStoreRow.getLong("MODULEID"), paramMap); // No I18N
		}
	}


	/**
	 * Loads the keystore and uses it both as key material and as trust material. Any failure is
	 * logged and null is returned instead of an exception, except for an error from closing the
	 * input stream.
	 */
	public SSLSocketFactory getSSLSocketFactory(String keyStoreFilePath, char[] keyStorePassPhrase) throws Exception{
		SSLSocketFactory sdpSSLSocketFactory = null;
		FileInputStream fin = null;
		KeyStore keyStore;

		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			fin = new FileInputStream(keyStoreFilePath);
			keyStore.load(fin, keyStorePassPhrase);

			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, keyStorePassPhrase);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			TrustManager[] tm = tmf.getTrustManagers();

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tm, null);

			sdpSSLSocketFactory = sslContext.getSocketFactory();
		} catch (Exception ex) {			
			logger.log(Level.SEVERE, "Exception in initating SSL socket factory", ex); // No I18N
		} finally{
			if(fin!=null){
				fin.close();
			}
		}
		return sdpSSLSocketFactory;
	}

	/*READ OPERATIONS : STARTS*/

	private static String cacheName = "CUSTOMTRUSTSTORE"; // No I18N

	/**
	 * The cached value maps each module name to its CustomTrustStore row as JSON. On a cache miss
	 * it is rebuilt from the database with the current helpdesk filter and stored together with
	 * the names of the two tables it was built from.
	 */
	private JSONObject getAllCustomTruststoreFromCache() throws Exception{

		JSONObject customTrustStoreJson = (JSONObject) CacheUtil.getFromCache(cacheName); //No I18N

		if(customTrustStoreJson==null){
			DataObject customTrustStoreDO = this.getCustomTrustStoreDO(null);
			customTrustStoreJson = this.convertCustomTrustStoreDOToJSON(customTrustStoreDO);
			CacheUtil.addToCache(cacheName, customTrustStoreJson, Arrays.asList("CustomTrustStore", "ModuleDefinition"));//No I18N
		}

		return customTrustStoreJson;
	}

	private DataObject getCustomTrustStoreDO(Criteria fetchCriteria) throws Exception{	 
		return this.getCustomTrustStoreDO(fetchCriteria, false);
	}

	/**
	 * Reads CustomTrustStore together with ModuleDefinition. Unless skipHelpdeskCriteria is true,
	 * a HELPDESKID filter for the current thread's helpdesk is ANDed with fetchCriteria, and a
	 * null fetchCriteria means the helpdesk filter alone.
	 */
	private DataObject getCustomTrustStoreDO(Criteria fetchCriteria, boolean skipHelpdeskCriteria) throws Exception{	

		if(!skipHelpdeskCriteria) {
			Long helpdeskId = this.getHelpdeskId();
			Criteria helpDeskCriteria = new Criteria(Column.getColumn("CustomTrustStore", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL); //No I18N
			fetchCriteria = fetchCriteria != null ? fetchCriteria.and(helpDeskCriteria) : helpDeskCriteria;
		}

		return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.get(Arrays.asList("CustomTrustStore", "ModuleDefinition"), fetchCriteria);//No I18N

	}

	/**
	 * For each ModuleDefinition row, finds the CustomTrustStore row with the same MODULEID and
	 * stores it as JSON under the module name.
	 */
	private JSONObject convertCustomTrustStoreDOToJSON(DataObject customTrustoreDObj) throws Exception{
		JSONObject customTrustStoreJson = new JSONObject();
		Iterator rowIterator = customTrustoreDObj.getRows("ModuleDefinition");//No I18N
		while(rowIterator.hasNext()) {
			Row moduleDefRow = (Row)rowIterator.next();
			Criteria moduleCriteria = new Criteria(Column.getColumn("CustomTrustStore", "MODULEID"), moduleDefRow.get("MODULEID"), QueryConstants.EQUAL);//No I18N
			Row customTrustStoreRow = customTrustoreDObj.getRow("CustomTrustStore", moduleCriteria);//No I18N
			customTrustStoreJson.put(moduleDefRow.getString("MODULE"), customTrustStoreRow.getAsJSON());//No I18N
		}
		return customTrustStoreJson;
	}

	/**
	 * Returns the module's entry, which the callers read "filename" and "password" from, or an
	 * empty JSONObject when the module has none; it never returns null.
	 */
	public JSONObject fetchValuesForModuleName(String module) throws Exception{
		JSONObject allCustomTrustStoreJson=this.getAllCustomTruststoreFromCache();
		if(allCustomTrustStoreJson.has(module)){
			return allCustomTrustStoreJson.getJSONObject(module); //No I18N
		}
		else{
			return new JSONObject();
		}
	}

	/**
	 * Returns null when the module has no entry, and also when getSSLSocketFactory fails to build
	 * a factory. A recorded but missing keystore file removes the entry and throws
	 * FileNotFoundException.
	 */
	public SSLSocketFactory getSocketFactoryForModule(String moduleName) throws Exception{

		JSONObject moduleDetails = this.fetchValuesForModuleName(moduleName);

		if(!moduleDetails.isEmpty()){

			String customTrustorePath = getCustomTruststorePath(moduleDetails.getString("filename"), moduleName);
			String keystorePassword = moduleDetails.getString("password");

			return this.getSSLSocketFactory(customTrustorePath, keystorePassword.toCharArray());
		}
		else{
			return null;
		}
	}

	/**
	 * Wraps the module's factory for the Apache HTTP client; null is returned whenever
	 * getSocketFactoryForModule returns null.
	 */
	public LayeredConnectionSocketFactory getLayeredSocketFactoryForModule(String moduleName) throws Exception {
		SSLSocketFactory socketFactory=getSocketFactoryForModule(moduleName);
		SSLConnectionSocketFactory sslConnectionSocketFactory=null;
		if(socketFactory!=null){
			sslConnectionSocketFactory=new SSLConnectionSocketFactory(socketFactory, (HostnameVerifier) null);
		}
		return sslConnectionSocketFactory;
	}

	public boolean isCustomTrustStoreConfigured(String moduleName) throws Exception{
		return !fetchValuesForModuleName(moduleName).isEmpty();
	}

	/**
	 * Values in paramMap override or extend the defaults: a non-zero "user_id" replaces the owner,
	 * and a non-empty "description" is appended after a comma, for example "Module=mail" plus
	 * "TRUSTSTORE_FILE_NOT_FOUND" gives "Module=mail,TRUSTSTORE_FILE_NOT_FOUND". A null or zero
	 * owner falls back to the system user.
	 */
	private JSONObject addHistoryForCustomTrustStoreOperation(Long truststore_id, Long operationownerid, String description, String operation, Long moduleId, JSONObject paramMap) throws Exception{
		String ipaddress = null;
		String useragent = null;

		if(paramMap != null){
			// optString yields an empty string when the key is absent, so these columns get ""
			// instead of null whenever paramMap is given.
			ipaddress = paramMap.optString("ip_address"); //No I18N
			useragent = paramMap.optString("user_agent"); //No I18N
			Long paramOperationOwnerId = paramMap.optLong("user_id"); //No I18N
			operationownerid = paramOperationOwnerId != 0 ? paramOperationOwnerId : operationownerid;
			String paramDescription = paramMap.optString("description"); //No I18N
			description = paramDescription.isEmpty() ? description : description+","+paramDescription;
		}
		operationownerid = (operationownerid != null && operationownerid != 0) ? operationownerid : ServiceDeskUtil.getInstance().getSystemUser();

		DataObject historyDobj = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = new Row("CustomTrustStoreHistory"); //NO I18N

		historyRow.set("TRUSTSTOREID", truststore_id); //No I18N
		historyRow.set("OPERATIONOWNERID", operationownerid); //No I18N
		historyRow.set("DESCRIPTION", description); //No I18N
		historyRow.set("OPERATIONTIME", System.currentTimeMillis()); //No I18N
		historyRow.set("OPERATION", operation); //No I18N
		historyRow.set("MODULEID", moduleId); //No I18N
		historyRow.set("IPADDRESS", ipaddress); //No I18N
		historyRow.set("USERAGENT", useragent); //No I18N
		// The helpdesk recorded is the current thread's, even when removeCustomTrustStore was
		// called with another helpdesk id.
		historyRow.set("HELPDESKID", this.getHelpdeskId()); //No I18N

		historyDobj.addRow(historyRow);

		ResourcesUtil.getInstance().add(historyDobj);

		return historyDobj.getFirstRow("CustomTrustStoreHistory").getAsJSON();
	}

	/**
	 * Passes isReturnDefault false, so the module's stored entry is always read, and builds a
	 * trust manager from it. If the keystore file is missing, the entry is removed and the JRE
	 * truststore is used instead.
	 */
	public X509TrustManager getTrustStoreForModule(String moduleName) throws Exception{
		X509TrustManager defaultTrustManager = null;

		KeyStore keyStore = getKeystoreForHandshake(moduleName, false);

		if(keyStore!=null) {
			SSLContext.getInstance("TLS");

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);

			defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
		}
		return defaultTrustManager;
	}

	/**
	 * The full host name is logged only when FINE logging is enabled; otherwise it is masked.
	 */
	private String maskHost(String host) {
		if (logger.isLoggable(Level.FINE)) {
			return host;
		}
		return SecurityUtil.getInstance().getMaskedContent(host);
	}

	/**
	 * A null or empty map becomes null, which the handshake code treats as a direct connection.
	 */
	private JSONObject convertToProxyJson(HashMap<String, String> proxyMap) {
		JSONObject convertedProxyJson = null;
		if (proxyMap != null && !proxyMap.isEmpty()) {
			convertedProxyJson = new JSONObject(proxyMap);
		}
		return convertedProxyJson;
	}

	/**
	 * Copies the module's CustomTrustStore row and its keystore file from one helpdesk to another.
	 * Only the first matching row is copied, and nothing happens when the source helpdesk has no
	 * row for the module.
	 */
	public void copyTrustStore(String module, Long fromHelpDesk, Long toHelpDesk) throws Exception{

		logger.log(Level.INFO, "Copying truststore of module {0} from helpdesk {1} to helpdesk {2}", new Object[]{module, fromHelpDesk, toHelpDesk}); // No I18N

		Criteria helpDeskCriteria = new Criteria(Column.getColumn("CustomTrustStore", "HELPDESKID"), fromHelpDesk, QueryConstants.EQUAL);//No I18N
		Criteria moduleCriteria = new Criteria(Column.getColumn("CustomTrustStore", "MODULEID"), getModuleId(module), QueryConstants.EQUAL);//No I18N

		DataObject customTrustStoreDO = MDHSettings.getInstance().getAllHelpdeskData("CustomTrustStore", helpDeskCriteria.and(moduleCriteria)); //No I18N

		DataObject newCustomTrustStoreDO = new WritableDataObject();

		if(!customTrustStoreDO.isEmpty()){
			Row row = customTrustStoreDO.getFirstRow("CustomTrustStore");//NO I18N
			Row newRow = new Row("CustomTrustStore");//No I18N

			Map rowMap = row.getAsJSON().toMap();
			// TRUSTSTOREID is left out so the new row gets its own id, HELPDESKID is replaced with
			// the target, and every other key is upper-cased so it matches the column names passed
			// to set.
			rowMap.forEach((key, value) -> {
				if("HELPDESKID".equalsIgnoreCase((String)key)) {//No I18N
					newRow.set("HELPDESKID", toHelpDesk);//No I18N
				}
				else if(!("TRUSTSTOREID".equalsIgnoreCase((String)key))){//No I18N
					newRow.set(((String)key).toUpperCase(), value);
				}
			});

			// The file is copied before the row is added, so a failed copy leaves no row pointing
			// to a missing file.
			this.copyTrustStoreFile(row.getString("FILENAME"), fromHelpDesk, toHelpDesk); //No I18N

			newCustomTrustStoreDO.addRow(newRow);
			MDHSettings.getInstance().addAllHelpdeskData(newCustomTrustStoreDO);

			logger.log(Level.INFO, "Completed Copying the truststore of module {0} ", module);//No I18N
		}
	}

	 /**
	  * Both paths go through getInstanceSpecificDirectory, so the traversal check runs and the
	  * target directory is created. A missing source file is skipped, and an existing target file
	  * is overwritten.
	  */
	 private void copyTrustStoreFile(String fileName, Long fromHelpDeskId, Long toHelpDesk) throws Exception {

		 String fromPath = getInstanceSpecificDirectory(fileName, fromHelpDeskId);
		 String toPath = getInstanceSpecificDirectory(fileName, toHelpDesk);

		 logger.log(Level.FINE, "Copying Truststore of file from {0} to {1}", new Object[]{fromPath, toPath}); // No I18N

		 File fromFile = new File(fromPath);
		 File toFile = new File(toPath);

		 if(fromFile.exists()){ //might not be present.
			 logger.log(Level.FINE, "Truststore file exists. Copying the file.");
			 Files.copy(fromFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING); // No I18N
		 }
		 logger.log(Level.FINE, "Completed copying truststore file.");
	 }

	 /**
	  * When the recorded file is missing, the module's entry is removed as the system user with
	  * the description TRUSTSTORE_FILE_NOT_FOUND before FileNotFoundException is thrown, so later
	  * lookups no longer report the module as configured.
	  */
	 private String getCustomTruststorePath(String fileName, String module) throws Exception{

		 String filePath = getInstanceSpecificDirectory(fileName);
		 File file = new File(filePath);
		 if(!file.exists()){
			 logger.log(Level.SEVERE,"Truststore file {0} does not exist. Removing the module entry from customtruststore table.", fileName);
			 JSONObject paramMap = new JSONObject();
			 paramMap.put("user_id", ServiceDeskUtil.getInstance().getSystemUser()); // No I18N
			 paramMap.put("description", "TRUSTSTORE_FILE_NOT_FOUND"); //No I18N
			 logger.log(Level.INFO, "Removing the module entry from customtruststore table for module {0}", module); // No I18N
			 this.removeCustomTrustStore(module, paramMap);
			 throw new FileNotFoundException("Truststore file "+ fileName + " does not exist");
		 }
		 return filePath;
	 }

	 /**
	  * Protected so a subclass can change how an ESM context is detected, which in turn changes
	  * getHelpdeskId.
	  */
	 protected boolean isESMOperation() {
	 	return MDHThreadLocal.isESMDirectory();
	 }

	 /**
	  * Returns null in an ESM context, which maps to the "esm_directory" folder and to a null
	  * HELPDESKID in the queries.
	  */
	 private Long getHelpdeskId() {
	 	return  isESMOperation() ? null : MDHThreadLocal.getHelpdesk();
	 }

	 /**
	  * Only the exact string "true" enables the proxy lookup; null or any other value connects
	  * directly to the JRE truststore.
	  */
	 public JSONObject getHandshakeStatus(String isProxyenabled,String host,int port){
		if(isProxyenabled != null && isProxyenabled.equals("true")) {
			return getHandshakeStatus(host, port);
		}else{
			return getHandshakeStatus(host, port, null);
		}
	 }

	 /**
	  * Only the exact string "true" lets the configured proxy be used; otherwise a null proxy
	  * forces a direct connection.
	  */
	 public void addorUpdateCustomTrustStoreForModule(String isProxyEnabled, String module,String host,int port,boolean isAddNewCST, JSONObject paramMap) throws Exception{
		if(isProxyEnabled != null && isProxyEnabled.equals("true")) {
			addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, paramMap);
		}else {
			addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, null, paramMap);
		}
	}

	 /**
	  * Starts from UNKNOWN_SSL_ERROR when the exception class name ends with TlsFatalAlert,
	  * otherwise UNKNOWN_ERROR, then walks the cause chain. The walk stops at the first cause that
	  * sets a specific code; the top exception's own message is never examined. For example a
	  * cause of type CertPathBuilderException yields PKIX_FAILED.
	  */
	 public ErrorCode checkForSSLHandshakeExceptionInFIPSMode(Exception ex) {
		Throwable throwable = ex;
		ErrorCode errorCode = ex.getClass().getCanonicalName().endsWith("TlsFatalAlert") ? ErrorCode.UNKNOWN_SSL_ERROR : ErrorCode.UNKNOWN_ERROR ;// No I18N
		while (throwable.getCause() != null && (errorCode.equals(ErrorCode.UNKNOWN_ERROR) || errorCode.equals(ErrorCode.UNKNOWN_SSL_ERROR))) {
			throwable = throwable.getCause();
			if (throwable instanceof CertPathBuilderException) {
				errorCode = ErrorCode.PKIX_FAILED;
			} else if (throwable.getMessage() != null && throwable.getMessage().contains("No subject alternative names present")) { // No I18N
				errorCode = ErrorCode.NO_SAN;
			} else if (throwable.getMessage() != null && throwable.getMessage().contains("No subject alternative")) { // No I18N
				errorCode = ErrorCode.UNTRUSTED_SAN;
			}
		}
		if (errorCode.equals(ErrorCode.UNKNOWN_ERROR) || errorCode.equals(ErrorCode.UNKNOWN_SSL_ERROR)) {
			logger.log(Level.SEVERE, "Exception during Handshake ", ex);
		}
		return errorCode;
	}

	 /**
	  * Outside FIPS mode this always returns false. In FIPS mode it returns whether the detected
	  * code equals errorCodeToCheck, or the negation when isEquals is false; for example checking
	  * PKIX_FAILED with isEquals false against a detected NO_SAN returns true.
	  */
	 public boolean detectSSLHandshakeErrorFIPS(ErrorCode errorCodeToCheck, boolean isEquals, Exception e) {
		if (FIPSUtil.isFIPSModeEnabled()) {
			ErrorCode errorCode = this.checkForSSLHandshakeExceptionInFIPSMode(e);
			return isEquals == errorCode.equals(errorCodeToCheck);
		}
		return false;
	}

	/**
	 * Covers every helpdesk because the helpdesk filter is skipped, keyed by each keystore's
	 * resolved absolute path. A row with a null HELPDESKID resolves to the "esm_directory" folder,
	 * and rows resolving to the same path keep the last password read.
	 */
	public HashMap<String,String> getAllTrustStoresFileToPasswordMap() throws Exception{
		HashMap<String,String> trustStoreFileToPasswordMap=new HashMap<>();

		DataObject dataObject=this.getCustomTrustStoreDO(null, true);
		Iterator<Row>it=dataObject.getRows("CustomTrustStore");
		while(it.hasNext()){
			Row row=it.next();
			String fileName=row.getString("FILENAME");
			String password=row.getString("PASSWORD");
			Long helpdeskId=row.getLong("HELPDESKID");
			fileName=this.getInstanceSpecificDirectory(fileName, helpdeskId);
			trustStoreFileToPasswordMap.put(fileName,password);
		}
		return trustStoreFileToPasswordMap;
	}

}
