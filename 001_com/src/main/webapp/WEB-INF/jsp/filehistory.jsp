<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.Path, com.evbevex.fisheye.rep.*, java.util.*" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.ViewFileActionParams" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<% ViewFileActionParams p = (ViewFileActionParams) request.getAttribute("p"); String ctx = request.getContextPath(); String fp = ExpressionUtil.urlEncode(p.getFpath().getPath()); %>
<h1>History of <%= ExpressionUtil.escapeString("/" + p.getFpath().getPath()) %></h1>
<% Map<String, List<FileRevision>> byBranch = p.getHistExplorer().getInfoMap(); for (String br : p.getHistExplorer().getBranchNames()) { %>
<h2>Branch <%= ExpressionUtil.escapeString(br) %></h2>
<table><tr><th>Revision</th><th>Author</th><th>Date</th><th>Comment</th><th></th></tr>
<% for (FileRevision r : byBranch.get(br)) { %>
<tr><td><a href="<%= ctx %>/browse/~r=<%= ExpressionUtil.urlEncode(r.getRevision()) %>/<%= fp %>"><%= ExpressionUtil.escapeString(r.getRevision()) %></a><%= r.isDead() ? " (deleted)" : "" %></td>
<td><%= ExpressionUtil.escapeString(r.getAuthor()) %></td><td><%= r.getDateValue() %></td><td><%= ExpressionUtil.escapeString(r.getComment()) %></td>
<td><% if (r.getAncestorRevision() != null) { %><a href="<%= ctx %>/rdiff/<%= fp %>?r1=<%= ExpressionUtil.urlEncode(r.getAncestorRevision()) %>&amp;r2=<%= ExpressionUtil.urlEncode(r.getRevision()) %>">diff</a><% } %></td></tr>
<% } %></table>
<% } %>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
