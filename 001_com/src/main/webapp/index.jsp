<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.AppConfig, com.evbevex.fisheye.rep.RepositoryHandle" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>Repositories</h1>
<ul>
<% for (RepositoryHandle rh : AppConfig.getsConfig().getRepositoryManager().getHandles()) { %>
<li><a href="<%= request.getContextPath() %>/browse/<%= ExpressionUtil.urlEncode(rh.getName()) %>"><%= ExpressionUtil.escapeString(rh.getName()) %></a>
 (<a href="<%= request.getContextPath() %>/changelog/<%= ExpressionUtil.urlEncode(rh.getName()) %>">changelog</a>)</li>
<% } %>
</ul>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
