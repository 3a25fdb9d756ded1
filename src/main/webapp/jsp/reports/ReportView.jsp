<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.io.ByteArrayOutputStream, java.util.ArrayList, java.util.Collections, java.util.Iterator, org.owasp.encoder.Encode" %><%--
  The report pages: the page of the forward (the operation), the report with its paging, its
  chart, and the other request attributes the report handler set.
--%><%
    Object report = request.getAttribute("report");
    Object title = request.getAttribute("reportTitle");
    Object handler = request.getAttribute("javax.servlet.forward.servlet_path");
%><!DOCTYPE html>
<html>
<head><title>Reports</title></head>
<body>
<h1 id="page"><%= Encode.forHtml(String.valueOf(request.getAttribute("forward"))) %></h1>
<% if (title != null) { %><h2 id="title"><%= Encode.forHtml(title.toString()) %></h2><% } %>
<% if (report != null) {
       Object pageIndex = request.getAttribute("PAGE_INDEX");
       Object totalPages = request.getAttribute("TOTAL_PAGES");
       int index = pageIndex == null ? 0 : Integer.parseInt(pageIndex.toString());
       int total = totalPages == null ? 1 : Integer.parseInt(totalPages.toString()); %>
<div id="report"><%= report instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) report).toString("UTF-8") : report.toString() %></div>
<p id="paging">Page <%= index + 1 %> of <%= total %>
<% if (index > 0) { %> <a href="<%= Encode.forHtmlAttribute(String.valueOf(handler)) %>?module=generate_next_report_page&amp;PAGE_INDEX=<%= index - 1 %>&amp;TOTAL_PAGES=<%= total %>">Previous</a><% } %>
<% if (index + 1 < total) { %> <a href="<%= Encode.forHtmlAttribute(String.valueOf(handler)) %>?module=generate_next_report_page&amp;PAGE_INDEX=<%= index + 1 %>&amp;TOTAL_PAGES=<%= total %>">Next</a><% } %>
</p>
<% } %>
<% if (request.getAttribute("graph") != null) { %><img id="graph" alt="<%= Encode.forHtmlAttribute(String.valueOf(title)) %>" src="<%= Encode.forHtmlAttribute(request.getAttribute("graph").toString()) %>">
<% } %>
<dl id="attributes">
<% for (String name : Collections.list(request.getAttributeNames())) {
       if (name.startsWith("javax.") || name.startsWith("org.apache.") || name.equals("report") || name.equals("forward") || name.equals("graph")) {
           continue;
       }
       Object value = request.getAttribute(name);
       if (value instanceof Iterator) {
           ArrayList<Object> list = new ArrayList<>();
           ((Iterator<?>) value).forEachRemaining(list::add);
           value = list;
       } %>
<dt><%= Encode.forHtml(name) %></dt><dd id="<%= Encode.forHtmlAttribute(name) %>"><%= Encode.forHtml(String.valueOf(value)) %></dd>
<% } %>
</dl>
</body>
</html>
