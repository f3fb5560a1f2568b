package factory;

import java.util.LinkedList;
import java.util.List;

import android.app.Activity;

/**
 * Keeps the screens of one flow (password reset, certification) so that they can be closed
 * together.
 */
public class SysApplication {
    private static SysApplication instance;
    private List<Activity> mList = new LinkedList<Activity>();

    private SysApplication() {
    }

    public static synchronized SysApplication getInstance() {
        if (instance == null) {
            instance = new SysApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        mList.add(activity);
    }

    /**
     * Finishes every registered screen and forgets them; the app itself goes on.
     */
    public void exit() {
        for (Activity activity : mList) {
            activity.finish();
        }
        mList.clear();
    }
}
