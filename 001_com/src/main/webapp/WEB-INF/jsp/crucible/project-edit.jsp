<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title>Project <ww:property value="projectData.key"/></title></head>
<body>
<h1>Project <ww:property value="projectData.key"/></h1>
<ww:actionerror/>
<ww:fielderror/>
<form action="<ww:url value="/cru/saveProject.do" includeParams="none"/>" method="post">
<ww:if test="projectData.id > 0"><input type="hidden" name="id" value="<ww:property value="projectData.id"/>"/></ww:if>
<table>
<tr><th>Key</th><td><input name="projectData.key" value="<ww:property value="projectData.key"/>"/></td></tr>
<tr><th>Name</th><td><input name="projectData.name" value="<ww:property value="projectData.name"/>"/></td></tr>
<ww:if test="projectData.id > 0"><tr><th>Default repository</th><td><select name="projectData.defaultRepositoryName"><option value="">None</option>
<ww:iterator value="allRepositoryNames"><option <ww:if test="top == projectData.defaultRepositoryName">selected</ww:if>><ww:property/></option></ww:iterator></select></td></tr>
<tr><th>Permission scheme</th><td><select name="projectData.permissionSchemeName">
<ww:iterator value="allPermissionSchemeNames"><option <ww:if test="top == projectData.permissionSchemeName">selected</ww:if>><ww:property/></option></ww:iterator></select></td></tr></ww:if>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
