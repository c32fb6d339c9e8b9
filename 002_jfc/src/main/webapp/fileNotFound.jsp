<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html><head><title>File not found</title></head>
<body><p>ファイルが見つかりません。</p></body></html>
