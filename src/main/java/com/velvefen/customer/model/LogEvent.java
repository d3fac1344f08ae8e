/*
 * A LitePal row holding the day, tag and message of one log line, written by AppUtil.logLong.
 */
package com.velvefen.customer.model;

import org.litepal.crud.LitePalSupport;

// A log line kept in the database; the main screens delete those of other days.
public class LogEvent extends LitePalSupport {
    /**
     * yyyy-MM-dd text from AppUtil.currentDate.
     */
    private String date;
    private String tag;
    private String message;

    public LogEvent(String date, String tag, String message) {
        this.date = date;
        this.tag = tag;
        this.message = message;
    }
}
