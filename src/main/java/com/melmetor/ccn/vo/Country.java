/*
 * Builds, once when the class loads, an insertion-ordered map from region code to dialling prefix,
 * filled from the list below. codes is a live key view of that map, so it iterates in list order.
 */
package com.melmetor.ccn.vo;

import java.util.LinkedHashMap;

/**
 * Countries offered for SMS numbers: ISO 3166 region code to international dialling prefix.
 */
public class Country {
    public static final LinkedHashMap<String, String> values = new LinkedHashMap<>();
    public static final Iterable<String> codes = values.keySet();

    static {
        String[] list = {
                "AE+971", "AR+54", "AT+43", "AU+61", "BD+880", "BE+32", "BR+55", "CA+1", "CH+41", "CL+56",
                "CN+86", "CO+57", "CZ+420", "DE+49", "DK+45", "EG+20", "ES+34", "FI+358", "FR+33", "GB+44",
                "GR+30", "HK+852", "HU+36", "ID+62", "IE+353", "IL+972", "IN+91", "IT+39", "JP+81", "KR+82",
                "KZ+7", "MX+52", "MY+60", "NG+234", "NL+31", "NO+47", "NZ+64", "PE+51", "PH+63", "PK+92",
                "PL+48", "PT+351", "RO+40", "RU+7", "SA+966", "SE+46", "SG+65", "TH+66", "TR+90", "TW+886",
                "UA+380", "US+1", "VN+84", "ZA+27"
        };
        for (String item : list) {
            // Each entry is split after its first two characters, so every code must be exactly
            // two letters: "CN+86" gives key "CN" and value "+86". A repeated code would overwrite
            // the earlier one, while shared prefixes ("CA+1", "US+1") are fine.
            values.put(item.substring(0, 2), item.substring(2));
        }
    }
}
