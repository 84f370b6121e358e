/*
 * One entry of a desired-state contact list; Gson fills both read-only fields from JSON keys of
 * the same names.
 */
package com.zentalia.lpvr.iotlib.iot.model;

public class ContactBean {
    private String contactName;
    private String contactPhoneNumber;

    public String getContactName() {
        return contactName;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }
}
