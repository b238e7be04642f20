<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title><ww:property value="frxDO.path"/></title></head>
<body>
<h1><ww:property value="frxDO.path"/></h1>
<ww:if test="frxDO.errorMessage != null"><p class="error"><ww:property value="frxDO.errorMessage"/></p></ww:if>
<ww:if test="frxDO.noChange"><p>No change.</p></ww:if>
<table class="diff">
<ww:iterator value="frxDO.lines">
<tr><td><ww:if test="linePair.from != null"><ww:property value="linePair.from.lineNumber + 1"/></ww:if></td><td><ww:if test="linePair.to != null"><ww:property value="linePair.to.lineNumber + 1"/></ww:if></td><td><pre><ww:property value="linePair.to != null ? linePair.to : linePair.from"/></pre></td></tr>
</ww:iterator>
</table>
<h2>Comments</h2>
<ww:iterator value="frxDO.comments">
<div class="comment"><span class="lines"><ww:property value="toLineRange"/></span>
<span class="author"><ww:property value="commentDO.user.displayName"/></span>
<div class="message"><ww:property value="commentDO.message"/></div>
<ww:iterator value="commentDO.comment.comments"><div class="reply"><span class="author"><ww:property value="user.displayName"/></span>
<div class="message"><ww:property value="message"/></div></div></ww:iterator>
<form action="<ww:url value="/cru/reply.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="review.id"/>"/>
<input type="hidden" name="replyToId" value="<ww:property value="commentDO.id"/>"/>
<textarea name="newText"></textarea><input type="submit" value="Reply"/></form></div>
</ww:iterator>
<form action="<ww:url value="/cru/revisionComment.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="review.id"/>"/>
<input type="hidden" name="frxId" value="<ww:property value="frxDO.id"/>"/>
Lines <input name="toLineRange"/>
<textarea name="newText"></textarea><input type="submit" value="Comment"/>
</form>
</body></html>
