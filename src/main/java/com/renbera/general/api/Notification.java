package com.renbera.general.api;

/**
 * A sent notification: its HTML message and its UTC "yyyy-MM-dd HH:mm:ss" time.
 */
public class Notification {

    private String message;

    private String scheduled;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getScheduled() {
        return scheduled;
    }

    public void setScheduled(String scheduled) {
        this.scheduled = scheduled;
    }
}
