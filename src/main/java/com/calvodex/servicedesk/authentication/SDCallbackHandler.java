/*
 * Feeds each login module's callbacks with values from one login request, in the order the modules
 * ask for them. It also gathers the text messages they send into a list that the login servlet
 * reads once login ends. One handler serves one request: AuthenticationServlet creates it, passes
 * it to the LoginContext, and on failure shows its last message or all of them on the login page.
 */
package com.calvodex.servicedesk.authentication;

import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

/**
 * Answers the login modules from the login request: the name (j_username), the password
 * (j_password), the service ("System"), the request itself and the domain (DOMAIN_NAME); keeps
 * the messages the modules send for the login page.
 */
public class SDCallbackHandler implements CallbackHandler {

    public static final String SERVICE_NAME = "System";

    private final HttpServletRequest request;
    private final List<String> messages = new ArrayList<>();

    public SDCallbackHandler(HttpServletRequest request) {
        this.request = request;
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(request.getParameter("j_username"));
            } else if (callback instanceof PasswordCallback) {
                // A request without j_password gives the module an empty password rather than
                // null.
                String password = request.getParameter("j_password");
                ((PasswordCallback) callback).setPassword(password == null ? new char[0] : password.toCharArray());
            } else if (callback instanceof ServiceCallback) {
                ((ServiceCallback) callback).setServiceName(SERVICE_NAME);
            } else if (callback instanceof ServletCallback) {
                ((ServletCallback) callback).setHttpServletRequest(request);
            } else if (callback instanceof DomainCallback) {
                ((DomainCallback) callback).setDomainName(request.getParameter("DOMAIN_NAME"));
            } else if (callback instanceof TextOutputCallback) {
                // Messages are appended in arrival order; the servlet takes the last one as the
                // error text, so a later message wins.
                messages.add(((TextOutputCallback) callback).getMessage());
            } else {
                // Any other callback kind aborts the batch at that point; callbacks earlier in the
                // array have already been answered.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
