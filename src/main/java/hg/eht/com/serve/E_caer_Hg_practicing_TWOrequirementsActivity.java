/*
 * Shows three images from the stored paramedic's supplementary authentication info, fetched in two
 * stages. When the window first gains focus with a connection, the loading and timeout popups are
 * created and SubmitThread posts the paramedicId, and its result reaches mHandler as what 1 or 2.
 * On success mHandler strips three JSON fields down to URL strings in the _zp fields and starts
 * three download runnables. Each runnable stores a Bitmap and posts 1, 2, 3 or 4 to imgHandler,
 * which sets the matching ImageView on the UI thread. The timeout popup's retry reruns the first
 * stage through updateListener.
 */
package hg.eht.com.serve;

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
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SysApplication;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class E_caer_Hg_practicing_TWOrequirementsActivity extends
		E_caer_Hg_Activity {
	private UserClass userClass;
	private RelativeLayout back_button;
	private ImageView img1, img2, img3;

	/**
	 * Image URLs left after mHandler strips the response text; written on the UI thread before the
	 * download threads that read them are started.
	 */
	private String professionInformation_zp;
	private String validDate_zp;
	private String professionHospital_zp;

	/**
	 * Result of the last SubmitThread post; written on the worker thread and read by mHandler only
	 * after the message sent once it is set.
	 */
	private JSONExchange jsonExchange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twopracticing_reactivity);
		SysApplication.getInstance().addActivity(this);
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
		// The stored user supplies the paramedicId posted by SubmitThread.
		userClass = sqliteCRUD.query();
		// init only binds the back button and builds mHandler; the ImageViews looked up below are
		// first used by imgHandler, well after onCreate returns.
		init();
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		img3 = (ImageView) findViewById(R.id.img3);
	}

	public void init() {
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves by starting Ecaer_HG_Selected_QC and finishing this activity, the same as
				// the back key in onKeyDown.
				Intent intent = new Intent(getApplicationContext(),
						Ecaer_HG_Selected_QC.class);
				startActivity(intent);
				finish();

			}
		});

		// Receives SubmitThread's result: what 1 means the request returned, 2 means it failed or
		// threw. Both popups are dismissed first, so Dialog and mTimeout must exist before any
		// request starts.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mTimeout.dismiss();
				Dialog.dismiss();
				switch (msg.what) {
				case 1:
					try {
						// ErrorCode 0 means the server accepted the request; any other value shows
						// its ErrorMessage and loads no images.
						if (jsonExchange.ErrorCode == 0) {
							// Message holds a JSON object whose result entry is parsed again as an
							// object carrying the three image fields; a missing key throws
							// JSONException, which the catch below only logs.
							JSONObject obj = new JSONObject(jsonExchange.Message);
							String resultJson = obj.get("result").toString();
							JSONObject jsonObj = new JSONObject(resultJson);
							String professionInformation = jsonObj.get("professionInformation").toString();
							String validDate = jsonObj.get("validDate").toString();
							String professionHospital = jsonObj.get("professionHospital").toString();

							// Each field arrives as JSON array text, so the text ["a\/b.jpg"]
							// loses its backslash, then ] and [, then the quotes, leaving a/b.jpg.
							String professionInformation1 = professionInformation.replace("\\", "");
							String professionInformation2 = professionInformation1.replace("]", "");
							String professionInformation4 = professionInformation2.replace("[", "");
							professionInformation_zp = professionInformation4.replace("\"", "");

							String validDate1 = validDate.replace("\\", "");
							String validDate2 = validDate1.replace("]", "");
							String validDate4 = validDate2.replace("[", "");
							validDate_zp = validDate4.replace("\"", "");
							
							String professionHospital1 = professionHospital.replace("\\", "");
							String professionHospital2 = professionHospital1.replace("]", "");
							String professionHospital4 = professionHospital2.replace("[", "");
							professionHospital_zp = professionHospital4.replace("\"", "");
							
							// Dialog is shown again for the downloads; imgHandler dismisses it
							// when the first of the three replies arrives.
							Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
							// The three downloads run in parallel, so their messages and image
							// updates can arrive in any order.
							new Thread(loadInformationImageRunnable).start();
							new Thread(loadValidDateImageRunnable).start();
							new Thread(loadHospitalImageRunnable).start();

						} else {
							Toast.makeText(getApplicationContext(),
									jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				case 2:
					// The timeout popup carries updateListener, so its retry starts a fresh
					// SubmitThread.
					mTimeout.showAsDropDown(findViewById(R.id.title_list));
					Toast.makeText(getApplication(),
							getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Retry path for the timeout popup: it checks connectivity, shows Dialog and starts a new
	 * SubmitThread, reusing the popups built in onWindowFocusChanged.
	 */
	private View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (JsonObjectFactory.isHttpConnected(
					E_caer_Hg_practicing_TWOrequirementsActivity.this,
					findViewById(R.id.title_list))) {
				Dialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
			}
		}
	};

	/**
	 * Posts the stored paramedicId and sends mHandler one message per run: what 1 when State is
	 * true, what 2 when it is false or anything in the call throws.
	 */
	public class SubmitThread implements Runnable {
		@Override
		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("paramedicId", userClass.getParamedicId());
				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/paramedic/auth/info/supplement", jsonObject);
				if (jsonExchange.State) {
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);

				} else if (jsonExchange.State == false) {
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

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Dialog doubles as a run-once flag: it is set only when focus comes with a connection, so
		// later focus changes skip the request, while a first attempt without a connection leaves
		// it null and the next focus gain tries again.
		if (hasFocus && Dialog == null) {
			if (JsonObjectFactory.isHttpConnected(
					E_caer_Hg_practicing_TWOrequirementsActivity.this,
					findViewById(R.id.title_list))) {
				// Both popups must exist before SubmitThread runs, since mHandler dismisses both
				// on every reply.
				Dialog = new MainDiaLogPopupwindow(
						E_caer_Hg_practicing_TWOrequirementsActivity.this);
				mTimeout = new loadingTimeoutPopupwindow(
						E_caer_Hg_practicing_TWOrequirementsActivity.this,
						updateListener);
				Dialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes to Ecaer_HG_Selected_QC and finishes instead of the default back
		// behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(getApplicationContext(),
					Ecaer_HG_Selected_QC.class);
			startActivity(intent);
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	
	/**
	 * Downloads the first image on a background thread and stores it in informationBitmap before
	 * posting what 1. On an exception it posts what 4.
	 */
	Runnable loadInformationImageRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// 以URL为参数创建URL类对象
				URL myFileURL = new URL(professionInformation_zp);
				// 与网络建立连接返回一个HttpURLConnection的对象
				HttpURLConnection conn = (HttpURLConnection) myFileURL
						.openConnection();
				// 设置请求超时时间
				conn.setConnectTimeout(6000);
				// 设置是否从HttpURLConnection中读入
				conn.setDoInput(true);
				// 将缓存取消
				conn.setUseCaches(false);
				// For a response code of 400 or above getInputStream throws, so those failures
				// reach the catch and post 4 just like the else branch.
				InputStream is = conn.getInputStream();
				// 如果返回200，则代表成功
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// InputStream是图像字节流，将其用decodeStream方法转化为Bitmap
					informationBitmap = BitmapFactory.decodeStream(is);
					// 发送消息，通知ui组件更新
					Message msg = new Message();
					msg.what = 1;
					imgHandler.sendMessage(msg);
				}// 其他结果码视为下载失败
				else {
					Message msg = new Message();
					// 下载失败
					msg.what = 4;
					imgHandler.sendMessage(msg);
				}
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a malformed URL from an empty or badly stripped field,
				// ends here with what 4.
				imgHandler.sendEmptyMessage(4);
			}
		}
	};

	/**
	 * Same download as the runnable above, but reads validDate_zp, fills validDateBitmap and posts
	 * 2 on success.
	 */
	Runnable loadValidDateImageRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// 以URL为参数创建URL类对象
				URL myFileURL = new URL(validDate_zp);
				// 与网络建立连接返回一个HttpURLConnection的对象
				HttpURLConnection conn = (HttpURLConnection) myFileURL
						.openConnection();
				// 设置请求超时时间
				conn.setConnectTimeout(6000);
				// 设置是否从HttpURLConnection中读入
				conn.setDoInput(true);
				// 将缓存取消
				conn.setUseCaches(false);
				InputStream is = conn.getInputStream();
				// 如果返回200，则代表成功
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// InputStream是图像字节流，将其用decodeStream方法转化为Bitmap
					validDateBitmap = BitmapFactory.decodeStream(is);
					// 发送消息，通知ui组件更新
					Message msg = new Message();
					msg.what = 2;
					imgHandler.sendMessage(msg);
				}// 其他结果码视为下载失败
				else {
					Message msg = new Message();
					// 下载失败
					msg.what = 4;
					imgHandler.sendMessage(msg);
				}
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				imgHandler.sendEmptyMessage(4);
			}
		}
	};
	
	
	/**
	 * Same download again for professionHospital_zp, filling hospitalBitmap and posting 3 on
	 * success.
	 */
	Runnable loadHospitalImageRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// 以URL为参数创建URL类对象
				URL myFileURL = new URL(professionHospital_zp);
				// 与网络建立连接返回一个HttpURLConnection的对象
				HttpURLConnection conn = (HttpURLConnection) myFileURL
						.openConnection();
				// 设置请求超时时间
				conn.setConnectTimeout(6000);
				// 设置是否从HttpURLConnection中读入
				conn.setDoInput(true);
				// 将缓存取消
				conn.setUseCaches(false);
				InputStream is = conn.getInputStream();
				// 如果返回200，则代表成功
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// InputStream是图像字节流，将其用decodeStream方法转化为Bitmap
					hospitalBitmap = BitmapFactory.decodeStream(is);
					// 发送消息，通知ui组件更新
					Message msg = new Message();
					msg.what = 3;
					imgHandler.sendMessage(msg);
				}// 其他结果码视为下载失败
				else {
					Message msg = new Message();
					// 下载失败
					msg.what = 4;
					imgHandler.sendMessage(msg);
				}
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				imgHandler.sendEmptyMessage(4);
			}
		}
	};
	// 用来更新图片的Handler，通过msg中的参数更换不同图片
	Handler imgHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on every reply, so the loading popup disappears as soon as the first of the
			// three downloads finishes or fails.
			Dialog.dismiss();
			// The codes 1, 2 and 3 each pick one ImageView, and 4 is any download that fails (a
			// code other than 200 or an exception). Each bitmap is set on its background thread before its message
			// is sent.
			switch (msg.what) {
			case 1:
				img1.setImageBitmap(informationBitmap);
				break;
			case 2:
				img2.setImageBitmap(validDateBitmap);
				break;
			case 3:
				img3.setImageBitmap(hospitalBitmap);
				break;
			// 请求失败
			case 4:
				// Shown once for each failed download; the other images still load on their own.
				Toast.makeText(getApplication(), "请求失败", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	/**
	 * Filled by the download threads and read by imgHandler only after the message sent once each
	 * one is set.
	 */
	private Bitmap informationBitmap;
	private Bitmap validDateBitmap;
	private Bitmap hospitalBitmap;
}
