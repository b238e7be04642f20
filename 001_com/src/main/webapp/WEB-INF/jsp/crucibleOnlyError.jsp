<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>This server runs the review module only: repository browsing is not available.</h1>
<% Object rep = request.getAttribute("RepositoryConfig"); if (rep != null) { %><p><%= ExpressionUtil.escapeString(((com.evbevex.fisheye.RepositoryConfig) rep).getName()) %></p><% } %>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
