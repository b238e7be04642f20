<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, java.util.*" %><%@ taglib prefix="ww" uri="/webwork" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>Repository saved</h1>
<ww:if test="askrestart"><p>Restart the repository for the changes to take effect.</p></ww:if>
<ww:if test="askreidx"><p>Re-index the repository for the changes to take effect.</p></ww:if>
<p><a href="sysinfo.do">Back</a></p>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
