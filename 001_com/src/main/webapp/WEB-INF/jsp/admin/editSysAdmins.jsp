<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, java.util.*" %><%@ taglib prefix="ww" uri="/webwork" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>System administrators</h1>
<h2>Users</h2><ul><ww:iterator value="adminUsers"><li><ww:property/> <a href="editSysAdmins.do?removeUser=remove&amp;removeUsers=<ww:property/>">remove</a></li></ww:iterator></ul>
<form action="editSysAdmins.do"><select name="addUsers"><ww:iterator value="nonAdminUsers"><option><ww:property/></option></ww:iterator></select> <input type="submit" name="addUser" value="Add user"></form>
<h2>Groups</h2><ul><ww:iterator value="adminGroups"><li><ww:property/> <a href="editSysAdmins.do?removeGroup=remove&amp;removeGroups=<ww:property/>">remove</a></li></ww:iterator></ul>
<form action="editSysAdmins.do"><select name="addGroups"><ww:iterator value="nonAdminGroups"><option><ww:property/></option></ww:iterator></select> <input type="submit" name="addGroup" value="Add group"></form>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
