<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, java.util.*" %><%@ taglib prefix="ww" uri="/webwork" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>Error</h1>
<ww:actionerror/><ww:fielderror/>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
