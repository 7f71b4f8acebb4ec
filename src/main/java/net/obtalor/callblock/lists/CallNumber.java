/*
 * A phone number with an optional display name, serializable and ordered by number. Ordering,
 * equality and hashing look only at the number, compared through Locale.US upper-casing, so two
 * entries with the same number and different names are equal.
 */
package net.obtalor.callblock.lists;

import java.io.Serializable;
import java.util.Locale;

import net.obtalor.callblock.text.StringUtils;

public class CallNumber implements Serializable, Comparable<CallNumber> {

    private String name = "";
    private String number = "";

    public CallNumber() {
        super();
        this.number = "";
    }

    public CallNumber(final String number) {
        super();
        this.number = number;
    }

    public CallNumber(final String number, final String name) {
        super();
        this.number = number;
        this.name = name;
    }

    @Override
    public int compareTo(CallNumber o) {
        // Any entry sorts after null; "abc" and "ABC" compare as 0.
        if (o == null) {
            return 1;
        }
        return this.number.toUpperCase(Locale.US).compareTo(o.number.toUpperCase(Locale.US));
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setNumber(final String number) {
        this.number = number;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != CallNumber.class) {
            return false;
        }
        // A blank number is never equal to anything, not even itself, so list indexOf and remove
        // never find blank entries.
        if (this.number == null || this.number.trim().length() == 0) {
            return false;
        }

        CallNumber other = (CallNumber) obj;

        if (other.number == null || other.number.trim().length() == 0) {
            return false;
        }
        return this.number.toUpperCase(Locale.US).equals(other.number.toUpperCase(Locale.US));
    }

    @Override
    public int hashCode() {
        return this.number == null ? 0 : this.number.toUpperCase(Locale.US).hashCode();
    }

    /**
     * Gives "0123 (Home)", or just the number when the name is blank.
     */
    @Override
    public String toString() {
        String resultText = this.number;
        if (StringUtils.isNotBlank(this.name)) {
            resultText += " (" + this.name + ")";
        }
        return resultText;
    }
}
