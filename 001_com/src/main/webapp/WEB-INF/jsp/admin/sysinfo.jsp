<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, java.util.*" %><%@ taglib prefix="ww" uri="/webwork" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>System information</h1>
<table>
<tr><td>Home</td><td><ww:property value="fisheyeHome"/></td></tr>
<tr><td>Instance</td><td><ww:property value="fisheyeInst"/></td></tr>
<tr><td>Java</td><td><ww:property value="javaVersion"/> (<ww:property value="javaVendor"/>)</td></tr>
<tr><td>JVM</td><td><ww:property value="javaVMName"/> <ww:property value="JVMVersion"/></td></tr>
<tr><td>OS</td><td><ww:property value="OSInfo"/> <ww:property value="OSArch"/></td></tr>
<tr><td>Memory</td><td><ww:property value="usedMemoryPcStr"/> used of <ww:property value="totalMemory"/></td></tr>
</table>
<p><a href="sendTestEmail!default.do">Send a test email</a> | <a href="support!default.do">Support bundle</a> | <a href="userAdmin.do">Users</a> | <a href="groupAdmin.do">Groups</a> | <a href="editSysAdmins.do">System administrators</a> | <a href="quicksearchBoosts.do">Quick search weights</a></p>
<h2>Repositories</h2>
<ul><% int i = 0; for (com.evbevex.fisheye.rep.RepositoryHandle rh : com.evbevex.fisheye.AppConfig.getsConfig().getRepositoryManager().getHandles()) { %>
<li><%= ExpressionUtil.escapeString(rh.getName()) %> <a href="editRepository!default.do?rep=<%= i %>">edit</a> <a href="editUpdaterPolled!default.do?rep=<%= i++ %>">updater</a></li><% } %></ul>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
