/*
 * Notifies the host of a language pick; LanguageActivity then rechecks Save.
 */
package com.melmetor.ccn.delegate;

public interface LanguageDelegate {
    void selectedLanguage();
}
