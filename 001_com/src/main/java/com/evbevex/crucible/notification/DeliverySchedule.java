package com.evbevex.crucible.notification;

/**
 * When a notification is delivered to a recipient (the values stored in Recipient.email/rss and
 * the user's preferences).
 */
public class DeliverySchedule {
    public static final Integer NEVER = 0;
    public static final Integer IMMEDIATE = 1;
    public static final Integer SENT = 2;
}
