/*
 * Notifies the host that a time zone was picked from the list.
 */
package com.melmetor.ccn.delegate;

public interface TimezoneDelegate {
    void selectedTimezone();
}
