<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>Log in</h1>
<% com.evbevex.fisheye.web.parameterbeans.LoginServletParams p = (com.evbevex.fisheye.web.parameterbeans.LoginServletParams) request.getAttribute("p");
   String err = p != null ? p.getErrormsg() : (String) request.getAttribute("errormsg");
   if (err != null) { %><p class="error"><%= ExpressionUtil.escapeString(err) %></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/login">
<% if (request.getParameter("origUrl") != null) { %><input type="hidden" name="origUrl" value="<%= ExpressionUtil.escapeString(request.getParameter("origUrl")) %>"><% } %>
<p>Username <input type="text" name="username"></p>
<p>Password <input type="password" name="password"></p>
<p><input type="checkbox" name="rememberme" value="yes"> Remember me</p>
<p><input type="submit" value="Log in"></p>
</form>
<% if (com.evbevex.fisheye.web.SignupServlet.isAllowed()) { %><p><a href="<%= request.getContextPath() %>/signup">Sign up</a></p><% } %>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
