/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent (not available here): only the members
 * the app calls. There is no update service, so every check answers "no update" (status 1)
 * through the listener that was set, and no dialog is shown.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    private static UmengUpdateListener updateListener;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void setDialogListener(UmengDialogButtonListener listener) {
    }

    public static void update(Context context) {
        noUpdate();
    }

    public static void forceUpdate(Context context) {
        noUpdate();
    }

    public static void showUpdateDialog(Context context, UpdateResponse response) {
    }

    private static void noUpdate() {
        if (updateListener != null) {
            updateListener.onUpdateReturned(1, null);
        }
    }
}
