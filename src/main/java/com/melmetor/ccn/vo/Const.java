/*
 * Sentinels marking unset values, such as the default Tag id, plus a shared limit.
 */
package com.melmetor.ccn.vo;

public class Const {
    public static final boolean BOOLEAN_EMPTY = false;
    public static final int INT_EMPTY = -1;
    public static final double DOUBLE_EMPTY = -0.1;
    public static final int LIMIT = 20;
}
