<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.web.parameterbeans.DirTreeFragmentActionParams, com.atlassian.fisheye.scm.DirNode" %><%
DirTreeFragmentActionParams p = (DirTreeFragmentActionParams) request.getAttribute("p");
String wb = p.getWbSpec() == null ? "" : p.getWbSpec().getUrlCommand();
String suffix = p.getQueryStrSuffix() == null || p.getQueryStrSuffix().length() == 0 ? "" : "?" + p.getQueryStrSuffix(); %>
<ul class="dirtree"><% for (DirNode d : p.getRepository().getDirTree().getSubDirs()) { %>
<li><a href="<%= request.getContextPath() %>/<%= p.getTargetCommand() %><%= wb %>/<%= ExpressionUtil.urlEncode(p.getRepository().getName() + "/" + d.getPath().getPath()) %><%= ExpressionUtil.escapeString(suffix) %>"><%= ExpressionUtil.escapeString(d.getPath().getName()) %></a></li><% } %>
</ul>
