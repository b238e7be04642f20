<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.ViewFileActionParams, com.evbevex.fisheye.rep.FileRevision" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<% FileRevision rev = ((ViewFileActionParams) request.getAttribute("p")).getFileRevision(); %>
<h1>Not found</h1>
<p><%= ExpressionUtil.escapeString(rev.getPath().getPath()) %> was deleted in revision <%= ExpressionUtil.escapeString(rev.getRevision()) %>.</p>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
