${notification.actioner.displayName} has completed review ${notification.review.permaId}: ${notification.review.name!""}

${notification.link}
