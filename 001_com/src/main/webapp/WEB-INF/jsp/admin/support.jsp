<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>Support bundle</h1>
<ww:actionerror/><ww:fielderror/>
<ww:if test="savedZip != null"><p>Saved to <ww:property value="savedZip"/></p></ww:if>
<ww:if test="sent"><p>Sent to <ww:property value="to"/></p></ww:if>
<form method="post" action="support.do">
<p><input type="checkbox" name="logs" value="true"<ww:if test="logs"> checked</ww:if>> Logs
 <input type="checkbox" name="config" value="true"<ww:if test="config"> checked</ww:if>> config.xml
 <input type="checkbox" name="plugins" value="true"<ww:if test="plugins"> checked</ww:if>> User plugins</p>
<p><input type="submit" name="method:save" value="Save as a zip"></p>
<p>To <input name="to" value="<ww:property value="to"/>"></p>
<p>Subject <input name="subject" value="<ww:property value="subject"/>"></p>
<p>Message<br><textarea name="message" rows="4" cols="60"><ww:property value="message"/></textarea></p>
<p><input type="submit" value="Mail"></p></form>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
