<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title>Select a project</title></head>
<body>
<h1>Create a review</h1>
<ww:actionerror/>
<ww:actionmessage/>
<form action="<ww:url value="/cru/" includeParams="none"/><ww:property value="actionName"/>.do" method="post">
<ww:iterator value="#parameters.csid"><input type="hidden" name="csid" value="<ww:property/>"/></ww:iterator>
<ww:iterator value="#parameters.repo"><input type="hidden" name="repo" value="<ww:property/>"/></ww:iterator>
<select name="projectId">
<ww:iterator value="projectsCanCreateIn"><option value="<ww:property value="id"/>"><ww:property value="key"/>: <ww:property value="name"/></option></ww:iterator>
</select>
<input type="submit" value="Create"/>
</form>
<p><a href="<ww:url value="/cru/saveProject!default.do" includeParams="none"/>">New project</a></p>
</body></html>
