/*
 * Shows the approval steps as fragments in the activity's content area, starting with
 * autonymFragment. On the back key it reads a step value saved through ApproveSqliteCRUD and picks
 * a fragment to show from that value. For a step of "1", an empty step or no saved step, it closes
 * the activity and deletes the temporary photos whose names start with mUrl. Other keys go to the
 * default handling.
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

import fragment.autonymFragment;
import fragment.practicing_requirementsFragment;
import fragment.professionalFragment;

import java.io.File;

public class Ecare_HG_Approve_fragment extends FragmentActivity implements View.OnClickListener {
    private RelativeLayout back_button;
    private FragmentManager fm;
    ApproveSqliteCRUD approveSqliteCRUD;
    Approveinfo approveinfo;
    private FragmentTransaction ft;
    /**
     * Start of every photo file name that deletTP removes; it is set once in the constructor and
     * never changed.
     */
    private String mUrl;

    public Ecare_HG_Approve_fragment() {
        super();
        mUrl = "data_photo";
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approve_fragment);
        init();
    }

    public void init(){
        fm = getSupportFragmentManager();
        // A new transaction is started here because a FragmentTransaction can be committed only
        // once; onKeyDown starts its own for the same reason.
        ft = fm.beginTransaction();
        autonymFragment fg1 = new autonymFragment();
        // Called from onCreate after setContentView, so the first step's fragment is placed as
        // soon as the activity is created.
        ft.replace(android.R.id.content, fg1).commit();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {

        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean mResult = false;
        // Each key press gets a fresh manager reference, transaction and database helper, and the
        // saved step is read again so the latest value is used.
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        approveSqliteCRUD = new ApproveSqliteCRUD(Ecare_HG_Approve_fragment.this);
        approveinfo = approveSqliteCRUD.query();
        String starts;
        // A missing step is treated as "1". Switching on a null String would throw a
        // NullPointerException, and "1" leads to the close-and-clean-up branch.
        if(approveinfo.getStarts()==null){
            starts = "1";
        }else{
            starts = approveinfo.getStarts().toString();
        }
        // Example: a saved step of "3" shows professionalFragment. Any value other than "", "1",
        // "2", "3" or "4" matches no case, so the back press does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps to the previous approval page, or leaves and removes the temporary photos on the first one
            switch (starts) {
                case "1":
                    // finish() does not end this method, so deletTP still runs right after it.
                    finish();
                    deletTP();
                    break;
                case "2":
                    autonymFragment fg3 = new autonymFragment();
                    ft.replace(android.R.id.content, fg3).commit();
                    break;
                case "":
                    finish();
                    deletTP();
                    break;
                case  "3":
                    professionalFragment fg2 = new professionalFragment();
                    ft.replace(android.R.id.content, fg2).commit();
                    break;
                case "4" :
                    practicing_requirementsFragment  fg4= new practicing_requirementsFragment();
                    ft.replace(android.R.id.content, fg4).commit();
                    break;
            }
        } else {
            mResult = super.onKeyDown(keyCode, event);
        }
            // A back press always returns false, whether or not a case matched. Every other key
            // returns the superclass result.
            return mResult;
    }


    /**
     * Removes the seven photo files named mUrl plus a suffix in the app's own Pictures directory,
     * such as "data_photo_a.jpg" or "data_photo_o2.jpg". Missing files are skipped, and a failed
     * delete is not reported.
     */
    public void deletTP( ) {
        // Each path is built from the app-specific Pictures directory, a "/" separator, mUrl and a
        // fixed suffix, so these paths always point at files under this app's own external
        // storage.
        String path_a = getExternalFilesDir(
                Environment.DIRECTORY_PICTURES) + "/" + mUrl + "_a.jpg";
        String path_b = getExternalFilesDir(
                Environment.DIRECTORY_PICTURES) + "/" + mUrl + "_b.jpg";
        String path_z = getExternalFilesDir(
                Environment.DIRECTORY_PICTURES) + "/" + mUrl + "_z.jpg";
        String path_o1 = getExternalFilesDir(
                Environment.DIRECTORY_PICTURES) + "/" + mUrl + "_o1.jpg";
        String path_o2 = getExternalFilesDir(
                Environment.DIRECTORY_PICTURES) + "/" + mUrl + "_o2.jpg";
        String path_o3 = getExternalFilesDir(
                Environment.DIRECTORY_PICTURES) + "/" + mUrl + "_o3.jpg";
        String path_o =  getExternalFilesDir(
                Environment.DIRECTORY_PICTURES) + "/" + mUrl + "_o.jpg";
        File tp_a = new File(path_a);
        File tp_b = new File(path_b);
        File tp_z = new File(path_z);
        File tp_o1 = new File(path_o1);
        File tp_o2 = new File(path_o2);
        File tp_o3 = new File(path_o3);
        File tp_o = new File(path_o);
        if (tp_a.exists()) {
            tp_a.delete();
        }
        if (tp_b.exists()) {
            tp_b.delete();
        }
        if (tp_z.exists()) {
            tp_z.delete();
        }
        if (tp_o1.exists()) {
            tp_o1.delete();
        }
        if (tp_o2.exists()) {
            tp_o2.delete();
        }
        if (tp_o3.exists()) {
            tp_o3.delete();
        }
        if (tp_o.exists()) {
            tp_o.delete();
        }
    }
}
