/*
 * Hosts the SXautonymFragment screen in the activity's content area and handles the back key
 * according to the approval status read through ApproveSqliteCRUD. On back, a status of empty or
 * "1" (also used when no status is stored) closes the activity and removes the local data_photo
 * pictures. A status of "2" puts a new SXautonymFragment in place and keeps the activity open.
 */
package hg.eht.com.serve;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import factory.ApproveSqliteCRUD;
import factory.Approveinfo;

import fragment.SXautonymFragment;

import java.io.File;

public class Ecare_HG_SXApprove_fragment extends FragmentActivity implements
        View.OnClickListener {
    /**
     * A FragmentTransaction can be committed only once, so ft is begun anew in init and on every
     * key press.
     */
    private FragmentManager fm;
    private FragmentTransaction ft;
    private RelativeLayout back_button;
    private String mUrl = "data_photo";
    ApproveSqliteCRUD approveSqliteCRUD;
    Approveinfo approveinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sxapprove_fragment);

        init();
    }

    public void init() {
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        SXautonymFragment fragment1 = new SXautonymFragment();
        // Replacing the android.R.id.content container puts the fragment over the whole activity
        // content, including the sxapprove_fragment layout set in onCreate.
        ft.replace(android.R.id.content, fragment1).commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean state = false;
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        approveSqliteCRUD = new ApproveSqliteCRUD(this);
        // The status is reread from the database on every key press, so a change made while the
        // fragment runs applies at the next back press.
        approveinfo = approveSqliteCRUD.query();

        String starts;
        // A missing status is treated as "1", so a back press then finishes the activity.
        if (approveinfo.getStarts() == null) {
            starts = "1";
        } else {
            starts = approveinfo.getStarts().toString();
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Any other status leaves state false; the back press then neither finishes the
                // activity nor reaches super.onKeyDown.
                switch (starts) {
                    case "":
                        finish();
                        deletTP();
                        break;
                    case "1":
                        finish();
                        deletTP();
                        break;
                    case "2":
                        SXautonymFragment fragment2 = new SXautonymFragment();
                        // Goes back to the first step by replacing whatever fragment is shown with
                        // a new SXautonymFragment; the method still returns false.
                        ft.replace(android.R.id.content, fragment2).commit();
                        break;
                }
                break;
            default:
                // Keys other than back get the default Activity handling, and its result is
                // returned.
                state = super.onKeyDown(keyCode, event);
                break;
        }
        return state;
    }

    /**
     * 删除图片
     */
    public void deletTP() {
        // Builds seven paths in the app-specific external Pictures directory, with the suffixes
        // _a, _b, _z, _o1, _o2, _o3 and _o, and deletes each file that exists; missing files are
        // skipped.
        String urlpath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                + "/" + mUrl + "_a" + ".jpg";
        String urlpath1 = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                + "/" + mUrl + "_b" + ".jpg";
        String urlpath2 = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                + "/" + mUrl + "_z" + ".jpg";
        String urlpath3 = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                + "/" + mUrl + "_o1" + ".jpg";
        String urlpath4 = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                + "/" + mUrl + "_o2" + ".jpg";
        String urlpath5 = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                + "/" + mUrl + "_o3" + ".jpg";
        String urlpath6 = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                + "/" + mUrl + "_o" + ".jpg";
        File file1 = new File(urlpath);
        File file2 = new File(urlpath1);
        File file3 = new File(urlpath2);
        File file4 = new File(urlpath3);
        File file5 = new File(urlpath4);
        File file6 = new File(urlpath5);
        File file7 = new File(urlpath6);
        if (file1.exists()) {
            file1.delete();
        }
        if (file2.exists()) {
            file2.delete();
        }
        if (file3.exists()) {
            file3.delete();
        }
        if (file4.exists()) {
            file4.delete();
        }
        if (file5.exists()) {
            file5.delete();
        }
        if (file6.exists()) {
            file6.delete();
        }
        if (file7.exists()) {
            file7.delete();
        }
    }

}
