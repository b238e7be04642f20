${notification.actioner.displayName} changed the state of review ${notification.review.permaId} to ${notification.state}.

<#assign review = notification.review>
<#include "review-precis-plain.ftl">

${baseURL!}cru/review.do?reviewid=${notification.review.id?c}
