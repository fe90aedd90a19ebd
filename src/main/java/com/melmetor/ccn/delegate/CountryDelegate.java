/*
 * Callback for a picked country, which receives its code as a string.
 */
package com.melmetor.ccn.delegate;

public interface CountryDelegate {
    void selectedCountry(String code);
}
