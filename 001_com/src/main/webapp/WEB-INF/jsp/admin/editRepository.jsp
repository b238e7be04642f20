<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, java.util.*" %><%@ taglib prefix="ww" uri="/webwork" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<h1>Edit repository <ww:property value="repository.name"/></h1>
<ww:actionerror/><ww:fielderror/>
<ww:if test="askrestart"><p>Restart the repository for the changes to take effect.</p></ww:if>
<ww:if test="askreidx"><p>Re-index the repository for the changes to take effect.</p></ww:if>
<form method="post" action="editRepository.do"><input type="hidden" name="rep" value="<ww:property value="rep"/>">
<p>Description <input name="repository.description" value="<ww:property value="repository.description"/>"></p>
<p>Store diffs <input type="checkbox" name="repository.storeDiff" value="true" <ww:if test="repository.storeDiff">checked</ww:if>></p>
<ww:if test="cvs != null"><p>CVS directory <input name="cvs.dir" size="60" value="<ww:property value="cvs.dir"/>"></p></ww:if>
<ww:if test="svn != null"><p>Subversion URL <input name="svn.url" size="60" value="<ww:property value="svn.url"/>"> Path <input name="svn.path" value="<ww:property value="svn.path"/>"></p>
<p>Symbolic rules<br><textarea name="svnSymbolic.xml" rows="6" cols="80"><ww:property value="svnSymbolic.xml"/></textarea></p>
<p>Try a path <input name="testSymbolic"> <ww:property value="testSymbolicResult"/></p></ww:if>
<ww:if test="p4 != null"><p>Perforce server <input name="p4.server" value="<ww:property value="p4.server"/>"> Path <input name="p4.path" value="<ww:property value="p4.path"/>"></p></ww:if>
<p><input type="submit" value="Save"></p></form>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
