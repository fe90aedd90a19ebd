/*
 * Notifies the host of a time pick; BusinessActivity then rechecks Save.
 */
package com.melmetor.ccn.delegate;

public interface DayDelegate {
    void selectedTime();
}
