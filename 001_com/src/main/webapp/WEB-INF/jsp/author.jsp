<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.Path, com.evbevex.fisheye.rep.*, java.util.*" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.AuthorPageActionParams" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<% AuthorPageActionParams p = (AuthorPageActionParams) request.getAttribute("p"); %>
<h1>Author <%= ExpressionUtil.escapeString(p.getAuthor()) %></h1>
<h2>Recent changesets</h2>
<% List changes = p.getAction().getRecentChangeSets(); if (changes != null) for (Object o : changes) { ChangeSet cs = (ChangeSet) o; %>
<p><%= ExpressionUtil.escapeString(cs.getId()) %> on <%= cs.getDateValue() %>: <%= ExpressionUtil.escapeString(cs.getComment()) %></p>
<% } %>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
