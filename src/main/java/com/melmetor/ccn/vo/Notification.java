/*
 * Data record for one notification, with ids, texts and time; solveType defaults to NORMAL, and
 * SOLVE and NOT_SOLVE are the other constants provided for it.
 */
package com.melmetor.ccn.vo;

public class Notification {
    public static final String SOLVE = "solve";
    public static final String NOT_SOLVE = "notSolve";
    public static final String NORMAL = "normal";

    public int idx;
    public int clientIdx;
    public String type;
    public String name;
    public String desc;
    public String solveDesc;
    public String solveType = NORMAL;
    public String time;
}
