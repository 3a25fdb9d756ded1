/*
 * When MDH setup is active, requests for non-static URLs from users not authorized for the portal
 * are blocked: calls under /api/v3 get a failure response and all others are redirected to the
 * error page. Requests that pass the portal check are flagged in MDHThreadLocal before they
 * continue. Separately, a home page request carrying a logout parameter may be redirected to a
 * landing URL supplied by MDHUtil. isStaticURL exempts the error page itself, the authentication
 * servlet and rule-marked static files from the portal check.
 */
package com.calvodex.mdh;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ESMAuthorizationFilter implements Filter {

	private static Logger LOGGER = Logger.getLogger(ESMAuthorizationFilter.class.getName());
	
	private static final String API_URL	= "/api/v3";
	private static final String REDIRECT_ERROR_PAGE = "/jsp/AuthError.jsp?ErrorMsg=sdp.common.noprivilege";
	private static final String ERROR_MESSAGE = "UNAUTHORIZED_ACCESS";
	private static final String ACTION_RULE = "urlrule";
	private static final String STATIC_FILES = "static_files";
	private static final String TRUE = "true";
	private static final String HOMEPAGE_URL = "/ui/home";
	private static final String LOGOUT = "logout";
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httprequest = (HttpServletRequest)request;
		// The path is normalized first, so the prefix and equality checks below compare against
		// the canonical form.
		String uri = SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(httprequest));
		
		// When setup is off or the URL is static, no portal check runs and the thread-local flag
		// is left unset.
		if(MDHSettings.getInstance().isMDHSetup() && !isStaticURL(httprequest)) {
			if(!MDHSettings.getInstance().isUserAuthorizedForPortal()) {	//unauthorized portal access---> redirect to error page
				if(uri.startsWith(API_URL)) {
					// API callers get a failure response from SDPAPIUtil instead of an HTML
					// redirect.
					SDPAPIUtil.writeFailureResponse((HttpServletResponse)response, 4002, ERROR_MESSAGE, null);
				}
				else {
					((HttpServletResponse)response).sendRedirect(REDIRECT_ERROR_PAGE);
				}
				// Returning without chain.doFilter ends the request here.
				return;
			}
			MDHThreadLocal.setESMAccessAuthorizedByFilter(true);
		}
		
		// This runs even when MDH setup is off, and an empty logout value still counts because
		// only a null parameter is excluded.
		if(HOMEPAGE_URL.equals(uri) && httprequest.getParameter(LOGOUT)!=null) {
			String url = MDHUtil.getInstance().getRedirectUrlForLandingPage(httprequest);
			// A null URL falls through to the normal chain.
			if(url != null) {	//redirection to MDH URL
				((HttpServletResponse) response).sendRedirect(url);
				return;
			}
		}
		
		chain.doFilter(request, response);
	}

	private boolean isStaticURL(HttpServletRequest request) {
		ActionRule actionRule = (ActionRule) request.getAttribute(ACTION_RULE);
		// The two fixed paths must match exactly, and the static_files attribute is compared
		// case-insensitively, so "TRUE" also qualifies; with no urlrule attribute only the fixed
		// paths count.
		if ("/jsp/AuthError.jsp".equals(SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(request))) ||
				"/servlet/AuthenticationServlet".equals(SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(request))) ||
				(actionRule != null && TRUE.equalsIgnoreCase(actionRule.getCustomAttribute(STATIC_FILES)))) {
			return true;
		}
		return false;
	}

}
