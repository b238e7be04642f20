<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title>Review created</title></head>
<body>
<h1>Review <a href="<ww:url value="/cru/review.do" includeParams="none"><ww:param name="permaKey.key" value='permaId.split("-")[0]'/><ww:param name="permaKey.number" value='permaId.split("-")[1]'/></ww:url>"><ww:property value="permaId"/></a> created</h1>
<p><a href="<ww:url value="/cru/reviewQuery.do" includeParams="none"/>">Reviews</a></p>
</body></html>
