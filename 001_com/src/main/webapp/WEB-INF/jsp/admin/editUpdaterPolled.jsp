<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, java.util.*" %><%@ taglib prefix="ww" uri="/webwork" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>Polling</h1>
<ww:actionerror/><ww:fielderror/>
<form method="post" action="editUpdaterPolled.do"><input type="hidden" name="rep" value="<ww:property value="rep"/>">
<p>Poll period <input name="updater.pollPeriod" value="<ww:property value="updater.pollPeriod"/>"> <input type="submit" value="Save"></p></form>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
