<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.crucible.view.AnnotateDO, com.evbevex.fisheye.rep.Blame, com.evbevex.fisheye.web.PreferenceManager, com.evbevex.fisheye.web.tags.ExpressionUtil" %><%@ taglib prefix="ww" uri="/webwork" %><%@ taglib prefix="cru" uri="/crucible" %>
<html><head><title><ww:property value="frxDO.path"/></title></head>
<body>
<h1><ww:property value="frxDO.path"/></h1>
<ww:if test="frxDO.errorMessage != null"><p class="error"><ww:property value="frxDO.errorMessage"/></p></ww:if>
<ww:if test="frxDO.noChange"><p>No change.</p></ww:if>
<ww:if test="frxDO.displayBinary"><p><cru:mimeLink fileName="${frxDO.toRevision.fileName}" src="${pageContext.request.contextPath}/uar/cru/rawContent.do?reviewid=${frxDO.review.id}&actionPathInfo=/${frxDO.toRevision.id}"/></p></ww:if>
<ww:elseif test="frxDO.displayAnnotation">
<ww:if test="showAnnotation"><p><a href="<ww:url value="/cru/viewFrx.do" includeParams="none"><ww:param name="reviewid" value="frxDO.review.id"/><ww:param name="frxid" value="frxDO.id"/></ww:url>">Diff</a></p></ww:if>
<cru:annotator frxDO="${frxDO}" prefs="<%= PreferenceManager.getPreferences(request) %>" varName="annotate"><% AnnotateDO a = (AnnotateDO) pageContext.getAttribute("annotate"); %>
<% if (a.isError()) { %><p class="error"><%= ExpressionUtil.escapeString(a.getErrorMessage()) %></p><% } else { int line = 0; %>
<table class="annotate"><% for (int i = 0; i < a.getAnnotator().getChunks().size(); i++) { Blame.BlameChunk c = a.getAnnotator().getChunks().get(i); a.getColourer().setChunkIndex(i);
   for (int n = 0; n < c.getLength() && line < a.getLines().getTotalLines(); n++, line++) { %>
<tr class="<%= a.getColourer().getStyleClass() %>"><td><%= n == 0 ? ExpressionUtil.escapeString(c.getRevision() + " " + c.getInfo().getAuthor()) : "" %></td><td><%= line + 1 %></td><td><pre><%= ExpressionUtil.escapeString(a.getLines().getLine(line)) %></pre></td></tr><% } } %>
</table><% } %></cru:annotator>
</ww:elseif>
<ww:else>
<ww:if test="frxDO.displayDiff && frxDO.annotatable"><p><a href="<ww:url value="/cru/viewFrx.do" includeParams="none"><ww:param name="reviewid" value="frxDO.review.id"/><ww:param name="frxid" value="frxDO.id"/><ww:param name="showAnnotation" value="true"/></ww:url>">Annotated</a></p></ww:if>
<table class="diff">
<ww:iterator value="frxDO.lines">
<tr><td><ww:if test="linePair.from != null"><ww:property value="linePair.from.lineNumber + 1"/></ww:if></td><td><ww:if test="linePair.to != null"><ww:property value="linePair.to.lineNumber + 1"/></ww:if></td><td><pre><ww:property value="linePair.to != null ? linePair.to : linePair.from"/></pre></td></tr>
</ww:iterator>
</table>
</ww:else>
<h2>Comments</h2>
<ww:iterator value="frxDO.comments">
<div class="comment"><span class="lines"><ww:property value="toLineRange"/></span>
<span class="author"><ww:property value="commentDO.user.displayName"/></span>
<div class="message"><cru:userText text="${commentDO.message}" review="${review}"/></div>
<ww:iterator value="commentDO.comment.comments"><div class="reply"><span class="author"><ww:property value="user.displayName"/></span>
<div class="message"><cru:userText text="${message}" review="${review}"/></div></div></ww:iterator>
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
