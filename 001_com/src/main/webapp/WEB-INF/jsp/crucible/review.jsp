<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %><%@ taglib prefix="cru" uri="/crucible" %>
<html><head><title><ww:property value="permaId"/>: <ww:property value="review.name"/></title></head>
<body>
<h1><ww:property value="permaId"/>: <ww:property value="review.name"/></h1>
<ww:if test="preview"><p>This review is a draft.
<a href="<ww:url value="/cru/editDetails.do" includeParams="none"><ww:param name="reviewid" value="reviewid"/></ww:url>">Edit details</a>
<a href="<ww:url value="/cru/editBrowse.do" includeParams="none"><ww:param name="reviewid" value="reviewid"/></ww:url>">Edit files</a></p></ww:if>
<table class="details">
<tr><th>State</th><td><ww:property value="review.state.name"/></td></tr>
<tr><th>Project</th><td><ww:property value="review.project.name"/></td></tr>
<tr><th>Author</th><td><ww:property value="review.author.displayName"/></td></tr>
<tr><th>Moderator</th><td><ww:property value="review.moderator.displayName"/></td></tr>
<tr><th>Reviewers</th><td><ww:iterator value="review.reviewers"><ww:property value="displayName"/> </ww:iterator></td></tr>
</table>
<div class="description"><cru:userText text="${review.description}" review="${review}"/></div>
<ww:if test="review.summary != null"><div class="summary"><ww:property value="review.summary"/></div></ww:if>

<h2>Actions</h2>
<ww:iterator value="@com.evbevex.crucible.tags.ReviewUtil@getStateActions(review)">
<form action="<ww:url value="/cru/stateAction.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="hidden" name="command" value="<ww:property value="actionName"/>"/>
<input type="submit" value="<ww:property value="verbage"/>"/>
</form>
</ww:iterator>
<ww:if test="reviewer && activeReviewer"><form action="<ww:url value="/cru/stateAction.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="hidden" name="command" value="action:completeReview"/><input type="submit" value="Complete"/></form></ww:if>
<ww:if test="reviewer && completedReviewer"><form action="<ww:url value="/cru/stateAction.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="hidden" name="command" value="action:uncompleteReview"/><input type="submit" value="Uncomplete"/></form></ww:if>
<p><a href="<ww:url value="/cru/sendAllCommentsEmail!default.do" includeParams="none"><ww:param name="reviewid" value="reviewid"/></ww:url>">Mail all comments</a></p>

<h2>Files</h2>
<ul>
<ww:iterator value="FRXs">
<li><a href="<ww:url value="/cru/viewFrx.do" includeParams="none"><ww:param name="reviewid" value="review.id"/><ww:param name="frxid" value="id"/></ww:url>"><ww:property value="path"/></a>
<ww:property value="fromRevision.revision"/> &rarr; <ww:property value="toRevision.revision"/></li>
</ww:iterator>
</ul>

<h2>General comments</h2>
<ww:iterator value="viewableComments">
<div class="comment"><span class="author"><ww:property value="user.displayName"/></span>
<ww:if test="draft">(draft)</ww:if>
<div class="message"><cru:userText text="${message}" review="${review}"/></div>
<ww:iterator value="comments"><div class="reply"><span class="author"><ww:property value="user.displayName"/></span>
<div class="message"><cru:userText text="${message}" review="${review}"/></div></div></ww:iterator>
<form action="<ww:url value="/cru/reply.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="review.id"/>"/>
<input type="hidden" name="replyToId" value="<ww:property value="id"/>"/>
<textarea name="newText"></textarea><input type="submit" value="Reply"/></form>
</div>
</ww:iterator>
<form action="<ww:url value="/cru/reviewComment.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<textarea name="newText"></textarea>
<label><input type="checkbox" name="draft" value="true"/>Draft</label>
<input type="submit" value="Comment"/>
</form>
</body></html>
