<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %><form action="<ww:url value="/cru/editRevisionsAjax.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="hidden" name="sourceName" value="<ww:property value="#parameters.sourceName[0]"/>"/>
<input type="hidden" name="command" value="add"/>
<ww:push value="revInfoDO"><%@ include file="/WEB-INF/jsp/crucible/revision-select.jspf" %></ww:push>
<input type="submit" value="Add"/>
</form>
