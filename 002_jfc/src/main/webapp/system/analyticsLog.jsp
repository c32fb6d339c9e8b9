<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.text.SimpleDateFormat" %>
<% SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); %>
<html><head><title>${__jfc_title}</title></head>
<body>
<h1>${__jfc_title}</h1>
<form action="analyticsLog.do" method="get">
  <input name="from_day" value="<%= df.format((java.util.Date) request.getAttribute("_from_day")) %>">
  - <input name="to_day" value="<%= df.format((java.util.Date) request.getAttribute("_to_day")) %>">
  <select name="logcode">
<% for (String code : (String[]) request.getAttribute("_logcode_patterns")) { %>
    <option value="<%= code %>" <%= code.equals(request.getAttribute("_logcode_selected")) ? "selected" : "" %>><%= jp.dravovio.jfc.JFCUtils.getRValue("__jfc_common.label.analyticsLog." + code, null) %></option>
<% } %>
  </select>
  <select name="analyticsRange">
<% for (String range : (String[]) request.getAttribute("_analytics_range")) { %>
    <option <%= range.equals(request.getAttribute("_analytics_range_selected")) ? "selected" : "" %>><%= range %></option>
<% } %>
  </select>
  <input type="hidden" name="dojo_theme" value="${_dojo_theme_selected}">
  <input type="submit" value="OK">
</form>
<p>labels: <span id="labels">${logdatalabels}</span></p>
<p>counts: <span id="counts">${logdata}</span></p>
</body></html>
