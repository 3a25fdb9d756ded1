/*
 * Authenticates a login request as a JAAS-style login module, picking one of three routes: a
 * remember-me auth token carried by the request, a one-time password when OTP login is enabled and
 * requested, or the inherited password check from SDAuthenticator. authenticate runs first and
 * leaves audit keys, request attributes and session flags for later handling; commit and abort run
 * after it and may both rehash the stored password through updatePwdAlgorithm. State such as
 * request, session, loginName, password, domainName and accountDO lives in the superclass and is
 * shared by all these calls. Most failures throw a LoginException after recording an audit message
 * and status code, while a refused local login returns false instead.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.lm.PasswordValidator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.internal.SDAuthenticator;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.json.JSONObject;

/**
 * Uses the superclass authenticate as the plain password route, and its commit, abort and skipTFA
 * around that.
 */
public class RememberMeLoginModule extends SDAuthenticator {
  
    private static Logger logger = Logger.getLogger(RememberMeLoginModule.class.getName());
  
    @Override
    public boolean authenticate() throws LoginException {
		  // Audit keys go on the request before any check, so even an early failure still records
		  // the login name and mode.
		  LoginUtil loginUtil = LoginUtil.getInstance();
    	loginUtil.addUserAuditKeys(request, "mode_of_authentication", "LOCAL_AUTH");
    	loginUtil.addUserAuditKeys(request, "loginName", loginName);
    	boolean otpbasedLogin = false;
    	// OTP mode needs both the global OTP setting and an OTPLogin request parameter; any
    	// parameter value, even an empty one, counts.
    	if(com.adventnet.servicedesk.utils.ServiceDeskUtil.isOTPLoginEnabled()){
    		 loginUtil.addUserAuditKeys(request, "OTPLogin", "true");
    		otpbasedLogin = request.getParameter("OTPLogin")!=null;
    	}
    	// The name as typed is kept because the OTP route replaces loginName with the account's
    	// real login name, while OTP expiry, lookup and removal are still keyed by the typed
    	// value.
    	String otploginname = loginName;
    	Long userIdByOTP = null;
    	
        // Keeps domainName non-null while preHookForAuthentication runs; it is overwritten from
        // the DOMAIN_NAME parameter further down.
        if (domainName == null) {
            domainName = "-";
        }
        preHookForAuthentication();
        if (SDDataManager.getInstance().isDemoBuild()) {
            session.setAttribute("SKIP_TWO_FACTOR_AUTHENTICATION", Boolean.TRUE);
        }
        String requestURI = request.getRequestURI();
        // Only this exact path skips the login page CSRF check; any other URI, including this one
        // with a trailing slash, is validated.
        boolean isApiCall = requestURI.equals("/api/v3/app_resources/authenticate");
        LoginUtil login = new LoginUtil();
        if (!isApiCall) {
            login.validateLoginPageCSRF(request);
        }
    	
    	
    	if(otpbasedLogin){
    		try{
    			// Resolves the typed name to a user id and then to the account's login name; an
    			// exception from either lookup becomes a FailedLoginException, and a null name
    			// means the id has no login.
    			userIdByOTP = MSPFactory.getMSPDeskUtil().getUserIdForOTPLogin(loginName);
    			loginName = ServiceDeskUtil.getInstance().getLoginNameFor(userIdByOTP);
    		}catch(Exception ex){
    			logger.log(Level.SEVERE,"Exception occurred getting login name, OTP login is enabled",ex);
    			loginUtil.addUserAuditKeys(request, "message", "Error on getting login name, OTP flow");
    			throw new FailedLoginException("Error on getting login name, OTP flow");
    		}
    		if(loginName==null){
    			loginUtil.addUserAuditKeys(request, "message", "Login is not available for this account");
    			throw new FailedLoginException("Login is not available for this account...");
    		}
    		logger.log(Level.INFO, "Inside OTP block...");
    		
    	}
        boolean result = false;
        RememberMeUtil remMeUtil = new RememberMeUtil();
        PasswordValidator passwordValidator = new PasswordValidator();
        passwordValidator.initialize(subject, callbackHandler, null, null);
        Long userId = null;
        Boolean isForcePasswordResetEnabled = false;
        Boolean isFirstLogin = false;
        String rememberMeAuthenticationType = null;
        // The domain is read again from the request, so a missing parameter gives "-" and any
        // value is upper-cased, for example "corp" becomes "CORP", before token and account
        // lookups.
        domainName = request.getParameter("DOMAIN_NAME");
        domainName = domainName == null ? "-" : domainName.toUpperCase();
        loginUtil.addUserAuditKeys(request, "domain", domainName);
        try {
            // A matching remember-me token lets the request through even when local authentication
            // is off; without one the method returns false unless local auth or no-auth is
            // enabled, or local auth is allowed after an SSO error and this request carries one.
            boolean hasValidAuthToken = remMeUtil.hasValidAuthTokenAndMatches(request, loginName, domainName);
            if (!hasValidAuthToken &&  !AuthenticationUtil.isLocalAuthEnabled() 
					&& !AuthenticationUtil.isNoAuthEnabled() && (!AuthenticationUtil.canAllowLocalAuthOnSsoError() || !AuthenticationUtil.hasSsoError(request))) {
				logger.log(Level.SEVERE, "Local authentication is not allowed.");
                loginUtil.addUserAuditKeys(request, "message", "Local authentication is not allowed.");
                loginUtil.addUserAuditKeys(request, "status_code", "403");
				return false;
			}
            userId = remMeUtil.getUserId(loginName, domainName);
            logger.log(Level.INFO, "Local Authentication started for the user with userId: {0}", userId);
            loginUtil.addUserAuditKeys(request, "userId",  String.valueOf(userId));
            // A user who is already logged in is rejected before any password work is done.
            if (login.isUserAlreadyLogin(request, userId, false)) {
                loginUtil.addUserAuditKeys(request, "message", "User Already Login");
                loginUtil.addUserAuditKeys(request, "status_code", "403");
                throw new LoginException("User Already Login");
            }
            try{
                // Flags left by an earlier attempt are cleared so that this attempt sets them
                // afresh.
                request.getSession().removeAttribute("password_expired");
                request.getSession().removeAttribute("firstLoginUser");
                request.getSession().removeAttribute("defaultUserAccount");
                DataObject passwordDO = SDPAPIUtil.getAccountDO(loginName, serviceName, domainName);
                String status = (String)passwordDO.getFirstValue("AaaPasswordStatus", "STATUS");
                // A password with status NEW marks a first login, and CHPASSWD_ONFL decides
                // whether a password change is forced on it.
                if (status.equals("NEW")) {
                    isForcePasswordResetEnabled = (Boolean)passwordDO.getFirstValue("AaaPasswordProfile", "CHPASSWD_ONFL");
                    isFirstLogin = true;
                }
                // For the administrator and guest logins the validator runs unless this is a first
                // login, and for other accounts unless a reset is forced; its return value only
                // drives a log line, while an exception it throws reaches the catch below.
                if(("administrator".equals(ServiceDeskUtil.getInstance().getLoginNameFor(userId))) || ("guest".equals(ServiceDeskUtil.getInstance().getLoginNameFor(userId)))){
                    if(!isFirstLogin){
                        boolean validPassword = passwordValidator.login();
                        if(validPassword){
                            logger.log(Level.FINE,"Password validation successfully:");
                        }
                    }
                }else {
                    if(!isForcePasswordResetEnabled){
                        boolean validPassword = passwordValidator.login();
                        if(validPassword){
                            logger.log(Level.FINE,"Password validation successfully:");
                        }
                    }
                }
            }catch (Exception ex) {
                // Only a "Password expired" message, case ignored, has an effect: it flags the
                // session and the audit record. Any other exception here is dropped and the
                // account checks below still run.
                if ("Password expired".equalsIgnoreCase(ex.getMessage())) {
                    request.getSession().setAttribute("password_expired", "true");
                    loginUtil.addUserAuditKeys(request, "message", "Password Expired");
                    loginUtil.addUserAuditKeys(request, "status_code", "403");
                }
            }
            // checkIfAnyBadLogin fills the shared accountDO, which is then checked in order: null
            // (404), no AaaAccount table (404), no AaaPassword table (403), then locked or captcha
            // (403).
            accountDO = new LoginUtil().checkIfAnyBadLogin(request, callbackHandler, loginName, serviceName);
            if (accountDO == null) {
                loginUtil.addUserAuditKeys(request, "message", "Exception while retrieving user account");
                loginUtil.addUserAuditKeys(request, "status_code", "404");
                throw new PAMException("Account DO fetched is null for the given loginName");
            } else if (!accountDO.containsTable("AaaAccount")) {
                loginUtil.addUserAuditKeys(request, "message", "No such account configured for the given loginName");
                loginUtil.addUserAuditKeys(request, "status_code", "404");
                throw new LoginException("No such account configured for the given loginName");
            } else if (!accountDO.containsTable("AaaPassword")) {
                loginUtil.addUserAuditKeys(request, "message", "No password configured for this account");
                loginUtil.addUserAuditKeys(request, "status_code", "403");
                throw new LoginException("No password configured for this account");
            }
            else if (request.getAttribute("account_locked") != null || login.isCaptchaAuthEnabled(request, accountDO)) {
                request.setAttribute("AUTHENTICATE_BYEPASS", false);
                if(otpbasedLogin){
        			userId = userIdByOTP;
        		}else{
        			userId = remMeUtil.getUserId(loginName, domainName);
        		}
                loginUtil.addUserAuditKeys(request, "userId",  String.valueOf(userId));
                if (userId != null) {
                    remMeUtil.removeRememberMeDetails(userId);
                }
                loginUtil.addUserAuditKeys(request, "message", "Account is locked or captcha is enabled");
                loginUtil.addUserAuditKeys(request, "status_code", "403");
                throw new LoginException("Account is locked or captcha is enabled");
            } else {

                // With a valid token the password is not checked at all, and AUTHENTICATE_BYEPASS
                // true records that bypass on the request.
                if (hasValidAuthToken) {
                    result = true;
                    DataObject remMeObject = remMeUtil.getRememberMeDetails(request);
                    if (remMeObject != null && remMeObject.containsTable("RememberMeDetails")) {
                        rememberMeAuthenticationType = (String)remMeObject.getFirstRow("RememberMeDetails").get("AUTHENTICATION_TYPE");
                        // A token issued by an authentication type other than LOCAL_AUTH drops the
                        // password-expired flag and the forced reset, so the user is not asked to
                        // change a local password.
                        if (rememberMeAuthenticationType != null && !"LOCAL_AUTH".equals(rememberMeAuthenticationType)) {
							if (request.getSession().getAttribute("password_expired") != null) {
								request.getSession().removeAttribute("password_expired");
							}
                            if (isForcePasswordResetEnabled) {
                                isForcePasswordResetEnabled = false;
                            }
                        }
                    }
                    request.setAttribute("AUTHENTICATE_BYEPASS", true);
                    request.getSession().setAttribute("SDLoginStatus", "Authenticated");
                } else {
                    if(otpbasedLogin){
                		// Expiry is checked before the comparison: with an expiry of 1000 and a
                		// current time of 1001 the login fails with OTP_EXPIRED even if the code
                		// matches.
                		Long crntTime = System.currentTimeMillis();
                		if(crntTime>MSPFactory.getMSPDeskUtil().getOTPExpiryTime(otploginname)){
                			ServiceDeskUtil.getInstance().populateErrorLog("Login", "OTP provided is expaired for the "+otploginname, "");
                			request.setAttribute("OTP_EXPIRED", "true");
                			loginUtil.addUserAuditKeys(request, "message", "OTP provided is expired");
                            loginUtil.addUserAuditKeys(request, "status_code", "401");
                			throw new FailedLoginException("OTP provided is expaired..");
                		}
                        String otp = MSPFactory.getMSPDeskUtil().getOTPforLogin(otploginname);
                        // The submitted password must equal the stored OTP exactly; on a match the
                        // OTP is removed, so each code works once.
                        if(password.equals(otp)){
                            result = true;
                        }
                        else{
                            ServiceDeskUtil.getInstance().populateErrorLog("Login", "Invalid otp provided for "+otploginname, "");
                            request.setAttribute("OTP_INVALID", "true");
                            loginUtil.addUserAuditKeys(request, "message", "Invalid OTP provided");
                            loginUtil.addUserAuditKeys(request, "status_code", "401");
                            throw new FailedLoginException("Invalid OTP provided");
                        }
                        MSPFactory.getMSPDeskUtil().removeOTPforLogin(otploginname);
                	}
                    else{
                        // Without a token or OTP, the superclass performs the ordinary password
                        // check.
                        result = super.authenticate();
                    }
                    if (result) {
                        // On success the remember-me details are saved or cleared with LOCAL_AUTH
                        // as their type; AUTHENTICATE_BYEPASS is false on this route whatever the
                        // outcome.
                        remMeUtil.addOrRemoveDetailsAfterSuccess(request, loginName, domainName, "LOCAL_AUTH");
                        request.getSession().setAttribute("SDLoginStatus", "Authenticated");
                        request.getSession().setAttribute("AUTO_RELOAD_FLAG", Boolean.valueOf(true));
                    }
                    request.setAttribute("AUTHENTICATE_BYEPASS", false);
                }
                // isUserAllowedToLogin is a last gate that can turn a successful credential check
                // into false, which leads to the failure branch below.
                if (result) {
                    if(otpbasedLogin){
            			userId = userIdByOTP;
            		}
                    else{
                        userId = remMeUtil.getUserId(loginName, domainName);
                    }
                    loginUtil.addUserAuditKeys(request, "userId",  String.valueOf(userId));
                    result = remMeUtil.isUserAllowedToLogin(request, loginName, domainName, accountDO);
                }
            }
        } catch (Exception e) {
            // Every exception from the try, including the specific LoginExceptions above, becomes
            // one generic LoginException; audit keys are only added if absent, so an earlier code
            // such as 404 is kept and 401 is just the fallback.
            if (request.getSession().getAttribute("password_expired") != null) {
                request.getSession().removeAttribute("password_expired");
            }
            loginUtil.addUserAuditKeysIfNotExist(request, "status_code", "401");
            loginUtil.addUserAuditKeysIfNotExist(request, "message", e.getMessage());
            logger.log(Level.FINE, "Exception thrown while login :", e);
            LoginException le = new LoginException("Couldn't send login result via callbacks");
            le.initCause(new Throwable(e));
            throw le;
        }
        // Success clears the captcha and lock attributes, stores the user id in the session,
        // registers the login for concurrent-login checks and hands the result to skipTFA.
        if (result) {
            login.sendOutput(TextOutputCallback.INFORMATION, "Login Successful", this.callbackHandler);
            this.request.removeAttribute("captcha_image");
			this.request.removeAttribute("account_locked");
            logger.log(Level.INFO, "RememberMeLoginModule ---> removeAttribute : captcha_image" );
            this.request.getSession().setAttribute("isUserLoggingIn", "true");
			this.request.getSession().setAttribute("LoggedUserId", userId);
			login.AddUserToConcurrentLoginCheckMap(request, userId, result);
            super.skipTFA(request, result);
            // A forced first-login reset is recorded only now, after success, as session flags.
            if(result && isForcePasswordResetEnabled){
                request.getSession().setAttribute("password_expired", "true");
                request.getSession().setAttribute("firstLoginUser", "true");
            }
            try {
                    // Default administrator or guest accounts whose password the SECURITY config
                    // says is unchanged get the password_expired and defaultUserAccount flags; any
                    // exception here, such as a null config value, is only logged and does not
                    // block the login.
                    boolean isAdminPwdChanged = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED","SECURITY").toString());
                    boolean isGuestPwdChanged = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED","SECURITY").toString());
                    if (result) {
                        if(("administrator".equals(ServiceDeskUtil.getInstance().getLoginNameFor(userId))) && (!isAdminPwdChanged)){
                            request.getSession().setAttribute("password_expired", "true");
                            request.getSession().setAttribute("defaultUserAccount", "true");
                        }else if(("guest".equals(ServiceDeskUtil.getInstance().getLoginNameFor(userId))) && (!isGuestPwdChanged)){
                            request.getSession().setAttribute("password_expired", "true");
                            request.getSession().setAttribute("defaultUserAccount", "true");
                        }
                    }

            }catch(Exception e){
                logger.log(Level.SEVERE,"Exception occurred while checking is admin and guest password changed",e);
            }    
            return result;
        } else {
            // Invalidating the session discards every flag set during this attempt before the
            // failure is thrown.
            login.sendOutput(TextOutputCallback.ERROR, "Invalid User Name or Password. Access denied !", this.callbackHandler);
            request.getSession().invalidate();
            loginUtil.addUserAuditKeys(request, "message", "Invalid Credentials. Access denied !");
            loginUtil.addUserAuditKeys(request, "status_code", "401");
            throw new FailedLoginException("Invalid Password");
        }
  }
  
	@Override
	public boolean commit() throws LoginException {
		// The password algorithm is updated only when the superclass commit succeeds; the method
		// returns true either way.
		if (super.commit()) {
			updatePwdAlgorithm();
		}
		return true;
	}

	@Override
	public boolean abort() throws LoginException {
		super.abort();
		// If the MULTI_FACTOR_AUTH entry under key 1L reports IS_AUTHENTICATED, the stored
		// password is still rehashed even though the login was aborted; the method returns true
		// regardless.
		if (((JSONObject) ((TreeMap) session.getAttribute("MULTI_FACTOR_AUTH")).get(1L))
				.getBoolean("IS_AUTHENTICATED")) {
			updatePwdAlgorithm();

		}
		return true;
	}

	/**
	 * Passes the login name, plain password, service and domain to AuthUtil; failures are only
	 * logged, so commit and abort still return normally.
	 */
	private void updatePwdAlgorithm() {
		try {
			AuthUtil.updatePasswordAlgorithm(loginName, password, serviceName, domainName);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "AuthUtil.updatePasswordAlgorithm", e);
		}
	}
}
