${notification.actioner.displayName} sent a message about review ${notification.review.permaId}: ${notification.review.name!""}

${notification.note!""}

${notification.link}
