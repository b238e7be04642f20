<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %><%@ taglib prefix="cru" uri="/crucible" %>
<div class="comment" id="comment<ww:property value="commentDO.id"/>">
<span class="author"><ww:property value="commentDO.user.displayName"/></span>
<ww:if test="commentDO.draft"><span class="draft">(draft)</span></ww:if>
<div class="message"><cru:userText text="${commentDO.message}" review="${review}"/></div>
</div>
