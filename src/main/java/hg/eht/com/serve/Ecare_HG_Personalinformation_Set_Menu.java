/*
 * Shows the settings screen: the installed version, links to feedback and an about page, an update
 * check and logout. onCreate loads the local user record and the package version name, then
 * initView fills the label and wires every button. Feedback, about and back go through the
 * activity's own onClick, while logout and update use inline listeners. Logout first asks for
 * confirmation, then deletes the cached avatar files, drops the local user table and restarts at
 * the login screen.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.File;

/**
 * 设置
 */
public class Ecare_HG_Personalinformation_Set_Menu extends Activity implements OnClickListener{
	private LinearLayout btn_about;//关于我们
	private LinearLayout btn_feedback;//意见反馈
	TextView version_text;//版本号
	String versionName;//取得安装包的版本号信息！
	UserClass userClass;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_personal_center_set_menu);
		serveSqliteCRUD crud =new serveSqliteCRUD(getApplicationContext());
		userClass=crud.query();
		try {
			// The version name is read before initView runs, because initView copies it into the
			// label; if the lookup fails it stays null.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		initView();
	}
	
	private void initView() {
		version_text=(TextView) findViewById(R.id.version_text);
		version_text.setText(versionName);
		btn_about=(LinearLayout) findViewById(R.id.btn_about);
		btn_feedback=(LinearLayout) findViewById(R.id.btn_feedback);
		btn_about.setOnClickListener(this);
		btn_feedback.setOnClickListener(this);
		findViewById(R.id.back_button).setOnClickListener(this);
		//退出登录
		findViewById(R.id.btn_out).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//退出数据
				new IDialog(Ecare_HG_Personalinformation_Set_Menu.this).builder()
				.setTitle("确认要退出吗？")
				.setMsg("感谢您使用我们的APP，您有任何的意见或者建议可以及时反馈给我们，我们将竭诚的为您服务。")
				.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Avatar files are removed first, then the local user data, and only then
						// is login started, so the login screen never sees stale data.
						serveSqliteCRUD crud =new serveSqliteCRUD(getApplicationContext());
						delet();
						crud.droptable();
						Intent intent =new Intent(Ecare_HG_Personalinformation_Set_Menu.this,Ecare_Hg_Login_serveActivity.class);
						// NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
						// login cannot return to this logged-in screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				}).setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				}).show();
			}
		});
		
	
		findViewById(R.id.btn_update).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is registered before forceUpdate starts the check, so this handler
				// receives its status code and chooses a dialog or a toast.
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
						switch (updateStatus) 
						{
						case 0: // has update
							UmengUpdateAgent.showUpdateDialog(Ecare_HG_Personalinformation_Set_Menu.this, updateInfo);
							break;
						case 1: // has no update
							Toast.makeText(Ecare_HG_Personalinformation_Set_Menu.this, "恭喜您，现在使用的是最新版本", Toast.LENGTH_SHORT).show();
							break;
						case 2: // none wifi
							Toast.makeText(Ecare_HG_Personalinformation_Set_Menu.this, "请连接wifi再检查更新", Toast.LENGTH_SHORT).show();
							break;
						case 3: // time out
							Toast.makeText(Ecare_HG_Personalinformation_Set_Menu.this, "超时", Toast.LENGTH_SHORT).show();
							break;

						default:
							break;
						}
					}
				});
				UmengUpdateAgent.forceUpdate(Ecare_HG_Personalinformation_Set_Menu.this);
			}
		});
		
	}
	
	@Override
	public void onClick(View v) {
		// Back finishes the activity; its id matches no case in the switch below, so it then falls
		// through to default.
		if(v.getId() ==R.id.back_button){
			finish();
		}
		switch (v.getId()) {
		case R.id.btn_feedback://意见反馈
			Intent intent1 = new Intent(this, Ecaer_HG_OpinionFBActivity.class);
			startActivity(intent1);
			break;
		case R.id.btn_about://关于我们
			Intent intent = new Intent(this, E_care_HG_WebActivity.class);
			intent.putExtra("title", "关于我们");
			intent.putExtra("isLoad", true);
			intent.putExtra("url", "http://www.nursing-service.example/mobile/procotol/aboutus.html");
			startActivity(intent);
			
			break;
		default:
			break;
		}		
	}
	
	
	/**
	 * 退出登录删除头像
	 */
	public void delet() {
		try {
			// The avatar cache is a fixed folder in the root of external storage.
			String ERurlpath = Environment.getExternalStorageDirectory()+ "/EServe_head/";
			File ReFile = new File(ERurlpath);
			// A missing folder is skipped; any exception is only printed, so logout continues
			// either way.
			if (ReFile.exists()) {
				deleteAllFiles(ReFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*删除方法* */
	private Boolean deleteAllFiles(File root) {
		Boolean flag = false;
		File files[] = root.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteAllFiles(f);
					try {
						f.delete();
						flag = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (f.exists()) {
						deleteAllFiles(f);
						try {
							f.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return flag;
	}
}
