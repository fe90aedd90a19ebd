/*
 * Callback asking the host to delete the given string item.
 */
package com.melmetor.ccn.delegate;

public interface DeleteDelegate {
    void delete(String item);
}
