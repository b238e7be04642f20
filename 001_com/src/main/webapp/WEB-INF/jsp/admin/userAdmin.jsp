<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, java.util.*" %><%@ taglib prefix="ww" uri="/webwork" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>Users</h1>
<p><ww:property value="totalUsers"/> users</p>
<form action="userDelete!deleteMultiple.do" method="post"><table><tr><th></th><th>User</th><th>Name</th><th>Email</th><th>Admin</th></tr>
<ww:iterator value="displayUsers"><tr><td><input type="checkbox" name="selectedUsers" value="<ww:property value="user.username"/>"></td><td><ww:property value="user.username"/></td><td><ww:property value="user.displayName"/></td><td><ww:property value="user.email"/></td><td><ww:property value="admin"/></td></tr></ww:iterator>
</table><p><input type="submit" value="Delete selected"></p></form>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
