/*
 * Shows the signed-in user's certification record. On the first window focus it posts the user's
 * paramedicId to the getAuth1 service on a background thread, and mHandler fills the status, name,
 * sex and ID-card fields from the reply. The three image addresses in that reply have their JSON
 * array punctuation stripped and are loaded on three parallel threads, each posting to ImgHandler,
 * which sets the matching ImageView. The jsonExchange, id_z3, id_f3 and ia_http3 fields and the
 * bitmaps are written on worker threads and read on the main thread only after a handler message.
 * Back, by button or key, opens Ecaer_HG_Selected_QC and finishes.
 */
package hg.eht.com.serve;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class E_caer_Hg_AttestationInfoActivity extends E_caer_Hg_Activity {
	private JSONExchange jsonExchange;
	private UserClass userClass;
	private TextView dentity_card_text, name_text, sex_text, status_text;
	private ImageView img1, img2, img3;
	private Bitmap bitmap1,  bitmap2, bitmap3;
	private String auditStatus,id_z3,id_f3,ia_http3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_e_caer__hg__attestation_info);
		// userClass comes from the local database. SubmitThread later calls getParamedicId on it,
		// so a null result surfaces there as an exception and the what 2 error path.
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(this.getApplicationContext());
		userClass = sqliteCRUD.query();
		init();
	}

	private RelativeLayout back_button;
	public void init() {
		status_text = (TextView) this.findViewById(R.id.status_text);
		back_button = (RelativeLayout) this.findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						getApplicationContext(), Ecaer_HG_Selected_QC.class);
				startActivity(intent);
				finish();
			}
		});
		dentity_card_text = (TextView) this
				.findViewById(R.id.dentity_card_text);
		img1 = (ImageView) this.findViewById(R.id.img1);
		img2 = (ImageView) this.findViewById(R.id.img2);
		img3 = (ImageView) this.findViewById(R.id.img3);
		name_text = (TextView) this.findViewById(R.id.name_text);
		sex_text = (TextView) this.findViewById(R.id.sex_text);
		// what 1 means the HTTP exchange itself worked; ErrorCode must still be 0. what 2 covers a
		// failed State or an exception in SubmitThread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Dialog and mTimeout are created in onWindowFocusChanged before any request
				// thread starts, so they exist by the time a message arrives here.
				Dialog.dismiss();
				switch (msg.what) {
				case 1:
					// 成功
					try {
						// A nonzero ErrorCode shows the server's ErrorMessage instead, and no
						// field is filled.
						if (jsonExchange.ErrorCode == 0) {
							JSONObject obj = new JSONObject(
									jsonExchange.Message);
							// "result" is re-parsed as its own object. A missing key makes get
							// throw before any setText runs, so the catch leaves every field
							// unchanged.
							String obj1 = obj.get("result").toString();
							JSONObject jsonObj = new JSONObject(obj1);
							// 审核编号
							String authId = jsonObj.get("authId").toString();
							// 等级
							String jobtitle = jsonObj.get("jobtitle")
									.toString();
							// 真实姓名
							String realName = jsonObj.get("realName")
									.toString();
							String birthdate = jsonObj.get("birthdate")
									.toString();
							String sex = jsonObj.get("sex").toString();
							// 身份证号
							String idCard = jsonObj.get("idCard").toString();
							// 身份证正面
							String idCardObverse = jsonObj.get("idCardObverse")
									.toString();
							// 身份证反面
							String idCardReverse = jsonObj.get("idCardReverse")
									.toString();
							// 学历
							String diploma = jsonObj.get("diploma").toString();
							// 0审核中1审核通过2审核失败
							auditStatus = jsonObj.get("auditStatus").toString();
							// 驳回理由
							String rejectReason = jsonObj.get("rejectReason")
									.toString();
							// An auditStatus other than "0", "1" or "2" leaves status_text as it
							// was.
							if (auditStatus.equals("1")) {
								status_text.setText("已认证");
							} else if (auditStatus.equals("0")) {
								status_text.setText("审核中");
							} else if (auditStatus.equals("2")) {
								status_text.setText("认证失败,");
							}
							name_text.setText(realName);
							// Any sex value other than "0", including an empty string, shows 男.
							if (sex.equals("0")) {
								sex_text.setText("女");
							} else {
								sex_text.setText("男");
							}
							dentity_card_text.setText(FileUtil.showCard(idCard));
							
							//图片
							String	id_z=idCardObverse.replace("\\", "");
							String	id_z1=id_z.replace("]", "");
							String	id_z2=id_z1.replace("[", "");
							id_z3=id_z2.replace("\"", "");
							
							String	id_f=idCardReverse.replace("\\", "");
							String	id_f1=id_f.replace("]", "");
							String	id_f2=id_f1.replace("[", "");
							id_f3=id_f2.replace("\"", "");
							
							
							String	ia_http=diploma.replace("\\", "");
							String	ia_http1=ia_http.replace("]", "");
							String	ia_http2=ia_http1.replace("[", "");
							ia_http3=ia_http2.replace("\"", "");
							
							
							// The dialog is shown again while the images load. ImgHandler
							// dismisses it on each message, so the first image result closes it.
							Dialog.showAtLocation(
									findViewById(R.id.title_list), Gravity.TOP,
									0, 0);
							// 身份证正面
							new Thread(loadHttpImageRunnable).start();
							// 身份证反面
							new Thread(loadHttpImageRunnable1).start();
							// 学历证书
							new Thread(loadHttpImageRunnable2).start();
						} else {
							Toast.makeText(
									getApplicationContext(),
									jsonExchange.ErrorMessage,
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:
					mTimeout.dismiss();
					Toast.makeText(getApplication(),
							getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT)
							.show();
					break;
				}
			}
		};
	}

	/**
	 * Passed to the timeout popup so that tapping it reruns the same request with the dialog
	 * shown.
	 */
	private View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (JsonObjectFactory.isHttpConnected(
					E_caer_Hg_AttestationInfoActivity.this,
					findViewById(R.id.title_list))) {
				 Dialog.showAsDropDown(findViewById(R.id.title_list));
				 new Thread(new SubmitThread()).start();
			}
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The Dialog == null check limits the automatic load to the first focus gain on which the
		// network check passes. If the check fails, Dialog stays null and the next focus gain
		// tries again.
		if (hasFocus && Dialog == null) {
			if (JsonObjectFactory.isHttpConnected(this,
					this.findViewById(R.id.title_list))) {
				Dialog = new MainDiaLogPopupwindow(
						E_caer_Hg_AttestationInfoActivity.this);
				mTimeout = new loadingTimeoutPopupwindow(
						E_caer_Hg_AttestationInfoActivity.this, updateListener);
				 Dialog.showAsDropDown(findViewById(R.id.title_list));
				 new Thread(new SubmitThread()).start();
			}
		}
	}

	public class SubmitThread implements Runnable {
		@Override
		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("paramedicId", userClass.getParamedicId());
				// The job title is always sent as "0".
				jsonObject.put("jobtitle", "0");
				jsonExchange = JsonObjectFactory
						.HttpPostData(
								getResources().getString(R.string.ehutong_url)
										+ "service/paramedicAuth/getAuth1",
								jsonObject);
				// State false means the HTTP exchange itself failed. That is reported as what 2,
				// the same as an exception, so the user sees the generic network error.
				if (jsonExchange.State) {
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				} else if (!jsonExchange.State) {
					Message msg = new Message();
					msg.what = 2;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Loads the ID card front from id_z3. The 6000 ms limit bounds only the connect step, not the
	 * read.
	 */
	Runnable loadHttpImageRunnable = new Runnable() {

		public void run() {
			try {
				URL myFileURL = new URL(id_z3);
				HttpURLConnection conn = (HttpURLConnection) myFileURL
						.openConnection();// 获得连接
				conn.setConnectTimeout(6000);// 设置超时时间为6000毫秒
				conn.setDoInput(true);
				conn.setUseCaches(false);// 不缓存本地图片
				// For 4xx/5xx responses getInputStream throws. Those go to the catch, which sends
				// what 0 like the else branch, so the dialog closes and "请求失败" is shown.
				InputStream is = conn.getInputStream(); // 得到数据流
				// Only an HTTP 200 response decodes into bitmap1 and posts what 1, which puts it
				// into img1.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					bitmap1 = BitmapFactory.decodeStream(is);
					Message msg = new Message();
					msg.what = 1;
					ImgHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1;
					ImgHandler.sendMessage(msg);
					ImgHandler.sendEmptyMessage(0);
				}
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				ImgHandler.sendEmptyMessage(0);
			}
		}
	};
	/**
	 * Loads the ID card back from id_f3 the same way and stores it in bitmap2.
	 */
	Runnable loadHttpImageRunnable1 = new Runnable() {
		public void run() {
			try {
				URL myFileURL = new URL(id_f3);
				HttpURLConnection conn = (HttpURLConnection) myFileURL
						.openConnection();// 获得连接
				conn.setConnectTimeout(6000);// 设置超时时间为6000毫秒
				conn.setDoInput(true);
				conn.setUseCaches(false);// 不缓存本地图片
				InputStream is = conn.getInputStream(); // 得到数据流
				// Only an HTTP 200 response posts what 2, which puts bitmap2 into img2.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					bitmap2 = BitmapFactory.decodeStream(is);
					Message msg = new Message();
					msg.what = 2;
					ImgHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1;
					ImgHandler.sendMessage(msg);
					ImgHandler.sendEmptyMessage(0);
				}
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				ImgHandler.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * Loads the diploma image from ia_http3 the same way and stores it in bitmap3.
	 */
	Runnable loadHttpImageRunnable2 = new Runnable() {
		public void run() {
			try {
				URL myFileURL = new URL(ia_http3);
				HttpURLConnection conn = (HttpURLConnection) myFileURL
						.openConnection();// 获得连接
				conn.setConnectTimeout(6000);// 设置超时时间为6000毫秒
				conn.setDoInput(true);
				conn.setUseCaches(false);// 不缓存本地图片
				InputStream is = conn.getInputStream(); // 得到数据流
				// Only an HTTP 200 response posts what 3, which puts bitmap3 into img3.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					bitmap3 = BitmapFactory.decodeStream(is);
					Message msg = new Message();
					msg.what = 3;
					ImgHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1;
					ImgHandler.sendMessage(msg);
					ImgHandler.sendEmptyMessage(0);
				}
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				ImgHandler.sendEmptyMessage(0);
			}
		}
	};

	@SuppressLint("HandlerLeak") 
	Handler ImgHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Dialog.dismiss();
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplication(), "请求失败", Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				img1.setImageBitmap(bitmap1);
				break;
			case 2:
				img2.setImageBitmap(bitmap2);
				break;
			case 3:
				img3.setImageBitmap(bitmap3);
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leads to the same screen as back_button and returns false after finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(
					getApplicationContext(), Ecaer_HG_Selected_QC.class);
			startActivity(intent);
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
