${notification.actioner.displayName} has completed review ${notification.review.permaId}: ${notification.review.name!""}

${baseURL!}cru/review.do?reviewid=${notification.review.id?c}
