<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator,java.util.List,java.util.UUID,com.adventnet.persistence.Row,com.adventnet.servicedesk.utils.DataAccessUtil,com.adventnet.servicedesk.utils.ServiceDeskUtil,com.calvodex.servicedesk.security.XSSEncoder" %><%--
  The login page: the login form (posted to the login endpoint with the session's login CSRF
  token), the messages and captcha of a failed login, and who is logged in.
--%><%
    String csrfToken = (String) session.getAttribute("sdplogincsrfparam");
    if (csrfToken == null) {
        csrfToken = UUID.randomUUID().toString();
        session.setAttribute("sdplogincsrfparam", csrfToken);
    }
    XSSEncoder enc = XSSEncoder.getInstance();
    List<?> messages = (List<?>) request.getAttribute("login_messages");
    String captchaImage = (String) request.getAttribute("captcha_image");
%><!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<% if (session.getAttribute("userID") != null) { %>
<p id="logged-in">Logged in as <%= enc.encodeHTML(ServiceDeskUtil.getInstance().getLoginNameFor((Long) session.getAttribute("userID"))) %>.<%= session.getAttribute("password_expired") != null ? " Please change your password." : "" %></p>
<% } %>
<% if (messages != null) { for (Object message : messages) { %><p class="message"><%= enc.encodeHTML(String.valueOf(message)) %></p><% } } %>
<% if (request.getAttribute("account_locked") != null) { %><p class="message">The account is locked. Try again later.</p><% } %>
<% if (request.getAttribute("invalid_captcha") != null) { %><p class="message">The text of the image was wrong.</p><% } %>
<% if (request.getAttribute("OTP_EXPIRED") != null) { %><p class="message">The one-time password has expired.</p><% } %>
<% if (request.getAttribute("OTP_INVALID") != null) { %><p class="message">The one-time password is wrong.</p><% } %>
<% if (request.getAttribute("error_message_for_concurrent_login") != null) { %><p class="message">The user is logged in elsewhere.</p><% } %>
<form method="post" action="/login/AuthenticationServlet">
  <input type="hidden" name="sdplogincsrfparam" value="<%= enc.encodeHTML(csrfToken) %>">
  <p><label>Login name <input name="j_username"></label></p>
  <p><label>Password <input type="password" name="j_password"></label></p>
  <p><label>Domain <select name="DOMAIN_NAME"><option value="-">(none)</option>
<% for (Iterator<Row> it = DataAccessUtil.getInstance().get("DomainInfo", null).getRows("DomainInfo"); it.hasNext(); ) { %>
    <option><%= enc.encodeHTML(it.next().getString("DOMAINNAME")) %></option>
<% } %>
  </select></label></p>
<% if (ServiceDeskUtil.isOTPLoginEnabled()) { %>
  <p><label><input type="checkbox" name="OTPLogin" value="true"> The password is a one-time password</label></p>
<% } %>
<% if (captchaImage != null) { %>
  <p><img id="captcha" src="<%= captchaImage %>" alt="captcha"> <label>Text of the image <input name="captcha_text"></label></p>
<% } %>
  <p><label><input type="checkbox" name="rememberMe" value="true"> Remember me</label></p>
  <p><button type="submit">Log in</button></p>
</form>
</body>
</html>
