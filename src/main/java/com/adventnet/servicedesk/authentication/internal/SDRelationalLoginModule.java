/*
 * Authenticates a login against Active Directory when AD authentication is turned on, and returns
 * false so the module is skipped when it is off. authenticate() collects the name, password,
 * service and servlet request through callbacks and takes the domain from the request. It then
 * rejects the login if the user is already logged in, disabled, locked out or faced with a
 * captcha. The password is checked with native NTLM, with a Kerberos fallback for members of the
 * Protected Users group. A user not yet stored locally is imported from AD through reflection on
 * first success. Each exit writes audit keys onto the request, and the module shares inherited
 * fields (request, loginName, serviceName, accountDO) across these steps.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.FwKerberosAuthenticator;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.internal.SDAuthenticator;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login module whose authenticate() reads and writes inherited state (subject, callbackHandler,
 * request, loginName, serviceName, domainName, accountDO), so one instance serves one login
 * attempt at a time.
 */
public class SDRelationalLoginModule  extends SDAuthenticator{

	
    private static Logger logger = Logger.getLogger(SDRelationalLoginModule.class.getName());
    /**
     * Static, so the first constructor that finds it null looks it up and every later instance
     * reuses it; if the lookup fails it stays null and the next construction tries again.
     */
    protected static Persistence persistenceRemote = null;
    /**
     * Kept from initialize(); authenticate() does not read it.
     */
    private Map sharedState = null;
    private Map options = null;
    /**
     * Holds the password decoded from UTF-8 bytes as a String after authenticate() reaches the
     * native check; it is left set on the instance after the call.
     */
    protected String passWord =null;

    /**
     * Set only from the ALLOW_ANONYMOUS_LOGIN option in initialize(); false when that option is
     * absent.
     */
    private boolean allowAnonymousLogin = false;


    /**
     * Receives the servlet request under the key "request" once the ServletCallback yields a
     * non-null request.
     */
    protected Properties prop =new Properties();
    private String serverName="";

  public SDRelationalLoginModule(){
        logger.log(Level.FINE,"initializing SDRelationLoginModule");
        try {
            // The lookup runs only while the shared static is null; any exception is logged and
            // swallowed, so construction never fails here.
            if (persistenceRemote == null) {
                persistenceRemote = (Persistence) BeanUtil.lookup("Persistence");
            }

        } catch (Exception ie) {
            logger.log(Level.SEVERE,"Exception initializing SDRelationalLoginModule",ie);
        }
    

  }


    /**
     * Initialize this <code>SDRelationalLoginModule</code>.
     *
     * @param subject the <code>Subject</code> to be authenticated.
     *
     * @param callbackHandler a <code>CallbackHandler</code> for communicating with the end user (prompting for usernames and passwords, for example).
     * @param sharedState state shared with other configured LoginModules.
     * @param options options specified in the login Configuration for this particular <code>LoginModule</code>.
     */

    public void initialize(Subject subject, CallbackHandler callbackHandler,Map sharedState, Map options) {
        logger.log(Level.INFO,"SDRelationalLoginModule : initialize called with subject : {0}, callbackhandler : {1}, sharedstate map : {2} & options map : {3}", new Object[]{subject, callbackHandler, sharedState, options});
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;

        // options must be non-null, since get() is called on it directly; new Boolean(String)
        // yields true only for "true" in any letter case, so "yes" or "1" give false.
        if (options.get("ALLOW_ANONYMOUS_LOGIN") != null) {
                    allowAnonymousLogin = new Boolean((String) options.get("ALLOW_ANONYMOUS_LOGIN"));
                    logger.log(Level.FINE,"allowAnonymousLogin value obtained from options is : {0}" , allowAnonymousLogin);
        }  
    }


