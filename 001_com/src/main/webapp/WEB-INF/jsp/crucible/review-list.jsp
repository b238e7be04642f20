<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title>Reviews</title></head>
<body>
<h1><ww:property value="filterName"/></h1>
<p><ww:property value="filterDescription"/></p>
<form action="<ww:url value="/cru/reviewQuery.do" includeParams="none"/>" method="get">
<select name="filter">
<option value="toReview">To review</option><option value="requireMyApproval">Require my approval</option>
<option value="toSummarize">To summarize</option><option value="outForReview">Out for review</option>
<option value="drafts">Drafts</option><option value="open">Open</option><option value="closed">Closed</option>
<option value="trash">Trash</option><option value="allReviews">All reviews</option>
<option value="allOpenReviews">All open reviews</option><option value="allClosedReviews">All closed reviews</option>
<option value="custom">Custom</option>
</select>
Title <input name="title" value="<ww:property value="title"/>"/>
Author <input name="author" value="<ww:property value="author"/>"/>
Moderator <input name="moderator" value="<ww:property value="moderator"/>"/>
Reviewer <input name="reviewer" value="<ww:property value="reviewer"/>"/>
<ww:iterator value="states"><label><input type="checkbox" name="state" value="<ww:property value="name"/>" <ww:if test="selected">checked</ww:if>/><ww:property value="name"/></label></ww:iterator>
<input type="submit" value="Filter"/>
</form>
<ww:if test="noReviews"><p>No reviews.</p></ww:if>
<table class="reviews">
<tr><th>Id</th><th>Title</th><th>State</th><th>Author</th><th>Moderator</th><th>Reviewers</th><th>Files</th><th>Comments</th></tr>
<ww:iterator value="filteredReviewDetails">
<tr>
<td><a href="<ww:url value="/cru/review.do" includeParams="none"><ww:param name="reviewid" value="id"/></ww:url>"><ww:property value="permaId"/></a></td>
<td><ww:property value="name"/></td>
<td><ww:property value="stateName"/></td>
<td><ww:property value="author.displayName"/></td>
<td><ww:property value="moderator.displayName"/></td>
<td><ww:property value="completedCount"/>/<ww:property value="activeCount + completedCount"/></td>
<td><ww:property value="fileCount"/></td>
<td><ww:property value="reviewCommentCount + fileCommentCount"/></td>
</tr>
</ww:iterator>
</table>
<p>Showing <ww:property value="start + 1"/> to <ww:property value="end"/> of <ww:property value="numberOfResults"/>.</p>
<p><a href="<ww:url value="/cru/createReview.do" includeParams="none"/>">Create review</a></p>
</body></html>
