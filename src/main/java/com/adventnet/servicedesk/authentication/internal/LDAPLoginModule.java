/*
 * Authenticates a servlet login against an LDAP directory as a JAAS-style login module.
 * authenticate collects the name, password, service and request through the callback handler and
 * turns the password into bytes. It then resolves the user id and account data, and calls
 * authenticateUser only when the account is neither locked nor under captcha. authenticateUser
 * does a simple bind through createLdapInitContext, which reads the domain controller, context
 * factory, SSL flag and user DN from the AaaLogin, SDUser and LDAPAdapter rows that getLDAPDO
 * joins. From the user-id lookup onward, each failure writes a message and status code into the
 * request's audit keys before throwing, and a success marks the session as authenticated.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.internal.SDAuthenticator;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.security.InvalidParameterException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

public class LDAPLoginModule extends SDAuthenticator {

    private static Logger logger = Logger.getLogger(LDAPLoginModule.class.getName());

    /**
     * Kept from initialize exactly as passed in; the shown methods do not read it again.
     */
    private Map sharedState = null;
    private Map options = null;
    /**
     * Set from the NameCallback in authenticate and used for every later lookup, audit key and the
     * LDAP bind.
     */
    protected String loginName = null;
    /**
     * UTF-8 string rebuilt from the byte password just before the bind.
     */
    protected String passWord = null;
    private boolean allowAnonymousLogin = false;
    /**
     * Receives the servlet request under the key "request" once the ServletCallback supplies a
     * non-null one.
     */
    protected Properties prop = new Properties();
    

    /**
     * Stores the JAAS inputs on the instance. These fields must be set before authenticate runs,
     * because authenticate reads callbackHandler.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        logger.log(Level.INFO, "LDAPLoginModule : initialize called with subject : {0}, callbackhandler : {1}, sharedstate map : {2} & options map : {3}", new Object[]{subject, callbackHandler, sharedState, options});
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
        if (options.get("ALLOW_ANONYMOUS_LOGIN") != null) {
            // Boolean(String) gives true only for "true" in any letter case; any other text, such
            // as "yes", gives false.
            allowAnonymousLogin = new Boolean((String) options.get("ALLOW_ANONYMOUS_LOGIN")).booleanValue();
            logger.log(Level.FINE, "allowAnonymousLogin value obtained from options is : {0}", allowAnonymousLogin);
        }
    }
    
    /**
     * Returns true only when the LDAP bind succeeds and isUserAllowedToLogin also agrees. Every
     * other outcome either returns false early, when LDAP auth is disabled or the check fails, or
     * throws a LoginException.
     */
    @Override
    public boolean authenticate() throws LoginException {
        LoginUtil loginUtil = LoginUtil.getInstance();
        logger.log(Level.INFO, "LDAPLoginModule : login called");
        loginUtil.addUserAuditKeys(request, "mode_of_authentication", "LDAP");
        try {
            // Any exception from the enabled check is treated the same as disabled, so this module
            // returns false without touching callbacks.
            if (!AuthenticationUtil.isLdapAuthEnabled()) {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in checking if Ldap Auth is enabled", e);
            return false;
        }
        preHookForAuthentication();
        String requestURI = request.getRequestURI();
        // getRequestURI holds no query string, so only this exact path skips CSRF validation; a
        // trailing slash or any other path is still validated.
        boolean isApiCall = requestURI.equals("/api/v3/app_resources/authenticate");
        LoginUtil login = new LoginUtil();
        //Skip CSRF validation if it is an API call
        if (!isApiCall) {
            login.validateLoginPageCSRF(request);
        }
        
        String showChangePwd = "false";
        Long userId = null;
        // This check comes after the CSRF validation and pre-hook, so those run even when no
        // handler is present.
        if (callbackHandler == null) {
            throw new FailedLoginException("No CallbackHandler available to garner authentication information from the user");
        }
        Principal principal = null;
        Object credential = null;
        ServletCallback servletCallback = new ServletCallback();
        // The handler fills these in place; the loop below reads them back by type, not by
        // position.
        Callback[] callbacks = new Callback[]{new NameCallback("Enter the name : "), new PasswordCallback("Enter the password : ", true), new ServiceCallback(), servletCallback};
        try {
            callbackHandler.handle(callbacks);
        } catch (Exception e) {
            FailedLoginException fle = new FailedLoginException("Exception while handling callbacks");
            fle.initCause(e.fillInStackTrace());
            throw fle;
        }
        int callbacksize = callbacks.length;
        for (int i = 0; i < callbacksize; i++) {
            logger.log(Level.FINE, "callback : {0}/{1}", new Object[]{i, callbacksize});
            Callback c = callbacks[i];
            if (c instanceof NameCallback) {
                NameCallback nc = (NameCallback) c;
                // A null name or a name of exactly one space counts as a cancelled login and
                // throws InvalidParameterException rather than a LoginException.
                if (nc == null || nc.getName() == null || nc.getName().equals(" ")) {
                    logger.fine("Cancel button clicked, hence quiting");
                    throw new InvalidParameterException("Parameters recieved via callback is null");
                }
                principal = new UserPrincipal(nc.getName());
                logger.log(Level.FINE, "Principal obtained via NameCallback");
                loginName = principal != null ? principal.getName() : "unknown";

            } else if (c instanceof PasswordCallback) {
                PasswordCallback pc = (PasswordCallback) c;
                credential = pc.getPassword();
                logger.log(Level.FINE, "Password obtained via PasswordCallback");
            } else if (c instanceof ServiceCallback) {
                serviceName = ((ServiceCallback) c).getServiceName();
                logger.log(Level.FINE, "service name obtained via ServiceCallback is : {0}", serviceName);
            } else if (c instanceof ServletCallback) {
                // Replaces the request field with the one from the callback, so every later
                // request access uses this object.
                request = ((ServletCallback) c).getHttpServletRequest();
                if (request != null) {
                    prop.put("request", request);
                }
                logger.log(Level.FINE, "Request obtained via ServletCallback : {0}", request);
            } else {
                logger.log(Level.FINE, "unknown callback received. ignoring this callback : {0}", c);
            }
        }
        byte[] password = null;
        boolean result = false;
        if (credential instanceof byte[]) {
            logger.log(Level.FINE, "password obtained via callback is instance of byte []");
            password = (byte[]) credential;
        } else if (credential instanceof char[]) {
            logger.log(Level.FINE, "password obtained via callback is instance of char []");
            String p = new String((char[]) credential);
            try {
                password = p.getBytes("UTF-8");
            } catch (Exception e) {
                FailedLoginException flex = new FailedLoginException("UnsupportedEncodingException is caught");
                flex.initCause(e.fillInStackTrace());
                throw flex;
            }
        } else if (credential instanceof String) {
            logger.log(Level.FINE, "password obtained via callback is instance of string");
            password = AuthUtil.convertToByteArray((String) credential);
        } else {
            logger.log(Level.FINE, "password obtained via callback is not instance of byte [] or char[] or string");
            // Any other type, including a null credential, ends the login here.
            throw new FailedLoginException("Credential type obtained is not supported");
        }
        // A DOMAIN_NAME request parameter overrides whatever domainName already held.
        if (request.getParameter("DOMAIN_NAME") != null) {
            domainName = request.getParameter("DOMAIN_NAME");
        }
        logger.log(Level.INFO, "received data >>> domain:{0}", SecurityUtil.getInstance().getMaskedContent(domainName));
        if (domainName == null) {
            // "-" stands for no domain. The same value is passed to the user-id lookup, the
            // remember-me updates and the AaaLogin DOMAINNAME criterion in getLDAPDO.
            domainName = "-";
        }
        RememberMeUtil remMeUtil = new RememberMeUtil();
        try {
            userId = remMeUtil.getUserId(loginName, domainName);
            logger.log(Level.INFO, "LDAP Authentication started for the user with userId: {0}", userId);
            loginUtil.addUserAuditKeysIfNotExist(request, "loginName", loginName);
            loginUtil.addUserAuditKeys(request, "userId", String.valueOf(userId));
            loginUtil.addUserAuditKeys(request, "domain", domainName);
            // The LoginException thrown here is caught by the catch below. It is then rethrown
            // wrapped as "Couldn't send login result via callbacks", with this exception as the
            // cause.
            if (login.isUserAlreadyLogin(request, userId, false) == true) {
                loginUtil.addUserAuditKeys(request, "message", "User Already Login");
                loginUtil.addUserAuditKeys(request, "status_code", "403");
                throw new LoginException("User Already Login");
            }
        } catch (Exception e) {
            // userId is still null only when getUserId itself threw before assigning it.
            if (userId == null) {
                logger.log(Level.SEVERE, "LDAP Authentication started for user with unknown userId");
            }
            logger.log(Level.INFO, "Exception thrown while login", e);
            LoginException le = new LoginException("Couldn't send login result via callbacks");
            le.initCause(new Throwable(e));
            loginUtil.addUserAuditKeysIfNotExist(request, "message", "Exception thrown while login : " + e.getMessage());
            loginUtil.addUserAuditKeysIfNotExist(request, "status_code", "500");
            throw le;
        }
        try {
            // The returned account DataObject is stored in the inherited accountDO. The service
            // name taken from its AaaService row replaces the one from ServiceCallback for every
            // later message.
            accountDO = login.checkIfAnyBadLogin(request, callbackHandler, loginName, serviceName);
            serviceName = (String) accountDO.getFirstValue("AaaService", "NAME");
        } catch (Exception e) {
            FailedLoginException fle = new FailedLoginException("Exception while retrieving user account");
            loginUtil.addUserAuditKeys(request, "message", "Exception while retrieving user account");
            loginUtil.addUserAuditKeysIfNotExist(request, "status_code", "404");
            fle.initCause(e.fillInStackTrace());
            throw fle;
        }
        try {
            // LoginExceptions thrown in this block are not DataAccessExceptions, so they bypass
            // the catch and reach the caller directly with status 401 in the audit keys.
            if (accountDO.containsTable("AaaAccount") == false) {
                login.sendOutput(TextOutputCallback.ERROR, "Invalid Login Name or Password. Access denied !", callbackHandler);
                String message = ResourcesUtil.formatLogMsg("No account configured for login : {0} to access service : {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), serviceName});
                loginUtil.addUserAuditKeys(request, "message", message);
                loginUtil.addUserAuditKeys(request, "status_code", "401");
                throw new LoginException(message);
            } else if (accountDO.containsTable("AaaPassword") == false) {
                login.sendOutput(TextOutputCallback.ERROR, "Invalid Login Name or Password. Access denied !", callbackHandler);
                String message = ResourcesUtil.formatLogMsg("No password configured for login : {0} to access service : {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), serviceName});
                loginUtil.addUserAuditKeys(request, "message", message);
                loginUtil.addUserAuditKeys(request, "status_code", "401");
                throw new LoginException(message);
            }
        } catch (DataAccessException dae) {
            login.sendOutput(TextOutputCallback.ERROR, "Invalid Login Name or Password. Access denied !", callbackHandler);
            String message = ResourcesUtil.formatLogMsg("Exception occured while fetching account details for user : {0} to access service : {1} ", new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), serviceName});
            LoginException le = new LoginException(message);
            le.initCause(dae.fillInStackTrace());
            loginUtil.addUserAuditKeysIfNotExist(request, "message", message);
            loginUtil.addUserAuditKeysIfNotExist(request, "status_code", "401");
            throw le;
        }
        // The bind is attempted only when no account_locked attribute is on the request and
        // captcha is not required for this account; otherwise the else branch throws with status
        // 403.
        if (request.getAttribute("account_locked") == null && !login.isCaptchaAuthEnabled(request, accountDO)) {
            try {
                passWord = new String(password, "UTF-8");
                try {
                    // authenticateUser already turns its own failures into false. This catch only
                    // logs anything else it throws, and result stays false.
                    result = authenticateUser(loginName, passWord, serviceName, domainName);
                } catch (Exception exp) {
                    logger.log(Level.SEVERE, "Exception Occurred during LDAP Authentication", exp);

                }
                if (!result) {
                    throw new LoginException("Authentication failed");
                }
                // The remaining steps run only after a successful bind: remember-me details are
                // updated, the session is marked authenticated and userId is looked up again.
                remMeUtil.addOrRemoveDetailsAfterSuccess(servletCallback.getHttpServletRequest(), loginName, domainName, "LDAP_AUTH");
                request.getSession().setAttribute("SDLoginStatus", "Authenticated");
                request.getSession().setAttribute("AUTO_RELOAD_FLAG", true);
                userId = remMeUtil.getUserId(loginName, domainName);
                // Overwrites the bind result, so a user who binds but is not allowed to log in
                // still reaches the failure branch below.
                result = remMeUtil.isUserAllowedToLogin(request, loginName, domainName, accountDO);
            } catch (LoginException e) {
                loginUtil.addUserAuditKeysIfNotExist(request, "message", e.getMessage());
                loginUtil.addUserAuditKeysIfNotExist(request, "status_code", "401");
                logger.log(Level.SEVERE, "Authentication Failed", e);
                throw e;
            } catch (Exception e) {
                // A failure in the post-success steps fails the login.
                logger.log(Level.SEVERE, "Error in post authentication steps", e);
                // Turning this into false sends the flow through the session invalidation and
                // FailedLoginException below.
                result = false;
            }
            if (!result) {
                // Drops the session that was just marked Authenticated. The generic message does
                // not reveal whether the bind or the later check failed.
                request.getSession().invalidate();
                login.sendOutput(TextOutputCallback.ERROR, "Invalid Login Name or Password. Access denied !", callbackHandler);
                loginUtil.addUserAuditKeys(request, "message", "Invalid Login Name or Password. Access denied !");
                loginUtil.addUserAuditKeys(request, "status_code", "401");
                throw new FailedLoginException("Invalid Password");
            }

            request.getSession().setAttribute("isUserLoggingIn", "true");
            request.getSession().setAttribute("LoggedUserId", userId);
            try {
                HttpSession session = request.getSession();
                // Only the storage scope differs: session outside SaaS builds and request inside
                // them. The value is always "false" here.
                if (!ServiceDeskUtil.getInstance().IsSasBuild()) {
                    session.setAttribute("showChangePassword", showChangePwd);
                } else {
                    request.setAttribute("showChangePassword", showChangePwd);
                }
                request.removeAttribute("captcha_image");
                request.removeAttribute("account_locked");
                logger.log(Level.INFO, "LDAPLoginModule ---> removeAttribute : captcha_image");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in post authentication steps", e);
            }
            // result is always true at this point, since every false outcome has already thrown.
            login.AddUserToConcurrentLoginCheckMap(request, userId, result);
            super.skipTFA(request, result);
            return result;
        } else {
            request.setAttribute("AUTHENTICATE_BYEPASS", false);
            loginUtil.addUserAuditKeys(request, "message", "Account is locked or captcha is enabled");
            loginUtil.addUserAuditKeys(request, "status_code", "403");
            throw new LoginException("Account is locked or captcha is enabled");
        }
    }

    /**
     * Validates the password by binding to LDAP as the user. Returns true only when the bind
     * completes, and false for an empty password or any bind or lookup failure.
     */
    public boolean authenticateUser(String username, String inputPassword, String service, String domainName) {
        // An empty password makes a simple bind unauthenticated, which the server would accept
        if (inputPassword == null || inputPassword.isEmpty()) {
            logger.log(Level.SEVERE, "Empty password supplied. Cannot validate the user credentials");
            return false;
        }
        try {
            createLdapInitContext(username, inputPassword, domainName);
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to validate password ", ex);
            return false;
        }
    }

    /**
     * Succeeds by returning normally and signals failure by throwing; the caller relies on this to
     * decide the result.
     */
    @SuppressWarnings("unchecked")
    private void createLdapInitContext(String username, Object credential, String domainName) throws NamingException, Exception {

        Hashtable<String, Object> env = new Hashtable<String, Object>();
        String factoryName = null;
        String providerURL = null;
        String userDN = null;
        String isSSL = null;
        try {
            // If getLDAPDO returns null, the containsTable call throws and lands in the catch
            // below. userDN then stays null, and this method throws the empty user_Dn exception.
            DataObject dataObj = getLDAPDO(username, domainName);
            if (dataObj.containsTable("LDAPAdapter")) {
                Row resRow = dataObj.getFirstRow("LDAPAdapter");
                // Uses the SDUser row linked to the first LDAPAdapter row to find the user's DN.
                Row sdUserRow = dataObj.getRow("SDUser", resRow);
                factoryName = (String) resRow.get("INITIAL_CONTEXT_FACTORY");
                providerURL = (String) resRow.get("DOMAINCONTROLLER");
                isSSL = (String) resRow.get("IS_SECURED");
                userDN = (String) sdUserRow.get("USER_DN");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting LDAP domain controller details", e);
        }
        if (factoryName == null) {
            // The JDK's built-in LDAP provider, used when no adapter row names a factory.
            factoryName = "com.sun.jndi.ldap.LdapCtxFactory";
        }

        //check if user_Dn supplied is blank. if so, we should not try to validate the user 
        if (userDN != null && !userDN.isEmpty() && !userDN.equalsIgnoreCase("NULL")) {
            env.put("java.naming.factory.initial", factoryName);
            // A simple bind sends the DN and password as given. Success of the InitialLdapContext
            // constructor shows the directory accepted them.
            env.put("java.naming.security.authentication", "simple");
            env.put("java.naming.provider.url", providerURL);
            env.put("java.naming.security.principal", userDN);
            env.put("java.naming.security.credentials", credential);

            //use SSL for the connection when the domain controller is configured as secured
            if (isSSL != null && "SSL".equals(isSSL)) {
                env.put("java.naming.security.protocol", "ssl");
            }

            LdapContext ctx = new InitialLdapContext(env, null);
            // The context exists only to prove the bind, so it is closed right away.
            ctx.close();
        } else {
            logger.log(Level.SEVERE, "user_dn supplied is null or empty. Cannot validate the user credentials");
            throw new Exception("Empty user_Dn provided. Cannot validate user credentials");
        }
    }

    /**
     * Finds the user's LDAP setup by joining AaaLogin to SDUser on USER_ID = USERID and SDUser to
     * LDAPAdapter on LDAP_ID. Both joins are inner joins, so a user with no linked adapter yields
     * no LDAPAdapter rows.
     */
    private DataObject getLDAPDO(String username, String domainName) {
        try {
            SelectQueryImpl queryImpl = new SelectQueryImpl(Table.getTable("AaaLogin"));
            Column column = Column.getColumn("AaaLogin", "USER_ID");
            queryImpl.addSelectColumn(column);
            column = Column.getColumn("AaaLogin", "*");
            queryImpl.addSelectColumn(column);
            column = Column.getColumn("LDAPAdapter", "*");
            queryImpl.addSelectColumn(column);
            column = Column.getColumn("SDUser", "*");
            queryImpl.addSelectColumn(column);
            Join join = new Join("AaaLogin", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, QueryConstants.INNER_JOIN);
            queryImpl.addJoin(join);

            join = new Join("SDUser", "LDAPAdapter", new String[]{"LDAP_ID"}, new String[]{"LDAP_ID"}, QueryConstants.INNER_JOIN);
            queryImpl.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), username, QueryConstants.EQUAL);
            // Name and domain must both match, so a login stored under domain "-" is found only
            // when the caller also passes "-".
            criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
            queryImpl.setCriteria(criteria);
            return DataAccessUtil.getInstance().get(queryImpl);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting LDAP domain controller details", e);
        }
        // Reached only after an exception; createLdapInitContext then treats the user as having no
        // DN.
        return null;
    }

}
