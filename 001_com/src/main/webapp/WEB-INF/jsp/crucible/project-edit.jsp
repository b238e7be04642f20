<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title>Project <ww:property value="projectData.key"/></title></head>
<body>
<h1>Project <ww:property value="projectData.key"/></h1>
<table>
<tr><th>Name</th><td><ww:property value="projectData.name"/></td></tr>
<tr><th>Default repository</th><td><ww:property value="projectData.defaultRepositoryName"/></td></tr>
<tr><th>Permission scheme</th><td><ww:property value="projectData.permissionSchemeName"/></td></tr>
</table>
</body></html>
