${notification.actioner.displayName} commented on review ${notification.review.permaId}: ${notification.review.name!""}

${notification.comment.message}

${baseURL!}cru/review.do?reviewid=${notification.review.id?c}
