/*
 * Builds the signed-in user's profile screen: it reads the stored user through serveSqliteCRUD,
 * fills in name, phone and head photo, and sends each row tap to another screen. Two worker
 * threads fetch images. One downloads a QR image and saves it to external storage if that file is
 * not there yet. The other downloads the head image, which replaces the local or default picture
 * once it arrives. Two taps call the server on worker threads (service list and authentication
 * status) and hand the results back through Handlers. Each handler reads the response field that
 * its thread assigned just before posting. onActivityCreated must set userClass and the QR file
 * name before init runs, because init and every thread read them.
 */
package fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.MyServeInfo;
import factory.UserClass;
import factory.serveSqliteCRUD;

import fragment.ParentsFragment.E_caer_Hg_Fragment;

import hg.eht.com.serve.E_care_HG_WebActivity;
import hg.eht.com.serve.Ecaer_HG_ManagersActivity;
import hg.eht.com.serve.Ecaer_HG_RewardsActivity;
import hg.eht.com.serve.Ecaer_HG_Selected_QC;
import hg.eht.com.serve.Ecare_HG_Integral_List;
import hg.eht.com.serve.Ecare_HG_MyServeActivity_Main_List;
import hg.eht.com.serve.Ecare_HG_My_GrapOrder_List;
import hg.eht.com.serve.Ecare_HG_My_Order_List;
import hg.eht.com.serve.Ecare_HG_Personalinformation_MyMoney;
import hg.eht.com.serve.Ecare_HG_Personalinformation_Set_Menu;
import hg.eht.com.serve.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;

public class TitleFragment extends E_caer_Hg_Fragment implements View.OnClickListener {

	private LinearLayout btn_my_serve;
	LinearLayout writeorder_lin;
	private LinearLayout btn_common_problem;
	private LinearLayout btn_my_order;
	private LinearLayout btn_order_refund;
	private LinearLayout btn_my_money;
	private LinearLayout btn_my_integral;
	private ImageView headPhoto;
	private LinearLayout btn_authentication;
	private UserClass userClass;

	private LinearLayout btn_my_set;

