package com.calvodex.servicedesk.authentication;

import com.adventnet.servicedesk.util.RememberMeUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The login endpoint: the login page posts here, the mobile app posts to its authenticate
 * resource. The login runs through the login modules that the login configuration (JAAS,
 * java.security.auth.login.config) names under SDPLogin. A successful login makes the session
 * the user's (session attribute userID) and goes to the home page; a failed one answers 401 with
 * the login page and the modules' messages (the app gets JSON both times).
 */
public class AuthenticationServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(AuthenticationServlet.class.getName());
    public static final String LOGIN_CONFIGURATION = "SDPLogin";
    private static final String LOGIN_PAGE = "/login/Login.jsp";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        SDCallbackHandler handler = new SDCallbackHandler(request);
        boolean fromApp = AuthenticationUtil.isRequestFromMobileApp(request);
        String error = null;
        try {
            new LoginContext(LOGIN_CONFIGURATION, new Subject(), handler).login();
        } catch (LoginException e) {
            LOGGER.log(Level.FINE, "Login failed", e);
            error = handler.getMessages().isEmpty() ? e.getMessage() : handler.getMessages().get(handler.getMessages().size() - 1);
        }
        Object token = request.getAttribute(RememberMeUtil.COOKIE_ATTRIBUTE);
        if (token != null) {
            Cookie cookie = new Cookie(RememberMeUtil.COOKIE_NAME, token.toString());
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            cookie.setMaxAge(token.toString().isEmpty() ? 0 : (int) (RememberMeUtil.TOKEN_VALIDITY / 1000));
            response.addCookie(cookie);
        }
        HttpSession session = request.getSession();
        if (error == null) {
            session.setAttribute("userID", session.getAttribute("LoggedUserId"));
        }
        if (fromApp) {
            response.setStatus(error == null ? HttpServletResponse.SC_OK : HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            JSONObject result = new JSONObject().put("status", error == null ? "success" : "failed");
            result.put(error == null ? "user_id" : "message", error == null ? session.getAttribute("userID") : error);
            response.getWriter().write(result.toString());
        } else if (error == null) {
            response.sendRedirect(LOGIN_PAGE);
        } else {
            request.setAttribute("login_messages", handler.getMessages());
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            request.getRequestDispatcher(LOGIN_PAGE).forward(request, response);
        }
    }
}
