/*
 * Stand-in for the Umeng update SDK's UmengUpdateListener (not available here). updateStatus:
 * 0 an update, 1 no update, 2 no Wi-Fi, 3 timeout.
 */
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
