<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %><form action="<ww:url value="/cru/editRevisionsAjax.do" includeParams="none"/>" method="post">
<input type="hidden" name="reviewid" value="<ww:property value="reviewid"/>"/>
<input type="hidden" name="sourceName" value="<ww:property value="#parameters.sourceName[0]"/>"/>
<input type="hidden" name="command" value="add"/>
<select name="revid"><ww:iterator value="revInfoDO.branches" id="branch"><optgroup label="<ww:property value="#branch"/>"><ww:iterator value="revInfoDO.branchMap[#branch]"><option value="<ww:property value="crucibleRevisionId"/>"<ww:if test="currentlySelected"> selected="selected"</ww:if>><ww:property value="revision"/> <ww:property value="authorName"/></option></ww:iterator></optgroup></ww:iterator></select>
<input type="submit" value="Add"/>
</form>
