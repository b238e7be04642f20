<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.Path, com.evbevex.fisheye.rep.*, java.util.*" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.ViewRepositoryServletParams, com.evbevex.fisheye.web.FisheyeRepositoryExplorer, com.atlassian.fisheye.scm.DirNode" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<% ViewRepositoryServletParams p = (ViewRepositoryServletParams) request.getAttribute("p");
   FisheyeRepositoryExplorer rep = p.getRepository();
   String ctx = request.getContextPath();
   String wb = p.getWbSpec() == null ? "" : p.getWbSpec().getUrlCommand(); %>
<h1><%= ExpressionUtil.escapeString("/" + p.getFpath().getPath()) %></h1>
<p><a href="<%= ctx %>/changelog<%= wb %>/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>">Changelog</a>
 | <a href="<%= ctx %>/search/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>">Search</a>
<% if (Boolean.TRUE.equals(p.getTarballEnabled())) { %> | <a href="<%= ctx %>/browse/~tarball=zip/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>/<%= ExpressionUtil.escapeString(p.getTarballNamePrefix()) %>.zip">Download</a><% } %></p>
<h2>Directories</h2>
<% String order = ctx + "/browse" + wb + "/" + ExpressionUtil.urlEncode(p.getFpath().getPath()) + "?dirListOrder="; %>
<p>Order: <a href="<%= order %>p">name</a> | <a href="<%= order %>l">last commit</a> | <a href="<%= order %>f">first commit</a></p>
<ul class="dirs">
<% for (DirNode d : rep.getDirTree().getSubDirs()) { %>
<li><a href="<%= ctx %>/browse<%= wb %>/<%= ExpressionUtil.urlEncode(p.getRepository().getName() + "/" + d.getPath().getPath()) %>"><%= ExpressionUtil.escapeString(d.getPath().getName()) %></a></li>
<% } %>
</ul>
<h2>Files</h2>
<table class="files"><tr><th>File</th><th>Revision</th><th>Author</th><th>Date</th><th>Comment</th></tr>
<% for (FisheyeRepositoryExplorer.FisheyeFileExplorerInfo f : rep.getFiles()) { FileRevision r = f.getLatestRevision(); %>
<tr><td><a href="<%= ctx %>/browse<%= wb %>/<%= ExpressionUtil.urlEncode(p.getRepository().getName() + "/" + f.getPath().getPath()) %>"><%= ExpressionUtil.escapeString(f.getPath().getName()) %></a></td>
<% if (r != null) { %><td><%= ExpressionUtil.escapeString(r.getRevision()) %></td><td><%= ExpressionUtil.escapeString(r.getAuthor()) %></td><td><%= new Date(r.getDate()) %></td><td><%= ExpressionUtil.escapeString(r.getComment()) %></td><% } else { %><td colspan="4"></td><% } %></tr>
<% } %>
</table>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
