/*
 * Collects a caregiver's real name, ID card number and three photos (ID card front, ID card back
 * and a certificate), uploads the photos, and then submits a certification request. Each photo
 * slot sets `type` and opens a picker popup. onActivityResult then saves the chosen or captured
 * image as a JPEG in the app's files directory, under a name built from mUrl and type, and shows
 * it in img1, img2 or img3. Submitting checks the ID number, the name and that all three image
 * views hold a picture, then runs uploadImageRunnable on a worker thread. Its response passes
 * through fileHandler, which parses the three attachment IDs and starts saveThread, whose outcome
 * mHandler turns into a toast or navigation; the wheel methods keep province, city and district
 * selections in step with maps held in the base activity.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.NetUtil;
import factory.PictureUtil;
import factory.StringUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.PickerView.OnWheelChangedListener;
import ui.PickerView.WheelView;
import ui.PickerView.adapters.ArrayWheelAdapter;
import ui.SelectPicPopupwindow;

/**
 * Implements OnClickListener for the back button and the three photo slots, and
 * OnWheelChangedListener for the three address wheels.
 */
public class Ecare_HG_PracticeQC_info extends Ecare_HG_TimeBaseActivity implements OnClickListener,OnWheelChangedListener{

	private RelativeLayout back_button;
	private PopupWindow timePopupWindow = null;
	private TextView submit_bnt;
	private JSONExchange jsonExchange;
	/**
	 * 1 when the male radio button is checked, 0 for female; it starts at 0, the same value as
	 * female, until the group reports a change.
	 */
	private int sex = 0;

	private EditText name_text;
	private EditText dentity_card_text;

	private RadioButton male, female;
	private RadioGroup radio;
	/**
	 * Response body of the upload, written on the worker thread and parsed by fileHandler; it is
	 * set to "" on any non-200 reply or exception.
	 */
	private String resultStr="";
	private String imgUrl = "";
	private WheelView mViewProvince;
	private WheelView mViewCity;
	private WheelView mViewDistrict;
	private UserClass userClass;
	private String pCurrentStr;
	private LinearLayout no_data_view;
	private String idCardObverse;// 身份证正面附件ID
	private String idCardReverse;// 身份证反面附件ID
	private String diploma;// 证书附件ID
	/**
	 * Absolute paths of the three local JPEGs that uploadImageRunnable sends, rebuilt on every
	 * run.
	 */
	private String urlpath;
	private String urlpath1;
	private String urlpath2;
	private LinearLayout ph_img_show;
	/*拍照的popuwindows*/
	private LinearLayout identity_card_z;
	private LinearLayout identity_card_f;
	private LinearLayout other_card;
	private PopupWindow DialogPopupWindow;

