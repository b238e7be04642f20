<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title>Delete project</title></head>
<body>
<h1>Delete project</h1>
<ww:actionerror/>
<p>This project holds <ww:property value="numberOfReviews"/> reviews.</p>
<form action="<ww:url value="/cru/projectOperation.do" includeParams="none"/>" method="post">
<input type="hidden" name="id" value="<ww:property value="id"/>"/>
<input type="hidden" name="op" value="deleteWithAction"/>
<label><input type="radio" name="deleteAction" value="deleteReviews"/>Delete its reviews</label>
<label><input type="radio" name="deleteAction" value="moveReviews"/>Move them to</label>
<select name="moveToProjectId"><ww:iterator value="projectList"><option value="<ww:property value="id"/>"><ww:property value="key"/></option></ww:iterator></select>
<input type="submit" value="Delete"/>
</form>
</body></html>
