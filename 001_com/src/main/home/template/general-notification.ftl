${notification.actioner.displayName} sent a message about review ${notification.review.permaId}: ${notification.review.name!""}

${notification.note!""}

${baseURL!}cru/review.do?reviewid=${notification.review.id?c}
