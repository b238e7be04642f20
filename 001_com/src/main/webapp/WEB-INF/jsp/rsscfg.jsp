<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.Path, java.util.*" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.ConfigRssActionParams" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<% ConfigRssActionParams p = (ConfigRssActionParams) request.getAttribute("p"); %>
<h1>RSS feed of <%= ExpressionUtil.escapeString("/" + p.getFpath().getPath()) %></h1>
<p>Feed: <a href="<%= ExpressionUtil.escapeString(p.getFeedUrl()) %>"><%= ExpressionUtil.escapeString(p.getFeedUrl()) %></a></p>
<form method="get" action="<%= request.getContextPath() %>/rsscfg/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>">
<p>Span <input name="span" value="<%= ExpressionUtil.escapeString(p.getSpan()) %>"> Items <input name="maxret" value="<%= p.getMaxret() %>">
<input type="checkbox" name="norecurse" <%= Boolean.FALSE.equals(p.getRecurse()) ? "checked" : "" %>> this directory only</p>
<p>Branch <select name="wbbr"><option value=""></option><% for (String b : p.getAvailableBranches()) { %><option><%= ExpressionUtil.escapeString(b) %></option><% } %></select>
Author <select name="wbauthor"><option value=""></option><% for (String a : p.getAvailableAuthors()) { %><option><%= ExpressionUtil.escapeString(a) %></option><% } %></select>
<input type="submit" value="Update"></p></form>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
