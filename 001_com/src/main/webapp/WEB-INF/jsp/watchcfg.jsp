<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.Path, java.util.*" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.ConfigWatchActionParams" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<% ConfigWatchActionParams p = (ConfigWatchActionParams) request.getAttribute("p"); String action = request.getContextPath() + "/watchcfg/" + ExpressionUtil.urlEncode(p.getFpath().getPath()); %>
<h1>Watch <%= ExpressionUtil.escapeString("/" + p.getFpath().getPath()) %></h1>
<% if (!Boolean.TRUE.equals(p.getLoggedIn())) { %><p>Log in to watch this path.</p><% } else { %>
<p><%= p.getCurrentWatch() == null ? "You are not watching this path." : "You are watching this path" + (p.getCurrentWatch().getWbSpec() == null ? "." : " (" + ExpressionUtil.escapeString(p.getCurrentWatch().getWbSpec().getDisplayString()) + ").") %></p>
<form method="post" action="<%= action %>"><input type="hidden" name="watch" value="on">
<p>Branch <select name="wbbr"><option value=""></option><% for (String b : p.getAvailableBranches()) { %><option><%= ExpressionUtil.escapeString(b) %></option><% } %></select>
Author <select name="wbauthor"><option value=""></option><% for (String a : p.getAvailableAuthors()) { %><option><%= ExpressionUtil.escapeString(a) %></option><% } %></select>
<input type="submit" value="Watch"></p></form>
<% if (p.getCurrentWatch() != null) { %><form method="post" action="<%= action %>"><input type="hidden" name="watch" value="off"><input type="submit" value="Stop watching"></form><% } %>
<% } %>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
