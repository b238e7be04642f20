${notification.actioner.displayName} commented on review ${notification.review.permaId}: ${notification.review.name!""}

${notification.comment.message}

${notification.link}
