<#include "review-precis-plain.ftl">

${baseURL!}cru/review.do?reviewid=${review.id?c}

General comments:
<#macro replies c depth><#list c.comments as r><#if !r.deleted && !r.draft>
${""?left_pad(depth * 2)}${r.user.displayName}: ${r.message}
<@replies c=r depth=depth + 1/></#if></#list></#macro>
<#list review.comments as c><#if !c.deleted && !c.draft>
${c.user.displayName}: ${c.message}
<@replies c=c depth=1/></#if></#list>

File comments:
<#list frxComments as c><#if !c.deleted && !c.draft>
${commentManager.getFilePath(c)!""}
${c.user.displayName}: ${c.message}
<@replies c=c depth=1/></#if></#list>
