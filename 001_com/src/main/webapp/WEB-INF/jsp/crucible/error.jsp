<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title>Review error</title></head>
<body>
<h1>The review could not be shown</h1>
<ww:if test="review == null && !hasActionErrors()"><p>There is no such review, or you may not see it.</p></ww:if>
<ww:actionerror/>
<ww:actionmessage/>
<ww:if test="error != null && hasKey(error)"><h2><ww:property value="getText(error)"/></h2></ww:if>
<ww:if test="errorDescription != null"><p><ww:property value="hasKey(errorDescription) ? getText(errorDescription) : errorDescription"/></p></ww:if>
<p><a href="<ww:url value="/cru/reviewQuery.do" includeParams="none"/>">Reviews</a></p>
</body></html>