	private ImageView show_img;
	private ImageView show_img1;
	private ImageView img1;
	private ImageView img2;
	private ImageView img3;
	LinearLayout show_lin;
	TextView cheak_lin;
	TextView cheak_lin1;
	private final static int REQUESTCODE_PICK = 0; // 相册选图标记
	private final static int REQUESTCODE_TAKE = 1; // 相机拍照标记
	private final static int REQUESTCODE_CUTTING = 2; // 图片裁切标记
	String tirthday_text ;
	private SelectPicPopupwindow menuWindow;
	String picturePath=null;
	File outFile = null;
	private static String IMAGE_FILE_NAME;
	private SimpleDateFormat format;
	private ImageView img_show;
	/**
	 * Which slot is being filled: "z" for the ID card front, "f" for the back, "o" for the other
	 * certificate. It must stay set from the tap in onClick until onActivityResult, since both the
	 * camera's output path and the saved file name are built from it.
	 */
	private String type;
	/**
	 * File name prefix; with type it gives names such as data_photo_z.jpg, used both where images
	 * are saved and where they are uploaded.
	 */
	String mUrl = "data_photo";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare__hg__practice_qc_info);
		// Dialog is the progress popup shown during submission and dismissed by fileHandler, so it
		// must exist before any submit click.
		Dialog= new MainDiaLogPopupwindow(Ecare_HG_PracticeQC_info.this);
		init();
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
		// The stored user supplies the paramedic ID sent as uploader and as paramedicId, so both
		// worker threads depend on this query having returned a user.
		userClass = sqliteCRUD.query();
		// These image views double as the submit check: a slot counts as filled only once
		// onActivityResult has set a bitmap on it.
		img1 = (ImageView) this.findViewById(R.id.img1);
		img2 = (ImageView) this.findViewById(R.id.img2);
		img3 = (ImageView) this.findViewById(R.id.img3);
	}

	public void init(){
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);

		submit_bnt = (TextView) findViewById(R.id.submit_bnt);
		/*拍照 选择图片的*/
		other_card = (LinearLayout) findViewById(R.id.other_card);
		other_card.setOnClickListener(this);
		identity_card_f = (LinearLayout) findViewById(R.id.identity_card_f);
		identity_card_f.setOnClickListener(this);
		identity_card_z = (LinearLayout) findViewById(R.id.identity_card_z);
		identity_card_z.setOnClickListener(this);

		name_text = (EditText) findViewById(R.id.name_text);
		dentity_card_text = (EditText) findViewById(R.id.dentity_card_text);

		male = (RadioButton) findViewById(R.id.man_radio);
		female = (RadioButton) findViewById(R.id.women_radio);
		radio = (RadioGroup) findViewById(R.id.sex_radiogroup);
		radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == male.getId()) {
					sex = 1;
				} else if (checkedId == female.getId()) {
					sex = 0;
				}

			}
		});
		submit_bnt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// IDCardValidate returns null when the number passes and otherwise a message,
				// which is shown as the toast below.
				String info=StringUtils.IDCardValidate(dentity_card_text.getText().toString());
				if (info==null) {// 如果验证通过

					if(!name_text.getText().toString().equals("")){
						// All three slots must show an image, otherwise no upload starts.
						if(img1.getDrawable()==null||img2.getDrawable()==null||img3.getDrawable()==null){
							Toast.makeText(getApplicationContext(), "请上传您的认证图片信息", Toast.LENGTH_SHORT).show();

						}else{
							Dialog.showAtLocation(Ecare_HG_PracticeQC_info.this.findViewById(R.id.title_list), Gravity.TOP, 0, 0);

							// The upload runs off the main thread because it does blocking network
							// I/O; its result comes back through fileHandler.
							new Thread(uploadImageRunnable).start();

						}


					}else{
						Toast.makeText(getApplicationContext(), "缺少必填信息", Toast.LENGTH_SHORT).show();

					}

				} else {

					Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();

				}

			}
		});
		// Receives saveThread's outcome on the main thread: 1 means the certification was
		// accepted, 2 means the server answered with an error code, 3 means the request failed or
		// threw.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					Toast.makeText(getApplicationContext(),
							"图片上传成功", Toast.LENGTH_SHORT)
							.show();
					Intent intent = new Intent();
					intent.setClass(Ecare_HG_PracticeQC_info.this,
							Ecaer_HG_Selected_QC.class);
					// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of the
					// target, so this form is closed if that screen is already in the back stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					break;
				case 2:
					// saveThread set jsonExchange before sending this message, so its ErrorMessage
					// is the server's text.
					Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage,
							Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(
							getApplicationContext(),
							Ecare_HG_PracticeQC_info.this.getResources()
							.getString(R.string.ehutong_http_error),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			};
		};
	}

	/**
	 * Configures the wheel views
	 */
	private void setUpListener() {
		// 添加change事件
		mViewProvince.addChangingListener(this);
		// 添加change事件
		mViewCity.addChangingListener(this);
		// 添加change事件
		mViewDistrict.addChangingListener(this);
	}

	/**
	 * Initializes wheel data
	 */
	private void setUpData() {
		// The province wheel gets the full province list; the city and district adapters are then
		// built by updateCities and updateAreas from the province at the current position.
		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this, mProvinceDatas));
		// 设置可见条目数量
		mViewProvince.setVisibleItems(7);
		mViewCity.setVisibleItems(7);
		mViewDistrict.setVisibleItems(7);
		updateCities();
		updateAreas();
	}

	/**
	 * wheel滚动事件触发
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// A province change rebuilds cities, which in turn rebuilds districts; a city change
		// rebuilds only districts; a district change just records the name at newValue and looks
		// up its zip code.
		if (wheel == mViewProvince) {
			updateCities();
		} else if (wheel == mViewCity) {
			updateAreas();
		} else if (wheel == mViewDistrict) {
			mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[newValue];
			mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
		}
	}

	private void updateAreas() {
		// The city name is found by the city wheel's position within the cities of pCurrentStr, so
		// updateCities must have set pCurrentStr first.
		int pCurrent = mViewCity.getCurrentItem();
		mCurrentCityName = mCitisDatasMap.get(pCurrentStr)[pCurrent];
		String[] areas = mDistrictDatasMap.get(mCurrentCityName);

		// A city with no districts gets a single empty entry so the wheel still has an adapter.
		if (areas == null) {
			areas = new String[] { "" };
		}
		mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));
		// The district wheel goes back to its first entry on every rebuild, and
		// mCurrentDistrictName follows it.
		mViewDistrict.setCurrentItem(0);
		mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[0];
	}

	/**
	 * 更新城市的方法
	 */
	private void updateCities() {
		int pCurrent = mViewProvince.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];
		// pCurrentStr is set before the city adapter and updateAreas use it; moving this line
		// later would look cities up for the previous province.
		pCurrentStr = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(pCurrentStr);
		if (cities == null) {
			cities = new String[] { "" };
		}
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		// The city wheel keeps its current position while its adapter changes, so that index is
		// applied to the new province's city array.
		mCurrentCityName = mCitisDatasMap.get(pCurrentStr)[mViewCity.getCurrentItem()];
		updateAreas();
	}
	/**
	 * Runs on the main thread after the upload; dismissing Dialog first means the popup closes on
	 * success, server error and parse failure alike.
	 */
	Handler fileHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Dialog.dismiss();
			switch (msg.what) {
			case 0:

				try {
					JSONObject jsonObject = new JSONObject(resultStr);
					if (jsonObject.optString("errorCode").equals("0")) {
						// The result is treated as a JSON array in text form; stripping
						// backslashes, brackets and quotes leaves a comma list. For example
						// ["a1","b2","c3"] becomes a1,b2,c3 and splits into three IDs.
						String[] urls=jsonObject.optString("result").replace("\\", "").replace("]", "").replace("[", "").replace("\"", "").split(",");
						// The IDs are taken by position, matching the order in which
						// uploadImageRunnable adds the front, back and other files.
						idCardObverse=urls[0];
						idCardReverse=urls[1];
						diploma=urls[2];
						// The save request starts only after all three IDs are known, since it
						// sends them.
						new Thread(saveThread).start();
					} else{
						Toast.makeText(getApplicationContext(),
								jsonObject.optString("errorMessage"),
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					Toast.makeText(
							getApplicationContext(),
							"请求失败",
							Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
			return false;
		}
	});
	/**
	 * Sends the three saved JPEGs and the uploader ID as one multipart POST; it reads userClass
	 * and the files written by onActivityResult but touches no views.
	 */
	Runnable uploadImageRunnable = new Runnable() {
		@Override
		public void run() {
			List<File> files = new ArrayList<File>();
			// These names must match those onActivityResult writes for type z, f and o.
			urlpath=new File(getFilesDir(), mUrl +"_"+"z"+".jpg").getAbsolutePath(); 
			urlpath1=new File(getFilesDir(), mUrl +"_"+"f"+".jpg").getAbsolutePath();
			urlpath2=new File(getFilesDir(), mUrl +"_"+"o"+".jpg").getAbsolutePath();
			File file = new File(urlpath);
			File file1 = new File(urlpath1);
			File file2 = new File(urlpath2);
			files.add(file);
			files.add(file1);
			files.add(file2);
			try {
				imgUrl =getResources().getString(R.string.ehutong_url)+ "service/upload/multy1";
				URL url = new URL(imgUrl);
				Map<String, String[]> params = new HashMap<String, String[]>();
				Map<String, String> arr = new HashMap<String, String>();
				arr.put("uploader", userClass.getParamedicId());
				// pictureTypes and filenames hold one entry per file, in the same order as files:
				// the two ID card sides are typed 1 and the certificate 6.
				params.put("pictureTypes",new String[]{"1","1","6"});
				params.put("filenames",new String[]{"1.jpg","2.jpg","3.jpg"});

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Only the connect phase is limited to 5000 ms here; reading the response uses the
				// connection's default read timeout.
				conn.setConnectTimeout(5000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setRequestProperty("ser-Agent", "Fiddler");
				// The boundary announced in this header must be the same NetUtil.BOUNDARY used by
				// the writers below.
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + NetUtil.BOUNDARY);
				/** 以multipart格式写出文件和参数 */
				OutputStream outputSteam = conn.getOutputStream();
				DataOutputStream dos = new DataOutputStream(outputSteam);
				// Parts go out as files first, then the array parameters, then the uploader field,
				// and paramsEnd is called last, after every part.
				NetUtil.writeFileParams2(files, dos);
				NetUtil.writeStringArrayParams(params, dos);
				NetUtil.writeStringParams(arr, dos);
				NetUtil.paramsEnd(dos);
				outputSteam.close();
				// getResponseCode waits for the reply; only HTTP 200 is read, and any other status
				// leaves resultStr empty.
				int ResponseCode = conn.getResponseCode();
				if (ResponseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					resultStr = NetUtil.readString(is);
				} else {
					resultStr = "";
				}
			} catch (Exception e) {
				resultStr = "";
				e.printStackTrace();
			}
			// Sent whatever the outcome, so the progress popup is always dismissed. A non-200
			// response or an exception empties resultStr, which fileHandler reports as 请求失败.
			fileHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Builds the certification JSON from the form and the three attachment IDs and posts it;
	 * jobtitle is sent as "0" on every request.
	 */
	Runnable saveThread = new Runnable() {
		@Override
		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("paramedicId", userClass.getParamedicId());
				jsonObject.put("jobtitle", "0");
				jsonObject.put("realName", name_text.getText().toString());
				jsonObject.put("idCard", dentity_card_text.getText().toString());
				jsonObject.put("idCardObverse", idCardObverse);
				jsonObject.put("idCardReverse",idCardReverse);
				jsonObject.put("diploma",diploma);
				// Without an ifAdd extra the request is a new certification; when ifAdd is false
				// it is a resubmission that also carries the authId extra and goes to afreshAuth.
				if (getIntent().getBooleanExtra("ifAdd", true)) {
					jsonExchange = JsonObjectFactory.HttpPostData(getResources()
							.getString(R.string.ehutong_url)
							+ "service/paramedicAuth/auth", jsonObject);
				} else {
					jsonObject.put("authId",
							getIntent().getStringExtra("authId"));
					jsonExchange = JsonObjectFactory.HttpPostData(getResources()
							.getString(R.string.ehutong_url)
							+ "service/paramedicAuth/afreshAuth", jsonObject);
				}
				// State false is reported like an exception, as code 3; State true with a nonzero
				// ErrorCode is code 2.
				if (jsonExchange.State) {
					if (jsonExchange.ErrorCode == 0) {
						Message msg1 = new Message();
						msg1.what = 1;
						mHandler.sendMessage(msg1);
					} else {
						Message msg1 = new Message();
						msg1.what = 2;
						mHandler.sendMessage(msg1);
					}
				} else if (!jsonExchange.State) {

					Message msg1 = new Message();
					msg1.what = 3;
					mHandler.sendMessage(msg1);
				}
			} catch (Exception e) {

				Message msg1 = new Message();
				msg1.what = 3;
				mHandler.sendMessage(msg1);
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Each photo slot sets type before opening the popup, and passes 1, 2 or 3 to choose which
		// sample pictures the popup shows.
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.identity_card_z:
			type="z";
			takeimage(v,1);
			break;
		case R.id.identity_card_f:
			type="f";
			takeimage(v,2);

			break;
		case R.id.other_card:
			type="o";
			takeimage(v,3);
			break;
		case R.id.btn_confirm:
			finish();
			break;
		}

	}
	public void takeimage(View v,int img) {
		// A new popup is built only when none is showing, so repeat taps while it is open do
		// nothing; every way out of it nulls DialogPopupWindow so the next tap builds a fresh one.
		if (DialogPopupWindow == null || !DialogPopupWindow.isShowing()) {
			View popupWindow_view1 = getLayoutInflater().inflate(R.layout.take_photos, null, false);
			show_img = (ImageView)popupWindow_view1.findViewById(R.id.show_img);
			show_img1 = (ImageView)popupWindow_view1.findViewById(R.id.show_img1);
			show_lin = (LinearLayout)popupWindow_view1.findViewById(R.id.show_lin);
			cheak_lin = (TextView)popupWindow_view1.findViewById(R.id.cheak_lin);
			cheak_lin1 = (TextView)popupWindow_view1.findViewById(R.id.cheak_lin1);
			DialogPopupWindow = new PopupWindow(popupWindow_view1, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
			DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			// Focus on the content view lets it receive the back key in the listener below.
			popupWindow_view1.setFocusable(true);
			popupWindow_view1.setFocusableInTouchMode(true);
			DialogPopupWindow.setFocusable(true);
			WindowManager.LayoutParams params = getWindow().getAttributes(); 
			// The activity window is dimmed to 40% opacity while the popup is open; each dismiss
			// path below sets alpha back to 1.
			params.alpha = 0.4f; 
			getWindow().setAttributes(params);
			popupWindow_view1.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {						
						if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
							DialogPopupWindow.dismiss();
							DialogPopupWindow = null;
							WindowManager.LayoutParams  params = getWindow().getAttributes(); 
							params.alpha = 1f; 
							getWindow().setAttributes(params); 
							return true;
						}
					}

					return false;
				}
			}); 
			popupWindow_view1.findViewById(R.id.btn_canel).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
						DialogPopupWindow.dismiss();
						DialogPopupWindow = null;
						WindowManager.LayoutParams  params = getWindow().getAttributes(); 
						params.alpha = 1f; 
						getWindow().setAttributes(params); 
					}

				}
			});

			popupWindow_view1.findViewById(R.id.btn_headphoto).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {				
					if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
						DialogPopupWindow.dismiss();
						DialogPopupWindow = null;
						WindowManager.LayoutParams  params = getWindow().getAttributes(); 
						params.alpha = 1f; 
						getWindow().setAttributes(params); 
					}
					// The Pictures directory under the app's external files dir is created if
					// absent so the camera has somewhere to write.
					File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "");
					if (!dir.exists()) {   //判断文件目录是否存在
						dir.mkdir();
					}
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
					// The camera writes to the app's own Pictures directory under the same name that
					// onActivityResult reads back.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES)
							+"/" + mUrl +"_"+type+".jpg"))); 	
					// The result comes back to onActivityResult with REQUESTCODE_TAKE.
					startActivityForResult(intent, REQUESTCODE_TAKE);
				}
			});

			popupWindow_view1.findViewById(R.id.btn_selector_photo).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
						DialogPopupWindow.dismiss();
						DialogPopupWindow = null;
						WindowManager.LayoutParams  params = getWindow().getAttributes(); 
						params.alpha = 1f; 
						getWindow().setAttributes(params); 

					}
					// The literal request code 2 is what the gallery branch of onActivityResult
					// matches; it shares that value with REQUESTCODE_CUTTING.
					Intent intentFromGallery = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					// 相册选图的请求码为2
					startActivityForResult(intentFromGallery, 2);

				}
			});
			// Slots 1 and 2 show one sample ID card picture and hide show_lin; slot 3 shows the
			// other caption and two sample pictures.
			if (img==1) {
				cheak_lin.setVisibility(View.VISIBLE);
				cheak_lin1.setVisibility(View.GONE);
				show_lin.setVisibility(View.INVISIBLE);
				show_img.setImageDrawable(getResources().getDrawable(R.drawable.id_card_z));
			}
			if (img==2) {
				cheak_lin.setVisibility(View.VISIBLE);
				cheak_lin1.setVisibility(View.GONE);
				show_lin.setVisibility(View.INVISIBLE);
				show_img.setImageDrawable(getResources().getDrawable(R.drawable.identity_card_f));
			}
			if (img==3) {
				cheak_lin.setVisibility(View.GONE);
				cheak_lin1.setVisibility(View.VISIBLE);
				show_img1.setImageDrawable(getResources().getDrawable(R.drawable.student_id));
				show_img.setImageDrawable(getResources().getDrawable(R.drawable.graduation_certificate));
			}
		}
	}


	/**
	 * Both branches write the image to getFilesDir() as data_photo_<type>.jpg, the path
	 * uploadImageRunnable reads, and then show it in the image view for the same type. Cancelled
	 * or unmatched results change nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		File outDir = this.getFilesDir(); // 以该方式获取的目录为/data/data/<package name>/files
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		//拍照
		if (requestCode == REQUESTCODE_TAKE  && resultCode == RESULT_OK) {
			Bitmap bitmap = null;  
			try {
				String capturePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/" + mUrl +"_"+type+".jpg";
				// The capture is read back from the camera's output path, passed through
				// ImageFactory.createThumbnail, and saved again as JPEG at quality 75.
				bitmap=ImageFactory.createThumbnail(capturePath, 10);
				outFile = new File(outDir, mUrl +"_"+ type+".jpg");
				FileOutputStream fos = new FileOutputStream(outFile);
				boolean flag =bitmap.compress(CompressFormat.JPEG, 75, fos);
				// The capture is deleted once the thumbnail exists, whether or not the
				// local copy saved.
				new File(capturePath).delete();
				if (flag) {	
					String PhotoPath =outFile.getAbsolutePath();
					Bitmap mBitmap = BitmapFactory.decodeFile(PhotoPath);
					ImageFactory.readBitMapHttp(mBitmap);
					// The view shows PictureUtil.getSmallBitmap's version of the saved file, not
					// the thumbnail bitmap itself.
					mBitmap = PictureUtil.getSmallBitmap(PhotoPath);
					// type is one of z, f or o, so at most one of these three checks matches.
					if (type.equals("z")) {
						img1.setImageBitmap(mBitmap);
						img1.setBackgroundColor(Color.TRANSPARENT);
					}
					if (type.equals("f")) {
						img2.setImageBitmap(mBitmap);
						img2.setBackgroundColor(Color.TRANSPARENT);

					}
					if (type.equals("o")) {
						img3.setImageBitmap(mBitmap);
						img3.setBackgroundColor(Color.TRANSPARENT);
					}
				} else {
					Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
				}
			} catch (FileNotFoundException e) {

				// A FileNotFoundException here is rethrown unchecked rather than reported by
				// toast, unlike in the gallery branch.
				throw new RuntimeException(e);
			}
		}

		//相册选图
		else if (requestCode == 2 && data != null&& resultCode == RESULT_OK) {
			try{
				Uri selectedImage = data.getData();
				// The image's file path is read from the MediaStore DATA column of the returned
				// content URI.
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				picturePath = cursor.getString(columnIndex);
				Log.e("1","图片路径"+picturePath);
				cursor.close ();
				// A null thumbnail stops here before any file is written, so the slot keeps its
				// previous image.
				Bitmap mBitmap=ImageFactory.createThumbnail(picturePath, 10);
				if (mBitmap == null) {
					Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
					return;
				}
				outFile = new File(outDir, mUrl +"_"+ type+".jpg");
				FileOutputStream fos = new FileOutputStream(outFile);
				// Gallery images are saved at quality 100, unlike 75 for camera shots, and the
				// view shows the thumbnail bitmap directly.
				mBitmap.compress(CompressFormat.JPEG, 100, fos);			
				String PhotoPath =outFile.getAbsolutePath();
				BitmapFactory.decodeFile(PhotoPath);
				if (type.equals("z")) {
					img1.setImageBitmap(mBitmap);
					img1.setBackgroundColor(Color.TRANSPARENT);
				}
				if (type.equals("f")) {
					img2.setImageBitmap(mBitmap);
					img2.setBackgroundColor(Color.TRANSPARENT);

				}
				if (type.equals("o")) {
					img3.setImageBitmap(mBitmap);
					img3.setBackgroundColor(Color.TRANSPARENT);
				}
			}catch (Exception e) {
				// Any exception in this branch, including a failed cursor lookup, is reported with
				// the same toast.
				Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
			}

		}
	}
}
