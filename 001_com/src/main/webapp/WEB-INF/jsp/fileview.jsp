<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.Path, com.evbevex.fisheye.rep.*, java.util.*" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.ViewFileActionParams" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<% ViewFileActionParams p = (ViewFileActionParams) request.getAttribute("p"); String contents = (String) request.getAttribute("contents"); %>
<h1><%= ExpressionUtil.escapeString("/" + p.getFpath().getPath()) %> <%= ExpressionUtil.escapeString(p.getRev()) %></h1>
<p><a href="<%= request.getContextPath() %>/browse/~raw,r=<%= ExpressionUtil.urlEncode(p.getRev()) %>/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>">Raw</a></p>
<% if (contents == null) { %><p>Binary file.</p><% } else { %><pre><%= ExpressionUtil.escapeString(contents) %></pre><% } %>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
