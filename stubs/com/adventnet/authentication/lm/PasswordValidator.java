/* Stand-in for the authentication framework's password login module (lm.PasswordValidator):
 * checks the login's password against its AaaPassword hash, and the password's age against the
 * password profile (EXP_AFTER days; 0 = never expires). */
package com.adventnet.authentication.lm;

import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class PasswordValidator implements LoginModule {

    private CallbackHandler callbackHandler;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.callbackHandler = callbackHandler;
    }

    /** True for the right password; throws FailedLoginException otherwise, "Password expired" when it is too old. */
    @Override
    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("Login name: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);
        ServiceCallback service = new ServiceCallback();
        DomainCallback domain = new DomainCallback();
        try {
            callbackHandler.handle(new Callback[]{name, password, service, domain});
            DataObject account = AuthDBUtil.getAccountDO(name.getName(), service.getServiceName(), domain.getDomainName());
            Row passwordRow = account.getFirstRow("AaaPassword");
            if (password.getPassword() == null || !AuthUtil.isPasswordMatching(passwordRow, new String(password.getPassword()))) {
                throw new FailedLoginException("Invalid login name or password");
            }
            Integer days = (Integer) account.getFirstValue("AaaPasswordProfile", "EXP_AFTER");
            if (days != null && days > 0 && passwordRow.getLong("CREATEDTIME") + days * 86400000L < System.currentTimeMillis()) {
                throw new LoginException("Password expired");
            }
            return true;
        } catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            throw (LoginException) new LoginException("Cannot check the password: " + e.getMessage()).initCause(e);
        }
    }

    @Override
    public boolean commit() {
        return true;
    }

    @Override
    public boolean abort() {
        return true;
    }

    @Override
    public boolean logout() {
        return true;
    }
}
