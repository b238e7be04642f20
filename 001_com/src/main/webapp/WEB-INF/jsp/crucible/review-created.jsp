<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title>Review created</title></head>
<body>
<h1>Review <ww:property value="permaId"/> created</h1>
<p><a href="<ww:url value="/cru/reviewQuery.do" includeParams="none"/>">Reviews</a></p>
</body></html>
