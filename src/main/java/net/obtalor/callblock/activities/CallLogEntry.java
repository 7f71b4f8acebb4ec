package net.obtalor.callblock.activities;

import java.util.Date;

/**
 * Immutable record of one logged call.
 */
public class CallLogEntry {
    private final Date date;
    private final String type;
    private final String number;
    private final String reason;

    public CallLogEntry(String number, String callType, Date callDate, String reason) {
        this.number = number;
        this.type = callType;
        this.date = callDate;
        this.reason = reason;
    }

    public Date getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The date is left out, so calls differing only in time share a key, e.g. "123#A#B".
     */
    public String toKey() {
        return number + "#" + type + "#" + reason;
    }
}
