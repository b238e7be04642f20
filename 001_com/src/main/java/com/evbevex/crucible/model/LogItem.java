/*
 * Holds one log entry as three plain fields: an id, a time stamp and a message.
 */
package com.evbevex.crucible.model;

import java.util.Date;

/**
 * One line of the review module's activity log.
 */
public class LogItem {
    private Integer id;
    private Date timeStamp;
    private String message;

    /**
     * Leaves every field null; callers fill them through the setters.
     */
    public LogItem() {
    }

    /**
     * Stamps the entry with the current time. The id stays null until setId is called.
     */
    public LogItem(String message) {
        this.message = message;
        this.timeStamp = new Date();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
