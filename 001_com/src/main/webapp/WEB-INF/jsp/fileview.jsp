<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.Path, com.evbevex.fisheye.rep.*, java.util.*" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.ViewFileActionParams" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<% ViewFileActionParams p = (ViewFileActionParams) request.getAttribute("p"); String contents = (String) request.getAttribute("contents"); %>
<h1><%= ExpressionUtil.escapeString("/" + p.getFpath().getPath()) %> <%= ExpressionUtil.escapeString(p.getRev()) %></h1>
<p><a href="<%= request.getContextPath() %>/browse/~raw,r=<%= ExpressionUtil.urlEncode(p.getRev()) %>/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>">Raw</a>
<% if (p.getInfo().isAnnotatable()) { %> | <a href="<%= request.getContextPath() %>/browse/~annotate,r=<%= ExpressionUtil.urlEncode(p.getRev()) %>/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>">Annotate</a><% } %></p>
<% if (contents == null) { %><p>Binary file.</p><% } else if (p.getAnnotator() == null) { %><pre><%= ExpressionUtil.escapeString(contents) %></pre><% } else {
   com.evbevex.fisheye.vis.AnnotationColourer col = p.getColourer(); String[] lines = contents.split("\n", -1); int line = 0; %>
<p><% for (com.evbevex.fisheye.vis.LegendValue v : col.getLegend()) { %><span class="<%= v.getStyle() %>"><%= ExpressionUtil.escapeString(v.getName()) %> (<%= v.getLinesOfCode() %>)</span> <% } %></p>
<table class="annotate"><% for (int i = 0; i < p.getAnnotator().getChunks().size(); i++) { Blame.BlameChunk c = p.getAnnotator().getChunks().get(i); col.setChunkIndex(i);
   for (int n = 0; n < c.getLength() && line < lines.length; n++, line++) { %>
<tr class="<%= col.getStyleClass() %>"><td><% if (n == 0) { Path from = c.getInfo().getPath() == null ? p.getPath() : c.getInfo().getPath(); %><a href="<%= request.getContextPath() %>/browse/~r=<%= ExpressionUtil.urlEncode(c.getRevision()) %>/<%= ExpressionUtil.urlEncode(p.getFpath().getComponent(0) + "/" + from.getPath()) %>"><%= ExpressionUtil.escapeString(c.getRevision()) %></a></td><td><%= ExpressionUtil.escapeString(c.getInfo().getAuthor()) %><% } else { %></td><td><% } %></td><td><%= line + 1 %></td><td><pre><%= ExpressionUtil.escapeString(lines[line]) %></pre></td></tr><% } } %>
</table><% } %>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
