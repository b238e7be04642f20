<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>Sign up</h1>
<% String err = (String) request.getAttribute("errormsg");
   if (err != null) { %><p class="error"><%= ExpressionUtil.escapeString(err) %></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/signup">
<p>Username <input type="text" name="username" value="<%= ExpressionUtil.escapeString(request.getParameter("username")) %>"></p>
<p>Display name <input type="text" name="displayName"></p>
<p>Email <input type="text" name="email"></p>
<p>Password <input type="password" name="password"></p>
<p>Password again <input type="password" name="password2"></p>
<p><input type="submit" value="Sign up"></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
