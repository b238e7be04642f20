<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, java.util.*" %><%@ taglib prefix="ww" uri="/webwork" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>Groups</h1>
<table><tr><th>Group</th><th>Users</th><th>Admin</th></tr>
<ww:iterator value="groupDataList"><tr><td><ww:property value="info.name"/></td><td><ww:property value="numUsers"/></td><td><ww:property value="admin"/></td></tr></ww:iterator>
</table>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
