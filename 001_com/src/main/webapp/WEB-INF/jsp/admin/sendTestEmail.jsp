<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, java.util.*" %><%@ taglib prefix="ww" uri="/webwork" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>Send a test email</h1>
<ww:actionerror/><ww:fielderror/>
<form method="post" action="sendTestEmail.do">
<p>To <input name="to" value="<ww:property value="to"/>"></p>
<p>Subject <input name="subject" value="<ww:property value="subject"/>"></p>
<p>Message<br><textarea name="message" rows="4" cols="60"><ww:property value="message"/></textarea></p>
<p><input type="submit" value="Send"></p></form>
<pre><ww:property value="maillog"/></pre>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
