<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Authorization error</title></head>
<body>
<h1>You are not authorized to view this page</h1>
<p><%= org.owasp.encoder.Encode.forHtml(request.getParameter("ErrorMsg") == null ? "" : request.getParameter("ErrorMsg")) %></p>
</body>
</html>
