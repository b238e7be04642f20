<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.Path, com.evbevex.fisheye.rep.*, java.util.*" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.SearchRepositoryServletParams, com.evbevex.fisheye.web.SearchResultsExplorer" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<% SearchRepositoryServletParams p = (SearchRepositoryServletParams) request.getAttribute("p"); SearchResultsExplorer r = p.getResults(); %>
<h1>Search <%= ExpressionUtil.escapeString("/" + p.getFpath().getPath()) %></h1>
<form method="get" action="<%= request.getContextPath() %>/search/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>">
<p>Query <textarea name="ql" rows="3" cols="80"><%= ExpressionUtil.escapeString(p.getQlStr()) %></textarea> <input type="submit" value="Search"></p></form>
<form method="get" action="<%= request.getContextPath() %>/search/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>">
<p>Comment <input name="comment"> Author <select name="author"><option value=""></option><% for (String a : p.getAuthors()) { %><option><%= ExpressionUtil.escapeString(a) %></option><% } %></select>
 Branch <input name="branch"> Tag <input name="tag"> From <input name="datefrom" size="10"> To <input name="dateto" size="10"> <input type="submit" value="Search"></p></form>
<% for (Object e : p.getErrors()) { %><p class="error"><%= ExpressionUtil.escapeString(e.toString()) %></p><% } %>
<% if (r != null) { %>
<p><%= r.getSize() %> results<%= r.isLimited() ? " (of " + r.getPreLimitSize() + ")" : "" %></p>
<% if (r.isTabularData()) { %><table><tr><% for (String c : r.getTabularColumnNames()) { %><th><%= ExpressionUtil.escapeString(c) %></th><% } %></tr>
<% for (Iterator i = r.getTabularRows(); i.hasNext();) { SearchResultsExplorer.RowDetail row = (SearchResultsExplorer.RowDetail) i.next(); %><tr><% for (Iterator c = row.getColumns().iterator(); c.hasNext();) { SearchResultsExplorer.CellDetail cell = (SearchResultsExplorer.CellDetail) c.next(); %><td><%= ExpressionUtil.escapeString(cell.getAsString()) %></td><% } %></tr><% } %></table>
<% } else { %><table><tr><th>File</th><th>Revision</th><th>Author</th><th>Date</th><th>Comment</th></tr>
<% for (Iterator i = r.getItems(); i.hasNext();) { FileRevision f = (FileRevision) i.next(); %>
<tr><td><%= ExpressionUtil.escapeString(f.getPath().getPath()) %></td><td><%= ExpressionUtil.escapeString(f.getRevision()) %></td><td><%= ExpressionUtil.escapeString(f.getAuthor()) %></td><td><%= f.getDateValue() %></td><td><%= ExpressionUtil.escapeString(f.getComment()) %></td></tr><% } %></table><% } %>
<p><% for (int pg = r.getMinPage(); pg <= r.getMaxPage(); pg++) { %><a href="<%= r.getPageUrl(pg) %>"><%= pg %></a> <% } %></p>
<% } %>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
