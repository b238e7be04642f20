${notification.actioner.displayName} changed the state of review ${notification.review.permaId} to ${notification.state}.

<#assign review = notification.review>
<#include "review-precis-plain.ftl">

${notification.link}
