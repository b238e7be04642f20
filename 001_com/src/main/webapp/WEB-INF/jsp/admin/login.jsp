<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, java.util.*" %><%@ taglib prefix="ww" uri="/webwork" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>Administration</h1>
<% if (request.getParameter("adminPassword") != null) { %><ww:actionerror/><ww:fielderror/><% } %>
<ww:if test="adminEnabled">
<form method="post" action="<%= request.getContextPath() %>/admin/login.do">
<p>Admin password <input type="password" name="adminPassword"> <input type="submit" value="Log in"></p></form>
</ww:if><ww:else><p>Administration is disabled.</p></ww:else>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
