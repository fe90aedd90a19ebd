/*
 * Time zone entry whose name serves both as its display text and as its identity in equals.
 */
package com.melmetor.ccn.vo;

public class GMT {
    public String form;
    public String name;

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return name.equals(((GMT) obj).name);
    }
}
