/*
 * Counts failed logins for each account, either per client IP or per account depending on the
 * IS_ACCOUNT_LOCK_USER_BASED global setting, and moves an account through a captcha stage into a
 * lock held in LockedAccountDetails. checkIfAnyBadLogin reads the account's AaaAccBadLoginStatus
 * rows and lock rows before credentials are judged; abort records a failed attempt and commit
 * clears this host's count after a success, and all three share the account DataObject passed
 * between them. Unknown login names are counted in an LRU cache rather than the database. Captcha
 * answers are kept in a second LRU cache, keyed by user id or login name plus "###" and the client
 * IP when locks are IP based. Lock notifications to configured technicians, last-login times,
 * concurrent-login checks and authentication audit records built from the request attribute
 * login_audit are handled here as well.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.common.util.CommonCacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.authentication.InvalidUserBadLoginDTO;
import com.calvodex.servicedesk.authentication.UserDTO;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginUtil {

    /**
     * Shared instance, created lazily on the first getInstance call and reused afterwards.
     */
    private static LoginUtil instance;
    private static Logger logger = Logger.getLogger(LoginUtil.class.getName());
    /**
     * Names of the LRU common caches; these String constants also serve as the monitors that the
     * cache writers synchronize on.
     */
    private static final String CAPTCHA_TEXT_CACHE = "CAPTCHA_TEXT_CACHE";
    private static final String INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE = "INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE";
    
    public static LoginUtil getInstance() {

        if (instance == null) {

            instance = new LoginUtil();
        }

        return instance;
    }

    /**
     * Runs before credentials are judged and returns the loaded account DataObject. It may set the
     * request attributes account_locked and invalid_captcha and may invalidate the session. Result
     * is null only when the account lookup itself fails.
     */
    protected DataObject checkIfAnyBadLogin(HttpServletRequest request, CallbackHandler callbackHandler, String loginName, String service) throws LoginException {

        DataObject accountDO = null;

        try {
            // OTP login is honoured only when the feature is on; the OTPLogin parameter merely
            // needs to be present.
            boolean otpbasedLogin = false;
            if(ServiceDeskUtil.isOTPLoginEnabled()){
                otpbasedLogin = (request.getParameter("OTPLogin") != null)? true : false;
            }
			String domainName = request.getParameter("DOMAIN_NAME");
            // For OTP logins the domain comes from the submitted user name rather than from the
            // DOMAIN_NAME parameter.
            if(otpbasedLogin){
                domainName = MSPFactory.getMSPDeskUtil().getDomainNameforLogin(request.getParameter("j_username"));
            }
            accountDO = AuthDBUtil.getAccountDO(loginName, service, domainName);
            
            // An account with no bad-login rows skips every check below, so a clean account goes
            // straight through.
            if (accountDO.containsTable("AaaAccBadLoginStatus") && accountDO.containsTable("AaaAccAdminProfile")) {

                //Get the host address
                String hostName = SecurityUtil.getClientIP(request);
                // When no client IP is found, a fixed host string is used so HOST and IPADDRESS
                // lookups still use one consistent key.
                hostName = (hostName == null) ? "unknwon" : hostName;
                
                Boolean isAccountLockUserBased = isAccountLockUserBased();
                Long accountId = (Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
                boolean isCaptchaEnabled = isCaptchaAuthEnabled(request, accountDO);
                // This two-argument form only reads the stored IS_ACCOUNT_LOCKED flag and ignores
                // whether the unlock interval has passed.
                boolean isAccountLocked = isUserAccountLocked(accountId, hostName);
                
                int numof_badlogin = 0;
                //Get the allowed bad login from AaaAccAdminProfile
                Row adminProfileRow = accountDO.getRow("AaaAccAdminProfile");
                // Every threshold test below also requires allowed_badlogin > 0, so zero or
                // negative limits never trigger captcha or a lock here.
                int allowed_badlogin = ((Integer) adminProfileRow.get("ALLOWED_BADLOGIN")).intValue();

                Row badLoginRow;
                if (isAccountLockUserBased) {
                	// In user-based mode the count is the sum over every host's row, e.g. rows of
                	// 2 and 2 give 4.
                	numof_badlogin = getTotalBadLoginCount(accountId, accountDO);
                }
                // Once a user-based account is already in captcha or lock state, the most recent
                // row by UPDATEDTIME is used, whatever host it belongs to.
                if(isAccountLockUserBased && (isCaptchaEnabled || isAccountLocked)) {
                	accountDO.sortRows("AaaAccBadLoginStatus", new SortColumn[]{new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false)});
                	badLoginRow = accountDO.getFirstRow("AaaAccBadLoginStatus");
                }
                else {
                	 // Otherwise only this host's row counts. In user-based mode a missing row is
                	 // created in memory (count 1, time now) once the total reaches allowed-1,
                	 // e.g. allowed 5 and 4 failures from other hosts, so the captcha logic below
                	 // still runs for this new host.
                	 badLoginRow = accountDO.getRow("AaaAccBadLoginStatus", new Criteria(Column.getColumn("AaaAccBadLoginStatus", "HOST"), hostName, QueryConstants.EQUAL));
                	 if(isAccountLockUserBased && badLoginRow == null && (numof_badlogin >= allowed_badlogin-1)) {
                		 badLoginRow = getNewBadLoginRow(accountId, hostName);
                	 }
                }
                if (badLoginRow != null) {

                	//If the lock is IP based, get the number of bad login from this host's AaaAccBadLoginStatus row
                	if(!isAccountLockUserBased) {
                		// IP-based mode takes the count from this host's row only.
                		numof_badlogin = ((Integer) badLoginRow.get("NUMOF_BADLOGIN")).intValue();
                	}
                	
                	
                	// The count is clamped to the limit once it is reached, e.g. allowed 5 and 7
                	// stored failures become 5, which keeps the equality tests below working.
                	if ((allowed_badlogin > 0 && numof_badlogin >= allowed_badlogin) || isAccountLocked) {

                		numof_badlogin = allowed_badlogin;
                		
                        if (!isAccountLocked) {
                        	
                        	//Lock the account in LockedAccountDetails
                        	isAccountLocked = addAccountLockIfNotExists(accountId, accountDO, badLoginRow, request);
                        }

                    }
                    
                    // UPDATE_INTERVAL is in minutes and is turned into milliseconds wherever it is
                    // used below.
                    int updateInterval = ((Integer) accountDO.getFirstValue("AaaPasswordProfile", "UPDATE_INTERVAL")).intValue();

                    // The three-argument check only counts a lock whose bad-login row was updated
                    // within the interval, so an expired lock falls into the captcha branch.
                    if (!isUserAccountLocked(accountId, hostName, updateInterval)) {
                        
                        // The captcha stage covers the last allowed failure and the limit itself,
                        // e.g. allowed 5 means counts 4 and 5.
                        if (allowed_badlogin > 0 && ((numof_badlogin == allowed_badlogin-1) || (numof_badlogin == allowed_badlogin))) {

                            // A correct captcha answer, looked up under the user's USER_ID, turns
                            // captcha off again; the cached text is consumed by the check.
                            if (validateUserCaptchaText(request, accountDO.getFirstRow("AaaUser").getLong("USER_ID").toString())) {
                                disableCaptchaAuthentication(request, accountId);
                            } else {
                            	// Example: UPDATEDTIME T and interval 30 give an end of T +
                            	// 1,800,000 ms. Captcha stays on, or is switched on, while that
                            	// window is open or when neither captcha nor a lock is active yet.
                            	long statusUpdatedTime = ((Long) badLoginRow.get("UPDATEDTIME")).longValue();
								Long intervalEndTime = (statusUpdatedTime + (updateInterval * 60 * 1000));
                                if ((!isCaptchaEnabled && !isAccountLocked) || (intervalEndTime >= System.currentTimeMillis())) {
                                	if(!isCaptchaEnabled) {
                                		enableCaptchaAuthentication(request, accountId);
                                	}
                                    // A submitted but wrong captcha is reported to the page; a
                                    // first display without an answer is not.
                                    if (request.getParameter("captcha_text") != null) {
                                        request.setAttribute("invalid_captcha", "true");
                                    }
                                }
                                else {
                                	// The window has closed, so this host's count (or every
                                	// host's, when user-based and locked) is reset, lock rows and
                                	// their notifications are removed, and any lock flag from
                                	// earlier in this request is dropped.
                                	removeBadLoginStatusIfPresent(accountDO, hostName, isAccountLocked);
                                	request.removeAttribute("account_locked");
                                }
                            }
                        } else if (numof_badlogin == allowed_badlogin) {
                        	logger.info("Number of Bad Login is equal to Allowed Bad Login");
                        }
                    } else {
                    	// A current lock is lifted once the interval since the chosen row's
                    	// UPDATEDTIME has passed. Until then the session is invalidated and the
                    	// request is flagged as locked.
                    	long statusUpdatedTime = ((Long) badLoginRow.get("UPDATEDTIME")).longValue();
                    	
						if((statusUpdatedTime + (updateInterval * 60 * 1000)) < System.currentTimeMillis()) {
                    		unlockAccount(request, accountId, (Long) accountDO.getFirstRow("AaaUser").get("USER_ID"));
                    	}
                    	else {
                            request.getSession().invalidate();
                    		request.setAttribute("account_locked", "true");
                    	}
                    }
                }
            }
        } catch (DataAccessException dae) {
            // A failed account lookup is reported through the callback with a generic message; if
            // the callback itself fails, that LoginException leaves this method.
            sendOutput(TextOutputCallback.ERROR, "Invalid Login Name or Password. Access denied !", callbackHandler);
            String message = formatLogMsg("Exception occurred while fetching account details for user : {0} to access service : {1} ", new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), service});
            logger.info(message);
            logger.log(Level.SEVERE, "DataAccessException trace - ", dae);
        } catch (Exception e) {
        		// Any other failure is only logged, so the caller still receives the DataObject,
        		// which may be partly processed.
        		logger.log(Level.SEVERE, "Exception occurred while checking if any bad login", e);
        }

        return accountDO;
    }

    /**
     * Public form: a null IP skips the IP filter, and -1 makes the interval come from
     * getUnlockIntervalTime. Errors count as not locked.
     */
    public boolean isUserAccountLocked(Long accountId) {

        try {
        	
            return isUserAccountLocked(accountId, null, -1);
        } 
        catch (Exception e) {
        	logger.log(Level.SEVERE, "Exception occurred while checking is user account is locked", e);
			return false;
        }
    }
    
    /**
     * Reports a lock only when a LockedAccountDetails row is flagged locked, its IPADDRESS equals
     * a HOST in the account's bad-login rows, and that row's UPDATEDTIME is within the last
     * updateInterval minutes. Example: interval 30 at time N sets the cutoff to N - 1,800,000.
     */
    private boolean isUserAccountLocked(Long accountId, String ipaddress, int updateInterval) {

        try {

        		if(updateInterval < 0) {
                    updateInterval = getUnlockIntervalTime();
        		}
                
        		// An interval of 0 puts the cutoff at the current time, so practically no lock
        		// survives the check.
        		Long intervalTime = System.currentTimeMillis() - (updateInterval * 60 * 1000);

            SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
    
            query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));
            // The inner join to AaaAccBadLoginStatus means a lock row for an account with no
            // bad-login rows never matches.
            Join account = new Join("LockedAccountDetails", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, QueryConstants.LEFT_JOIN);
            Join badlogin = new Join("AaaAccount", "AaaAccBadLoginStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, QueryConstants.INNER_JOIN);
            query.addJoin(account);
            query.addJoin(badlogin);
        		
        		Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), Column.getColumn("AaaAccBadLoginStatus", "HOST"), QueryConstants.EQUAL);
        		cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), intervalTime, QueryConstants.GREATER_THAN);
        		cri = cri.and(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        		// The caller's IP narrows the match only in IP-based mode; in user-based mode a
        		// lock from any host counts.
        		if(!isAccountLockUserBased() && ipaddress != null) {
        			cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), ipaddress, QueryConstants.EQUAL);
        		}
			
			query.setCriteria(cri);
			DataObject dObject = DataAccessUtil.getInstance().get(query);
                return dObject.containsTable("LockedAccountDetails");

        } 
        catch (Exception e) {
        	logger.log(Level.SEVERE, "Exception occurred while checking is user account is locked", e);
                return false;
            }
    }
    
    /**
     * No time window here. In IP-based mode the current IP's row decides, and that row may exist
     * only for captcha with the flag false. In user-based mode any locked row counts. A null flag
     * fails unboxing and is caught, giving false.
     */
    private boolean isUserAccountLocked(Long accountId, String ipaddress) {

        try {
          Criteria cri =  new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
          if(!isAccountLockUserBased()) {
        	  cri = cri.and(new Criteria(Column.getColumn("LockedAccountDetails", "IPADDRESS"), ipaddress, QueryConstants.EQUAL));
          }
          else {
        	  cri = cri.and(new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL));
          }
            DataObject dObject = DataAccessUtil.getInstance().get("LockedAccountDetails", cri);
            if(!dObject.containsTable("LockedAccountDetails")) {
            	return false;
            }
            else {
            	return (Boolean) dObject.getFirstRow("LockedAccountDetails").get("IS_ACCOUNT_LOCKED");
            }

        } 
        catch (Exception e) {
        	logger.log(Level.SEVERE, "Exception occurred while checking is user account is locked", e);
                return false;
            }
    }

    /**
     * The interval is cached under ACCOUNT_LOCKED_INTERVAL_TIME with AaaPasswordProfile as its
     * table list. On a miss it is read from the profile row with the fixed id below. If that row
     * is absent, the null value throws on toString and the method returns 0.
     */
    public int getUnlockIntervalTime() {

        try {

        		Object timeInterval = null;
        		List tableNames = new java.util.ArrayList(1);
        		tableNames.add("AaaPasswordProfile");
        		timeInterval = CacheUtil.getFromCache("ACCOUNT_LOCKED_INTERVAL_TIME", tableNames, Boolean.FALSE);
        		if(timeInterval == null) {
        			Criteria cri = new Criteria(new Column("AaaPasswordProfile", "PASSWDPROFILE_ID"), 2L, QueryConstants.EQUAL);
        			DataObject dObject = DataAccessUtil.getInstance().get("AaaPasswordProfile", cri);
        			if(dObject.containsTable("AaaPasswordProfile")) {
        				timeInterval = dObject.getFirstRow("AaaPasswordProfile").get("UPDATE_INTERVAL");
        				CacheUtil.addToCache("ACCOUNT_LOCKED_INTERVAL_TIME", timeInterval, tableNames);
        			}
        		}

                return Integer.valueOf(timeInterval.toString());

		} 
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while getting unlock interval time",e);
			return 0;
        }
    }

    /**
     * Both wrappers share updateAccount, differing only in the flag written.
     */
    private void unlockAccount(HttpServletRequest request, Long accountId, Long userId) {
    		updateAccount(request, accountId, false, userId);
    }
    
    private void lockAccount(HttpServletRequest request, Long accountId, Long userId) {
		updateAccount(request, accountId, true, userId);
    }
    
    /**
     * Sets IS_ACCOUNT_LOCKED on the account's lock rows and writes a Locked or UnLocked user audit
     * entry. Failures are logged and not rethrown.
     */
    private void updateAccount(HttpServletRequest request, Long accountId, Boolean isAccountLocked, Long userId) {
		
		 try {
		    	String hostName =  SecurityUtil.getClientIP(request);
		    	hostName = (hostName == null) ? "unknwon" : hostName;
		    	
				UpdateQuery query = new UpdateQueryImpl("LockedAccountDetails");
				query.setUpdateColumn("IS_ACCOUNT_LOCKED", isAccountLocked);
                Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                // A user-based unlock clears every locked row of the account, whatever its IP.
                // Locking, and IP-based unlocking, touch only the current client's row.
                if(isAccountLockUserBased() && !isAccountLocked) {
                	cri = cri.and(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);
                }
				else {
	            	cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), hostName, QueryConstants.EQUAL);
				}
            query.setCriteria(cri);
            DataAccessUtil.getInstance().update(query);
			
            JSONObject userAudit = new JSONObject();
            userAudit.put("userId", userId);
            userAudit.put("module", "authentication");
            userAudit.put("sub_module", "login");
            if(isAccountLocked) {
                userAudit.put("action", "Locked");
            }
            else {
            	userAudit.put("action", "UnLocked");
            }
        		userAudit.put("isAdminEntity", false);
        		UserAuditUtil.getInstance().addUserAuditLogs(userAudit, request);
            
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while lock/unlocking account",e);
		}
    }
    
    private void disableCaptchaAuthentication(HttpServletRequest request, Long accountId) {
			updateCaptchaAuthentication(request, accountId, false);
    }
    
    private void enableCaptchaAuthentication(HttpServletRequest request, Long accountId) {
			updateCaptchaAuthentication(request, accountId, true);
    }
    
    /**
     * Upserts the captcha flag in LockedAccountDetails. Enabling, or running in IP-based mode,
     * targets the current IP's row, while a user-based disable may match any row of the account. A
     * new row is written without IS_ACCOUNT_LOCKED.
     */
    private void updateCaptchaAuthentication(HttpServletRequest request, Long accountId, Boolean isCaptchaAuthEnabled) {
    	try {
	    	String hostName =  SecurityUtil.getClientIP(request);
	    	hostName = (hostName == null) ? "unknwon" : hostName;
	    	String userAgent = new RememberMeUtil().getUserAgent(request.getHeader("User-Agent"));

	    	SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
	    	query.addSelectColumn(Column.getColumn("LockedAccountDetails", "*"));
	        Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			if(!isAccountLockUserBased() || isCaptchaAuthEnabled) {
				cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), hostName, QueryConstants.EQUAL);
            }
			query.setCriteria(cri);
			
	        DataObject dObj = DataAccessUtil.getInstance().get(query);
        	if(dObj.containsTable("LockedAccountDetails")) {
        		// Only the first matching row is changed, and its IPADDRESS and USERAGENT are
        		// overwritten with the current client's values.
        		Row rowObj = dObj.getRow("LockedAccountDetails");
        		rowObj.set("ACCOUNT_ID",accountId);
        		rowObj.set("IPADDRESS", hostName);
    				rowObj.set("USERAGENT", userAgent);
    				rowObj.set("IS_CAPTCHA_AUTH_ENABLED", isCaptchaAuthEnabled);
        		dObj.updateRow(rowObj);
        	}
        	else {
            		Row rowObj = new Row("LockedAccountDetails");
            		rowObj.set("ACCOUNT_ID",accountId);
            		rowObj.set("IPADDRESS", hostName);
            		rowObj.set("USERAGENT", userAgent);
        			rowObj.set("IS_CAPTCHA_AUTH_ENABLED", isCaptchaAuthEnabled);
        			dObj.addRow(rowObj);
        	}
            DataAccessUtil.getInstance().update(dObj);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while enabling /disabling captcha authentication",e);
		}
    }
    
    /**
     * The account id is read from the first bad-login row, so an account with no failures never
     * has captcha on. Errors also return false.
     */
    public boolean isCaptchaAuthEnabled(HttpServletRequest request, DataObject accountDO) {

		try {
			if(!accountDO.containsTable("AaaAccBadLoginStatus")) {
				return false;
			}
			Long accountId = (Long) accountDO.getFirstRow("AaaAccBadLoginStatus").get("ACCOUNT_ID");
			String hostName =  SecurityUtil.getClientIP(request);
	        hostName = (hostName == null) ? "unknwon" : hostName;

			SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
	        query.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
	        Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            // In user-based mode a captcha row from any host applies; in IP-based mode only the
            // current IP's row does.
            if(!isAccountLockUserBased()) {
            	cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), hostName, QueryConstants.EQUAL);
            }
	        cri = cri.and(Column.getColumn("LockedAccountDetails", "IS_CAPTCHA_AUTH_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
	        query.setCriteria(cri);
	        
			DataObject dObj = DataAccessUtil.getInstance().get(query);
	        if(dObj.containsTable("LockedAccountDetails")) {
	        	return true;
	        }
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while checking whether captcha authentication is enabled",e);
		}
    	return false;
    }
    
    /**
     * Sends one text message through the JAAS callback handler and wraps any handler failure in a
     * LoginException.
     */
    protected void sendOutput(int type, String message, CallbackHandler handler) throws LoginException {

        TextOutputCallback toc = new TextOutputCallback(type, message);
        Callback[] c = {toc};

        try {

            handler.handle(c);
        } catch (Exception e) {

            LoginException le = new LoginException("Could sent login result via callbacks");
            le.initCause(new Throwable(e));
            throw le;
        }

    }

    /**
     * Handles a failed attempt. It records the audit, bumps counts through updateBadLoginCount or
     * the invalid-user cache, and prepares a captcha image when needed. It returns true only when
     * captcha was already on before this attempt, or when a multi-factor step beyond the first is
     * in progress.
     */
    public boolean abort(HttpServletRequest request, DataObject accountDO, String loginName, String service) throws LoginException {
        
        logger.log(Level.FINE, "#####LoginUtil abort calling : loginName {0}",SecurityUtil.getInstance().getMaskedContent(loginName));
		
		HttpSession session;

		// getSession() creates a session if none exists; an unauthenticated session gets the login
		// audit record written now, while an authenticated one only keeps the authentication mode.
		String sdLoginStatus = (String)request.getSession().getAttribute("SDLoginStatus");
        if(!"Authenticated".equalsIgnoreCase(sdLoginStatus)) {
        	addUserAuditRecord(request);
        }
		else {
            // Update mode of authentication in request session
            request.getSession().setAttribute("mode_of_authentication", getUserAuditKeys(request).get("mode_of_authentication"));
		}
        
		// A concurrent-login rejection or an over-long name ends processing at once, with no
		// counts changed.
		if (request.getAttribute("error_message_for_concurrent_login") != null || request.getAttribute("login_name_max_length_exceed") != null) {
			return false;
		} 
		else {
			session = request.getSession();
			TreeMap<Long, JSONObject> multiFactorAuth =  (TreeMap<Long,JSONObject>) session.getAttribute("MULTI_FACTOR_AUTH");
        	if(multiFactorAuth != null) {
        		Long currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
        		// When the multi-factor map reports a current factor above 1, the attempt is
        		// recorded as a successful login time and no failure is counted.
        		if(currentAuthFactor > 1) {
        			updateLoginDateForUser(request, accountDO, true);
        			return true;
        		}
        	}
            try {
				// A DataObject without AaaAccount means an unknown login name; that name is
				// tracked in the LRU cache, and any error here stops the login with a
				// LoginException.
				if (!accountDO.containsTable("AaaAccount")) {
					updateBadLoginCountForInvalidUser(request, loginName);
				}
            } catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while updating badlogin count of invalid user", e);
                LoginException le = new LoginException("Could not update the bad login count for the invalid user ::: loginname : "+loginName);
                le.initCause(e);
                throw le;
            }
            
            boolean result = false;
            if (!accountDO.isEmpty()) {

                String hostName = SecurityUtil.getClientIP(request);
                hostName = (hostName == null) ? "unknwon" : hostName;

                boolean isCaptchaAuthEnabled = isCaptchaAuthEnabled(request, accountDO);

                // With captcha already on, the failure is neither audited nor counted here; only a
                // fresh captcha is produced below.
                if (!isCaptchaAuthEnabled) {

                    try {
                        Properties prop = new Properties();
                        prop.put("request", request);
                        // A null service is audited as "System".
                        service = (service == null) ? "System" : service;
                        DataObject auditRecord = AuthUtil.constructAuditRecordDO(loginName, service, hostName, "FAILED", "LOGIN", prop);
                        AuthUtil.createAuditRecord(auditRecord, null);
                        Row accProfileRow = accountDO.getFirstRow("AaaAccAdminProfile");
                        int allBadLogin = ((Integer) accProfileRow.get("ALLOWED_BADLOGIN")).intValue();

                        // A limit of -1 skips counting: the status row is stamped with
                        // NUMOF_BADLOGIN -1 and the current time instead.
                        if (allBadLogin != -1) {
                           updateBadLoginCount(accountDO, hostName, request);
                        } else {

                            Long accountID = accountDO.getRow("AaaAccount").getLong("ACCOUNT_ID");
                            Row rowObj = null;
                            Criteria cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
                            // The host filter applies only in IP-based mode and only while this
                            // host is not locked; otherwise every host's row of the account is
                            // loaded.
                            if(!isAccountLockUserBased() && !isUserAccountLocked(accountID,hostName)) {
                                cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "HOST"), hostName, QueryConstants.EQUAL);
                            }
                            DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get("AaaAccBadLoginStatus", cri);

                            if (dObject.containsTable("AaaAccBadLoginStatus")) {
                            	rowObj = dObject.getFirstRow("AaaAccBadLoginStatus");
                            	// For a locked user-based account, the most recent row is marked
                            	// rather than an arbitrary first one.
                            	if(isAccountLockUserBased() && isUserAccountLocked(accountID, hostName)) {
                                	dObject.sortRows("AaaAccBadLoginStatus", new SortColumn[]{new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false)});
                                	rowObj = dObject.getFirstRow("AaaAccBadLoginStatus");
                            	}
                                rowObj.set("NUMOF_BADLOGIN", new Integer(-1));
                                rowObj.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                                dObject.updateRow(rowObj);
                            } else {
                                // A new row starts at 1, so the -1 marker is set afterwards.
                                rowObj = getNewBadLoginRow(accountID, hostName);
                                rowObj.set("NUMOF_BADLOGIN", new Integer(-1));
                                dObject.addRow(rowObj);
                            }
                            // The row is also added to accountDO, so the failed-login time lookup
                            // in updateLoginDateForUser can read its UPDATEDTIME.
                            accountDO.addRow(rowObj);
                            ResourcesUtil.getInstance().getPersistenceLite().update(dObject);
                        }
                    } catch (Exception e) {
                        LoginException le = new LoginException("Could not create audit record");
                        le.initCause(e);
                        throw le;
                    }
                } else {
                    result = true;
                }

                logger.log(Level.INFO, "#####LoginUtil abort calling : result {0}", result);
                
                try {
                    // Re-checked because updateBadLoginCount may have just enabled captcha for
                    // this attempt.
                    if (isCaptchaAuthEnabled(request, accountDO)) {
                        java.security.SecureRandom random = new java.security.SecureRandom();
                        // Eight zero-padded hex digits trimmed to six, e.g. 0x0000abcd gives
                        // "0000abcd" and then "0000ab". The text is cached under the user's
                        // USER_ID.
                        String captchaText = String.format("%08x", random.nextInt());
                        captchaText = captchaText.substring(0, 6);
                        String captchaImage = new CaptchaGenerator().getCaptchaImage(captchaText);
                        if (captchaImage != null) {
                                request.setAttribute("captcha_image", captchaImage);
                            addCaptchaTextInCache(request, captchaText, accountDO.getFirstRow("AaaUser").getLong("USER_ID").toString());
                        }
                        else {
                            // Without an image no captcha text is cached, so the next answer
                            // cannot validate.
                            logger.log(Level.INFO, "#####captcha text : {0}, #####captcha image : {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(captchaText), captchaImage});
                    }
                    }
                    else {
	                    logger.log(Level.INFO, "#####Enable captcha authentication : {0}", isCaptchaAuthEnabled);
                    }
                } catch (Exception re) {
                    // Any captcha or cache failure aborts the login with a LoginException carrying
                    // the original message.
                    String message = formatLogMsg("RemoteException occurred {0}", new Object[]{re.getMessage()});
                    throw new LoginException(message);
                }
    
                // Records the failed-login time from the bad-login row, when last-login
                // notification is enabled.
                updateLoginDateForUser(request, accountDO, false);
            }
        
        return result;
        
        }
    }

    /**
     * Adds one failure to the right bad-login row and moves the account into captcha at allowed-2
     * or a lock at allowed-1. Example with allowed 5: a total of 3 turns captcha on, a total of 4
     * locks. Exceptions are logged only.
     */
    private void updateBadLoginCount(DataObject accountDO, String hostName, HttpServletRequest request) throws Exception {

        try {

            int attemptsMade = -1;
            Row accBadLoginStatusRow;

            int allowedBadLogin = ((Integer) accountDO.getFirstRow("AaaAccAdminProfile").get("ALLOWED_BADLOGIN")).intValue();
            Long accountId = (Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
            Long userId = (Long) accountDO.getFirstRow("AaaUser").get("USER_ID");
            
            Boolean isUserAccountLocked = isUserAccountLocked(accountId, hostName);
            
            boolean isAccountLockUserBased = isAccountLockUserBased();
            // For a locked user-based account, the latest row by UPDATEDTIME is updated rather
            // than this host's row.
            if(isAccountLockUserBased && isUserAccountLocked) {
            	accountDO.sortRows("AaaAccBadLoginStatus", new SortColumn[]{new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false)});
            	accBadLoginStatusRow = accountDO.getFirstRow("AaaAccBadLoginStatus");
            }
			else {
            	accBadLoginStatusRow = accountDO.getRow("AaaAccBadLoginStatus", new Criteria(Column.getColumn("AaaAccBadLoginStatus", "HOST"), hostName, QueryConstants.EQUAL));
			}
            
            int updateInterval = ((Integer) accountDO.getFirstValue("AaaPasswordProfile","UPDATE_INTERVAL")).intValue();
            
            int totalBadLoginCount = -1;
            // The user-based total is the sum across hosts, clamped to the limit, e.g. rows 3 and
            // 4 with allowed 5 give 5.
            if(isAccountLockUserBased) {
            	  totalBadLoginCount = getTotalBadLoginCount(accountId, accountDO);
            	  if(totalBadLoginCount >= allowedBadLogin) {
            		  totalBadLoginCount = allowedBadLogin;
            	  }
            }
            
            // First failure from this host: the new row (count 1) is saved. In user-based mode the
            // existing total decides whether this failure locks the account or turns captcha on.
            if (accBadLoginStatusRow == null) {

                accBadLoginStatusRow = getNewBadLoginRow(accountId, hostName);
                accountDO.addRow(accBadLoginStatusRow);

            	if(isAccountLockUserBased) {
            		if (totalBadLoginCount == (allowedBadLogin-1)) {
                    	lockAccount(request, accountId, userId);
                		request.setAttribute("account_locked", "true");
                		sendNotificationForAccountLocked(request, accountId, accountDO);
                    }
            		else if(totalBadLoginCount == (allowedBadLogin-2)) {
            			enableCaptchaAuthentication(request, accountId);
            		}
            	}
            	accountDO = ResourcesUtil.getInstance().getPersistenceLite().update(accountDO);
            } 
            else if(!isUserAccountLocked(accountId, hostName, updateInterval)) {
            	attemptsMade = ((Integer) accBadLoginStatusRow.get("NUMOF_BADLOGIN")).intValue();
            	// A -1 marker left by an unlimited profile restarts at 0 once a limit exists.
            	if(allowedBadLogin > 0 && attemptsMade == -1) {
            		attemptsMade = 0;
            	}
            	// IP-based mode uses this row's own count, clamped to the limit.
            	if(!isAccountLockUserBased) {
                    if(attemptsMade >= allowedBadLogin) {
                    	attemptsMade = allowedBadLogin;
                    }
            		totalBadLoginCount = attemptsMade;
            	}
            	// For a user-based account flagged locked but whose row is below the limit, that
            	// row's count drives the decision instead of the total.
            	if(attemptsMade < allowedBadLogin && isUserAccountLocked) {
            		totalBadLoginCount = attemptsMade;
            	}
            	// This failure reaches the limit: the row is saved at attemptsMade+1, e.g. 4
            	// becomes 5 with allowed 5, and then the account is locked.
            	if (totalBadLoginCount == (allowedBadLogin-1)) {
                	accBadLoginStatusRow.set("NUMOF_BADLOGIN", new Integer(attemptsMade + 1));
                    accBadLoginStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                    accountDO.updateRow(accBadLoginStatusRow);
                    accountDO = ResourcesUtil.getInstance().getPersistenceLite().update(accountDO);
                	lockAccount(request, accountId, userId);
            		request.setAttribute("account_locked", "true");
            		isUserAccountLocked = true;
                }
            	else {
                	if(!isUserAccountLocked(accountId, hostName, updateInterval)) {
                		// Below the limit the count is incremented, with captcha switched on at
                		// allowed-2. At the limit the account is locked without incrementing.
                		if (totalBadLoginCount != allowedBadLogin) {
                        	if(totalBadLoginCount == (allowedBadLogin-2)) {
                        		enableCaptchaAuthentication(request, accountId);
                        	}
                    		accBadLoginStatusRow.set("NUMOF_BADLOGIN", new Integer(attemptsMade + 1));
                    	}
                    	else {
                        	lockAccount(request, accountId, userId);
                    		request.setAttribute("account_locked", "true");
                    		isUserAccountLocked = true;
                    	}
                	}
                	updateTimeInBadLogin(accountDO,accBadLoginStatusRow,isUserAccountLocked,allowedBadLogin,hostName);
            	}
            	// Notification goes out whenever the request carries the string "true" as the lock
            	// flag, including a flag set earlier in this request.
            	if("true".equals(request.getAttribute("account_locked"))) {
            		sendNotificationForAccountLocked(request, accountId, accountDO);
            	}
            }
            else {
            	// The host is still locked within the interval, so only the timestamps move and
            	// the count stays unchanged.
            	updateTimeInBadLogin(accountDO,accBadLoginStatusRow,isUserAccountLocked,allowedBadLogin,hostName);
            }

        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "DataAccessException occurred when processing to update badlogin count :", dae);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred when processing to update badlogin count :", e);
        }
    }
    
    /**
     * Resets failure counts and removes lock rows plus their technician notifications. With
     * user-based locks and canUnlockAccont true this covers every host of the account; otherwise
     * only the given IP's row and lock.
     */
    private void removeBadLoginStatusIfPresent(DataObject accountDO, String ipaddress, Boolean canUnlockAccont) {

        try {

            if (accountDO.containsTable("AaaAccBadLoginStatus")) {

                Row badLoginRow;
                Boolean isUserBasedLock = isAccountLockUserBased();
                if(isUserBasedLock && canUnlockAccont) {
                	accountDO.sortRows("AaaAccBadLoginStatus", new SortColumn[]{new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false)});
                	badLoginRow = accountDO.getFirstRow("AaaAccBadLoginStatus");
                }
				else {
                	badLoginRow = accountDO.getRow("AaaAccBadLoginStatus", new Criteria(Column.getColumn("AaaAccBadLoginStatus", "HOST"), ipaddress, QueryConstants.EQUAL));
				}
                if(badLoginRow != null) {
                	
                	Long accountId = (Long) badLoginRow.get("ACCOUNT_ID"); 
                	if(isUserBasedLock && canUnlockAccont) {
                		// Every row of the account is reset to 0, not just the latest one.
                		Iterator<?> it = accountDO.getRows("AaaAccBadLoginStatus");
                    	while(it.hasNext()) {
                    		badLoginRow = (Row)it.next();
                    		badLoginRow.set("NUMOF_BADLOGIN", Integer.valueOf(0));
                    		accountDO.updateRow(badLoginRow);
                    	}
                    	// With a null IP in user-based mode, getAccountLockIds returns the locked
                    	// rows; it returns null when none exist, and then no notifications are
                    	// deleted.
                    	ArrayList<Long> accIds = getAccountLockIds(accountId, null);
                    	if(accIds != null) {
                    		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), accIds.toArray(), QueryConstants.IN));
                    	}
                	}
                	else {
                		badLoginRow.set("NUMOF_BADLOGIN", Integer.valueOf(0));
                		accountDO.updateRow(badLoginRow);
                    	DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), getAccountLockId(accountId, ipaddress), QueryConstants.EQUAL));
                	}
                    // The zeroed counts are saved before the lock rows are deleted.
                    ResourcesUtil.getInstance().getPersistenceLite().update(accountDO);
                    
                	Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                	if(!isUserBasedLock || !canUnlockAccont) {
                		cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), ipaddress, QueryConstants.EQUAL);
                	}
    			    DataAccessUtil.getInstance().delete(cri);

                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred when trying to remove table AaaAccBadLoginStatus from DO", e);
        }
    }

    /**
     * Completes a successful login: clears this host's failure count only (user-wide reset is not
     * requested), records the success time, marks the audit with status 200, and drops the login
     * CSRF token so it cannot be reused. Any failure becomes a RuntimeException.
     */
    public boolean commit(DataObject accountDO, HttpServletRequest request, Subject subject) throws LoginException {

        try {

            String hostName = SecurityUtil.getClientIP(request);

            // Unlike elsewhere, a missing client IP falls back to the local host name, so the
            // count reset targets that HOST value.
            if (hostName == null) {
                hostName = AuthUtil.getLocalHostName();
            }

            removeBadLoginStatusIfPresent(accountDO, hostName, false);
            updateLoginDateForUser(request, accountDO, true);

            addUserAuditKeys(request, "status_code", "200");
            // Mobile app logins are not written to the authentication audit here.
            if(!AuthenticationUtil.isRequestFromMobileApp(request)) {
                addUserAuditRecord(request);
            }
			request.getSession(false).removeAttribute("sdplogincsrfparam");
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Unable to Commit : SDRelationalLoginModule", e);
        }

    }

    /**
     * Tells configured technicians that an account is locked: an in-app notification per
     * technician when the technician-space setting is on, and one mail to all collected addresses
     * when the email setting is on. A failed mail is logged without stopping the in-app part.
     */
    private void sendNotificationForAccountLocked(HttpServletRequest request,Long accountId, DataObject accountDO)throws Exception {
        try {
            if (accountDO.containsTable("AaaUser")) {

            		SDResourceBundle bnd = new SDResourceBundle(request);
                boolean isEmailNotify = false;
            		boolean isTechSpaceNotify = false;
    				Long userId = (Long)accountDO.getFirstRow("AaaUser").get("USER_ID");
    				
    				String hostName =  SecurityUtil.getClientIP(request);
    				hostName = (hostName == null) ? "unknwon" : hostName;
    				
    				// A non-null host always filters by IPADDRESS, even in user-based mode, so the
    				// lock id is the one for this client's row.
    				Long lockId = getAccountLockId(accountId, hostName);
    				

    				String userName = (String)accountDO.getFirstRow("AaaUser").get("FIRST_NAME");
    				
    				String emailNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("EMAIL_NOTIFICATION","SECURITY_SETTINGS");
    				if (emailNotify != null) {
    					isEmailNotify = Boolean.valueOf(emailNotify).booleanValue();
    				}
    				
    				String techSpaceNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("TECHNICIAN_SPACE_NOTIFICATION","SECURITY_SETTINGS");
    				if (techSpaceNotify != null){
    					isTechSpaceNotify = Boolean.valueOf(techSpaceNotify).booleanValue();
    				}

    				JSONArray notifyTechnicians = getNotifyTechniciansDetails();
    				Map<Long, Long> techNotifyList = null;
        			Long techId = null;
        			String emailId = null;
        			String emailIds = null;
    				if(notifyTechnicians.length() > 0) {

    					JSONObject technician = null;
        				for(int i = 0 ; i < notifyTechnicians.length() ; i++) {
        					
        					technician = notifyTechnicians.getJSONObject(i);
        					techId = technician.getLong("id");
        					emailId = technician.getString("email_id");
        					if(isTechSpaceNotify) {
        						if(techNotifyList == null) {
        							// Keyed by technician id, so a technician listed twice gets
        							// one notification.
        							techNotifyList = new HashMap<>();
        						}
        						techNotifyList.put(techId, lockId);
        					}
        					if(isEmailNotify) {
        						// Empty addresses and the resource text used for "no email" are
        						// skipped; addresses are joined with commas, e.g. "a@x,b@y".
        						if(emailId != null && !"".equals(emailId) && !emailId.equals(bnd.getString("sdp.common.no.email"))) {
        							if(emailIds == null) {
        								emailIds = emailId;
        							}
        							else {
        								emailIds = emailIds+","+emailId;
        							}
        						}
        					}
        				}

        				if(techNotifyList != null && techNotifyList.size() > 0) {
        					updateTechnicianNotification(techNotifyList);
        				}
        				
    					if(emailIds != null) {
    						try {
    			                // The user name and host are HTML-encoded only for the description
    			                // body; the subject uses the raw first name.
    			                String subject = bnd.getString("spd.admin.account.locked.mail.notification.subject", new Object[]{userName});
                                String url = constructUrl(userId, lockId);
                                String description = bnd.getString("spd.admin.account.locked.mail.notification.description", new Object[] {XSSEncoder.getInstance().encodeHTML(userName), XSSEncoder.getInstance().encodeHTML(hostName), url});   
                                String messageId = NotificationFactory.getInstance().sendMailNotification(emailIds, subject, description, null, "text/html; charset=utf-8");
                                // The notification table is filled only when the mail layer
                                // returns a message id.
                                if(messageId != null) {
                                    NotificationFactory.getInstance().populateNotificationTable(null, userId, subject, description, null, messageId);
                                }
    						}
    						catch (Exception e) {
    							logger.log(Level.SEVERE, "Exception occurred while sendNotificationForAccountLocked", e);
    						}
    					}
    				}
            }

        } catch (Exception e) {
        		logger.log(Level.SEVERE, "Exception occurred while sendNotificationForAccountLocked", e);
        }
    }
    
    /**
     * Builds scheme + "://" + web URL + the locked-user page, with "?lockid=<id>" when a lock id
     * is known. On error it returns an empty string.
     */
    private String constructUrl(Long userId, Long lockId)throws Exception
    {
    	String URL = "";
    	try{
        	URL = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl().concat("/jsp/lockeduserdetails.jsp");
        	if(lockId != null){
        		URL = URL.concat("?lockid=").concat(lockId.toString());
        	}
    		
    	}
    	catch(Exception e){
    		logger.log(Level.SEVERE, "Exception occurred while constructing url",e);
    	}  	
        return URL;
    }
    
    /**
     * Writes, per technician, a security DynamicNotifications row that points at the lock id, plus
     * a UserNotifications row addressed to that technician. All rows are added in one call, then
     * the user notification cache is refreshed from the same DataObject.
     */
    private void updateTechnicianNotification(Map<Long, Long> techNotifyList) {
    	try {
        	DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
    		Row dynamicNotificationRow = null;
        	Row userNotificationRow = null;

        	for(Long techId : techNotifyList.keySet()) {
        		dynamicNotificationRow = new Row("DynamicNotifications");
        		dynamicNotificationRow.set("MODULE", "security");
    			dynamicNotificationRow.set("MODULEID", techNotifyList.get(techId));
    			dynamicNotificationRow.set("NOTIFY_TYPE", "account-locked");
    			dynamicNotificationRow.set("NOTIFY_TIME", Long.valueOf(System.currentTimeMillis()));
        		dynamicNotificationRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
        		dObject.addRow(dynamicNotificationRow);
        		
        		userNotificationRow = new Row("UserNotifications");
        		// The link value is taken from the new DynamicNotifications row before the
        		// DataObject is persisted.
        		userNotificationRow.set("DYNAMICNOTIFICATIONID", dynamicNotificationRow.get("DYNAMICNOTIFICATIONID"));
        		userNotificationRow.set("USERID", techId);
        		dObject.addRow(userNotificationRow);
        	}
        	
        	DataAccessUtil.getInstance().add(dObject);
			NotificationOperationHandler.getInstance().updateUserNotificationsCache(dObject);
    	}
    	catch (Exception e) {
    		logger.log(Level.SEVERE, "Exception occurred while updating technician notification",e);
		}
    }

    /**
     * Returns the first matching lock id, or null when there are none or the lookup failed.
     */
    private Long getAccountLockId(Long accountId, String ipaddress) {
    	ArrayList<Long> lockIds =  getAccountLockIds(accountId, ipaddress);
    	if(lockIds == null) {
    		return null;
    	}
    	return lockIds.get(0);
    }
    
    /**
     * Wraps each argument as "{index:value}" before formatting, e.g. ["bob", "x"] into "{0} on
     * {1}" gives "{0:bob} on {1:x}". The caller's array is overwritten in place.
     */
    public static String formatLogMsg(String logStr, Object[] params) {

        for (int i = 0; i < params.length; i++) {
            params[i] = "{" + i + ":" + params[i] + "}";
        }
        return MessageFormat.format(logStr, params);
    }

	/**
	 * Read on every call. When the setting is missing it is created as "false" and false is
	 * returned; any stored value other than a case-insensitive "true" also yields false.
	 */
	public Boolean isAccountLockUserBased() throws Exception {
		String isUserBasedLock = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ACCOUNT_LOCK_USER_BASED", "SECURITY_SETTINGS");
		if(isUserBasedLock == null) {
			Row row = new Row("GlobalConfig");
			row.set("CATEGORY", "SECURITY_SETTINGS");
			row.set("PARAMETER", "IS_ACCOUNT_LOCK_USER_BASED");
			row.set("PARAMVALUE", "false");
			row.set("DESCRIPTION", "This is to configure whether the account lock should be based on user or ip");
			
			DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
			dobj.addRow(row);
			
			ResourcesUtil.getInstance().add(dobj);
			return false;
		}
		else {
			return Boolean.valueOf(isUserBasedLock);
		}
	}

	/**
	 * User-based mode with a null IP selects the account's locked rows; every other case selects
	 * rows for the given IP. Returns null rather than an empty list when nothing matches or the
	 * query fails.
	 */
	private ArrayList<Long> getAccountLockIds(Long accountId, String ipaddress) {
		ArrayList<Long> lockIds = null;
		try {
			Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
	        if(isAccountLockUserBased() && ipaddress == null) {
	        	cri = cri.and(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);
	        }
	        else {
	        	cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), ipaddress, QueryConstants.EQUAL);
	        }
	        
	        DataObject dObject = DataAccessUtil.getInstance().get("LockedAccountDetails", cri);
	        if(dObject.containsTable("LockedAccountDetails")) {
	        	lockIds = new ArrayList<>();
	        	Iterator<Row> rows = dObject.getRows("LockedAccountDetails");
	        	while(rows.hasNext()) {
	        		Row row = rows.next();
	        		lockIds.add((Long)row.get("LOCK_ID"));
	        	}
	        }
        }
        catch(Exception e) {
        	logger.log(Level.SEVERE, "Exception occurred while getAccountLockIds",e);
        }
        return lockIds;
	}
	
	/**
	 * Stamps the failure time. In user-based locked mode it updates the account's bad-login rows
	 * whose HOST appears among the IPADDRESS values of LockedAccountDetails rows flagged locked,
	 * plus this host. The passed row is excluded there, so its time is left as is. Otherwise only
	 * the passed row is stamped. The save always runs.
	 */
	private void updateTimeInBadLogin(DataObject accountDO, Row accBadLoginStatusRow, Boolean isAccountLocked, int allowedBadLogin, String hostName) throws Exception {
		Long failedTime = new Long(System.currentTimeMillis());
        if(isAccountLockUserBased() && isAccountLocked) {
               SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
               sql.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
               sql.addSelectColumn(Column.getColumn("LockedAccountDetails", "IPADDRESS"));
           	Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);
           	sql.setCriteria(cri);
               DataObject lockedAccountDO = DataAccessUtil.getInstance().get(sql);
               ArrayList<String> lockedHostNames = new ArrayList<>();
           	Iterator<Row> it = lockedAccountDO.getRows("LockedAccountDetails");
           	
           	while(it.hasNext()) {
           		lockedHostNames.add((String)it.next().get("IPADDRESS"));
           	}
           	// The current host is added so its row can match the IN list even when it has no lock
           	// row yet.
           	if(!lockedHostNames.contains(hostName)) {
           		lockedHostNames.add(hostName);
           	}
           	cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "HOST"), lockedHostNames.toArray(), QueryConstants.IN);
        	cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "HOST"), accBadLoginStatusRow.get("HOST"), QueryConstants.NOT_EQUAL);
				
           	it = accountDO.getRows("AaaAccBadLoginStatus", cri);
           	while(it.hasNext()) {
        		Row lockedIpBadLoginRow = it.next();
            lockedIpBadLoginRow.set("UPDATEDTIME", failedTime);
				accountDO.updateRow(lockedIpBadLoginRow);
           	}
        }
        else {
        accBadLoginStatusRow.set("UPDATEDTIME", failedTime);
		accountDO.updateRow(accBadLoginStatusRow);
        }
        accountDO = ResourcesUtil.getInstance().getPersistenceLite().update(accountDO);
	}
	
	/**
	 * Sums NUMOF_BADLOGIN over every row in the DataObject; -1 markers subtract, e.g. rows 2, 3
	 * and -1 give 4.
	 */
	private int getTotalBadLoginCount(Long accountId, DataObject accountDO) throws DataAccessException{
		int count = 0;
		Iterator<Row> it = accountDO.getRows("AaaAccBadLoginStatus");
        while(it.hasNext()) {
        	Row row = it.next();
        	count += (int) row.get("NUMOF_BADLOGIN");
        }
        return count;
	}
	
	/**
	 * Marks the account locked for the host of the given bad-login row: it flags an existing lock
	 * row, or adds one for the current client with its user agent. Matching and captcha-enabled
	 * rows then get captcha turned off. After saving, it flags the request and notifies
	 * technicians. Returns false only if an exception occurs.
	 */
	private Boolean addAccountLockIfNotExists(Long accountId, DataObject accountDO, Row badLoginRow, HttpServletRequest request) {
		try {
	    	String hostName =  SecurityUtil.getClientIP(request);

	        Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
	        DataObject dObj = DataAccessUtil.getInstance().get("LockedAccountDetails", cri);
	        
	        cri = new Criteria(Column.getColumn("LockedAccountDetails", "IPADDRESS"), badLoginRow.get("HOST"), QueryConstants.EQUAL);
	        Row row = dObj.getRow("LockedAccountDetails", cri);
       		if(row == null) {
				row = new Row("LockedAccountDetails");
	            row.set("ACCOUNT_ID",accountId);
	            row.set("IPADDRESS", hostName);
	            row.set("IS_ACCOUNT_LOCKED", Boolean.TRUE);
	            row.set("USERAGENT", new RememberMeUtil().getUserAgent(request.getHeader("User-Agent")));
	            dObj.addRow(row);
       		}
       		else
       		{
       			row.set("IS_ACCOUNT_LOCKED", Boolean.TRUE);
	            dObj.updateRow(row);
       		}
       		
            // The IPADDRESS criterion is widened with OR so every captcha-enabled row of the
            // account is also cleared.
            cri = cri.or(Column.getColumn("LockedAccountDetails", "IS_CAPTCHA_AUTH_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
		    Iterator<Row> it = dObj.getRows("LockedAccountDetails", cri);
		    while(it.hasNext()) {
		    	row = it.next();
			row.set("IS_CAPTCHA_AUTH_ENABLED", Boolean.FALSE);
			    dObj.updateRow(row);
		    }
       		
       		dObj = DataAccessUtil.getInstance().update(dObj);
       		request.setAttribute("account_locked", true);
    		sendNotificationForAccountLocked(request, accountId, accountDO);
       		return true;
       }
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while addAccountLockIfNotExists",e);
       		return false;
		}
	}
	
	/**
	 * Builds an unsaved row counting one failure at the current time; callers add it to a
	 * DataObject and save it.
	 */
	private Row getNewBadLoginRow(Long accountId, String hostName) {
		Row badLoginRow = new Row("AaaAccBadLoginStatus");
		badLoginRow.set("ACCOUNT_ID", accountId);
		badLoginRow.set("HOST", hostName);
		badLoginRow.set("NUMOF_BADLOGIN", new Integer(1));
		badLoginRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
		return badLoginRow;
	}
	
    /**
     * Lists technicians to notify of locks as {id, name, email_id}, using the current user's
     * resource text when no email is known. Technicians without an AaaUser row are left out. The
     * array is empty unless the configuration, user-contact and contact tables all returned rows,
     * and also on error.
     */
    public JSONArray getNotifyTechniciansDetails()throws Exception {

    	JSONArray notifyTechnicians = new JSONArray();
    	try {
    		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("NotifyLockedAccountTo"));
    		sqImpl.addSelectColumn(Column.getColumn("NotifyLockedAccountTo", "TECHNICIANID"));

    		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
    		sqImpl.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));

    		sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
    		sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));

    		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
    		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

    		sqImpl.addJoin(new Join("NotifyLockedAccountTo", "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, QueryConstants.LEFT_JOIN));
    		sqImpl.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, QueryConstants.LEFT_JOIN));
    		sqImpl.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, QueryConstants.LEFT_JOIN));

    		DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
    		if(dObject.containsTable("NotifyLockedAccountTo") && dObject.containsTable("AaaUserContactInfo") && dObject.containsTable("AaaContactInfo")) {
    			JSONObject technician = null;
    			Row rowObj = null;
    			Criteria cri = null;
    			Long userId = null;
    			Long contactInfoID = null;
    			String  emailID = null;

    			Iterator itr = dObject.getRows("NotifyLockedAccountTo");
    			while(itr.hasNext()){
    				technician = new JSONObject();
    				rowObj = (Row)itr.next();

    				userId = (Long)rowObj.get("TECHNICIANID");
    				technician.put("id", userId);
    				emailID = null;

    				cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
    				// The same rowObj variable is reused for each lookup, so each null check
    				// refers to the table just queried.
    				rowObj = dObject.getRow("AaaUser", cri);
    				if(rowObj != null){
    					technician.put("name", (String)rowObj.get("FIRST_NAME"));

    					cri = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL);
    					rowObj = dObject.getRow("AaaUserContactInfo", cri);
    					if(rowObj != null){
    						contactInfoID = (Long)rowObj.get("CONTACTINFO_ID");

    						cri = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoID, QueryConstants.EQUAL);
    						rowObj = dObject.getRow("AaaContactInfo", cri);
    						if(rowObj != null){
    							emailID = (String)rowObj.get("EMAILID");
    							if(emailID == null || "".equals(emailID)) {
    								emailID = bnd.getString("sdp.common.no.email");
    							}
    						}
    					}
    					technician.put("email_id", emailID == null ? bnd.getString("sdp.common.no.email") : emailID);
    					notifyTechnicians.put(technician);
    				}
    			}
    		}
    	}
    	catch(Exception e) {
        	logger.log(Level.SEVERE, "Exception occurred while getNotifyTechniciansDetails",e);
    	}
    	
    	return notifyTechnicians;
    }

	/**
	 * Returns true only when DISABLE_CONCURRENT_LOGIN is true and the user already has a tracked
	 * session from a different IP. A login from the same IP is allowed. For SAML the rejection is
	 * recorded in the session, otherwise in the request, where abort checks for it.
	 */
	public boolean isUserAlreadyLogin(HttpServletRequest request, Long userId, Boolean isSaml) throws Exception {
		Boolean isConcurrentLoginDisabled = false;
		isConcurrentLoginDisabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_CONCURRENT_LOGIN","SECURITY_SETTINGS"));
		if(userId != null && isConcurrentLoginDisabled != null && isConcurrentLoginDisabled){
			if(UserDTO.getLoggedInUserSessionDetails().keySet().contains(userId)) {
				if(!((String)UserDTO.getLoggedInUserIPDetails().get(userId)).equals(SecurityUtil.getClientIP(request))) {
					if(isSaml) {
						request.getSession().setAttribute("error_message_for_concurrent_login", "true");
						request.getSession(false).removeAttribute("saml");
						request.getSession(false).setAttribute("login_status", "failed");
				}
				else {
						request.setAttribute("error_message_for_concurrent_login", "true");
				}
					return true;
		    }
		}
		}
		return false;
	}

	/**
	 * Mobile app requests are never tracked. When the feature is on and the login succeeded, a
	 * UserDTO with the user id and client IP is stored in the session under UserContext.
	 */
	public void AddUserToConcurrentLoginCheckMap(HttpServletRequest request, Long userId, boolean result) {
		if(AuthenticationUtil.isRequestFromMobileApp(request)) {
			return;
		}
		Boolean isConcurrentLoginDisabled = false;
		try {
			isConcurrentLoginDisabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_CONCURRENT_LOGIN","SECURITY_SETTINGS"));
			if(isConcurrentLoginDisabled && result && userId != null){
				UserDTO userdto =  new UserDTO(userId, SecurityUtil.getClientIP(request));
				request.getSession().setAttribute("UserContext", userdto);
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while addUserToConcurrentLoginCheckMap",e);
		}
	}
	
	/**
	 * Runs only when NOTIFY_LAST_LOGIN_DETAILS is true (missing counts as false). A success takes
	 * the newest AaaAccSession OPENTIME; a failure takes the first bad-login row's UPDATEDTIME.
	 * The time is cached and, unless firstLoginUser is set, pushed to the user. Errors are logged.
	 */
	private void updateLoginDateForUser(HttpServletRequest request, DataObject accountDO, boolean isSuccessTime) {
		try {
			Boolean isDateDisplayNotify = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFY_LAST_LOGIN_DETAILS","SECURITY_SETTINGS","false"));
			if(isDateDisplayNotify) {
				Long userID = accountDO.getFirstRow("AaaUser").getLong("USER_ID");
				Long loggedInTime = null;
				String hostName = null;
				if(isSuccessTime) {
					hostName = SecurityUtil.getClientIP(request);
					hostName = (hostName == null) ? AuthUtil.getLocalHostName() : hostName;
					Long accountID = accountDO.getFirstRow("AaaAccount").getLong("ACCOUNT_ID");
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaAccSession"));
					sql.addSelectColumn(Column.getColumn("AaaAccSession", "SESSION_ID"));
					sql.addSelectColumn(Column.getColumn("AaaAccSession", "ACCOUNT_ID"));
					sql.addSelectColumn(Column.getColumn("AaaAccSession", "OPENTIME"));
					sql.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
					// Sorted by OPENTIME descending, so the first row is the latest session.
					sql.addSortColumn(new SortColumn(Column.getColumn("AaaAccSession", "OPENTIME"), false));
					DataObject dObject = DataAccessUtil.getInstance().get(sql);
					if(dObject.containsTable("AaaAccSession")) {
						loggedInTime = dObject.getFirstRow("AaaAccSession").getLong("OPENTIME");
					}
				} else {
					loggedInTime = accountDO.getFirstRow("AaaAccBadLoginStatus").getLong("UPDATEDTIME");
				}
				logger.log(Level.INFO, "updateLoginDateForUser ::: user logged-in time : {0}", loggedInTime);
				if(loggedInTime != null) {
					MDHUsers.getInstance().addLastLoginDetailsIntoCache(userID, loggedInTime, isSuccessTime);
					// Requesters on a non-rebranded service desk build also get a chat session
					// flag.
					if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && 
							"Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID)) &&
							!RebrandUtil.getInstance().isRebrand()) {
						request.getSession().setAttribute("zia_maximize_chat", "true");
					}
				}
				if(request.getSession().getAttribute("firstLoginUser") == null) {
					if(isSuccessTime) {
						request.getSession().setAttribute("show_notify_last_login_date", "true");
					}
					sendLastLoginNotificationForUsers(userID, loggedInTime, isSuccessTime, hostName);
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "LoginUtil : addLoginStatusForUser :: Error while adding logged-in details ::: ", e);
		}
	}
	
	/**
	 * Pushes the last success time with host, or the last failure time, formatted in the user's
	 * date format, as a notify_last_login_time message sent only to that user.
	 */
	private void sendLastLoginNotificationForUsers(Long userID, Long loggedInTime, boolean isSuccessTime, String hostName) {
		try {
			JSONObject lastLoggedInDetails = new JSONObject();
			lastLoggedInDetails.put("SHOW", Boolean.TRUE);
			if(isSuccessTime) {
				lastLoggedInDetails.put("SUCCESS", ServiceDeskUtil.getTimeAsString(userID, loggedInTime, "-", ResourcesUtil.getInstance().getUserDateFormat(userID)));
				lastLoggedInDetails.put("HOSTNAME", hostName);
			} else {
				lastLoggedInDetails.put("FAILED", ServiceDeskUtil.getTimeAsString(userID, loggedInTime, "-", ResourcesUtil.getInstance().getUserDateFormat(userID)));
			}
            ArrayList<String> userIDs = new ArrayList<>(Arrays.asList(new String[]{userID.toString()}));
            Message messageObj = new Message(lastLoggedInDetails.toString(), 10000, userID.toString(), "GeneralNotifications", "notify_last_login_time", userID.toString());
            NotificationServlet.sendUserMessage(userIDs, messageObj, null);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LoginUtil : sendLastLoginNotificationForUsers :: Error while sending last logged-in notification to users ::: ", e);
		}
	}

	public boolean isPasswordEncryptEnabled() {
		// A missing configuration value parses as false.
		return Boolean.valueOf(PersistenceInitializer.getConfigurationValue("encrypt.user.password"));
	}
	
	/**
	 * Requires the token stored in the existing session to equal the submitted sdplogincsrfparam.
	 * Since commit removes the session token, each token serves a single successful login. Both
	 * values are masked before logging.
	 */
	protected void validateLoginPageCSRF(HttpServletRequest request) throws LoginException {
		String sessionToken = (String) request.getSession(false).getAttribute("sdplogincsrfparam");
		String paramToken = request.getParameter("sdplogincsrfparam");
		if(sessionToken != null && sessionToken.equals(paramToken)) {
			return;
		}
		else {
	        logger.log(Level.INFO, "Invalid login CSRF token provided ::: sessionToken : {0}; paramToken : {1};",
					new Object[] {
					SecurityUtil.getInstance().getMaskedContent(sessionToken),
					SecurityUtil.getInstance().getMaskedContent(paramToken)
					});
			throw new LoginException("Unauthorised access as the CSRF token is missing in request.");
		}
	}
	
	/**
	 * Counts failures for unknown login names in the LRU cache, using the same limit, captcha and
	 * lock steps as real accounts. A limit of 0 or less disables this.
	 */
	private void updateBadLoginCountForInvalidUser(HttpServletRequest request, String loginName) throws Exception {
        logger.log(Level.INFO, "Inside of updateBadLoginCountForInvalidUser method ::: loginName : {0}", SecurityUtil.getInstance().getMaskedContent(loginName));
		DataObject adminProfileDO = DataAccessUtil.getInstance().get("AaaAccAdminProfile", new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"), 2l, QueryConstants.EQUAL));
		int totalAllowedBadLogin = adminProfileDO.getFirstRow("AaaAccAdminProfile").getInt("ALLOWED_BADLOGIN");
		if(totalAllowedBadLogin > 0) {
			InvalidUserBadLoginDTO badLoginObj = getBadLoginObj(request, loginName);
			Long updatedTime = null;
			// With no cache entry yet, the first failure is stored as count 1.
			int attemptMade = 1;
			if(badLoginObj != null) {
				updatedTime = badLoginObj.getLastFailedLoginTime();
				attemptMade = badLoginObj.getFailedLoginCount();
				boolean isCaptchaAuthEnabled = badLoginObj.isCaptchaAuthEnabled();
				// At the limit the name stays locked until the interval ends, e.g. last failure T,
				// interval 30, locked until T+1,800,000. After that the count restarts at 1.
				if (totalAllowedBadLogin == attemptMade) {
					int updateInterval = getUnlockIntervalTime();
					
		            Long intervalEndTime = updatedTime + (updateInterval * 60 * 1000);
		            if(intervalEndTime < System.currentTimeMillis()) {
			            	removeBadLoginCountForInvalidUserFromCache(request, loginName);
		            	attemptMade = 1;
		            	addBadLoginCountForInvalidUserInCache(request, loginName, attemptMade, false);
		            	return;
		            }
		            else {
		            logger.log(Level.INFO, "INVALID USER ACCOUNT IS LOCKED ::: loginName : {0}", SecurityUtil.getInstance().getMaskedContent(loginName));
		            request.setAttribute("account_locked", "true");
		            return;
		            }
				}
				// Below the limit without captcha, the count goes up. Reaching allowed-1 switches
				// captcha on, e.g. allowed 5 and a count of 3 becomes 4.
				if(!isCaptchaAuthEnabled && totalAllowedBadLogin > attemptMade) {
					attemptMade = attemptMade + 1;
					if((totalAllowedBadLogin-1) == attemptMade) {
						isCaptchaAuthEnabled = true;
					}
					addBadLoginCountForInvalidUserInCache(request, loginName, attemptMade, isCaptchaAuthEnabled);
				}
				// A correct captcha answer still counts the failed password. The count rises, the
				// request is flagged locked and the captcha text is dropped.
				if(isCaptchaAuthEnabled) {
					String captchaTextFromCache = getCaptchaTextFromCache(request, loginName);
					if(captchaTextFromCache != null) {
						if(validateUserCaptchaText(request, loginName)) {
							attemptMade = attemptMade + 1;
							addBadLoginCountForInvalidUserInCache(request, loginName, attemptMade, false);
							logger.log(Level.INFO, "GOING TO LOCK THE USER ACCOUNT ::: loginName : {0}", SecurityUtil.getInstance().getMaskedContent(loginName));
				            request.setAttribute("account_locked", "true");
				            removeCaptchaTextFromCache(request, loginName);
				            return;
						}
						if(request.getParameter("captcha_text") != null) {
		                        request.setAttribute("invalid_captcha", "true");
		                }
				}else {
					// Captcha is on but no text is cached yet, so only a new captcha is produced
					// below.
					logger.log(Level.INFO, "Captcha authentication is enabled for the \"{0}\" invalid user.", SecurityUtil.getInstance().getMaskedContent(loginName));
				}
					java.security.SecureRandom random = new java.security.SecureRandom();
	                // toHexString does not pad, e.g. 0x1a2b gives "1a2b", so up to five redraws
	                // look for six digits. Longer text is cut to six; if every draw is short,
	                // shorter text is kept.
	                String captchaText = Integer.toHexString(random.nextInt());
	                if(captchaText.length() < 6) {
	                    for(int i = 0; i < 5; i++) {
	                        captchaText = Integer.toHexString(random.nextInt());
	                        if(captchaText.length() >= 6 ) {
	                            break;
			}
	                    }
	                }
	                if(captchaText.length() > 6) {
					captchaText = captchaText.substring(0, 6);
	                }
	                String captchaImage = new CaptchaGenerator().getCaptchaImage(captchaText);
	                if (captchaImage != null) {
                            request.setAttribute("captcha_image", captchaImage);
	                    addCaptchaTextInCache(request, captchaText, loginName);
	                }
	            }
	        } else {
				addBadLoginCountForInvalidUserInCache(request, loginName, attemptMade, false);
	        }
	    }
	}
	
	/**
	 * Compares the submitted captcha_text with the cached text for the key; a match removes the
	 * cached text, so each captcha answers once. A missing answer returns false.
	 */
	private boolean validateUserCaptchaText(HttpServletRequest request, String cacheKey) throws Exception {
			String captchaText = request.getParameter("captcha_text");
	        if(captchaText != null){
				String captchaTextFromCache = getCaptchaTextFromCache(request, cacheKey);
	            if(captchaText.equals(captchaTextFromCache)){
					removeCaptchaTextFromCache(request, cacheKey);
	                return true;
	            }
	        }
	        return false;
	}
	
	/**
	 * Clears every cached captcha text, using the request bound to the current thread.
	 */
	public void removeAllCaptchaTextFromCache() throws Exception {
		HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
		removeCaptchaTextFromCache(request, null);
	}
	
	/**
	 * A null key clears the whole map; otherwise the key gets the "###" host suffix in IP-based
	 * mode. Nothing happens unless an LRU size is configured for this cache.
	 */
	private void removeCaptchaTextFromCache(HttpServletRequest request, String cacheKey) throws Exception {
		if(cacheKey != null && !isAccountLockUserBased()) {
			String hostName = SecurityUtil.getClientIP(request);
	        hostName = (hostName == null) ? "unknwon" : hostName;
			cacheKey = cacheKey + "###" + hostName;
		}
		Integer size = CommonCacheUtil.getLRUCacheSize(CAPTCHA_TEXT_CACHE);
		if(size != null) {
			Object cachedObject = CacheManager.getCacheRepository().getFromCache(CAPTCHA_TEXT_CACHE);
			if(cachedObject != null && cachedObject instanceof java.util.Map) {
				if(cacheKey != null) {
					((java.util.Map) cachedObject).remove(cacheKey);
				}
				else {
					((java.util.Map) cachedObject).clear();
				}
			}
		}
	}

	private void addCaptchaTextInCache(HttpServletRequest request, String captchaText, String cacheKey) throws Exception {
		synchronized (CAPTCHA_TEXT_CACHE) {
			if(!isAccountLockUserBased()) {
				String hostName = SecurityUtil.getClientIP(request);
		        hostName = (hostName == null) ? "unknwon" : hostName;
				cacheKey = cacheKey + "###" + hostName;
			}
			CacheUtil.addToLRUCommonCache(CAPTCHA_TEXT_CACHE, cacheKey, captchaText, null);
		}
	}

	/**
	 * Applies the same key suffix as the writer; returns null when the cache or the key is absent.
	 */
	private String getCaptchaTextFromCache(HttpServletRequest request, String cacheKey) throws Exception {
		if(!isAccountLockUserBased()) {
			String hostName = SecurityUtil.getClientIP(request);
	        hostName = (hostName == null) ? "unknwon" : hostName;
			cacheKey = cacheKey + "###" + hostName;
		}
		LinkedHashMap<?, ?> cachedObject = CacheUtil.getLRUCacheAsLinkedHashMap(CAPTCHA_TEXT_CACHE);
		if(cachedObject != null) {
			return (String) cachedObject.get(cacheKey);
		}
		return null;
	}

	/**
	 * Creates or updates the cached entry under the suffixed key. A new entry stores only the
	 * count and time, so the captcha flag is written only when an existing entry is updated.
	 */
	private void addBadLoginCountForInvalidUserInCache(HttpServletRequest request, String loginName, int attemptMade, boolean isCaptchaAuthEnabled) throws Exception {
        logger.log(Level.INFO, "Inside of addBadLoginCountForInvalidUserInCache method ::: loginName : {0}; attemptMade : {1}", new Object[] {
        		SecurityUtil.getInstance().getMaskedContent(loginName),
        		attemptMade
        });
        synchronized(INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE) {
        	InvalidUserBadLoginDTO badLoginObj = getBadLoginObj(request, loginName);
        	if(badLoginObj == null) {
        		badLoginObj = new InvalidUserBadLoginDTO(attemptMade, System.currentTimeMillis());
        	}
        	else {
        		badLoginObj.setFailedLoginCount(attemptMade);
        		badLoginObj.setFailedLoginTime(System.currentTimeMillis());
        		badLoginObj.setCaptchaAuthEnabled(isCaptchaAuthEnabled);
        	}
    		
    		if(!isAccountLockUserBased()) {
    			String hostName = SecurityUtil.getClientIP(request);
    	        hostName = (hostName == null) ? "unknwon" : hostName;
    			loginName = loginName + "###" + hostName;
    		}
    		
    		com.adventnet.servicedesk.util.CacheUtil.addToLRUCommonCache(INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE, loginName, badLoginObj, null);
        }
	}
	
	/**
	 * Reads the entry under the same suffixed key that the writer uses; returns null when the
	 * cache or entry is missing.
	 */
	private InvalidUserBadLoginDTO getBadLoginObj(HttpServletRequest request, String loginName) throws Exception {
		if(!isAccountLockUserBased()) {
			String hostName = SecurityUtil.getClientIP(request);
	        hostName = (hostName == null) ? "unknwon" : hostName;
			loginName = loginName + "###" + hostName;
		}
		LinkedHashMap<?, ?> cachedObject = CacheUtil.getLRUCacheAsLinkedHashMap(INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE);
		if(cachedObject != null) {
			return (InvalidUserBadLoginDTO) cachedObject.get(loginName);
		}
		return null;
	}
	
	/**
	 * Clears all unknown-name failure counts, using the request bound to the current thread.
	 */
	public void removeAllremoveBadLoginCountForInvalidUserFromCache() throws Exception {
		HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
		removeBadLoginCountForInvalidUserFromCache(request, null);
	}
	
	/**
	 * Same key and clearing rules as removeCaptchaTextFromCache, applied to the unknown-name
	 * counts.
	 */
	private void removeBadLoginCountForInvalidUserFromCache(HttpServletRequest request, String cacheKey) throws Exception {
		if(cacheKey != null && !isAccountLockUserBased()) {
			String hostName = SecurityUtil.getClientIP(request);
	        hostName = (hostName == null) ? "unknwon" : hostName;
			cacheKey = cacheKey + "###" + hostName;
		}
		Integer size = CommonCacheUtil.getLRUCacheSize(INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE);
		if(size != null) {
			Object cachedObject = CacheManager.getCacheRepository().getFromCache(INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE);
			if(cachedObject != null && cachedObject instanceof java.util.Map) {
				if(cacheKey != null) {
					((java.util.Map) cachedObject).remove(cacheKey);
				}
				else {
					((java.util.Map) cachedObject).clear();
				}
			}
		}
	}
	
    /**
     * Add Authentication Details to User Audit Logs.
     * @param request
     */
    public void addUserAuditRecord(HttpServletRequest request) {
				// The thread's helpdesk and user ids are cleared while the audit is written and
				// restored in finally; the user id also goes into the record.
				Long helpDeskId = null;
		Long userID = null;
		try {
			JSONObject record = new JSONObject();
			StringBuilder info = new StringBuilder();
			helpDeskId= MDHThreadLocal.getHelpdesk();
			if (helpDeskId != null) {
				MDHThreadLocal.setHelpdeskId(null);
			}
			userID = MDHThreadLocal.getUserId();
			if(userID != null) {
					MDHThreadLocal.setUserId(null);
					record.put("userId", userID);
			}
            // No request means a logout audit taken from the current thread's request. An "action"
            // key in the audit map overrides either default.
            if (request == null) { //No I18N
                request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
                record.put("action", "logout"); //No I18N
            } else {
                record.put("action", "login"); //No I18N

            }

			HashMap<String, String> requestAttributes = getUserAuditKeys(request);
            // Without a status_code key the record is marked as a failure with status 500.
            String statusCode = "500"; //No I18N

			record.put("isAdminEntity", false);		//No I18N
			record.put("module", "authentication"); 				//No I18N
            record.put("userAgent", request.getHeader("USER-AGENT")); //No I18N

			if (requestAttributes.get("action") != null) {
				record.put("action", requestAttributes.get("action")); //No I18N

            }
			if (requestAttributes.get("userId") != null) {
				record.put("userId", requestAttributes.get("userId"));	 //No I18N
			}
			if (requestAttributes.get("status_code") != null) {
				statusCode = requestAttributes.get("status_code");	 //No I18N
			}

			String messageValue = requestAttributes.get("message"); //No I18N
			// A message is kept only for non-200 outcomes; successful logins just log it.
			if (preProcessAuditValues(messageValue)) {
				if (statusCode.equals("200")) {
                    logger.log(Level.INFO, "Removing Message from User Audit Record as the process is success : " + messageValue);
                } else {
                    info.append(" , ").append("Message : ").append(messageValue);
                }
			}

			messageValue = requestAttributes.get("mode_of_authentication");			//No I18N
			if (preProcessAuditValues(messageValue)) {
				info.append(" , ").append("Mode : ").append(requestAttributes.get("mode_of_authentication"));
            }

			messageValue = requestAttributes.get("loginName");     //No I18N
			// The login name is added only when no user id is known for the record.
			if (preProcessAuditValues(messageValue) && record.opt("userId") == null) {
				info.append(" , ").append("LoginName : ").append(requestAttributes.get("loginName"));
				}
			
			messageValue = requestAttributes.get("domain");
			if (preProcessAuditValues(messageValue)) {
				info.append(" , ").append("Domain : ").append(requestAttributes.get("domain"));

			}

			messageValue = requestAttributes.get("tfa");			//No I18N
			if (preProcessAuditValues(messageValue)) {
				info.append(" , ").append("TFA : ").append(requestAttributes.get("tfa"));	 //No I18N
			}
			
			messageValue = requestAttributes.get("OTPLogin");			//No I18N
			if (preProcessAuditValues(messageValue)) {
				info.append(" , ").append("OTPLogin : ").append(requestAttributes.get("OTPLogin"));	 //No I18N
			}

            // Removes the first leading separator, e.g. " , Mode : X , TFA : Y" becomes "Mode : X
            // , TFA : Y".
            record.put("name", info.toString().replaceFirst(" , ", ""));
            record.put("status_code", statusCode);
            UserAuditUtil.getInstance().addUserAuditLogs(record, request);
		} catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding Authentication Details for User Audit", e); //No I18N
		} finally {
			// The audit map is removed from the request so its keys are not reused by a later
			// audit on the same request.
			if (request != null) {
                request.removeAttribute("login_audit");

            }
			if (helpDeskId != null) {
				MDHThreadLocal.setHelpdeskId(helpDeskId);
                }
			if (userID != null) {
				MDHThreadLocal.setUserId(userID);
            }
		}
	}

	/**
	 * Rejects null, blank, "-" and "null" after trimming; every audit key goes through this
	 * filter.
	 */
	public boolean preProcessAuditValues(String value) {
		return value != null && !value.trim().isEmpty() && !value.trim().equals("-") && !value.trim().equals("null");
        }

	/**
	 * Use this method to add workflow details to all the request context which
	 * needs to be audited.
	 *
	 * @param request
	 * @param key
	 * @param value
	 */
	public void addUserAuditKeys(HttpServletRequest request, String key, String value) {
		if (!preProcessAuditValues(value)) {
            return;
        }
		// A later value for the same key replaces the earlier one.
		getUserAuditKeys(request).put(key, value);
	}

	public void addUserAuditKeysIfNotExist(HttpServletRequest request, String key, String value) {
		if (!preProcessAuditValues(value)) {
			return;
		}
		// Unlike addUserAuditKeys, the first stored value wins.
		getUserAuditKeys(request).putIfAbsent(key, value);
	}

	/**
	 * Lazily creates the audit map as the request attribute login_audit. A null request falls back
	 * to the current thread's request.
	 */
	public HashMap<String, String> getUserAuditKeys(HttpServletRequest request) {
		if (request == null) {
			request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
		}
		@SuppressWarnings("unchecked")
		HashMap<String, String> info = (HashMap<String, String>) request.getAttribute("login_audit");
		if (info == null) {
			info = new HashMap<String, String>();
			request.setAttribute("login_audit", info);
		}
		return info;
	}
}
