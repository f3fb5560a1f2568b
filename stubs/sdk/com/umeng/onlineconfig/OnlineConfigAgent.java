/*
 * Stand-in for the Umeng online-configuration SDK's OnlineConfigAgent (not available here): only
 * the members the app calls. Nothing is fetched, so no parameter has a value.
 */
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {
    private static OnlineConfigAgent instance;

    private OnlineConfigAgent() {
    }

    public static synchronized OnlineConfigAgent getInstance() {
        if (instance == null) {
            instance = new OnlineConfigAgent();
        }
        return instance;
    }

    public void updateOnlineConfig(Context context) {
    }

    public String getConfigParams(Context context, String key) {
        return null;
    }
}
