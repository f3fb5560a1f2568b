/*
 * Hosts the main screen: four radio buttons act as tabs, and each one swaps a fragment into the
 * window's content area. onCreate starts the push and online-config agents, reads the stored user
 * from the local database, checks whether this app version must be updated, and shows HomeFragment
 * first. Page and profile analytics run in onResume and onPause only when the stored user has a
 * paramedic id. Pressing back twice within two seconds ends the process.
 */
package hg.eht.com.serve;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ta.utdid2.android.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.update.UmengUpdateAgent;

import factory.UserClass;
import factory.serveSqliteCRUD;

import fragment.ContentFragment;
import fragment.HomeFragment;
import fragment.TitleFragment;
import fragment.registerCode_fragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 首页界面
 */
public class Ecare_HG_HomePage extends FragmentActivity implements
		OnClickListener {
	private RadioButton rbOne;
	private RadioButton rbTwo;
	private RadioButton rbThree;
	private RadioButton rbFour;
	private FragmentTransaction ft;
	private FragmentManager fm;
	private UserClass userClass;
	private RadioGroup bottomRg;
	private Fragment[] mFragments;
	String[] mUpdateModeArray;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main4);
		mContext=Ecare_HG_HomePage.this;

		// prepare4UmengUpdate reads its "upgrade_mode" parameter from this agent.
		OnlineConfigAgent.getInstance().updateOnlineConfig(getApplicationContext());
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();

		serveSqliteCRUD sqliteCRUD=new serveSqliteCRUD(getApplicationContext());
		// The stored user is kept for the analytics checks in onResume and onPause.
		userClass=sqliteCRUD.query();

		prepare4UmengUpdate();

		try {
			rbOne = (RadioButton) findViewById(R.id.rbOne);
			rbTwo = (RadioButton) findViewById(R.id.rbTwo);
			rbThree = (RadioButton) findViewById(R.id.rbThree);
			rbFour = (RadioButton) findViewById(R.id.rbFour);
			rbOne.setOnClickListener(this);
			rbTwo.setOnClickListener(this);
			rbThree.setOnClickListener(this);
			rbFour.setOnClickListener(this);
			fm = getSupportFragmentManager();
			ft = fm.beginTransaction();
			// HomeFragment fills the content area at startup, matching the first tab.
			HomeFragment homeFragment = new HomeFragment();
			Bundle bundle = new Bundle();
			ft.replace(android.R.id.content, homeFragment).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads "upgrade_mode" as comma-separated version and mode pairs; with "1.0,F,1.1,N", version
	 * 1.0 finds mode "F", shows the toast and restarts the login screen in a cleared task, while
	 * version 1.1 finds "N" and only returns.
	 */
	private void prepare4UmengUpdate() {
		// 获取更新模式
		String update_mode = OnlineConfigAgent.getInstance().getConfigParams(getApplicationContext(), "upgrade_mode");
		// 如果服务器有指定更新模式
		if (!StringUtils.isEmpty(update_mode)) {
			// 不限于wifi环境检查更新
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			// The update check starts whenever the parameter is non-empty, before the version
			// pairs are parsed.
			UmengUpdateAgent.update(this);

			try {
				mUpdateModeArray =update_mode.trim().split(",");

				String curr_version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

				for (int i = 0; i < mUpdateModeArray.length; i += 2) {
					if (mUpdateModeArray[i].trim().equals(curr_version_name)) {
						if (mUpdateModeArray[i + 1].contains("F")) {
							Toast.makeText(getApplicationContext(), "非常抱歉，您需要更新应用才能继续使用", Toast.LENGTH_LONG).show();
							Intent intent=new Intent(this, Ecare_Hg_Login_serveActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}
						// The first pair that names the current version ends the search, forced or
						// not.
						return; // 不检查后续的更新模式
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch tests only resultCode, so any child returning RESULT_OK switches the screen
		// to the fourth tab's TitleFragment.
		switch (resultCode) {
		case RESULT_OK:
			fm = getSupportFragmentManager();
			ft = fm.beginTransaction();
			rbOne.setChecked(false);
			rbTwo.setChecked(false);
			rbThree.setChecked(false);
			rbOne.setEnabled(true);
			rbTwo.setEnabled(true);
			rbThree.setEnabled(true);
			TitleFragment imageOne = new TitleFragment();
			if (rbFour.isChecked())
				rbFour.setEnabled(false);
			ft.replace(android.R.id.content, imageOne);
			ft.commit();
			break;
		default:
			break;
		}
	}

	public void onClick(View v) {
		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		// Each tab unchecks and re-enables the other three and disables itself once checked, so
		// clicking it again cannot create a second fragment for the same tab.
		switch (v.getId()) {
		default:
			break;
		case R.id.rbOne:
			HomeFragment HomeFragment = new HomeFragment();
			rbTwo.setChecked(false);
			rbThree.setChecked(false);
			rbFour.setChecked(false);
			rbTwo.setEnabled(true);
			rbThree.setEnabled(true);
			rbFour.setEnabled(true);
			if (rbOne.isChecked())
				rbOne.setEnabled(false);
			ft.replace(android.R.id.content, HomeFragment);
			break;
		case R.id.rbTwo:
			ContentFragment ContentFragment = new ContentFragment();
			rbOne.setChecked(false);
			rbThree.setChecked(false);
			rbFour.setChecked(false);
			rbOne.setEnabled(true);
			rbThree.setEnabled(true);
			rbFour.setEnabled(true);
			if (rbTwo.isChecked())
				rbTwo.setEnabled(false);
			ft.replace(android.R.id.content, ContentFragment);
			break;
		case R.id.rbThree:
			rbOne.setChecked(false);
			rbTwo.setChecked(false);
			rbFour.setChecked(false);
			rbOne.setEnabled(true);
			rbTwo.setEnabled(true);
			rbFour.setEnabled(true);
			registerCode_fragment messageFragment = new registerCode_fragment();
			if (rbThree.isChecked())
				rbThree.setEnabled(false);
			ft.replace(android.R.id.content, messageFragment);
			break;
		case R.id.rbFour:
			rbOne.setChecked(false);
			rbTwo.setChecked(false);
			rbThree.setChecked(false);
			rbOne.setEnabled(true);
			rbTwo.setEnabled(true);
			rbThree.setEnabled(true);
			TitleFragment imageOne = new TitleFragment();
			if (rbFour.isChecked())
				rbFour.setEnabled(false);
			ft.replace(android.R.id.content, imageOne);
			break;
		}
		// A single commit covers every case; an unknown id commits an empty transaction.
		ft.commit();
	}
	boolean exit = false;
	Context mContext;

	@Override
	public void onResume() {
		super.onResume();
		// Without a paramedic id, neither page tracking nor profile sign-in runs.
		if(userClass.getParamedicId()!=null) {
			MobclickAgent.onPageStart("Ecare_HG_HomePage");
			MobclickAgent.onResume(mContext);
			MobclickAgent.onProfileSignIn(userClass.getParamedicId());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(userClass.getParamedicId()!=null) {
			MobclickAgent.onPageEnd("Ecare_HG_HomePage");
			MobclickAgent.onPause(mContext);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sign-off and page end run unconditionally, unlike in onPause.
		MobclickAgent.onProfileSignOff();
		MobclickAgent.onPageEnd("Ecare_HG_HomePage");
		MobclickAgent.onPause(mContext);
	}

	@Override
	public void onBackPressed() {
		// The first press sets exit, and a Timer thread clears it after 2000 ms; a second press
		// inside that window finishes the activity and ends the process.
		if (!exit) {
			exit = true;
			Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					exit = false;
				}
			}, 2000);
		} else {
			finish();
			System.exit(0);
		}
	}
}
