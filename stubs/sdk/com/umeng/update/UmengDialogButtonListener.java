/*
 * Stand-in for the Umeng update SDK's UmengDialogButtonListener (not available here): the button
 * chosen in the update dialog (5 update now, 6 later).
 */
package com.umeng.update;

public interface UmengDialogButtonListener {
    void onClick(int status);
}
