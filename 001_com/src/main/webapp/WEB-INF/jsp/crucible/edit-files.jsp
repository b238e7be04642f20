<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %><%@ taglib prefix="cru" uri="/crucible" %>
<html><head><title>Files of <ww:property value="permaId"/></title></head>
<body>
<h1>Files of <ww:property value="permaId"/></h1>
<ww:actionerror/>
<p>Repository: <ww:property value="sourceName"/> <ww:property value="fullPath"/></p>
<form action="<ww:url value="/cru/editBrowse.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="hidden" name="command" value="setRepo"/>
<select name="repoName"><option value="<ww:property value="@com.evbevex.crucible.actions.create.RepoNameSelectHelper@NO_REPOSITORY"/>">No repository</option>
<ww:iterator value="repositories"><option <ww:if test="name == repoName">selected</ww:if>><ww:property value="name"/></option></ww:iterator></select>
<input type="submit" value="Use this repository"/>
</form>
<form action="<ww:url value="/cru/editRevisionsAjax.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="hidden" name="sourceName" value="<ww:property value="sourceName"/>"/>
<ul><ww:iterator value="review.frxs"><li><label><input type="checkbox" name="revid" value="<ww:property value="fileRevision.id"/>"/>
<ww:property value="fileRevision.path"/> <ww:property value="fileRevision.revision"/></label></li></ww:iterator></ul>
<button type="submit" name="command" value="remove">Remove</button> <button type="submit" name="command" value="removeAll">Remove all</button>
</form>
<p><a href="<ww:url value="/cru/editBrowse.do" includeParams="none"><ww:param name="reviewid" value="reviewid"/></ww:url>">Browse</a>
<a href="<ww:url value="/cru/editChangelog.do" includeParams="none"><ww:param name="reviewid" value="reviewid"/></ww:url>">Changelog</a>
<a href="<ww:url value="/cru/editSearch.do" includeParams="none"><ww:param name="reviewid" value="reviewid"/></ww:url>">Search</a></p>
<ww:if test="editMode == 'changelog' && recentChanges != null">
<form action="<ww:url value="/cru/editRevisionsAjax.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="hidden" name="sourceName" value="<ww:property value="sourceName"/>"/>
<input type="hidden" name="command" value="add"/>
<input type="hidden" name="attachMethod" value="<ww:property value="attachMethod"/>"/><input type="hidden" name="fromRevision" value="<ww:property value="fromRevision"/>"/>
<ww:iterator value="recentChanges.changeSetInfos"><h3><ww:property value="id"/> <ww:property value="author"/>: <ww:property value="comment"/></h3>
<ul><ww:iterator value="items"><li><label><input type="checkbox" name="revid" value="<ww:property value="revision.id"/>"/>
<ww:property value="revision.path"/> <ww:property value="revision.revision"/></label></li></ww:iterator></ul></ww:iterator>
<input type="submit" value="Add revisions"/>
</form>
</ww:if>
<ww:if test="editMode == 'browse' && repositoryExplorer != null">
<ul><ww:iterator value="repositoryExplorer.files"><ww:set name="file" value="top" scope="page"/><li><cru:revInfo file="${file}" review="${review}" wb="${wbSpec}" var="revInfo">
<form action="<ww:url value="/cru/editRevisionsAjax.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="hidden" name="sourceName" value="<ww:property value="sourceName"/>"/>
<input type="hidden" name="command" value="add"/>
<input type="hidden" name="attachMethod" value="<ww:property value="attachMethod"/>"/><input type="hidden" name="fromRevision" value="<ww:property value="fromRevision"/>"/>
<ww:property value="path"/> <ww:push value="#attr.revInfo"><%@ include file="/WEB-INF/jsp/crucible/revision-select.jspf" %></ww:push>
<input type="submit" value="Add"/>
<a href="<ww:url value="/cru/loadFullHistoryDropdown.do" includeParams="none"><ww:param name="reviewid" value="reviewid"/><ww:param name="sourceName" value="sourceName"/><ww:param name="latestRevId" value="latestRevisionCrucibleId"/></ww:url>">Full history</a>
</form></cru:revInfo></li></ww:iterator></ul>
</ww:if>
<ww:if test="editMode == 'search'">
<form action="<ww:url value="/cru/editSearch.do" includeParams="none"/>" method="get">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="hidden" name="actionPathInfo" value="<ww:property value="actionPathInfo"/>"/>
Query <input name="ql" value="<ww:property value="#request.qlStr"/>"/> <input type="submit" value="Search"/>
</form>
<ww:iterator value="#request.errors"><p class="error"><ww:property/></p></ww:iterator>
<ww:if test="#request.results != null">
<ul><ww:iterator value="#request.results.items"><li><ww:property value="path.path"/> <ww:property value="revision"/> <ww:property value="author"/>: <ww:property value="comment"/></li></ww:iterator></ul>
<form action="<ww:url value="/cru/editSearch.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="hidden" name="actionPathInfo" value="<ww:property value="actionPathInfo"/>"/>
<input type="hidden" name="command" value="addSearch"/>
<input type="hidden" name="search" value="<ww:property value="#request.qlStr"/>"/>
<input type="submit" value="Add these revisions"/>
</form>
</ww:if>
</ww:if>
<h2>Upload a file</h2>
<form action="<ww:url value="/cru/addFile.do" includeParams="none"/>" method="post" enctype="multipart/form-data">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="file" name="toUpload"/> diff against <input type="file" name="fromUpload"/>
<input type="submit" value="Upload"/>
</form>
<h2>Add a patch</h2>
<form action="<ww:url value="/cru/addPatch.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<textarea name="patchText"></textarea>
<input type="submit" value="Add patch"/>
</form>
<p><a href="<ww:url value="/cru/review.do" includeParams="none"><ww:param name="reviewid" value="reviewid"/></ww:url>">Back to the review</a></p>
</body></html>
