/*
 * Shows the details of one order chosen from the home list and lets the paramedic take it. The
 * intent supplies orderId, ordersType and distance. On the first window focus with a connection,
 * the loading and timeout popups are created and SubmitThread fetches the order detail. mHandler
 * then fills the fields and adds rows from fieldAndValue, or shows the timeout popup, whose
 * listener retries the fetch. jied_but runs orderThread, which either confirms or grabs the order
 * depending on ordersType. orderHandler then reports the outcome and, on success, finishes with
 * result 4. Both the worker threads and the handlers share jsonExchange.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * 首页订单详情
 */

public class E_caer_Hg_MyorderinfitActivity extends E_caer_Hg_Activity {

	private RelativeLayout back_button;
	private LinearLayout TP_info_lin;



	 private Bitmap bitmap = null;
	private UserClass userClass;
	private JSONExchange jsonExchange;
	private TextView user_distance,  tv_order_bumber, tv_time,
			tv_address, uesr_name, uesr_sex, uesr_age, uesr_ph,uesr_BQ;
	private TextView medicalHistory_tv;
	private Button jied_but;
	private LinearLayout lin;

	private ArrayList<HashMap<String, Object>> mListMap;
	/**
	 * Set from the detail reply; it is passed as the "url" extra to the image pager and read by
	 * loadHttpImageRunnable.
	 */
	private String doctorAdvice;

