/*
 * Rejects direct requests for dashboard, ssp and homepage widget HTML pages. For requests with no
 * container principal, it then tries API authentication. If that throws, the request is redirected
 * to "/" unless its path is on a fixed allow-list: ESM images, login, custom image and style
 * resources, plus customer portal resources when an SCP license is present. All other requests go
 * down the chain.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomURLFilter implements Filter
{
	private static final Logger LOGGER = Logger.getLogger(CustomURLFilter.class.getPackage().getName());

	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain chain) throws IOException, ServletException
	{
		final HttpServletRequest request = (HttpServletRequest) servletRequest;
		// The servlet path plus path info leaves out the context path and the query string.
		String uriPath = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		// Lowercasing makes the widget check case-insensitive, e.g. "/Widgets/SSP.HTML" becomes
		// "/widgets/ssp.html" and is rejected.
		uriPath = uriPath.toLowerCase();
		// matches() must cover the whole string, and (.*) accepts any suffix, e.g.
		// "/widgets/dashboard/view.htm".
		if (uriPath.matches("/widgets/(dashboard|ssp|homepage)(.*)\\.(htm|html)"))
		{
			final HttpServletResponse response = (HttpServletResponse) servletResponse;
			response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.common.header.autherror");
			return;
		}
		// Requests that already have a principal skip API authentication and go straight to the
		// chain.
		if (request.getUserPrincipal() == null)
		{
			try
			{
				// Authentication counts as successful when no exception is thrown; any exception
				// type leads to the allow-list check.
				SDPAPIAuthenticationUtil.authenticateAPICall(request);
			}
			catch (final Exception e)
			{
				LOGGER.log(Level.FINE, "Exception occured in CustomURLFilter", e);
				// The allow-list checks the path the request is served for (decoded and normalized
				// as the container maps it), not the lowercase one.
				final String uri = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
				LOGGER.log(Level.FINE, "URI invoked is {0}", new Object[] { uri });
				// With no SCP license the inner clause is true, so portal paths get no exemption.
				// "/customtemplate/0.html" fails both patterns because the first digit must be
				// 1-9, while "/customtemplate/10.html" matches the second pattern.
				if (!uri.matches("/esm/esm-(hr|facility|blank|it)(1)?\\.png") && !uri.startsWith("/login/") && !uri.startsWith("/customimages/") && !uri.startsWith("/style/") && !uri.contains("/img_0_0") && (!ServiceDeskUtil.isSCPLicense() || (!uri.startsWith("/customerportal_icons/") && !uri.equals("/scripts/CustomerPortal/PortalCustomScript.js") && !uri.matches("/customtemplate/[1-9].html") && !uri.matches("/customtemplate/[1-9][0-9]+.html"))))// To Redirect the URI to main page
				{
					final HttpServletResponse response = (HttpServletResponse) servletResponse;
					response.sendRedirect("/");
					return;
				}
			}
		}
		chain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void init(final FilterConfig filterConfig) throws ServletException
	{
	}

}
