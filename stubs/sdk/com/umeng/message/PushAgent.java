/*
 * Stand-in for the Umeng push SDK's PushAgent (not available here): only the members the app
 * calls. Enabling registers nothing and receives no pushes.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void enable() {
    }
}
