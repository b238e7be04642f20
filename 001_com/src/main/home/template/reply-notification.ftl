${notification.actioner.displayName} replied to a comment by ${notification.comment.user.displayName} on review ${notification.review.permaId}: ${notification.review.name!""}

> ${notification.comment.message}

${notification.reply.message}

${baseURL!}cru/review.do?reviewid=${notification.review.id?c}
