<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.Path, com.evbevex.fisheye.rep.*, java.util.*" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.ChangelogServletParams" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<% ChangelogServletParams p = (ChangelogServletParams) request.getAttribute("p"); ChangeSet cs = p.getChangeset(); %>
<% if (cs == null) { %><h1>No such changeset</h1><% } else { %>
<h1>Changeset <%= ExpressionUtil.escapeString(cs.getId()) %></h1>
<p>by <%= ExpressionUtil.escapeString(cs.getAuthor()) %> on <%= cs.getDateValue() %><% if (cs.getBranch() != null) { %> on branch <%= ExpressionUtil.escapeString(cs.getBranch()) %><% } %></p>
<pre><%= ExpressionUtil.escapeString(cs.getComment()) %></pre>
<table><tr><th>File</th><th>Revision</th><th>+</th><th>-</th></tr>
<% for (Iterator<FileRevision> i = cs.getRevisionInfos(); i.hasNext();) { FileRevision r = i.next(); %>
<tr><td><%= ExpressionUtil.escapeString(r.getPath().getPath()) %></td><td><%= ExpressionUtil.escapeString(r.getRevision()) %><%= r.isDead() ? " (deleted)" : r.isAdded() ? " (added)" : "" %></td><td><%= r.getLinesAdded() %></td><td><%= r.getLinesRemoved() %></td></tr>
<% } %></table>
<% } %>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
