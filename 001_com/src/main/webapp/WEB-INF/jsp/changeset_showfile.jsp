<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.Path, com.evbevex.fisheye.rep.*, java.util.*" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.ChangelogServletParams" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<% FileRevision r = ((ChangelogServletParams) request.getAttribute("p")).getInfo(); %>
<h1><%= ExpressionUtil.escapeString(r.getPath().getPath()) %> <%= ExpressionUtil.escapeString(r.getRevision()) %></h1>
<p>by <%= ExpressionUtil.escapeString(r.getAuthor()) %> on <%= r.getDateValue() %>, +<%= r.getLinesAdded() %> -<%= r.getLinesRemoved() %></p>
<pre><%= ExpressionUtil.escapeString(r.getComment()) %></pre>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
