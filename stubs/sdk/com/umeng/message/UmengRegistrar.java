/*
 * Stand-in for the Umeng push SDK's UmengRegistrar (not available here): no device is
 * registered for pushes, so there is no registration id.
 */
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

    public static String getRegistrationId(Context context) {
        return null;
    }
}
