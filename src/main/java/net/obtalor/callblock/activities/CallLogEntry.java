package net.obtalor.callblock.activities;

import java.util.Date;

/**
 * Immutable record of one logged call.
 */
public class CallLogEntry {
    private final Date date;
    private final String dateText;
    private final String number;
    private final String direction;

    public CallLogEntry(String number, String dateText, Date callDate, String direction) {
        this.number = number;
        this.dateText = dateText;
        this.date = callDate;
        this.direction = direction;
    }

    public Date getDate() {
        return date;
    }

    public String getDateText() {
        return dateText;
    }

    public String getDirection() {
        return direction;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The Date is left out, so calls logged within the same second share a key, e.g.
     * "123#01/02/2026 10:00:00#IN".
     */
    public String toKey() {
        return number + "#" + dateText + "#" + direction;
    }
}
