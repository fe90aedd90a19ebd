/*
 * Static holder for the signed-in user's identity, tokens and a Google-service flag.
 */
package com.melmetor.ccn.vo;

/**
 * 关于登录用户的信息
 */
public class User {

    public static String id;
    public static String userToken;
    public static int idx;
    public static String pushToken;
    public static boolean isGoogleService;
}
