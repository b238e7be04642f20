<%@ page contentType="text/html; charset=UTF-8" %><html>
<head><title>${empty title ? 'FishEye' : title}</title><link rel="stylesheet" href="${pageContext.request.contextPath}/browser.css.jsp" type="text/css"></head>
<body>
<div class="top"><a href="${pageContext.request.contextPath}/">Repositories</a> | <a href="${pageContext.request.contextPath}/admin/sysinfo.do">Admin</a> | <a href="${pageContext.request.contextPath}/login">Log in</a> | <a href="${pageContext.request.contextPath}/logout">Log out</a></div>
