<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.Path, com.evbevex.fisheye.rep.*, java.util.*" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.ChangelogServletParams" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<% ChangelogServletParams p = (ChangelogServletParams) request.getAttribute("p"); String ctx = request.getContextPath();
   String wb = p.getWbSpec() == null ? "" : p.getWbSpec().getUrlCommand(); %>
<h1>Changelog of <%= ExpressionUtil.escapeString("/" + p.getFpath().getPath()) %></h1>
<p><a href="<%= ctx %>/changelog/~rss<%= wb.length() > 0 ? "," + wb.substring(2) : "" %>/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>/rss.xml">RSS</a>
 | <a href="<%= ctx %>/browse<%= wb %>/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>">Browse</a></p>
<% for (ChangeSet cs : p.getChangelog().getChangesets()) { %>
<div class="changeset"><p><a href="<%= ctx %>/changelog/<%= ExpressionUtil.urlEncode(p.getFpath().getComponent(0)) %>/?cs=<%= ExpressionUtil.urlEncode(cs.getId()) %>"><%= ExpressionUtil.escapeString(cs.getId()) %></a>
 by <%= ExpressionUtil.escapeString(cs.getAuthor()) %> on <%= cs.getDateValue() %></p>
<pre><%= ExpressionUtil.escapeString(cs.getComment()) %></pre>
<ul><% int n = 0; for (Iterator<FileRevision> i = cs.getRevisionInfos(); i.hasNext() && n < p.getMaxFilesPerChangeset(); n++) { FileRevision r = i.next(); %>
<li><%= ExpressionUtil.escapeString(r.getPath().getPath()) %> <%= ExpressionUtil.escapeString(r.getRevision()) %></li><% } %></ul></div>
<% } String here = ctx + "/changelog" + wb + "/" + ExpressionUtil.urlEncode(p.getFpath().getPath()); %>
<p><% if (p.getChangelog().getNextInFuture() != null) { %><a href="<%= here %>?fromid=<%= ExpressionUtil.urlEncode(p.getChangelog().getNextInFuture()) %><%= p.getChangelog().isNextInFutureIsInc() ? "&amp;inc=true" : "" %>">Newer</a><% } %>
<% if (p.getChangelog().getNextInPast() != null) { %><a href="<%= here %>?toid=<%= ExpressionUtil.urlEncode(p.getChangelog().getNextInPast()) %><%= p.getChangelog().isNextInPastIsInc() ? "&amp;inc=true" : "" %>">Older</a><% } %></p>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
