<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title>Files of <ww:property value="permaId"/></title></head>
<body>
<h1>Files of <ww:property value="permaId"/></h1>
<ww:actionerror/>
<p>Repository: <ww:property value="sourceName"/> <ww:property value="fullPath"/></p>
<form action="<ww:url value="/cru/editRevisionsAjax.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="hidden" name="sourceName" value="<ww:property value="sourceName"/>"/>
<input type="hidden" name="command" value="add"/>
<input type="hidden" name="attachMethod" value="<ww:property value="attachMethod"/>"/><input type="hidden" name="fromRevision" value="<ww:property value="fromRevision"/>"/>
<ww:if test="editMode == 'browse' && repositoryExplorer != null">
<ul><ww:iterator value="repositoryExplorer.files"><li><label><input type="checkbox" name="revid" value="<ww:property value="latestRevisionCrucibleId"/>"/>
<ww:property value="path"/> <ww:property value="latestRevision.revision"/></label></li></ww:iterator></ul>
<input type="submit" value="Add files"/>
</ww:if>
<ww:if test="editMode == 'changelog' && recentChanges != null">
<ww:iterator value="recentChanges.changeSetInfos"><h3><ww:property value="id"/> <ww:property value="author"/>: <ww:property value="comment"/></h3>
<ul><ww:iterator value="items"><li><label><input type="checkbox" name="revid" value="<ww:property value="revision.id"/>"/>
<ww:property value="revision.path"/> <ww:property value="revision.revision"/></label></li></ww:iterator></ul></ww:iterator>
<input type="submit" value="Add revisions"/>
</ww:if>
</form>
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
