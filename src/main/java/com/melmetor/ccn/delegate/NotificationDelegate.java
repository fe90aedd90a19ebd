/*
 * Callback that passes the Log entry the user selected to the host.
 */
package com.melmetor.ccn.delegate;

import com.melmetor.ccn.vo.Log;

public interface NotificationDelegate {
    void selectedLog(Log log);
}
