/*
 * Shows the user's practising qualification as the server holds it and submits the certification
 * wizard's data. On start it records step "3", loads the local user and posts the user's
 * paramedicId to the profession info endpoint on a worker thread. mHandler then either shows the
 * hospital text (authType "1") or downloads three certificate photos with LoadImage, and each
 * download reports to imgHandler. The submit button runs Submit, a static runnable also used by
 * SXautonymFragment. Submit uploads the saved photos in one multipart request, then saves them
 * with the name and the ID number. Worker threads only write fields or send messages; the handlers
 * update the views.
 */
package fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.ApproveSqliteCRUD;
import factory.Approveinfo;
import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.NetUtil;
import factory.UserClass;
import factory.serveSqliteCRUD;

import fragment.ParentsFragment.E_caer_Hg_Fragment;

import hg.eht.com.serve.Ecaer_HG_Selected_QC;
import hg.eht.com.serve.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * 执业要求, the last page of the in-service certification wizard: the tab form of
 * E_caer_Hg_practicing_requirementsActivity (the practising record on file, its photos
 * downloaded). Its submit sends what the wizard took: the ID card and certificate photos are
 * uploaded, then saved as Ecare_HG_AutonymActivity and Ecare_HG_ProfessionalActivity save them,
 * for the record named by the wizard's authId extra or, once loaded, the practising record's id.
 */
public class practicing_requirementsFragment extends E_caer_Hg_Fragment {

