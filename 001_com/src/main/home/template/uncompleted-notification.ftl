${notification.actioner.displayName} is no longer complete on review ${notification.review.permaId}: ${notification.review.name!""}

${notification.link}
