package fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.NetUtil;
import factory.UserClass;
import factory.serveSqliteCRUD;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证 of the intern wizard (Ecare_HG_SXApprove_fragment): the same page as autonymFragment,
 * and its last page, so it submits as Ecare_HG_AutonymActivity does: uploads the ID card photos,
 * then saves them with the name and ID number (the wizard's authId extra names the record).
 */
public class SXautonymFragment extends autonymFragment {
	private UserClass userClass;
	private JSONExchange jsonExchange;
	private String imgUrl = "";
	private String resultStr = "";
	private String idCardObverse;
	private String idCardReverse;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		userClass = new serveSqliteCRUD(getActivity()).query();
		submit_bnt.setText("提交");
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// 上传成功
					Intent intent = new Intent();
					intent.setClass(getActivity(), Ecaer_HG_Selected_QC.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					Toast.makeText(getActivity(), "图片上传成功",
							Toast.LENGTH_SHORT).show();
					delet();
					break;
				case 2:
					Toast.makeText(getActivity(),
							jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
							.show();
					break;
				case 3:
					Toast.makeText(getActivity(),
							getResources().getString(R.string.ehutong_http_error),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 最后一页：上传并提交
	 */
	@Override
	protected void next() {
		imgUrl = getResources().getString(R.string.ehutong_url) + "service/upload/multy1";
		new Thread(uploadImageRunnable).start();
	}

	Runnable uploadImageRunnable = new Runnable() {
		public void run() {
			try {
				Map<String, String[]> textMap = new HashMap<String, String[]>();
				Map<String, String> textMap2 = new HashMap<String, String>();
				List<File> list = new ArrayList<File>();
				list.add(new File(Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/" + mUrl + "_a.jpg"));
				list.add(new File(Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/" + mUrl + "_b.jpg"));
				URL url = new URL(imgUrl);
				textMap2.put("uploader", userClass.getParamedicId());
				String[] pictureTypes = { "1", "1" };
				textMap.put("pictureTypes", pictureTypes);
				String[] filenames = { "1.jpg", "2.jpg" };
				textMap.put("filenames", filenames);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + NetUtil.BOUNDARY);
				OutputStream os = conn.getOutputStream();
				DataOutputStream ds = new DataOutputStream(os);
				NetUtil.writeFileParams2(list, ds);
				NetUtil.writeStringArrayParams(textMap, ds);
				NetUtil.writeStringParams(textMap2, ds);
				NetUtil.paramsEnd(ds);
				os.close();
				resultStr = "";
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					resultStr = NetUtil.readString(is);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			fileHandler.sendEmptyMessage(0);
		}
	};

	Handler fileHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					JSONObject jsonObject = new JSONObject(resultStr);
					if (jsonObject.optString("errorCode").equals("0")) {
						String[] http = jsonObject.optString("result")
								.replace("\\", "").replace("]", "")
								.replace("[", "").replace("\"", "").split(",");
						idCardObverse = http[0];
						idCardReverse = http[1];
						new Thread(saveThread).start();
					} else {
						Toast.makeText(getActivity(),
								jsonObject.optString("errorMessage"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.ehutong_http_error),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			return false;
		}
	});

	Runnable saveThread = new Runnable() {
		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id",
						getActivity().getIntent().getStringExtra("authId"));
				jsonObject.put("realName", autonymfragmentname_text.getText()
						.toString());
				jsonObject.put("idCard", dentity_card_text.getText()
						.toString());
				jsonObject.put("idCardObverse", idCardObverse);
				jsonObject.put("idCardReverse", idCardReverse);

				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/paramedic/auth/idcard/again", jsonObject);
				Message msg = new Message();
				if (jsonExchange.State) {
					msg.what = jsonExchange.ErrorCode == 0 ? 1 : 2;
				} else {
					msg.what = 3;
				}
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 3;
				mHandler.sendMessage(msg);
			}
		}
	};

	public void delet() {
		File file1 = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/" + mUrl + "_a.jpg");
		File file2 = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/" + mUrl + "_b.jpg");
		if (file1.exists()) {
			file1.delete();
		}
		if (file2.exists()) {
			file2.delete();
		}
	}
}
