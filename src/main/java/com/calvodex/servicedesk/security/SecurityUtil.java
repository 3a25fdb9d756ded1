package com.calvodex.servicedesk.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.ResponseHeaderRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.authentication.util.SDAuthUtil;
import com.zoho.security.util.TikaUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.apache.tomcat.util.http.SameSiteCookies;
import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityUtil {

	private static SecurityUtil secUtil = null;
	private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());
	private static final Logger REMOTE_COMMAND_LOGGER = Logger.getLogger("RemoteCommandMonitoring");
	private static final String PATH = "path";
	private static final String USER_TYPE = "usertype";
	private static final String OPERATION_NAME = "operation-name";
	private static final String OPERATION_VALUE = "operation-value";
	private static final String ROLES = "roles";
	private static final String URL = "url";
	private static final String METHOD = "method";
	private static final String MODULE = "module";
	private static final String OPERATION = "operation";
	private static final String PARAM = "param";
	private static final String NAME = "name";
	private static final String TYPE = "type";
	private static final String REGEX = "regex";
	public static final int ALLOW = 1;
	public static final int REJECT = 2;
	public static final int INVALID_PARAM = 3;
	private static final Pattern BASE64PATTERN = Pattern
			.compile("^(?:[A-Za-z0-9+/]{4}){5}(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");
	public static final String CSRF_PARAM_NAME = "sdpcsrfparam";
	public static final String CSRF_COOKIE_NAME = "sdpcsrfcookie";
	private Map<String, List<String>> extVsMimeTypes;
	public static final String LOGIN_CSRF_PARAM_NAME = "sdplogincsrfparam";
	public static final String AUTO_RELOAD_FLAG = "AUTO_RELOAD_FLAG";
	private static final String CSP_HEADER_NAME = "X-CSPN-TOKEN";
	private static final String SECURITY_REQ_WRAPPER =  "com.adventnet.iam.security.SecurityRequestWrapper";

	public enum MASKING_TYPE{CENTRE,PREFIX,SUFFIX} ;
	
	private String sameSiteValue = null;
	
	private HashMap accessConf = new HashMap();
	private static final String PROXY_HEADER = "X-Forwarded-For";

	private SecurityUtil() {
		loadFileExtensionAndMimeTypes(true);
		try {
			sameSiteValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMESITECOOKIE", "SECURITY_SETTINGS");
			sameSiteValue = SameSiteCookies.fromString(sameSiteValue).getValue();
		} catch (Exception e) {
			e.printStackTrace();
			sameSiteValue = null;
		}
	}

	public static synchronized SecurityUtil getInstance() {
		if (secUtil == null) {
			secUtil = new SecurityUtil();
		}
		return secUtil;
	}

	public String encryptParamValues(Map paramsMap, Integer validityNoOfDays, Long userID) {
		Map<Long, String> encryptMap = addUrlEncryptionDetails(paramsMap, validityNoOfDays, userID);
		if (encryptMap != null) {
			return encryptMap.values().iterator().next();
		}
		return null;
	}

	public Map<Long, String> addUrlEncryptionDetails(Map paramsMap, Integer validityNoOfDays, Long userID) {
		try {
			userID = userID == null ? com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId(): userID;
			userID = (userID == null && paramsMap.containsKey("apprId") )? Long.valueOf(Long.parseLong(paramsMap.get("apprId").toString().trim())): userID;
			userID = userID == null ? com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSystemUser() : userID;
			String urlStr = null;
			String encryptKey = null;
			if (paramsMap.size() > 0) {
				for (Object paramName : paramsMap.keySet()) {
					if (urlStr == null) {
						urlStr = paramName.toString() + ":::" + paramsMap.get(paramName).toString();
					} else {
						urlStr = urlStr + "###" + paramName.toString() + ":::"
								+ paramsMap.get(paramName).toString();
					}
				}
			}
			String data = TechnicianKeyUtil.getInstance().generateTechAPIKey(null, null);
			if (urlStr == null) {
				return null;
			}
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(data.getBytes());
			byte bytes[] = md.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			Map<Long, String> urlEncryptMap = null;
			encryptKey = sb.toString();

			Long urlId = addEncryptParamValues(encryptKey, urlStr, validityNoOfDays, userID);
			if (urlId != null) {
				urlEncryptMap = new HashMap<Long, String>();
				urlEncryptMap.put(urlId, encryptKey);
			}
			return urlEncryptMap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String encryptParamValues(Map paramsMap, Integer validityNoOfDays) {
		return encryptParamValues(paramsMap, validityNoOfDays, null);
	}

	private Long addEncryptParamValues(String key, String urlStr, Integer validityNoOfDays, Long userID)
			throws Exception {
		Long urlID = null;
		if (userID == null) {
			userID = ServiceDeskUtil.getInstance().getUserId();
		}
		DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
		Row rowObj = new Row("URLEncryptionDetails");
		rowObj.set("ENCRYPTEDURL", urlStr);
		rowObj.set("ENCRYPTEDKEY", key);
		rowObj.set("CREATEDTIME", System.currentTimeMillis());
		rowObj.set("CREATEDBY", userID);
		if (validityNoOfDays != null) {
			rowObj.set("VALIDITY", validityNoOfDays);
		}
		dObject.addRow(rowObj);
		dObject = ResourcesUtil.getInstance().getPersistenceLite().add(dObject);
		if (dObject.containsTable("URLEncryptionDetails")) {
			Row row = dObject.getFirstRow("URLEncryptionDetails");
			urlID = (Long) row.get("URLID");
		}
		return urlID;
	}

	public Map decryptParamValues(String urlString) {
		try {
			if (urlString == null) {
				return null;
			}
			String encryptedURL = getEncryptURL(urlString);
			if (encryptedURL == null) {
				return null;
			}
			Map<String, String> paramsMap = new HashMap<String, String>();
			String[] paramArray = encryptedURL.split("###");
			String[] tempParams = null;
			for (String param : paramArray) {
				tempParams = param.split(":::");
				if (tempParams.length > 1) {
					paramsMap.put(tempParams[0], tempParams[1]);
				}
			}
			return paramsMap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private String getEncryptURL(String encryptKey) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("URLEncryptionDetails", "ENCRYPTEDKEY"), encryptKey,
				QueryConstants.EQUAL);
		DataObject dObj = DataAccessUtil.getInstance().get("URLEncryptionDetails", cri);
		if (dObj.containsTable("URLEncryptionDetails")) {
			return (String) dObj.getFirstRow("URLEncryptionDetails").get("ENCRYPTEDURL");
		}
		return null;
	}
	
		public String removeDirectoryTraversalChars(String fileName) throws Exception{
		if (fileName != null) {
			fileName= fileName.replace("\\", "_");
			fileName= fileName.replace("/", "_");
			fileName= fileName.replace("..", "_");
			fileName = fileName.replaceAll("\\u0000","");
		}
		return fileName;
	}

	public String getCSRFParamName(HttpServletRequest request) {
		return com.adventnet.iam.security.SecurityUtil.getCSRFParamName(request);
	}

	public String getCSRFParamValue(HttpServletRequest request) {
		return com.adventnet.iam.security.SecurityUtil.getCSRFCookie(request);
	}

	public Long getUrlId(String encodeKey) {
		Criteria keyCriteria = new Criteria(Column.getColumn("URLEncryptionDetails", "ENCRYPTEDKEY"), encodeKey,
				QueryConstants.EQUAL);
		DataObject encryptedDObj = null;
		try {
			encryptedDObj = DataAccessUtil.getInstance().get("URLEncryptionDetails", keyCriteria);
			if (!encryptedDObj.containsTable("URLEncryptionDetails")) {
				return null;
			}
			return (Long) encryptedDObj.getFirstRow("URLEncryptionDetails").get("URLID");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getEncodeKey(Long urlId) {
		Criteria keyCriteria = new Criteria(Column.getColumn("URLEncryptionDetails", "URLID"), urlId,
				QueryConstants.EQUAL);
		DataObject encryptedDObj = null;
		try {
			encryptedDObj = DataAccessUtil.getInstance().get("URLEncryptionDetails", keyCriteria);
			if (!encryptedDObj.containsTable("URLEncryptionDetails")) {
				return null;
			}
			return (String) encryptedDObj.getFirstRow("URLEncryptionDetails").get("ENCRYPTEDKEY");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String decryptAES(final String encodedData, String encryptedSecretKey,String encryptedIV) {
		try {
			byte[] encrypted = Base64.getDecoder().decode(encodedData);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			encryptedSecretKey = RSAUtil.decrypt(encryptedSecretKey);
			encryptedIV = RSAUtil.decrypt(encryptedIV);
			SecretKeySpec keyspec = new SecretKeySpec(Base64.getDecoder().decode(encryptedSecretKey), "AES");
			IvParameterSpec ivspec = new IvParameterSpec(Base64.getDecoder().decode(encryptedIV));
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
			byte[] original = cipher.doFinal(encrypted);
			return new String(original);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String decryptDataWithRSA(final String data) throws Exception {
		if(data !=null && !"".equals(data)) {
			return SDAuthUtil.getSDAuthHandler().decryptPassword(data);
		}
		return data;
	}

	public String getPublicKey() {
		return RSAUtil.getPublicKey();
	}

	private List<String> getAsMimesList(JSONArray arr) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++) {
			list.add(Pattern.quote(arr.getString(i)));
		}
		return list;
	}

	private Map<String, String> prevAttachConfigs = new HashMap<>();

	public boolean isAttachmentConfigChanged() throws Exception {
		getAttachmentConfigCache();
		return "true".equals(prevAttachConfigs.get("restart"));
	}

	public DataObject getAttachmentConfigCache() throws Exception {
		DataObject dobj = (DataObject) CacheUtil.getFromCache("ATTACHMENTCONFIG");

		if (dobj == null || dobj.isEmpty()) {
			dobj = DataAccessUtil.getInstance().get("AttachmentConfig", (Criteria) null);

			Criteria blackOrWhiteCri = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"),
					"BlackList_Or_WhiteList", QueryConstants.EQUAL);
			Criteria extnsCri = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "FileExtensions",
					QueryConstants.EQUAL);
			Criteria lenientModeCri = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"),
					"Strict_Or_Lenient", QueryConstants.EQUAL);
			Criteria customExtns = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"),
					"CustomExtenstionsAndTypes", QueryConstants.EQUAL);

			if (prevAttachConfigs.size() == 0) {
				Row row = dobj.getRow("AttachmentConfig", blackOrWhiteCri);
				String blackOrWhite = row.getString("PARAMVALUE");
				prevAttachConfigs.put("BlackList_Or_WhiteList", blackOrWhite);
				prevAttachConfigs.put("FileExtensions", (String) dobj.getValue("AttachmentConfig", "PARAMVALUE", extnsCri));
				prevAttachConfigs.put("Strict_Or_Lenient", (String) dobj.getValue("AttachmentConfig", "PARAMVALUE", lenientModeCri));
				prevAttachConfigs.put("CustomExtenstionsAndTypes", (String) dobj.getValue("AttachmentConfig", "PARAMVALUE", customExtns));
				loadFileExtensionAndMimeTypes(!blackOrWhite.equalsIgnoreCase("blacklist"));
				
				row = dobj.getRow("AttachmentConfig", customExtns);
				if(row != null) {
					JSONObject jObj = new JSONObject(row.getString("PARAMVALUE"));
					for(String key : jObj.keySet()) {
						String extn = key.toLowerCase();
						List<String> mimeTypes = extVsMimeTypes.get(extn);
						JSONArray customMimes = jObj.getJSONArray(key);
						
						if(mimeTypes == null){
							extVsMimeTypes.put(extn,getAsMimesList(customMimes));
						}
						else {
							for (int i = 0; i < customMimes.length(); i++) {
								if(!mimeTypes.contains(Pattern.quote(customMimes.getString(i)))) {
									mimeTypes.add(Pattern.quote(customMimes.getString(i)));
								}
							}
						}
					}
				}

			} else {
				updateAttachmentConfigDO(dobj, blackOrWhiteCri, "BlackList_Or_WhiteList");
				updateAttachmentConfigDO(dobj, lenientModeCri, "Strict_Or_Lenient");
				updateAttachmentConfigDO(dobj, extnsCri, "FileExtensions");
				updateAttachmentConfigDO(dobj, customExtns, "CustomExtenstionsAndTypes");
			}
			List<String> tableList = new ArrayList<String>(1);
			tableList.add("AttachmentConfig");
			CacheUtil.addToCache("ATTACHMENTCONFIG", dobj, tableList);
		}
		return dobj;
	}

	private void updateAttachmentConfigDO(DataObject dobj, Criteria cri, String key) throws DataAccessException {
		Row row = dobj.getRow("AttachmentConfig", cri);
		String oldValue = prevAttachConfigs.get(key);
		if (row != null) {
			String curValue = row.getString("PARAMVALUE");
			if ((oldValue == null) ? curValue != null : !oldValue.equals(curValue)) {
				prevAttachConfigs.put("restart", "true");
				row.set("PARAMVALUE", oldValue);
				dobj.updateRow(row);
			}
		}
	}

	public Map<String, List<String>> getExtnVsMimeTypeList() {
		try {
			getAttachmentConfigCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this.extVsMimeTypes;
	}

	/**
	 * Returns list of mime types which can be identified by Tika and have magic
	 * numbers or an extension, or are xml types
	 * 
	 * @return
	 */
	private List<MimeType> getSupportedContentTypes() {
		List<MimeType> contentTypes = new ArrayList<>();

		MimeTypes detector = TikaUtil.getMimeTypeDetector();
		Set<MediaType> allMediaTypes = detector.getMediaTypeRegistry().getTypes();
		for (MediaType mediaType : allMediaTypes) {
			try {
				MimeType mimeType = detector.forName(mediaType.toString());
				if (isValidContentType(mimeType)) {
					contentTypes.add(mimeType);
				}
			} catch (MimeTypeException e) {
				LOGGER.log(Level.SEVERE, "Exception while fetching MimeType of {0} : {1}",
						new Object[] { mediaType.toString(), e });
			}
		}
		return contentTypes;
	}

	private boolean isValidContentType(MimeType mimeType) {
		boolean isXmlType = (mimeType.getName().contains("xml"));
		return (mimeType.hasMagic() || hasExtension(mimeType)) || isXmlType;
	}

	private boolean hasExtension(MimeType mimeType) {
		return mimeType.getExtension() != null && !mimeType.getExtension().isEmpty();
	}

	/**
	 * Load the mapping between file extensions and allowed MIME types. If the file
	 * extension maps to multiple MIME types all of them are considered acceptable.
	 * 
	 * @param includeOrExcludeParent whether to include or exclude the parents of the allowed mime types.
	 */
	private void loadFileExtensionAndMimeTypes(boolean includeOrExcludeParent) {
		extVsMimeTypes = new HashMap<>();
		List<MimeType> supportedMimeTypes = getSupportedContentTypes();
		MimeTypes detector = TikaUtil.getMimeTypeDetector();
		MediaTypeRegistry registry = detector.getMediaTypeRegistry();
		for (MimeType mimeType : supportedMimeTypes) {
			if (hasExtension(mimeType)) {
				List<String> contentTypes = new ArrayList<>();
				contentTypes.add(Pattern.quote(mimeType.toString()));
				for (MediaType mediaType : registry.getChildTypes(mimeType.getType())) {
					try {
						MimeType childTypes = detector.getRegisteredMimeType(mediaType.toString());
						if (hasExtension(childTypes)) {
							contentTypes.add(Pattern.quote(childTypes.toString()));
						}
					} catch (MimeTypeException e) {
						e.printStackTrace();
					}
				}
				MediaType mt = registry.getSupertype(mimeType.getType());
				if (mt != null && includeOrExcludeParent) {
					contentTypes.add(Pattern.quote(mt.toString()));
				}
				
				String exts = mimeType.getExtensions().toString();
				String list[] = exts.substring(1, exts.length() - 1).split(",");
				List<String> alreadyExisitng = null;
				for (int i = 0; i < list.length; i++) {
					String extn = list[i].trim().substring(1).toLowerCase();
					alreadyExisitng = extVsMimeTypes.get(extn);
					if(alreadyExisitng != null) {
						for(String existingMime: alreadyExisitng) {
							if(!contentTypes.contains(existingMime)) {
								contentTypes.add(existingMime);
							}
						}
					}
					extVsMimeTypes.put(extn, contentTypes);
				}				
				
				List<String> woff = new ArrayList<>();
				woff.add("application/x-font-woff"); 
				woff.add("application/octet-stream");
				List<String> woff2 = new ArrayList<>();
				woff2.add("application/x-font-woff2"); 
				woff2.add("application/octet-stream");
				
				extVsMimeTypes.put("woff", woff);
				extVsMimeTypes.put("woff2", woff2);
			}
		}
		LinkedHashMap<String, List<String>> map = new LinkedHashMap<>();
		LinkedList<String> list = new LinkedList<>(extVsMimeTypes.keySet());
		Collections.sort(list);          
		for(String extn : list){
			map.put(extn,  extVsMimeTypes.get(extn));
		}
		extVsMimeTypes = map;
	}

	public String removeURLCharacters(String hostName) {
		if (hostName != null) {
			hostName = hostName.replace("#", "");
			hostName = hostName.replace("&", "");
			hostName = hostName.replace("/", "");
			hostName = hostName.replace("?", "");
		}
		return hostName;
	}

	public String removeOSCommandInjectionChars(String actualValue) {
		if (actualValue != null) {
			actualValue = actualValue.replaceAll("[&|;$><`!\n]", "");
			actualValue = actualValue.replace("\\", "");
			
		}
		return actualValue;
	}

	public static String getClientIP(HttpServletRequest request){
		return request.getHeader(PROXY_HEADER) != null?request.getHeader(PROXY_HEADER).split(",")[0]:request.getRemoteAddr();
	}

	public static void logRemoteCommand(String moduleName, String command){
		try{
			// ServiceDesk is executing the operating system command {Command} for the module {ModuleName} by the user id {UserID} from {RequestPath},{IP}
			HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
			String requestPath = "NA";
			String clientIPAddress = "NA";
			if (request != null) {
				requestPath = com.adventnet.iam.security.SecurityUtil.getRequestPath(request);
				clientIPAddress = SecurityUtil.getClientIP(request);
			}
			REMOTE_COMMAND_LOGGER.log(Level.INFO, "Command \"{0}\" is executed by the userid {1} from {2} path in {3} clientIP for the {4} module",new Object[]{command,ServiceDeskUtil.getInstance().getUserId(), requestPath, clientIPAddress, moduleName});
		} catch(Exception e){
			REMOTE_COMMAND_LOGGER.log(Level.INFO, "Remote command log failed. Module - " + moduleName + " Command - " + command);
		}
	}

	public String getSameSiteValue(boolean isHTTP) {
		if(sameSiteValue != null) {
			if("none".equalsIgnoreCase(sameSiteValue)) {
				if(isHTTP) {
					return null;
				}
			}
			return sameSiteValue;
		}
		return null;
	}

	public String getMaskedContent(String content) {
		return getMaskedContent(content, MASKING_TYPE.CENTRE);
		
	}
	
	public String getMaskedContent(String content, MASKING_TYPE type) {
		return getMaskedContent(content, type, 7);
	}
	
	public String getMaskedContent(String content, MASKING_TYPE type, int showableFraction) {
		if( content != null && !content.isEmpty() ) {
			int contentLen = content.length();
			int showContentLen = showableFraction <= 0 ? showableFraction : contentLen/showableFraction; 
			if( type!=null && showContentLen > 0) {
				if( showContentLen < contentLen ) {
					switch(type) {
						case CENTRE: 
							content = content.substring(0, showContentLen)+content.substring(showContentLen, contentLen-showContentLen).replaceAll(".", "*")  
								+ content.substring(contentLen-showContentLen,contentLen);
							break;
						case PREFIX:
							content = 
								content.substring(0, contentLen-showContentLen).replaceAll(".", "*") 
								+ content.substring(contentLen-showContentLen,contentLen);
							break;
						case SUFFIX:
							content = content.substring(0, showContentLen)+content.substring(showContentLen, contentLen).replaceAll(".", "*");
							break;
						default: 
							break;
					}
				}
			}
			else {
				content = content.replaceAll(".", "*");
			}
		}
		return content;
	}
	public void setResponseHeaders(HttpServletResponse response) {
		try {
			List<String> notNeededHeaders = new ArrayList<>();
			notNeededHeaders.add("Access-Control-Allow-Origin"); 
			SecurityFilterProperties filterProps = SecurityFilterProperties.getInstance("ROOT");
			Collection<ResponseHeaderRule> headerRules = filterProps.getDefaultResponseHeaderRules();
			for (ResponseHeaderRule headerRule : headerRules) {
				if (!notNeededHeaders.contains(headerRule.getHeaderName())) {
					response.addHeader(headerRule.getHeaderName(), headerRule.getHeaderValue());
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}
	public static String addNonceToScripts(String htmlContent,String nonceValue) {
		String scriptTagPattern = "<script(.*?)>";
		Pattern pattern = Pattern.compile(scriptTagPattern, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(htmlContent);
		StringBuffer modifiedHtmlContent = new StringBuffer();
		while (matcher.find()) {
			String scriptTag = matcher.group(1);
			if(!scriptTag.toLowerCase().contains("nonce=")) {
				String modifiedScriptTag = "<script" + scriptTag + " nonce=\"" + nonceValue + "\">";
				matcher.appendReplacement(modifiedHtmlContent, Matcher.quoteReplacement(modifiedScriptTag));
			}
		}
		matcher.appendTail(modifiedHtmlContent);
		return modifiedHtmlContent.toString();
	}

	public String getCSPNonce(HttpServletRequest request){
		if(request.getHeader(CSP_HEADER_NAME) == null) {
			return ((SecurityRequestWrapper)request.getAttribute(SECURITY_REQ_WRAPPER)).getCSPNonce();
		}
		String cspnonce = request.getHeader(CSP_HEADER_NAME);
		if(!(cspnonce.length() == 24 && BASE64PATTERN.matcher(cspnonce).matches())) { 
			return ((SecurityRequestWrapper)request.getAttribute(SECURITY_REQ_WRAPPER)).getCSPNonce();
		}
		return cspnonce;
	}

	public DataObject getThrottleURLConfigs() throws Exception {
		SDPCacheRepositoryImpl cacheRepo = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		ArrayList<String> tables = new ArrayList<String>() {
            {
                add("ThrottleURLConfig");
				add("ThrottleExceededURLS");
				add("IntegKeysThrottles");
				add("URLPatterns");
            }
        };
		DataObject dObj = (DataObject) cacheRepo.getFromCommonCache("ThrottleURLConfigs",tables, false);
		if(dObj == null){
			SelectQueryImpl sql = new  SelectQueryImpl(Table.getTable("URLPatterns"));
			sql.addSelectColumn(Column.getColumn("URLPatterns", "ID"));
			sql.addSelectColumn(Column.getColumn("URLPatterns", "HTTP_METHOD"));
			sql.addSelectColumn(Column.getColumn("URLPatterns", "OPERATION_VALUE"));
			sql.addSelectColumn(Column.getColumn("URLPatterns", "PATTERN"));
			
			sql.addSelectColumn(Column.getColumn("ThrottleURLConfig", "ID"));
			sql.addSelectColumn(Column.getColumn("ThrottleURLConfig", "APPLIES_TO_ALL_USERS"));
			sql.addSelectColumn(Column.getColumn("ThrottleURLConfig", "URL_PATTERN_ID"));
			sql.addSelectColumn(Column.getColumn("ThrottleURLConfig", "HELPDESKID"));
			sql.addSelectColumn(Column.getColumn("ThrottleURLConfig", "THRESHOLD"));
			sql.addSelectColumn(Column.getColumn("ThrottleURLConfig", "MODIFIED_BY"));
			sql.addSelectColumn(Column.getColumn("ThrottleURLConfig", "MODIFIED_ON"));

			sql.addSelectColumn(Column.getColumn("ThrottleExceededURLS", "ID"));
			sql.addSelectColumn(Column.getColumn("ThrottleExceededURLS", "URL"));
			sql.addSelectColumn(Column.getColumn("ThrottleExceededURLS", "HTTP_METHOD"));
			sql.addSelectColumn(Column.getColumn("ThrottleExceededURLS", "OPERATION_VALUE"));
			sql.addSelectColumn(Column.getColumn("ThrottleExceededURLS", "URL_PATTERN_ID"));

			sql.addSelectColumn(Column.getColumn("IntegKeysThrottles", "ID"));
			sql.addSelectColumn(Column.getColumn("IntegKeysThrottles", "INTEG_KEY_ID"));
			sql.addSelectColumn(Column.getColumn("IntegKeysThrottles", "URL_CONFIG_ID"));
			sql.addSelectColumn(Column.getColumn("IntegKeysThrottles", "HELPDESKID"));
			sql.addJoin(new Join("URLPatterns", "ThrottleURLConfig",new String[] {"ID"} , new String[] { "URL_PATTERN_ID" } , QueryConstants.LEFT_JOIN));
			sql.addJoin(new Join("URLPatterns", "ThrottleExceededURLS",new String[] {"ID"} , new String[] { "URL_PATTERN_ID" } , QueryConstants.LEFT_JOIN));
			sql.addJoin(new Join("ThrottleURLConfig", "IntegKeysThrottles",new String[] {"ID"} , new String[] { "URL_CONFIG_ID" } , QueryConstants.LEFT_JOIN));
			dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
			cacheRepo.addToCommonCache("ThrottleURLConfigs",dObj,tables);
		}
		return dObj;
	}
}
