${notification.actioner.displayName} is no longer complete, so not all reviewers have completed review ${notification.review.permaId}: ${notification.review.name!""}

${baseURL!}cru/review.do?reviewid=${notification.review.id?c}