	View view;
	/**
	 * Reply of the last profession info request; SubmitThread writes it before sending message 1,
	 * and mHandler reads it.
	 */
	private JSONExchange jsonExchange;
	private UserClass userClass;
	private RelativeLayout back_button;
	private ImageView img1, img2, img3;
	private TextView submit_bnt;
	/**
	 * Downloaded certificate images; each LoadImage thread writes its own field before it messages
	 * imgHandler.
	 */
	private Bitmap professionInformationBitmap;
	private Bitmap validDateBitmap;
	private Bitmap professionHospitalBitmap;
	/**
	 * Image URL taken from the reply after stripping brackets, quotes and backslashes.
	 */
	private String professionInformation_zp; //资格证书照片
	private String validDate_zp;  //有效期证书 照片
	private String professionHospital_zp;   //医院证明 图片
	private LinearLayout info_renz, zp_out;
	private TextView yiyuan_text, yiyuan_city;
	/**
	 * Starts as the activity's authId extra and is replaced by the loaded record's id once the
	 * info reply arrives; submit sends it as the record id.
	 */
	private String authId;
	/**
	 * Retry popup shown when the info request fails; its button runs updateListener.
	 */
	private loadingTimeoutPopupwindow mTimeout;
	/**
	 * Local wizard record; submit reads from it the name and ID number saved by the first page.
	 */
	private Approveinfo approveinfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.practicing_reactivity, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 记录当前步骤
		ApproveSqliteCRUD approveSqliteCRUD = new ApproveSqliteCRUD(getActivity());
		approveinfo = approveSqliteCRUD.query();
		// Step "3" marks this page as current in the stored record.
		approveinfo.setStarts("3");
		approveSqliteCRUD.update(approveinfo);
		userClass = new serveSqliteCRUD(getActivity()).query();
		authId = getActivity().getIntent().getStringExtra("authId");
		// init replaces mHandler before the worker starts, so the worker's messages reach this
		// page's handler.
		init();
		img1 = (ImageView) view.findViewById(R.id.img1);
		img2 = (ImageView) view.findViewById(R.id.img2);
		img3 = (ImageView) view.findViewById(R.id.img3);
		// Dialog and mTimeout are created before any request, since mHandler dismisses both on
		// every message.
		Dialog = new MainDiaLogPopupwindow(getActivity());
		mTimeout = new loadingTimeoutPopupwindow(getActivity(), updateListener);
		// Nothing is requested when isHttpConnected returns false.
		if (JsonObjectFactory.isHttpConnected(getActivity(), view.findViewById(R.id.title_list))) {
			Dialog.showAsDropDown(view.findViewById(R.id.title_list));
			new Thread(new SubmitThread()).start();
		}
	}

	public void init() {
		zp_out = (LinearLayout) view.findViewById(R.id.zp_out);//照片
		info_renz = (LinearLayout) view.findViewById(R.id.info_renz);//文本
		yiyuan_city = (TextView) view.findViewById(R.id.yiyuan_city);
		yiyuan_text = (TextView) view.findViewById(R.id.yiyuan_text);
		back_button = (RelativeLayout) view.findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 与返回键相同：由宿主按步骤返回
				getActivity().onKeyDown(KeyEvent.KEYCODE_BACK,
						new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		});
		submit_bnt = (TextView) view.findViewById(R.id.submit_bnt);
		submit_bnt.setVisibility(View.VISIBLE);
		submit_bnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends types "a", "b" and "z", the two ID card photos and the certificate. It
				// uses the name and ID number as read when the page started, and authId as it
				// stands at tap time.
				Dialog.showAtLocation(view.findViewById(R.id.title_list), Gravity.TOP, 0, 0);
				new Thread(new Submit(getActivity(), mHandler, authId, approveinfo.getRealName(),
						approveinfo.getIdCard(), "a", "b", "z")).start();
			}
		});

		// Handles the info request (1 loaded, 2 no reply) and Submit (3 saved, 4 refused with the
		// server's message in obj, 5 no reply); it dismisses both popups first on every message.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mTimeout.dismiss();
				Dialog.dismiss();
				switch (msg.what) {
				case 1:
					try {
						// ErrorCode 0 is the accepted case; the record is the "result" object
						// inside the JSON text in Message.
						if (jsonExchange.ErrorCode == 0) {
							JSONObject jo2 = new JSONObject(new JSONObject(jsonExchange.Message).get("result").toString());
							// From here on, submit targets the loaded record's id instead of the
							// extra.
							authId = jo2.get("id").toString();
							String belongHospital = jo2.get("belongHospital").toString();
							String authType = jo2.get("authType").toString();  //鉴定方式
							String provinceCode = jo2.get("provinceCode").toString(); //省
							String cityCode = jo2.get("cityCode").toString(); //市
							String professionInformation = jo2.get("professionInformation").toString();
							String validDate = jo2.get("validDate").toString();
							String professionHospital = jo2.get("professionHospital").toString();
							// With authType "1" the page shows the hospital name and the
							// province-city text and hides the photo area; any other value shows
							// the three photos instead.
							if (authType.equals("1")) {
								yiyuan_text.setText(belongHospital);
								yiyuan_city.setText(FileUtil.MatchingProvince1(provinceCode) + "-" + FileUtil.MatchingCity1(cityCode));
								info_renz.setVisibility(View.VISIBLE);
								zp_out.setVisibility(View.GONE);
							} else {
								info_renz.setVisibility(View.GONE);
								zp_out.setVisibility(View.VISIBLE);
								// Each URL arrives like a JSON array string; stripping the
								// backslashes, brackets and quotes leaves the bare text, for
								// example ["p/1.jpg"] becomes p/1.jpg.
								professionInformation_zp = professionInformation.replace("\\", "").replace("]", "").replace("[", "").replace("\"", "");
								validDate_zp = validDate.replace("\\", "").replace("]", "").replace("[", "").replace("\"", "");
								professionHospital_zp = professionHospital.replace("\\", "").replace("]", "").replace("[", "").replace("\"", "");
								// The loading popup shows again for the downloads; the first
								// imgHandler message dismisses it, whether or not the other
								// downloads have finished.
								Dialog.showAtLocation(view.findViewById(R.id.title_list), Gravity.TOP, 0, 0);
								new Thread(loadHttpImageRunnable).start();//网络加载图片
								new Thread(loadHttpImageRunnable1).start();//网络加载图片
								new Thread(loadHttpImageRunnable2).start();//网络加载图片
							}
						} else {
							Toast.makeText(getActivity(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:
					// Shows the retry popup, whose button reruns SubmitThread through
					// updateListener.
					mTimeout.showAsDropDown(view.findViewById(R.id.title_list));
					Toast.makeText(getActivity(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// 提交成功
					Intent intent = new Intent();
					intent.setClass(getActivity(), Ecaer_HG_Selected_QC.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					Toast.makeText(getActivity(), "图片上传成功", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				case 5:
					Toast.makeText(getActivity(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	/**
	 * Retry action of mTimeout: the same connection check and request as onActivityCreated.
	 */
	private View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (JsonObjectFactory.isHttpConnected(getActivity(), view.findViewById(R.id.title_list))) {
				Dialog.showAsDropDown(view.findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
			}
		}
	};

	//执业要求资质
	public class SubmitThread implements Runnable {
		@Override
		public void run() {
			try {
				// The request body holds only the local user's paramedicId.
				JSONObject jo = new JSONObject();
				jo.put("paramedicId", userClass.getParamedicId());
				jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/paramedic/auth/info/profession", jo);
				// A false State and any exception both end as message 2, the retry path.
				mHandler.sendEmptyMessage(jsonExchange.State ? 1 : 2);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(2);
			}
		}
	}

	/**
	 * Downloads one photo of the record; what 1, 2 or 3 puts it in img1, img2 or img3, 4 tells the
	 * download failed.
	 */
	private class LoadImage implements Runnable {
		private final int what;

		LoadImage(int what) {
			this.what = what;
		}

		@Override
		public void run() {
			try {
				// what picks the URL: 1 the qualification photo, 2 the validity photo, 3 the
				// hospital certificate.
				String path = what == 1 ? professionInformation_zp : what == 2 ? validDate_zp : professionHospital_zp;
				HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
				// Sets a 6 second connect timeout; no read timeout is set.
				conn.setConnectTimeout(6000);
				conn.setDoInput(true);// 设置输入
				conn.setUseCaches(false);// 不缓存
				// Any status other than 200 is reported as 4, the same as an exception.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = conn.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					if (what == 1) {
						professionInformationBitmap = bitmap;
					} else if (what == 2) {
						validDateBitmap = bitmap;
					} else {
						professionHospitalBitmap = bitmap;
					}
					// The bitmap field is written before the message is sent, so imgHandler reads
					// the new image.
					imgHandler.sendEmptyMessage(what);
				} else {
					imgHandler.sendEmptyMessage(4);
				}
			} catch (Exception e) {
				imgHandler.sendEmptyMessage(4);
			}
		}
	}

	Runnable loadHttpImageRunnable = new LoadImage(1);
	Runnable loadHttpImageRunnable1 = new LoadImage(2);
	Runnable loadHttpImageRunnable2 = new LoadImage(3);

	/**
	 * Bound to the looper of the thread that creates the fragment; the first message of any kind
	 * dismisses the loading popup.
	 */
	Handler imgHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Dialog.dismiss();
			switch (msg.what) {
			case 1:
				img1.setImageBitmap(professionInformationBitmap);
				break;
			case 2:
				img2.setImageBitmap(validDateBitmap);
				break;
			case 3:
				img3.setImageBitmap(professionHospitalBitmap);
				break;
			case 4:
				Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The wizard's submit: uploads its photos (data_photo_<type>.jpg: "a", "b" the ID card, "z" the
	 * certificate if given), saves the ID card with the name and ID number by auth/idcard/again and
	 * the certificate by auth/certificate/again, for the record id (or the user's record when there is
 * none); deletes the photos once saved.
	 * Tells the handler 3 (saved), 4 (refused, obj the server's message) or 5 (no reply).
	 */
	static class Submit implements Runnable {
		private final Context context;
		private final Handler handler;
		private final String id, realName, idCard;
		/**
		 * Photo keys in upload order; each key's position decides its file name (1.jpg, 2.jpg,
		 * ...) and its entry in the result.
		 */
		private final String[] types;

		Submit(Context context, Handler handler, String id, String realName, String idCard, String... types) {
			this.context = context;
			this.handler = handler;
			this.id = id;
			this.realName = realName;
			this.idCard = idCard;
			this.types = types;
		}

		@Override
		public void run() {
			try {
				String url = context.getResources().getString(R.string.ehutong_url) + "service/";
				// Photo files are read from the same data_photo_<type>.jpg names the photo pages
				// write.
				String dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/data_photo_";
				List<File> list = new ArrayList<File>();
				String[] pictureTypes = new String[types.length];
				String[] filenames = new String[types.length];
				for (int i = 0; i < types.length; i++) {
					list.add(new File(dir + types[i] + ".jpg"));
					// "z" is sent as picture type 4 and every other key as 1; for example types a,
					// b, z give pictureTypes 1, 1, 4 and filenames 1.jpg, 2.jpg, 3.jpg.
					pictureTypes[i] = types[i].equals("z") ? "4" : "1";
					filenames[i] = (i + 1) + ".jpg";
				}
				Map<String, String[]> textMap = new HashMap<String, String[]>();
				textMap.put("pictureTypes", pictureTypes);
				textMap.put("filenames", filenames);
				Map<String, String> textMap2 = new HashMap<String, String>();
				String paramedicId = new serveSqliteCRUD(context).query().getParamedicId();
				textMap2.put("uploader", paramedicId);
				// One multipart POST carries the files, then the string arrays, then the uploader
				// id, then the closing boundary, in the order of the write calls below.
				HttpURLConnection conn = (HttpURLConnection) new URL(url + "upload/multy1").openConnection();
				conn.setConnectTimeout(5000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + NetUtil.BOUNDARY);
				OutputStream os = conn.getOutputStream();
				DataOutputStream ds = new DataOutputStream(os);
				NetUtil.writeFileParams2(list, ds);
				NetUtil.writeStringArrayParams(textMap, ds);
				NetUtil.writeStringParams(textMap2, ds);
				NetUtil.paramsEnd(ds);
				os.close();
				// An errorCode other than "0", or a missing one (optString reads it as an empty
				// string), stops here with message 4.
				JSONObject uploaded = new JSONObject(NetUtil.readString(conn.getInputStream()));
				if (!uploaded.optString("errorCode").equals("0")) {
					handler.obtainMessage(4, uploaded.optString("errorMessage")).sendToTarget();
					return;
				}
				// The result list of stored paths is flattened into one string and split on commas
				// in upload order: http[0] is the front, http[1] the back, and http[2] the
				// certificate when "z" was sent.
				String[] http = uploaded.optString("result").replace("\\", "").replace("]", "")
						.replace("[", "").replace("\"", "").split(",");
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", id);
				jsonObject.put("paramedicId", paramedicId);
				jsonObject.put("realName", realName);
				jsonObject.put("idCard", idCard);
				jsonObject.put("idCardObverse", http[0]);
				jsonObject.put("idCardReverse", http[1]);
				JSONExchange jsonExchange = JsonObjectFactory.HttpPostData(url + "paramedic/auth/idcard/again", jsonObject);
				// The certificate is saved only after the ID card save is accepted and only if a
				// third path came back; with types a and b alone this step is skipped.
				if (jsonExchange.State && jsonExchange.ErrorCode == 0 && http.length > 2) {
					JSONObject datas = new JSONObject();
					datas.put("id", id);
					datas.put("paramedicId", paramedicId);
					datas.put("certificate", http[2]);
					jsonExchange = JsonObjectFactory.HttpPostData(url + "paramedic/auth/certificate/again", datas);
				}
				// jsonExchange holds the last request's reply, so a refused certificate save is
				// reported even though the ID card save went through.
				if (!jsonExchange.State) {
					handler.sendEmptyMessage(5);
				} else if (jsonExchange.ErrorCode != 0) {
					handler.obtainMessage(4, jsonExchange.ErrorMessage).sendToTarget();
				} else {
					// Photos are deleted only after every save is accepted, so a submit that goes
					// wrong can be retried with the same files.
					for (File file : list) {
						file.delete();
					}
					handler.sendEmptyMessage(3);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a malformed upload reply, is reported as 5.
				handler.sendEmptyMessage(5);
			}
		}
	}
}
