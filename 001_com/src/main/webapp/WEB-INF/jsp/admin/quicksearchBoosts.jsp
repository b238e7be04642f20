<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, java.util.*" %><%@ taglib prefix="ww" uri="/webwork" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>Quick search weights</h1>
<ww:fielderror/>
<form method="post" action="quicksearchBoosts.do"><table>
<tr><td>Paths</td><td><input name="returntypePath" value="<ww:property value="returntypePath"/>"></td></tr>
<tr><td>Branches</td><td><input name="returntypeBranch" value="<ww:property value="returntypeBranch"/>"></td></tr>
<tr><td>Tags</td><td><input name="returntypeTag" value="<ww:property value="returntypeTag"/>"></td></tr>
<tr><td>Changesets</td><td><input name="returntypeChangeset" value="<ww:property value="returntypeChangeset"/>"></td></tr>
<tr><td>File revisions</td><td><input name="returntypeFilerevision" value="<ww:property value="returntypeFilerevision"/>"></td></tr>
<tr><td>Comment</td><td><input name="fieldComment" value="<ww:property value="fieldComment"/>"></td></tr>
</table><p><input type="submit" value="Save"></p></form>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
