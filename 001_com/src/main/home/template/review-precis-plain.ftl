${review.permaId}: ${review.name!""}
State: ${review.state.name}
Author: <#if review.author??>${review.author.displayName}</#if>
Moderator: <#if review.moderator??>${review.moderator.displayName}</#if>
Reviewers: <#list review.reviewers as r>${r.displayName}<#if r_has_next>, </#if></#list>

${review.description!""}
