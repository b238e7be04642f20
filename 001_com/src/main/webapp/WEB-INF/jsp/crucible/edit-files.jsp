<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title>Files of <ww:property value="permaId"/></title></head>
<body>
<h1>Files of <ww:property value="permaId"/></h1>
<ww:actionerror/>
<p>Repository: <ww:property value="sourceName"/> <ww:property value="fullPath"/></p>
<ww:if test="explorer != null">
<ul><ww:iterator value="explorer.files"><li><ww:property value="path"/> <ww:property value="latestRevision.revision"/></li></ww:iterator></ul>
</ww:if>
<h2>Upload a file</h2>
<form action="<ww:url value="/cru/addFile.do"/>" method="post" enctype="multipart/form-data">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="file" name="toUpload"/> diff against <input type="file" name="fromUpload"/>
<input type="submit" value="Upload"/>
</form>
<h2>Add a patch</h2>
<form action="<ww:url value="/cru/addPatch.do"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<textarea name="patchText"></textarea>
<input type="submit" value="Add patch"/>
</form>
<p><a href="<ww:url value="/cru/review.do"><ww:param name="reviewid" value="reviewid"/></ww:url>">Back to the review</a></p>
</body></html>
