/*
 * Notification setting record for one item, carrying its type, name and email, SMS and push flags.
 * A static table built at class load gives each of servicing, collection and event a recommended
 * integer list for every channel. The copy constructor duplicates all six fields, so editing a
 * copy leaves the source untouched. Equality compares idx only.
 */
package com.melmetor.ccn.vo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 通知实体类
 */
public class Log {
    public int idx;
    public String type;
    public String name;

    public boolean email;
    public boolean sms;
    public boolean push;

    public static final HashMap<String, List<Integer>> recommendEmail = new HashMap<>();
    public static final HashMap<String, List<Integer>> recommendSMS = new HashMap<>();
    public static final HashMap<String, List<Integer>> recommendPush = new HashMap<>();

    static {
        initRecommend();
    }

    /**
     * Row 0 of each array goes to servicing, row 1 to collection and row 2 to event; Arrays.asList
     * returns fixed-size lists, so adding to or removing from them throws.
     */
    private static void initRecommend() {
        Integer[][] tempEmail = {
                {9},
                {18, 21, 23, 72},
                {}
        };
        Integer[][] tempSMS = {
                {9},
                {18, 21, 23, 72},
                {}
        };
        Integer[][] tempPush = {
                {9, 10, 17, 19},
                {18, 21, 23, 72},
                {31, 32, 34, 49, 64, 65, 68, 69}
        };

        recommendEmail.put("servicing", Arrays.asList(tempEmail[0]));
        recommendEmail.put("collection", Arrays.asList(tempEmail[1]));
        recommendEmail.put("event", Arrays.asList(tempEmail[2]));
        recommendSMS.put("servicing", Arrays.asList(tempSMS[0]));
        recommendSMS.put("collection", Arrays.asList(tempSMS[1]));
        recommendSMS.put("event", Arrays.asList(tempSMS[2]));
        recommendPush.put("servicing", Arrays.asList(tempPush[0]));
        recommendPush.put("collection", Arrays.asList(tempPush[1]));
        recommendPush.put("event", Arrays.asList(tempPush[2]));
    }

    public Log() {

    }

    public Log(Log item) {
        idx = item.idx;
        type = item.type;
        name = item.name;

        email = item.email;
        sms = item.sms;
        push = item.push;
    }

    @Override
    public boolean equals(Object obj) {
        return idx == ((Log) obj).idx;
    }
}