	private LinearLayout QR_Code;
	private TextView user_phone_text, user_name_text;
	private TextView integral_text;
	private List<MyServeInfo> list = new ArrayList<MyServeInfo>();
	private String[] type = { "我的服务", "我的积分", "审核认证", "常见问题", "意见反馈", "关于我们", "设置" };
	private Bitmap bitmap = null;
	private Bitmap erbitmap = null;
	private String erurlpath;
	/**
	 * Each request has its own response field: jsonExchange belongs to rzSubmitThread and
	 * serverjsonExchange to serverSubmitThread, so one reply cannot overwrite the other before its
	 * handler reads it.
	 */
	private JSONExchange jsonExchange, serverjsonExchange;
	/**
	 * Suffix for the QR file name, so paramedic id 42 gives "42_fw.jpg".
	 */
	private String ERtype = "fw";
	/**
	 * Static, so it is shared by every instance of this fragment; it is reassigned on each
	 * onActivityCreated from the current user's id.
	 */
	private static String ERIMAGE_FILE_NAME;
	/**
	 * Directory under external storage that init checks for the QR file and erHandler saves into.
	 */
	private String ERurlpath;
	/**
	 * Failure path of serverSubmitThread, used both when State is false and when the request
	 * throws; msg.what is not read, so every failure gives the same generic network-error toast
	 * after closing the dialog.
	 */
	final Handler serverhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Dialog.dismiss();
			Toast.makeText(getActivity(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT)
				.show();

			super.handleMessage(msg);
		}

	};
	/**
	 * Runs on the UI thread after serverSubmitThread sets serverjsonExchange with State true.
	 * ErrorCode 0 opens the service list and passes the raw Message as "obj". Any other code shows
	 * ErrorMessage.
	 */
	Handler servermHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Dialog.dismiss();

			if (serverjsonExchange.ErrorCode == 0) {
				Intent intent = new Intent(getActivity(), Ecare_HG_MyServeActivity_Main_List.class);
				intent.putExtra("obj", serverjsonExchange.Message);
				startActivity(intent);
			} else {
				Toast.makeText(getActivity(), serverjsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/* 下载图片 */
	Runnable loadHttpImageRunnable = new Runnable() {
		// Fetches the head image from userClass.getHeadImage() off the UI thread. The body is
		// decoded before the response code is read, and only a 200 that decodes lets fileHandler
		// show it.
		@Override
		public void run() {
			try {
				URL myFileURL = new URL(userClass.getHeadImage());
				HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
				conn.setConnectTimeout(6000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && bitmap != null) {
					fileHandler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	final Handler historyhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Dialog.dismiss();
			super.handleMessage(msg);
		}
	};

	/**
	 * 显示头像图片
	 */
	final Handler fileHandler = new Handler() {
		public void handleMessage(Message msg) {
			// bitmap is non-null here, because loadHttpImageRunnable posts message 1 only after
			// its null check; the corner radius equals the image height, which rounds it fully.
			bitmap = ImageFactory.toRoundCorner(bitmap, bitmap.getHeight());
			headPhoto.setImageBitmap(bitmap);
			super.handleMessage(msg);
		}
	};

	/** 下载二维码图片 */
	Runnable erloadHttpImageRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Built from the erweima_url resource plus "upload_images/qrCode/s_" + paramedicId
				// + ".jpg". Here the response code is checked before decoding, and the message is
				// sent even if decoding returns null.
				URL myFileURL = new URL(getResources().getString(R.string.erweima_url) + "upload_images/qrCode/s_"
						+ userClass.getParamedicId() + ".jpg");
				HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
				conn.setConnectTimeout(6000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				InputStream is = conn.getInputStream();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					erbitmap = BitmapFactory.decodeStream(is);
					Message msg = new Message();
					msg.obj = 0;
					erHandler.sendMessage(msg);
				}
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/* 保存二维码图片 */
	Handler erHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Saves erbitmap under ERurlpath with ERIMAGE_FILE_NAME, the same directory and name
			// that init tests, so the download is not started again while that file exists.
			erurlpath = FileUtil.saveFile(getActivity(), ERurlpath, ERIMAGE_FILE_NAME, erbitmap);
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are looked up later in init through getView(), which returns this view only after
		// onCreateView has returned; that is why init runs from onActivityCreated.
		View view = inflater.inflate(R.layout.fragment_title, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The order matters: userClass must be loaded before the QR file name is built from its
		// paramedic id, and both path fields must be set before init builds file1 from them. This
		// part is outside init's try, so a null user throws here.
		super.onActivityCreated(savedInstanceState);
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getActivity());
		userClass = sqliteCRUD.query();
		ERIMAGE_FILE_NAME = userClass.getParamedicId() + "_" + ERtype + ".jpg";
		ERurlpath = Environment.getExternalStorageDirectory() + "/EServe_head";
		init();
	}

	@SuppressWarnings("deprecation")
	public void init() {
		// The whole body sits in one try with an empty catch, so an exception part way through
		// leaves the later views without listeners and mHandler unset, and nothing is shown to the
		// user.
		try {
			Dialog = new MainDiaLogPopupwindow(getActivity());
			writeorder_lin = (LinearLayout) this.getView().findViewById(R.id.writeorder_lin);
			writeorder_lin.setOnClickListener(this);
			File file1 = new File(ERurlpath + "/" + ERIMAGE_FILE_NAME);
			// The QR image is downloaded only when no saved copy exists, so it is fetched once per
			// user and file name.
			if (!file1.exists()) {
				/* 开启子线程下载图片 */
				new Thread(erloadHttpImageRunnable).start();
			}
			QR_Code = (LinearLayout) this.getView().findViewById(R.id.QR_Code);
			// A local head photo named "<paramedicId>_head.jpg" in the same directory is shown
			// first; without it the bundled usertouxiang drawable is used. Either picture is
			// rounded the same way as the network image.
			String urlpath = Environment.getExternalStorageDirectory() + "/EServe_head/" + userClass.getParamedicId()
					+ "_head.jpg";
			File file = new File(urlpath);
			Bitmap imageBitmap;
			if (file.exists()) {
				imageBitmap = BitmapFactory.decodeFile(urlpath);
			} else {
				imageBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.usertouxiang);
			}
			imageBitmap = ImageFactory.toRoundCorner(imageBitmap, imageBitmap.getHeight());
			headPhoto = (ImageView) this.getView().findViewById(R.id.headPhoto);
			headPhoto.setImageBitmap(imageBitmap);
			integral_text = (TextView) this.getView().findViewById(R.id.integral_text);
			btn_common_problem = (LinearLayout) this.getView().findViewById(R.id.btn_common_problem);
		
			user_name_text = (TextView) this.getView().findViewById(R.id.user_name_text);
			user_phone_text = (TextView) this.getView().findViewById(R.id.user_phone_text);

			// A null real name shows the placeholder "未认证" in light grey (#C7C7CD); any other
			// value, an empty string included, is shown in dark grey (#333333).
			if (userClass.getRealName() != null) {
				user_name_text.setText(userClass.getRealName());
				user_name_text.setTextColor(Color.parseColor("#333333"));
			} else {
				user_name_text.setText("未认证");
				user_name_text.setTextColor(Color.parseColor("#C7C7CD"));
			}
			QR_Code.setOnClickListener(this);
			user_phone_text.setText(userClass.getUserAccount());
			btn_my_order = (LinearLayout) this.getView().findViewById(R.id.btn_my_order);
			btn_order_refund = (LinearLayout) this.getView().findViewById(R.id.btn_order_refund);
			btn_my_order.setOnClickListener(this);
			btn_order_refund.setOnClickListener(this);
			btn_common_problem.setOnClickListener(this);
			getView().findViewById(R.id.btn_order_in).setOnClickListener(this);
			getView().findViewById(R.id.btn_order_grab).setOnClickListener(this);

			btn_my_order.setOnClickListener(this);

			headPhoto.setOnClickListener(this);

			// Started only after headPhoto is assigned, because fileHandler writes into headPhoto
			// when the download finishes.
			new Thread(loadHttpImageRunnable).start();
			btn_my_serve = (LinearLayout) this.getView().findViewById(R.id.btn_my_serve);
			btn_my_serve.setOnClickListener(this);

			btn_my_integral = (LinearLayout) this.getView().findViewById(R.id.btn_my_integral);
			btn_my_integral.setOnClickListener(this);
			btn_authentication = (LinearLayout) this.getView().findViewById(R.id.btn_authentication);
			btn_authentication.setOnClickListener(this);

			btn_my_set = (LinearLayout) this.getView().findViewById(R.id.btn_my_set);
			btn_my_set.setOnClickListener(this);
			btn_my_money = (LinearLayout) this.getView().findViewById(R.id.btn_my_money);
			btn_my_money.setOnClickListener(this);
			// mHandler is only set here, at the end of init. rzSubmitThread posts to it, so the
			// QR_Code click needs init to have finished.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// The reply can arrive after the fragment has left its activity; without this
					// check getActivity() would be null for the Intent and the Toast.
					if (getActivity() == null) return;
					switch (msg.what) {
					case 1:

						try {
							// The response Message is parsed as JSON, its "result" value is turned
							// into a string and parsed again, and "authStatus" is compared as a
							// string. For example, {"result":{"authStatus":1}} opens the rewards
							// screen, while 0 or a missing key shows the not-authenticated toast.
							// Parse errors fall into the empty catch and show nothing.
							String obj = new JSONObject(jsonExchange.Message).get("result").toString();
							String res = new JSONObject(obj).get("authStatus").toString();
							if (res.equals("1")) {
								Intent intent = new Intent(getActivity(), Ecaer_HG_RewardsActivity.class);
								startActivity(intent);
							} else {
								Toast.makeText(getActivity(), "你还没有通过平台认证", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {

						}

						break;
					// Sent by rzSubmitThread when State is false or the request throws.
					case 2:
						Toast.makeText(getActivity(), "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
						break;

					default:
						break;
					}
				}
			};
		} catch (Exception e) {
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// The IDs are R.id constants. Each case either starts a screen or starts a worker thread
		// whose handler decides what happens next.
		switch (v.getId()) {
		case R.id.headPhoto:
			intent = new Intent(getActivity(), Ecaer_HG_ManagersActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_my_integral:
			intent = new Intent(getActivity(), Ecare_HG_Integral_List.class);
			startActivity(intent);
			break;
		case R.id.btn_my_order:
			intent = new Intent(getActivity(), Ecare_HG_My_Order_List.class);
			// The same order-list screen opens for four taps, which differ only in the orderStatus
			// extra: -1 here, and 3, 2 and -3 below.
			intent.putExtra("orderStatus", -1);
			startActivity(intent);
			break;
		case R.id.writeorder_lin:
			intent = new Intent(getActivity(), Ecare_HG_My_GrapOrder_List.class);
			startActivity(intent);
			break;
		case R.id.btn_order_in:
			intent = new Intent(getActivity(), Ecare_HG_My_Order_List.class);
			intent.putExtra("orderStatus", 3);
			startActivity(intent);
			break;
		case R.id.btn_order_grab:
			intent = new Intent(getActivity(), Ecare_HG_My_Order_List.class);
			intent.putExtra("orderStatus", 2);
			startActivity(intent);
			break;
		case R.id.btn_order_refund:
			intent = new Intent(getActivity(), Ecare_HG_My_Order_List.class);
			intent.putExtra("orderStatus", -3);
			startActivity(intent);
			break;
		case R.id.btn_my_serve:
			// The dialog is anchored to the host activity's bottomRg view and stays up until
			// servermHandler or serverhandler dismisses it, whichever receives the reply.
			Dialog.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.TOP, 0, 0);
			new Thread(new serverSubmitThread()).start();

			break;
		case R.id.btn_my_money:
			intent = new Intent(getActivity(), Ecare_HG_Personalinformation_MyMoney.class);
			startActivity(intent);
			break;
		case R.id.btn_authentication:
			intent = new Intent(getActivity(), Ecaer_HG_Selected_QC.class);
			startActivity(intent);
			break;
		case R.id.QR_Code:

			// No dialog is shown for this request. Its reply goes to mHandler, which exists only
			// if init ran to its end.
			new Thread(new rzSubmitThread()).start();

			break;
		case R.id.btn_common_problem:
			Intent intent2 = new Intent(getActivity(), E_care_HG_WebActivity.class);
			// The web screen gets a title, the isLoad flag and the page address as extras.
			intent2.putExtra("title", "常见问题");
			intent2.putExtra("isLoad", true);
			intent2.putExtra("url", "http://www.service.example/mobile/procotol/problem_service.html");
			startActivity(intent2);
			break;

		case R.id.btn_my_set:
			intent = new Intent(getActivity(), Ecare_HG_Personalinformation_Set_Menu.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * GETs the service-item list for this paramedic from the ehutong_url base. The result is
	 * stored in serverjsonExchange before a message is posted, so servermHandler reads this
	 * response. On State true it posts an empty message to servermHandler; on State false or any
	 * exception it posts what=1 to serverhandler.
	 */
	public class serverSubmitThread implements Runnable {

		@Override
		public void run() {
			try {
				serverjsonExchange = JsonObjectFactory
						.GET(getResources().getString(R.string.ehutong_url) + "service/serviceItem/list?paramedicId="
								+ userClass.getParamedicId());

				if (serverjsonExchange.State) {// 請求成功的業務

					Message msg = new Message();
					servermHandler.sendMessage(msg);

				} else {
					if (!serverjsonExchange.State) {
						Message msg = new Message();
						msg.what = 1;
						serverhandler.sendMessage(msg);
					}
				}

			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 1;
				serverhandler.sendMessage(msg);
			}
		}
	}

	/**
	 * GETs this paramedic's authentication status from the ehutong_url base into jsonExchange,
	 * then posts what=1 to mHandler on State true, or what=2 on State false or any exception.
	 * mHandler reads jsonExchange only on what=1.
	 */
	public class rzSubmitThread implements Runnable {

		@Override
		public void run() {
			try {
				jsonExchange = JsonObjectFactory
						.GET(getResources().getString(R.string.ehutong_url) + "service/paramedic/authStatus/"
								+ userClass.getParamedicId());

				if (jsonExchange.State) {// 請求成功的業務

					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);

				} else {
					if (!jsonExchange.State) {
						Message msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
				}

			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		}
	}
}
