<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>
<html><head><title>Mail comments of <ww:property value="permaId"/></title></head>
<body>
<h1>Mail all comments of <ww:property value="permaId"/></h1>
<ww:actionerror/>
<ww:fielderror/>
<ww:if test="successful"><p>The mail was sent.</p></ww:if>
<form action="<ww:url value="/cru/sendAllCommentsEmail.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
To <input name="to" value="<ww:property value="to"/>"/><br/>
<label><input type="checkbox" name="includeParticipantsInEmail" value="true"/>Also to the participants</label><br/>
Subject <input name="subject" value="<ww:property value="subject"/>"/><br/>
<textarea name="message" rows="20" cols="80"><ww:property value="message"/></textarea><br/>
<input type="submit" value="Send"/>
</form>
</body></html>
