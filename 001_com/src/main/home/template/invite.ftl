${inviter} has invited you to review ${review.permaId}: ${review.name!""}

<#include "review-precis-plain.ftl">

Join the review here:
${link}
