<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title>Confirm</title></head>
<body>
<form action="<ww:url value="/cru/stateAction.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<ww:if test="confirm == 'drafts'"><p>You have draft comments.</p>
<button name="command" value="confirmCompletePostDrafts">Post them and complete</button>
<button name="command" value="confirmCompleteDeleteDrafts">Discard them and complete</button></ww:if>
<ww:if test="confirm == 'summary'"><p>Some reviewers have not completed, or comments are still drafts.</p>
<button name="command" value="confirmSummarizePostDrafts">Summarize</button></ww:if>
<ww:if test="confirm == 'approve'"><p>The review has no reviewers.</p>
<button name="command" value="confirmApprove">Approve anyway</button></ww:if>
<ww:if test="confirm == 'delete'"><p>Abandon this review?</p>
<button name="command" value="confirmDelete">Abandon</button></ww:if>
</form>
</body></html>
