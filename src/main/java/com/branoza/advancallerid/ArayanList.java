/*
 * Immutable value pairing a caller's number with the call's datetime text; both are fixed in the
 * constructor and only read back through the getters.
 */
package com.branoza.advancallerid;

// One saved caller: the number and the date and time of the call
public class ArayanList {
    private final String number;
    private final String datetime;

    public ArayanList(String number, String datetime) {
        this.number = number;
        this.datetime = datetime;
    }

    public String getNumber() {
        return number;
    }

    public String getDatetime() {
        return datetime;
    }
}