    /**
     * Authenticate the user by prompting for a userid and password.
     * @return true if authentication succeeded, or false if this <code>SDRelationalLoginModule</code> should be ignored.
     * @exception FailedLoginException if the authentication fails.
     * @exception LoginException if this <code>SDRelationalLoginModule</code> is unable to perform the authentication.
     */
    @Override
    public boolean authenticate() throws LoginException{
        logger.log(Level.INFO,"SDRelationalLoginModule : login called");
        LoginUtil loginUtil = LoginUtil.getInstance();
        
        try {
            // AD disabled, or an error while checking, returns false rather than throwing, which
            // tells the caller to ignore this module.
            boolean isAdEnabled = AuthenticationUtil.isAdAuthEnabled();
            if(!isAdEnabled) 
            { 
                return false; 
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error in checking if AD auth is enabled", ex);
            return false;
        }
        // These audit keys use request and loginName as the inherited fields hold them before the
        // callbacks below run; request must already be non-null, because getRequestURI() is called
        // on it a few lines down.
        loginUtil.addUserAuditKeys(request, "mode_of_authentication", "AD");
        loginUtil.addUserAuditKeys(request, "loginName", loginName);
        
            preHookForAuthentication();
            String requestURI = request.getRequestURI();
            // getRequestURI() excludes the query string, so
            // "/api/v3/app_resources/authenticate?x=1" still counts as the API call and skips the
            // CSRF check, while a trailing slash would not match and would be CSRF-checked.
            boolean isApiCall = requestURI.equals("/api/v3/app_resources/authenticate");
        
        LoginUtil login = new LoginUtil();
        if(!isApiCall)
        {
            login.validateLoginPageCSRF(request);
        }
        String showChangePwd = "false";
        Long userId = null;
        
        // Without a handler there is no way to obtain the name and password, so the login fails at
        // once.
        if (callbackHandler == null )
            throw new FailedLoginException("No CallbackHandler available to garner authentication information from the user");

        Principal principal = null;
        Object credential = null;

        // Four callbacks are requested; the loop below dispatches on type, so each result lands in
        // its own variable or inherited field whatever order the handler fills them in.
        Callback[] callbacks =  new Callback[] {
                                                    new NameCallback("Enter the name : "),
                                                    new PasswordCallback("Enter the password : ", true),
                                                    new ServiceCallback(),
                                                    new ServletCallback()
                                         };

        // Any handler failure becomes a FailedLoginException with the original as cause, before
        // any audit keys beyond the first two are written.
        try{
                callbackHandler.handle(callbacks);
        }
        catch(Exception e)
        {
            FailedLoginException fle =   new FailedLoginException("Exception while handling callbacks");
            fle.initCause(e.fillInStackTrace());
            throw fle;
        }

	int callbacksize=callbacks.length;
	for(int i=0;i<callbacksize;i++){
            logger.log(Level.FINE, "callback : {0}/{1}", new Object[]{i, callbacksize});
            Callback c=callbacks[i];
            if(c instanceof NameCallback){
                    NameCallback nc=(NameCallback)c;
                    // A null name or a name of exactly one space is treated as a cancelled form;
                    // the InvalidParameterException thrown is unchecked, not a LoginException.
                    if(nc==null || nc.getName()==null || nc.getName().equals(" ")) {
                            logger.fine("Cancel button clicked, hence quiting");
                            throw new InvalidParameterException("Parameters recieved via callback is null");

                    }
                    principal=new UserPrincipal(nc.getName());
                    logger.log(Level.FINE, "Principal obtained via NameCallback");
                    loginName= (principal!=null)?principal.getName():"unknown";
            }
            else if(c instanceof PasswordCallback){
                    PasswordCallback pc=(PasswordCallback)c;
                    credential=pc.getPassword();
                    logger.log(Level.FINE,"Password obtained via PasswordCallback");
            }
            else if(c instanceof ServiceCallback){
                    serviceName=((ServiceCallback)c).getServiceName();
                    logger.log(Level.FINE, "service name obtained via ServiceCallback is : {0}", new Object[]{serviceName});
            }
            else if(c instanceof ServletCallback) {
                     // This replaces the request field read earlier, so later steps use the
                     // request the handler supplied.
                     request= ((ServletCallback)c).getHttpServletRequest();
                     if(request != null)
                     {
                          prop.put("request", request);
                     }
                     logger.log(Level.FINE, "Request obtained via ServletCallback : {0}", new Object[]{request});
            }
            else if(c instanceof DomainCallback) {
                     // Sets the inherited field; the local domainName declared below shadows it
                     // for the rest of the method.
                     this.domainName = ((DomainCallback)c).getDomainName();
            }
            else{
                logger.log(Level.FINE, "unknown callback received. ignoring this callback : {0}",new Object[]{c});
            }
	}

        byte[] password = null;
        boolean result=false;
		
        String domainName =null;
        RememberMeUtil remMeUtil = new RememberMeUtil();

        try
        {
          // A request parameter wins over a header of the same name, and the value is upper-cased,
          // so a parameter "corp" becomes "CORP"; with neither present domainName stays null for
          // the user id lookup.
          String dName = request.getParameter("DOMAIN_NAME");
          if(dName == null)
          {
              dName = request.getHeader("DOMAIN_NAME");
          }
          if(dName != null)
          {
            domainName=dName;
            domainName = domainName.toUpperCase();
          }
          userId = remMeUtil.getUserId(loginName, domainName);
          logger.log(Level.INFO, "AD Authentication started for the user with userId: {0}", userId);
          
          loginUtil.addUserAuditKeys(request, "userId", String.valueOf(userId));
          loginUtil.addUserAuditKeys(request, "domain", domainName);
          
          // checking and proceeding only when user not already logged in
          boolean uaLogin = login.isUserAlreadyLogin(request, userId, false);
          // Only the already-logged-in case writes status 403 here; the catch below adds its own
          // message and status only when none exist yet, so this 403 survives.
          if(uaLogin)
          {   
              loginUtil.addUserAuditKeys(request, "message", "User Already Login");
              loginUtil.addUserAuditKeys(request, "status_code", "403");
              throw new LoginException("User Already Login");
          }
        }
        catch(Exception e)
        {
            // Any exception in the block, including the "User Already Login" one, is rethrown as a
            // LoginException with a generic message and the original as cause.
            if(userId == null)
            {
                logger.log(Level.SEVERE, "AD Authentication started for user with unknown userId");
            }
            logger.log(Level.INFO, "Exception thrown while login", e);
            LoginException le = new LoginException("Couldn't send login result via callbacks");
            le.initCause(new Throwable(e));
            loginUtil.addUserAuditKeysIfNotExist(request, "message", e.getMessage());
            loginUtil.addUserAuditKeysIfNotExist(request, "status_code", "401");
            throw le;
        }


        //get the domain name
        try{
            
            // Recomputes the domain exactly as the block above did (parameter, then header, then
            // upper case), because that earlier value lived only inside the failed-or-finished
            // try.
            domainName = request.getParameter("DOMAIN_NAME"); 
            domainName=(domainName==null)?request.getHeader("DOMAIN_NAME"):domainName;
            domainName=(domainName!=null)?domainName.toUpperCase():null;
            loginUtil.addUserAuditKeys(request, "domain", domainName);
            // A null credential matches none of the branches and ends in the "not supported"
            // FailedLoginException; char[] is what PasswordCallback.getPassword() returns.
            if(credential instanceof byte[]){
                    logger.log(Level.FINE,"password obtained via callback is instance of byte []");
                    password = (byte[])credential;
            }
            else if(credential instanceof char[]){
                    logger.log(Level.FINE,"password obtained via callback is instance of char []");
                    String p = new String((char[])credential);
                    try {
                            password = p.getBytes("UTF-8");      
                    }
                    catch(Exception e){
                            FailedLoginException flex =   new FailedLoginException("UnsupportedEncodingException is caught");
                            flex.initCause(e.fillInStackTrace());
                            throw flex;
                    }
            }
            else if(credential instanceof String){
                    logger.log(Level.FINE,"password obtained via callback is instance of string");
                    password= AuthUtil.convertToByteArray((String)credential);
            }
            else{
                    logger.log(Level.FINE,"password obtained via callback is not instance of byte [] or char[] or string");
                    throw new FailedLoginException("Credential type obtained is not supported");
            }
            // A failure to read the build type is logged and leaves isAssetBuild false, so the
            // technician check is skipped.
            boolean isAssetBuild = false;
            try {
                isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error in checking the product name", ex);
            }
            // On asset builds only technicians may log in; isTechnician() returns false on any
            // query error, which also denies the login here.
            if (isAssetBuild && !isTechnician(loginName)) {
                logger.log(Level.FINE, "AE Build : This user is not a technician");
                String message = ResourcesUtil.formatLogMsg("No account configured for login : {0} to access service : {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), serviceName});
                loginUtil.addUserAuditKeys(request, "message", message);
                loginUtil.addUserAuditKeys(request, "status_code", "401");
                throw new LoginException(message);
            }
            logger.log(Level.INFO,"Inside sdrelational login module and logonDomainName is {0}, domain name is {1}",new Object[]{ SecurityUtil.getInstance().getMaskedContent(request.getParameter("logonDomainName")), SecurityUtil.getInstance().getMaskedContent(domainName)});
        }
        catch (Exception e) {
                // Exceptions that are not LoginException (FailedLoginException included as a
                // subclass) are logged and audited with 401, and the method then carries on.
                logger.log(Level.INFO, "Error in authenticating user", e);
                loginUtil.addUserAuditKeys(request, "message", e.getMessage());
                loginUtil.addUserAuditKeys(request, "status_code", "401");
                if (e instanceof LoginException) {
                    throw (LoginException) e;
                }
        }

        // Set before the "-" default below, so this attribute is null when no domain was given.
        request.setAttribute("DOMAIN_NAME", domainName);
                
        Boolean userAuthenticated = false;
        DataObject dObj = null;
        // "-" stands in for a missing domain in the status lookup and in nativeAuthenticate(),
        // which applies the same default.
        if(domainName== null)
        {
            domainName ="-";
        }
        
        // Stays false if containsTable() throws, so a user whose status cannot be checked is
        // handled as disabled below.
        boolean containsTable;
        try {      
            dObj  = ServiceDeskUtil.getInstance().getUserLoginStatus(domainName, loginName);
            containsTable = false;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while fetching user login details", e);
            FailedLoginException fle =   new FailedLoginException("Exception while retrieving user login details.");
            fle.initCause(e.fillInStackTrace());
            loginUtil.addUserAuditKeys(request, "message", e.getMessage());
            loginUtil.addUserAuditKeys(request, "status_code", "500");
            throw fle;
        }
        
        try {
            containsTable = dObj.containsTable("AaaUserStatus");
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while checking for table AaaUserStatus availability.", e);
        }
        
        // A non-empty result without an AaaUserStatus table means the user exists but has no
        // active status, so the login is refused with 403; an empty result means no local user
        // yet.
        if(!dObj.isEmpty() && !containsTable) {
            logger.log(Level.SEVERE, "Though the user exists in the application, it seems this user login is disabled, and user is not allowed to login into the application.");
            login.sendOutput(TextOutputCallback.ERROR, "User account disabled. Access denied !" , callbackHandler );
            String message = ResourcesUtil.formatLogMsg("Account disabled for login : {0} to access service : {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), serviceName});
            loginUtil.addUserAuditKeys(request, "message", message);
            loginUtil.addUserAuditKeys(request, "status_code", "403");
            throw new LoginException(message);
        }
        
        // accountDO is an inherited field reused below for the service name, the account and
        // password table checks, and the final permission check.
        try{       
            accountDO = login.checkIfAnyBadLogin(request, callbackHandler, loginName,serviceName);
        }catch (Exception e) {
            FailedLoginException fle =   new FailedLoginException("Exception while retrieving user account");
            fle.initCause(e.fillInStackTrace());
            throw fle;
        } 
        
        // Either an account_locked attribute set during the bad-login check or an active captcha
        // stops the login with 403 before any password is checked against AD.
        if(request.getAttribute("account_locked") != null || login.isCaptchaAuthEnabled(request, accountDO)) {
            request.setAttribute("AUTHENTICATE_BYEPASS", false);
            loginUtil.addUserAuditKeys(request, "message", "Account is locked or captcha is enabled");
            loginUtil.addUserAuditKeys(request, "status_code", "403");
            throw new LoginException("Account is locked or captcha is enabled");
        }

        // Exceptions in this block are only logged, including the LoginException for an unknown
        // user, and the login then fails: result is set to false.
        if (!"-1".equals(domainName)) {
            // Here the domain is never null, because of the "-" default; for "-1" this whole block
            // is skipped, result stays false and the method ends in the "Authentication failed."
            // exception.
            try{
                // If password was left null by a swallowed exception above, this throws
                // NullPointerException, which the catch below turns into result = false.
                passWord = new String(password, "UTF-8");
                boolean dynamicUserAddition = ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled();
                if(dObj.isEmpty() && !dynamicUserAddition) {
                    logger.log(Level.SEVERE, "Though the user is valid for the domain, since dynamic user addition is disabled, user is not allowed to login into the application.");
                    login.sendOutput(TextOutputCallback.ERROR, "Invalid Login Name. Access denied !" , callbackHandler );
                    String message = ResourcesUtil.formatLogMsg("No account configured for login : {0} to access service : {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), serviceName});
                    loginUtil.addUserAuditKeys(request, "message", message);
                    loginUtil.addUserAuditKeys(request, "status_code", "401");
                    throw new LoginException(message);
                }
                Object loginid = null;
                // LOGIN_ID stays null for a user with no local row; that null later selects the
                // import-from-AD path.
                if(!dObj.isEmpty()){
                    loginid = dObj.getFirstValue("AaaLogin", "LOGIN_ID");  
                }
                if(!result){
                    // native AD auth
                    result = nativeAuthenticate(domainName, loginName, passWord);
                }
                userAuthenticated = result;
                if(userAuthenticated){
                    // AD accepted a user who has no local login yet, so the user is imported; the
                    // returned name replaces loginName, and the status and account data are
                    // reloaded for that name.
                    if(loginid == null) {
                        try {
                            loginName = updateUserDetails(loginName, domainName);
                            dObj  = ServiceDeskUtil.getInstance().getUserLoginStatus(domainName, loginName);
                        } catch (Exception e) {
                            login.sendOutput(TextOutputCallback.ERROR, "Invalid Login Name or Password. Access denied !" , callbackHandler );
                            loginUtil.addUserAuditKeys(request, "message","Invalid Login Name or Password. Access denied !");
                            loginUtil.addUserAuditKeys(request, "status_code", "401");
                            logger.log(Level.SEVERE, "Error at updating the user");
                            // Rethrown after auditing, then caught by the outer catch of this
                            // block, so the login ends with result false.
                            throw e;
                        }
                        accountDO = login.checkIfAnyBadLogin(request, callbackHandler, loginName,serviceName);
                    }
                    // The final yes or no comes from this check, not from the AD result alone; for
                    // example, AD success followed by a refusal here leaves result false.
                    result = remMeUtil.isUserAllowedToLogin(request, loginName, domainName, accountDO);
                }
            }
            catch(Exception exp){
                // Reached by every exception in the block, the LoginException for an unknown user
                // included, and all of them leave result false.
                logger.log(Level.SEVERE, "Exception Occurred during native AD authentication" , exp);
                result = false;
            }
        }
        // A null accountDO or a missing AaaService row fails here; status 404 is written only if
        // no status was recorded earlier.
        try{
            serviceName = (String)accountDO.getFirstValue("AaaService", "NAME");                
        }
        catch(Exception e){
            FailedLoginException fle =   new FailedLoginException("Exception while retrieving user account");
            fle.initCause(e.fillInStackTrace());
            loginUtil.addUserAuditKeys(request, "message", "Exception while retrieving user account");
            loginUtil.addUserAuditKeysIfNotExist(request, "status_code", "404");
            throw fle;
        }      

        try
        {
            // These checks run whether or not AD accepted the password, so a missing account or
            // password row overrides the result with a 401 LoginException.
            if (!(accountDO.containsTable("AaaAccount"))){
                login.sendOutput(TextOutputCallback.ERROR, "Invalid Login Name or Password. Access denied !" , callbackHandler );
                String message = ResourcesUtil.formatLogMsg("No account configured for login : {0} to access service : {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), serviceName});
                loginUtil.addUserAuditKeys(request, "message", message);
                loginUtil.addUserAuditKeys(request, "status_code", "401");
                throw new LoginException(message);
            }
            if (!(accountDO.containsTable("AaaPassword")))
            { 
                login.sendOutput(TextOutputCallback.ERROR, "Invalid Login Name or Password. Access denied !" , callbackHandler );
                String message = ResourcesUtil.formatLogMsg("No password configured for login : {0} to access service : {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), serviceName});
                loginUtil.addUserAuditKeys(request, "message", message);
                loginUtil.addUserAuditKeys(request, "status_code", "401");
                throw new LoginException(message);
            }
        }
        catch (DataAccessException dae)
        {
            // Adds message and status only if absent, so a status written by an earlier step is
            // kept.
            login.sendOutput(TextOutputCallback.ERROR, "Invalid Login Name or Password. Access denied !" , callbackHandler );
            loginUtil.addUserAuditKeysIfNotExist(request, "message", "Invalid Login Name or Password. Access denied !");
            loginUtil.addUserAuditKeysIfNotExist(request, "status_code",  "401");
            String message = ResourcesUtil.formatLogMsg("Exception occured while fetching account details for user : {0} to access service : {1} ", new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName) , serviceName});
            LoginException le = new LoginException(message);
            le.initCause(dae.fillInStackTrace());
            throw le;
        }
        
        try {
            if(result) {
                // The user id is read again because the import step may have changed loginName;
                // failures in this post-success work are only logged and do not undo the login.
                userId=remMeUtil.getUserId(loginName, domainName);
                remMeUtil.addOrRemoveDetailsAfterSuccess(request, loginName, domainName, "AD_AUTH");
                request.getSession().setAttribute("SDLoginStatus", "Authenticated");                   
                request.getSession().setAttribute("AUTO_RELOAD_FLAG", true);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in post authentication steps", e);
        }
        // Success marks the session, registers the user for the concurrent-login check and passes
        // result to skipTFA() before returning true.
        if(result){
            request.getSession().setAttribute("isUserLoggingIn", "true");
            request.getSession().setAttribute("LoggedUserId", userId);
            login.AddUserToConcurrentLoginCheckMap(request, userId, result);
            super.skipTFA(request,result);
            if(!result){
                login.sendOutput(TextOutputCallback.ERROR, "Invalid Login Name or Password. Access denied !" , callbackHandler );
                request.getSession().invalidate();
                loginUtil.addUserAuditKeys(request, "message", "Invalid Login Name or Password. Access denied !");
                loginUtil.addUserAuditKeys(request, "status_code", "401");
                loginUtil.addUserAuditKeys(request, "userId", userId.toString());
                loginUtil.addUserAuditKeys(request, "domain", domainName);
                throw new FailedLoginException("Invalid Password");
                }
            try {
               HttpSession session = request.getSession();
               // showChangePwd is "false" on every path of this method; it goes into the session
               // unless IsSasBuild() returns true, and then onto the request instead.
               if (! ServiceDeskUtil.getInstance().IsSasBuild()) {
                session.setAttribute("showChangePassword",showChangePwd);
               }else{
                request.setAttribute("showChangePassword",showChangePwd);
               }
               // Clears attributes the bad-login and captcha checks may have left on the request
               // once the login has passed.
               request.removeAttribute("captcha_image");
               request.removeAttribute("account_locked");
               logger.log(Level.INFO, "SDRelationalLoginModule ---> removeAttribute : captcha_image");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in post authentication steps", e);
            }
            return result;
        }
        else {
            // Every path where result is false but no earlier exception was thrown ends here with
            // status 500.
            loginUtil.addUserAuditKeys(request, "message", "Authentication Failure !");
            loginUtil.addUserAuditKeys(request, "status_code", "500");
            throw new LoginException("Authentication failed.");
        }
        
    }
		
    /**
     * Imports one user from AD by loading an importer class by name and calling its
     * importSelectedUsers(String, Long, String, HttpSession, boolean) method through reflection
     * with (domain, null, loginName, null, true). The value it returns, cast to String and named
     * as a sAMAccountName, becomes the caller's new loginName. The "isSchedule" flag is set on the
     * thread-local for the call and removed in finally, so it does not stay on the thread even
     * when the import fails. Errors thrown by the imported method arrive wrapped in
     * InvocationTargetException, as reflection does, and are rethrown unchanged.
     */
    public String updateUserDetails(String loginName, String domainName) throws Exception {
        String samAccountName = null;
        
        try {
            MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
            Object[] arglist={domainName, null, loginName, null,true};
            Class[] partypes = new Class[5];
            partypes[0] = String.class;
            partypes[1] = Long.class;
            partypes[2] = String.class;
            partypes[3] = HttpSession.class;
            partypes[4] = boolean.class;
            Class c=Class.forName("com.adventnet.servicedesk.setup.util.ADImporter");
            Object importer=c.getDeclaredConstructor().newInstance();
            Method importSelectedUsers=c.getMethod("importSelectedUsers", partypes);
            samAccountName = (String) importSelectedUsers.invoke(importer ,arglist );
        }
        catch(Exception e) {
            throw e;
        }
        finally {
            MDHThreadLocal.removeAdditionalInfo("isSchedule");
        }

        return samAccountName;
    }

    /**
     * Returns true when native AD authentication accepts the credentials; on any exception it logs
     * and returns whatever result held at that point, so it never throws.
     */
    private boolean nativeAuthenticate(String domainNameArg, String loginNameArg, String passWordArg) {
        logger.log(Level.INFO,"AD: Inside Native Auth method:");
        // Defaults a null domain to "-", matching the default used in authenticate().
        if(domainNameArg == null) {
            domainNameArg = "-";
        }
        boolean result = false;
        try {
            JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainNameArg);
            // The domain details are passed as a one-element JSONArray; success is read only from
            // IsAuthenticated equal to the string "true", and Status is just logged.
            Properties statusProp = ADSNativeHandler.DomainUserADAuth(null, new JSONArray().put(domainDetails), loginNameArg, passWordArg, null);
            result = "true".equals(statusProp.getProperty("IsAuthenticated"));
            logger.log(Level.INFO,"AD: NTLM AUthentication result:{0}", statusProp.getProperty("Status"));
            // Members of the Active Directory Protected Users group cannot sign in with NTLM, so a
            // failed NTLM check looks up that group and, for a member, tries Kerberos instead.
            if(!result) {
                logger.log(Level.INFO,"AD NTLM Authentication failed checking whether a protected User");
                String defaultNamingContext = (String) domainDetails.get("DEFAULT_NAMING_CONTEXT");
                String protectedGroupSearch = "(&(objectClass=group)(samAccountName=Protected Users))";
                ArrayList protectedGroupData = ADSNativeHandler.executeADQuery(domainNameArg, new String[] {"distinguishedName"}, protectedGroupSearch, defaultNamingContext);
                // Takes the first value of the first result; if the group search returns nothing,
                // get(0) throws and the outer catch leaves result false.
                String protectedGroupDN = (String) ((ArrayList) ((Properties) protectedGroupData.get(0)).get("distinguishedName")).get(0);
                // The login name is escaped before it is placed in the filter; for "a*b" the
                // filter gets "a\2ab", so the name matches literally instead of as a wildcard.
                String searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName="+escapeLdapFilterValue(loginNameArg)+")"+"(memberof="+protectedGroupDN+"))";
                ArrayList protectedUserData = ADSNativeHandler.executeADQuery(domainNameArg, new String[]{"distinguishedName"}, searchString, defaultNamingContext);
                // Only a user found both by name and by membership of the group gets the Kerberos
                // attempt; otherwise result stays false.
                if(protectedUserData.size() > 0) {
                    logger.log(Level.INFO,"protected user found proceeding with Kerberos authentication");
                    try{
                        // Success is inferred from the absence of a LoginException; that exception
                        // is logged and leaves result false.
                        FwKerberosAuthenticator.doKerberosAuthentication(domainNameArg, loginNameArg, passWordArg);
                        result = true;
                        logger.log(Level.INFO,"User Authenticated Successfully using Kerberos authentication");
                    }catch (LoginException ex) {
                        logger.log(Level.SEVERE,"AD kerberos authentication failed", ex);
                    }
                }
                else {
                    logger.log(Level.SEVERE,"protected user not found. Must be wrong password");
                }
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in Native Authentication", e);
        }
        return result;
    }

    // Escapes characters with special meaning in an LDAP search filter value
    private static String escapeLdapFilterValue(String value) {
        // Null in gives null out; each backslash, asterisk, parenthesis or NUL becomes a backslash
        // and two hex digits, so "x(y)" becomes "x\28y\29", and any other character is copied
        // unchanged.
        if(value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for(char ch : value.toCharArray()) {
            switch(ch) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Returns true only when the login name reaches a PortalTechnicians row through the join
     * chain; no row, or any query error, gives false.
     */
    private boolean isTechnician (String loginName) {
        boolean isTechnician = false;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
            String[] userId = {"USER_ID"};
            // The left joins keep the login row when later tables have no match, while the final
            // inner join drops rows without a technician entry, so PortalTechnicians appears in
            // the result only for technicians.
            sql.addJoin(new Join("AaaLogin", "AaaUser",userId,userId, QueryConstants.LEFT_JOIN));
            sql.addJoin(new Join("AaaUser", "SDUser",userId,new String[]{"USERID"}, QueryConstants.LEFT_JOIN));
            sql.addJoin(new Join("SDUser", "PortalUsers",new String[]{"USERID"},new String[]{"USERID"}, QueryConstants.LEFT_JOIN));
            sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"}, QueryConstants.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
            sql.setCriteria(criteria);
            sql.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
            sql.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
            sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            sql.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
            DataObject portalTechDO = DataAccessUtil.getInstance().get(sql);
            if(!portalTechDO.containsTable("PortalTechnicians")){
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in verifying if a user is technician", e);
            return false;
        }
    }

    /**
     * Loads the default help desk details into the thread-local; in an MDH setup the id is negated
     * first (default 5 becomes -5) and the org-admin operation flag is set before loading.
     */
    private void setPortalIdInThreadLocal()
    {
        Long portalId = MDHSettings.getInstance().getDefaultHelpdeskId();
            if(MDHSettings.getInstance().isMDHSetup()) {
                portalId = -portalId;
                MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
            }
        MDHThreadLocal.loadHelpdeskDetails(portalId);
    }

}
