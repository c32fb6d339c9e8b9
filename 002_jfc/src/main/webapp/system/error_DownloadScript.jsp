<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html><head><title>Download error</title></head>
<body><p id="message"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(session.getAttribute(jp.dravovio.jfc.controller.DownloadFileController.SCRIPTERRORMESSAGE_KEY))) %></p></body></html>