	/**
	 * Given to the timeout popup so that tapping it shows the loading popup and repeats the detail
	 * request, but only while connected.
	 */
	private OnClickListener updateListener = new OnClickListener() {

		public void onClick(View arg0) {

			if (JsonObjectFactory.isHttpConnected(
					E_caer_Hg_MyorderinfitActivity.this,
					findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_my_order_infol);
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplication());
		userClass = sqliteCRUD.query();
		init();
	}

	public void init() {
		

		            TP_info_lin= (LinearLayout) findViewById(R.id.TP_info_lin);
		            uesr_BQ=(TextView) findViewById(R.id.uesr_BQ);
					back_button = (RelativeLayout) findViewById(R.id.back_button);
					back_button.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							finish();
							setResult(4);
						}
					});
					user_distance = (TextView) findViewById(R.id.user_distance);
					user_distance.setText("距离您的服务地址约"+getIntent().getStringExtra("distance")+"km");
					jied_but = (Button) findViewById(R.id.jied_but);
					lin = (LinearLayout) findViewById(R.id.lin);
					tv_order_bumber = (TextView) findViewById(R.id.tv_order_bumber);
					tv_time = (TextView) findViewById(R.id.tv_time);
					tv_address = (TextView) findViewById(R.id.tv_address);
					uesr_name = (TextView) findViewById(R.id.uesr_name);
					uesr_sex = (TextView) findViewById(R.id.uesr_sex);
					uesr_age = (TextView) findViewById(R.id.uesr_age);
					uesr_ph = (TextView) findViewById(R.id.uesr_ph);
					uesr_ph.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Opens the image pager on doctorAdvice. The detail handler enables
							// this view only when a non-empty doctorAdvice was received.
							Intent intent =new Intent(E_caer_Hg_MyorderinfitActivity.this.getApplication(), E_care_HG_ImagePagerActivity.class);
							intent.putExtra("url", doctorAdvice);
							startActivity(intent);
						}
					});

					// ordersType "0" means an order to confirm, so the patient info block is
					// shown. Any other value means an order to grab. orderThread checks the same
					// extra to pick its endpoint.
					if (getIntent().getStringExtra("ordersType").equals("0")) {
						jied_but.setText("接单");
						TP_info_lin.setVisibility(View.VISIBLE);
					} else {
						jied_but.setText("抢单");
						TP_info_lin.setVisibility(View.GONE);
					}

					jied_but.setOnClickListener(new OnClickListener() {
 
						public void onClick(View v) {
							// mDialog exists only after onWindowFocusChanged has built it, hence
							// the null check.
							if (mDialog != null) mDialog.showAsDropDown(findViewById(R.id.title_list));
							new Thread(new orderThread()).start();
						}
					});
					medicalHistory_tv = (TextView) findViewById(R.id.medicalHistory_tv);

					// Dismisses both popups first on every message. Only SubmitThread sends to
					// this handler, and it is started only after mDialog and mTimeout are created.
					mHandler = new Handler() {
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							mDialog.dismiss();
							mTimeout.dismiss();
							switch (msg.what) {

							case 0:
								if (jsonExchange.ErrorCode == 0) {
									try {
										JSONObject resultObj = new JSONObject(jsonExchange.Message);
										JSONObject Obj = new JSONObject(resultObj.get(
												"result").toString());
										// The price passes through FileUtil.formatPrice and is
										// shown with a yen sign in front.
										tv_order_bumber.setText("¥ "+FileUtil.formatPrice(Obj
												.getString("orderMoney")));
										tv_time.setText(Obj
												.getString("serviceDateStr") + "  "
												+ Obj.getString("beginTime"));
										
										//病情
										if (Obj.has("patientSituation")) {
											uesr_BQ.setText(Obj.getString("patientSituation"));
										}else {
											uesr_BQ.setText("无");
											uesr_BQ.setGravity(Gravity.RIGHT|Gravity.CENTER);
										}
										// 订单类型为0时显示医院名称，否则显示地址和医嘱
										if(Obj.getString("orderType").equals("0")){
											
											medicalHistory_tv.setText("无");
											tv_address.setText(Obj
													.getString("hospitalName"));
											uesr_ph.setText("无");
											uesr_ph.setEnabled(false);
										}
										else{
											medicalHistory_tv.setText(Obj
													.getString("medicalHistory"));
											tv_address.setText(Obj.getString("address"));
											// An empty doctorAdvice keeps the view's text but
											// disables the tap. A missing key also shows "无".
											if(Obj.has("doctorAdvice")){
												doctorAdvice=Obj.getString("doctorAdvice");
												if(doctorAdvice.equals("")){
													uesr_ph.setEnabled(false);
												}else {
													uesr_ph.setEnabled(true);
												}
											}else {
												uesr_ph.setEnabled(false);
												uesr_ph.setText("无");
											}
										}
										uesr_name.setText(Obj.getString("fullName"));
										// Only "0" shows female; every other value, including
										// unexpected ones, shows male.
										if (Obj.getString("sex").equals("0")) {
											uesr_sex.setText("女");
										} else {
											uesr_sex.setText("男");
										}
										uesr_age.setText(Obj.getString("age"));

										// Each fieldAndValue entry becomes one white row with the
										// name on the left and the value on the right. Rows are
										// appended to lin without clearing it, so each successful
										// reply adds its own set.
										JSONArray resultList = new JSONArray(
												Obj.getString("fieldAndValue"));

										for (int i = 0; i < resultList.length(); i++) {

											JSONObject temp = (JSONObject) resultList
													.get(i);
											HashMap<String, Object> map = new HashMap<String, Object>();
											map.put("fieldName",
													temp.getString("fieldName"));
											map.put("value", temp.getString("value"));

											ViewGroup.LayoutParams Slp2 = new ViewGroup.LayoutParams(
													LayoutParams.MATCH_PARENT,
													LayoutParams.WRAP_CONTENT);
											LinearLayout SmainLayout2 = new LinearLayout(
													getApplication());
											SmainLayout2.setOrientation(LinearLayout.VERTICAL);
											SmainLayout2.setBackgroundColor(Color
													.parseColor("#FFFFFF"));
											SmainLayout2.setLayoutParams(Slp2);

											LinearLayout.LayoutParams Stv = new LinearLayout.LayoutParams(
													LayoutParams.WRAP_CONTENT,
													LayoutParams.WRAP_CONTENT);
											LinearLayout.LayoutParams Stv1 = new LinearLayout.LayoutParams(
													LayoutParams.WRAP_CONTENT,
													LayoutParams.WRAP_CONTENT);
											// Weight 1 lets the value view take the remaining row
											// width, so its right gravity pushes the value to the
											// right edge.
											Stv1.weight = 1.0F;

											LinearLayout.LayoutParams Slp1 = new LinearLayout.LayoutParams(
													LayoutParams.MATCH_PARENT,
													LayoutParams.WRAP_CONTENT);

											LinearLayout SmainLayout1 = new LinearLayout(
													getApplication());
											SmainLayout1.setOrientation(LinearLayout.HORIZONTAL);
											SmainLayout1.setBackgroundColor(Color
													.parseColor("#FFFFFF"));
											SmainLayout1.setLayoutParams(Slp1);

											TextView StextView1 = new TextView(
													getApplication());
											StextView1
													.setGravity(Gravity.CENTER_VERTICAL);
											StextView1.setTextSize(14);
											StextView1.setTextColor(Color
													.parseColor("#666666"));
											StextView1.setText( "    "+temp.getString("fieldName"));
											StextView1
													.setGravity(Gravity.CENTER_VERTICAL);
											StextView1.setPadding(0, 0, 10, 0);
											StextView1.setLayoutParams(Stv);
											TextView StextView = new TextView(
													getApplication());
											StextView.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
											StextView.setTextColor(Color
													.parseColor("#666666"));
											StextView.setPadding(0, 0, 50, 0);
											StextView.setTextSize(14);
											StextView.setText("        "+temp.getString("value"));
											StextView.setLayoutParams(Stv1);

											SmainLayout1.addView(StextView1);
											SmainLayout1.addView(StextView);
											SmainLayout2.addView(SmainLayout1);
											lin.addView(SmainLayout2);

										}
									} catch (Exception e) {

									}

								}
								break;
							case 1:
								// On a failed fetch the timeout popup appears, and its
								// updateListener can start the request again.
								mTimeout.showAsDropDown(findViewById(R.id.title_list));
								break;

							}
						}
					};



				

	}


	public class orderThread implements Runnable {

		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("orderId", getIntent().getStringExtra("orderId"));
				if (getIntent().getStringExtra("ordersType").equals("0")) {
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url)
									+ "service/order/paramedicConfirmOrder",
							jsonObject);
				} else {
					// Grabbing also sends paramedicId and the distance extra; confirming sends
					// only orderId.
					jsonObject.put("paramedicId", userClass.getParamedicId());
					jsonObject
							.put("distance", getIntent().getStringExtra("distance"));
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url)
									+ "service/order/grapOrder1", jsonObject);
				}

				// Sends 1 when the transport succeeds, and 4 on State false or on any exception;
				// orderHandler treats every value except 1 as failure.
				if (jsonExchange.State) {
					Message msg = new Message();
					msg.what = 1;
					orderHandler.sendMessage(msg);
				} else if (!jsonExchange.State) {
					Message msg = new Message();
					msg.what = 4;
					orderHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 4;
				orderHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Created while the activity is constructed, so it delivers to the main thread. A result is
	 * set, and the activity finished, only when ErrorCode is 0.
	 */
	Handler orderHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (mDialog != null) mDialog.dismiss();
			if (msg.what == 1) {
				if (jsonExchange.ErrorCode == 0) {
					Toast.makeText(
							E_caer_Hg_MyorderinfitActivity.this.getApplication(), "操作成功",
							Toast.LENGTH_SHORT).show();

					Intent intent = new Intent();

					setResult(4, intent);
					finish();
				} else {
					Toast.makeText(
							E_caer_Hg_MyorderinfitActivity.this.getApplication(),
							jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
							.show();
				}

			} else {
				Toast.makeText(E_caer_Hg_MyorderinfitActivity.this.getApplication(),
						jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
			}
		}
	};

	public void onWindowFocusChanged(boolean hasFocus) {

		// The mDialog null check limits the automatic load to the first focus gain that finds a
		// connection. Without a connection mDialog stays null, so a later focus gain tries again.
		if (hasFocus && mDialog == null) {

			if (JsonObjectFactory.isHttpConnected(
					E_caer_Hg_MyorderinfitActivity.this,
					findViewById(R.id.title_list))) {
				mDialog = new loadingDiaLogPopupwindow(
						E_caer_Hg_MyorderinfitActivity.this);
				mTimeout = new loadingTimeoutPopupwindow(
						E_caer_Hg_MyorderinfitActivity.this, updateListener);
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
			}
		}
	}

	public class SubmitThread implements Runnable {

		public void run() {
			// One message is built, given what 0 or 1 by the outcome, and sent once at the end.
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("orderId", getIntent().getStringExtra("orderId"));
				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/order/queryParamedicOrderDetail", jsonObject);

				if (jsonExchange.State) {
					msg.what = 0;

				} else if (!jsonExchange.State) {

					msg.what = 1;
				}
			} catch (Exception e) {

				msg.what = 1;
			}

			mHandler.sendMessage(msg);
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnFlag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Pressing back also returns result code 4 before finishing, so the caller sees the
			// same code as after a successful action.
			setResult(4);
			finish();
			returnFlag = false;

		} else {
			returnFlag = super.onKeyDown(keyCode, event);

		}
		return returnFlag;

	}


	
	/**
	 * Downloads the image at doctorAdvice with a six-second connect timeout and decodes it into
	 * bitmap. It signals fileHandler with 1 only when the response code is 200, and prints any
	 * exception.
	 */
	Runnable loadHttpImageRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// 加载医嘱图片地址。
				URL myFileURL = new URL(doctorAdvice);
				HttpURLConnection conn = (HttpURLConnection) myFileURL
						.openConnection();
				conn.setConnectTimeout(6 * 1000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 加载成功。
					fileHandler.sendEmptyMessage(1); // 通知准备显示图片
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	final Handler fileHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Replaces bitmap with the result of ImageFactory.toRoundCorner, passing the bitmap's
			// own height as the second argument.
			bitmap = ImageFactory.toRoundCorner(bitmap, bitmap.getHeight());

			super.handleMessage(msg);
		}
	};
}
