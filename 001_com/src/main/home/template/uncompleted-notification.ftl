${notification.actioner.displayName} is no longer complete on review ${notification.review.permaId}: ${notification.review.name!""}

${baseURL!}cru/review.do?reviewid=${notification.review.id?c}
