/*
 * Static app-wide settings held in memory: language, time zone and its choices, a business hours
 * grid, notification categories and logs, SMS and email contact lists, and several flags.
 */
package com.melmetor.ccn.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 关于设置的内容
 */
public class Setting {
    public static String language = "";
    public static String timezone = "";
    public static List<GMT> timezoneList = new ArrayList<>();
    /**
     * No array is allocated here, so businessHours stays null until something assigns it.
     */
    public static boolean[][] businessHours;
    public static boolean businessHoursDisabled = false;
    public static List<String> notificationCategory = new ArrayList<>();
    public static HashMap<String, List<Log>> notificationLog = new HashMap<>();
    public static List<String> sms = new ArrayList<>();
    public static List<String> email = new ArrayList<>();
    public static boolean push = false;
    public static boolean isRepeat = true;
    public static boolean isGoogle = false;
    public static int g2y;
    public static int y2r;
}
