<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title>Edit <ww:property value="permaId"/></title></head>
<body>
<h1>Edit <ww:property value="permaId"/></h1>
<form action="<ww:url value="/cru/editDetails.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="hidden" name="command" value="save"/>
Title <input name="title" value="<ww:property value="title"/>"/><br/>
Description <textarea name="description"><ww:property value="description"/></textarea><br/>
Author <input name="newAuthor" value="<ww:property value="iterationAuthor.userName"/>"/><br/>
Moderator <input name="newModerator" value="<ww:property value="iterationModerator.userName"/>"/><br/>
<label><input type="checkbox" name="allowJoin" value="true" <ww:if test="allowJoin">checked</ww:if>/>Reviewers may join</label><br/>
Reviewers <ww:iterator value="allowedActiveReviewers"><label><input type="checkbox" name="reviewers" value="<ww:property value="userName"/>" <ww:if test="review.reviewers.contains(top)">checked</ww:if>/><ww:property value="displayName"/></label> </ww:iterator><br/>
<input type="submit" value="Save"/>
</form>
</body></html>
