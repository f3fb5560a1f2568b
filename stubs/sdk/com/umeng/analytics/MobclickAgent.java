/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (not available here): only the members
 * the app calls. It records and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onProfileSignIn(String id) {
    }

    public static void onProfileSignOff() {
    }
}
