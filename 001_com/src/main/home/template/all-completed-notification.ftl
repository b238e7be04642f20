${notification.actioner.displayName} was the last reviewer to complete review ${notification.review.permaId}: ${notification.review.name!""}

${baseURL!}cru/review.do?reviewid=${notification.review.id?c}
