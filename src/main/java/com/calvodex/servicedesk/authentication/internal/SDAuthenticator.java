package com.calvodex.servicedesk.authentication.internal;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The base of the program's login modules. login() reads the login from the callback handler
 * (name, password, service, the HTTP request, domain), starts the login's factor map (session
 * attribute MULTI_FACTOR_AUTH: factor 1 is the password) and lets the module authenticate():
 * false leaves the module out, true or an exception is its verdict. A successful module commits
 * the login (LoginUtil.commit, the user's principal, an AaaAccSession row); the first module that
 * tried and failed reports the failed login once per request (LoginUtil.abort).
 */
public class SDAuthenticator implements LoginModule {

    /** Request attribute: the failed login has been reported. */
    private static final String ABORT_REPORTED = "sd_login_abort_reported";
    /** Longest login name the program stores (AaaLogin.NAME). */
    private static final int MAX_LOGIN_NAME_LENGTH = 100;

    protected Subject subject;
    protected CallbackHandler callbackHandler;
    protected HttpServletRequest request;
    protected HttpSession session;
    protected String loginName;
    protected String password;
    protected String domainName;
    protected String serviceName;
    protected DataObject accountDO;

    private TreeMap<Long, JSONObject> authFactors;
    private boolean attempted;
    private boolean succeeded;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("Login name: ");
        PasswordCallback pwd = new PasswordCallback("Password: ", false);
        ServiceCallback service = new ServiceCallback();
        ServletCallback servlet = new ServletCallback();
        DomainCallback domain = new DomainCallback();
        try {
            callbackHandler.handle(new Callback[]{name, pwd, service, servlet, domain});
        } catch (Exception e) {
            throw (LoginException) new LoginException("Exception while handling callbacks").initCause(e);
        }
        loginName = name.getName();
        password = pwd.getPassword() == null ? null : new String(pwd.getPassword());
        serviceName = service.getServiceName();
        request = servlet.getHttpServletRequest();
        domainName = domain.getDomainName();
        accountDO = null;
        session = request.getSession();
        authFactors = new TreeMap<>();
        authFactors.put(1L, new JSONObject().put("IS_AUTHENTICATED", false));
        session.setAttribute("MULTI_FACTOR_AUTH", authFactors);
        try {
            attempted = authenticate();
        } catch (LoginException | RuntimeException e) {
            attempted = true;
            throw e;
        }
        succeeded = attempted;
        return succeeded;
    }

    /**
     * The local password check: the password against the AaaPassword hash of the account
     * (loaded when the module has not loaded it yet).
     */
    public boolean authenticate() throws LoginException {
        try {
            if (accountDO == null) {
                accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
            }
            return AuthUtil.isPasswordMatching(accountDO.getFirstRow("AaaPassword"), password);
        } catch (Exception e) {
            throw (LoginException) new LoginException("Cannot check the password").initCause(e);
        }
    }

    /** Refuses login names longer than any stored one, marking the request so that they are not counted. */
    protected void preHookForAuthentication() throws LoginException {
        if (loginName != null && loginName.length() > MAX_LOGIN_NAME_LENGTH) {
            request.setAttribute("login_name_max_length_exceed", "true");
            throw new FailedLoginException("Login name too long");
        }
    }

    /** The program has no further factors: a successful password check completes the login. */
    protected void skipTFA(HttpServletRequest request, boolean result) {
        if (result && authFactors != null) {
            for (JSONObject factor : authFactors.values()) {
                factor.put("IS_AUTHENTICATED", true);
            }
        }
    }

    @Override
    public boolean commit() throws LoginException {
        if (!succeeded) {
            return false;
        }
        LoginUtil.getInstance().commit(accountDO, request, subject);
        subject.getPrincipals().add(new UserPrincipal(loginName));
        try {
            Row accSession = new Row("AaaAccSession");
            accSession.set("ACCOUNT_ID", accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"));
            accSession.set("USER_HOST", request.getRemoteAddr());
            accSession.set("OPENTIME", System.currentTimeMillis());
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            dobj.addRow(accSession);
            DataAccessUtil.getInstance().add(dobj);
        } catch (Exception e) {
            throw (LoginException) new LoginException("Cannot record the login session").initCause(e);
        }
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        if (request == null) {
            return false;
        }
        // a failed module may have invalidated the login's session; the factor map goes on
        session = request.getSession();
        session.setAttribute("MULTI_FACTOR_AUTH", authFactors);
        succeeded = false;
        if (attempted && request.getAttribute(ABORT_REPORTED) == null) {
            request.setAttribute(ABORT_REPORTED, Boolean.TRUE);
            LoginUtil.getInstance().abort(request, accountDO == null ? new DataObject() : accountDO, loginName, serviceName);
        }
        return attempted;
    }

    @Override
    public boolean logout() {
        subject.getPrincipals().remove(new UserPrincipal(loginName));
        return true;
    }
}
