package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.CMDBCIExecutor;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The API's checks and replies: who may call it (GlobalConfig category SDPAPI: ENABLE_API, and
 * ALLOWED_HOSTS, a comma-separated list of client addresses or "*"), technician keys (table
 * TechnicianKey), the modules and their executors, and the reply documents in XML or JSON.
 */
public class SDPAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());
    /** The executor class of each module, the first token of the call's path. */
    private static final Map<String, String> MODULES = new HashMap<>();

    static {
        MODULES.put("cmdb", CMDBCIExecutor.class.getName());
    }

    private static SDPAPIUtil sdpAPIUtil;

    private SDPAPIUtil() {
    }

    public static synchronized SDPAPIUtil getInstance() {
        if (sdpAPIUtil == null) {
            sdpAPIUtil = new SDPAPIUtil();
        }
        return sdpAPIUtil;
    }

    /** True when ALLOWED_HOSTS is "*" or unset, or lists the client's address. */
    public boolean isAllowed(String hostAddress) throws DataAccessException {
        String hosts = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOWED_HOSTS", "SDPAPI");
        return hosts == null || "*".equals(hosts.trim()) || Arrays.asList(hosts.trim().split("\\s*,\\s*")).contains(hostAddress);
    }

    public boolean isAPIEnabled() throws DataAccessException {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_API", "SDPAPI"));
    }

    /** The module a path within the API names: its first token, or "". */
    public String getModuleFromPath(String path) {
        ArrayList<String> tokens = getURLTokenList(path);
        return tokens.isEmpty() ? "" : tokens.get(0);
    }

    /** The executor class of the module, or null when the API has no such module. */
    public String getModuleClassName(String module) {
        return MODULES.get(module);
    }

    /** The non-empty tokens of a path: module, then item id and "delete" for URL requests. */
    public ArrayList<String> getURLTokenList(String path) {
        ArrayList<String> tokens = new ArrayList<>();
        for (String token : path.split("/")) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /**
     * The TechnicianKey row of the key, empty when no technician holds it. A key is valid for every
     * client and operation; the roles of its technician decide what it may do. Throws (code 3001)
     * when the key cannot be checked.
     */
    public DataObject authenticateTech(String techKey, String apiClient, String operationName) throws SDPAPIException {
        try {
            return DataAccessUtil.getInstance().get("TechnicianKey", new Criteria(Column.getColumn("TechnicianKey", "API_KEY"), techKey, QueryConstants.EQUAL));
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Cannot read the technician keys", e);
            throw new SDPAPIException("The key cannot be checked.", 3001);
        }
    }

    /** The technician of a key row, or -1 when there is none. */
    public Long getTechnicianID(DataObject keyDO) throws DataAccessException {
        Row row = keyDO == null ? null : keyDO.getFirstRow("TechnicianKey");
        return row == null ? -1L : row.getLong("TECHNICIANID");
    }

    /** The credential of the key's technician, holding the technician's roles. */
    public Credential loadTechCredentials(DataObject keyDO) throws DataAccessException {
        Credential credential = new Credential();
        credential.setRoles(ServiceDeskUtil.getInstance().getUserRoles(getTechnicianID(keyDO)));
        return credential;
    }

    /** A new executor of the class for the operation and technician. */
    public SDPAPIModuleExecutor getModuleExecutor(String className, String operationName, Long technicianID) throws Exception {
        return (SDPAPIModuleExecutor) Class.forName(className).getConstructor(String.class, Long.class).newInstance(operationName, technicianID);
    }

    /**
     * A reply document: &lt;API version="1.0"&gt;&lt;response&gt;&lt;operation name=...&gt;
     * &lt;result&gt; with statuscode, status and message.
     */
    public Document getResponseDocument(String operationName, int statusCode, String status, String message) throws Exception {
        Document doc = SecurityUtil.getDocumentBuilder().newDocument();
        Element api = doc.createElement("API");
        api.setAttribute("version", "1.0");
        Element response = doc.createElement("response");
        Element operation = doc.createElement("operation");
        operation.setAttribute("name", operationName == null ? "" : operationName);
        Element result = doc.createElement("result");
        String[][] fields = {{"statuscode", String.valueOf(statusCode)}, {"status", status}, {"message", message}};
        for (String[] field : fields) {
            Element e = doc.createElement(field[0]);
            e.setTextContent(field[1]);
            result.appendChild(e);
        }
        operation.appendChild(result);
        response.appendChild(operation);
        api.appendChild(response);
        doc.appendChild(api);
        return doc;
    }

    /** Writes the reply document as XML, or converted to JSON when the format is "json". */
    public void writeCMDBOutputResponse(Document doc, HttpServletResponse response, String format) throws Exception {
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        if ("json".equalsIgnoreCase(format)) {
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(XML.toJSONObject(xml.toString(), true).toString());
        } else {
            response.setContentType("text/xml;charset=UTF-8");
            response.getWriter().write(xml.toString());
        }
    }

    /** Writes a failed call's reply with its status, message and code, in JSON or else XML. */
    public void sendXMLErrorResponse(String status, String message, String operationName, HttpServletResponse response, String format, int errorCode, Long technicianID) throws Exception {
        LOGGER.log(Level.INFO, "API call {0} of technician {1} failed with {2}: {3}", new Object[]{operationName, technicianID, errorCode, message});
        writeCMDBOutputResponse(getResponseDocument(operationName, errorCode, status, message), response, format);
    }

    public void sendXMLErrorResponse(String status, Exception exception, String operationName, HttpServletResponse response, String format, int errorCode, Long technicianID) throws Exception {
        sendXMLErrorResponse(status, exception.getMessage(), operationName, response, format, errorCode, technicianID);
    }

    /** The account of the login for the service, with its password's status and profile (AuthDBUtil.getAccountDO). */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        return com.adventnet.authentication.util.AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
    }
}
