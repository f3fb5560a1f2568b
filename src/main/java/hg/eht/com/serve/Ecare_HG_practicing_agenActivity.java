/*
 * Gathers the extra details for a practicing certificate in one of two modes, chosen by the intent
 * extra "authType". Mode "0" asks for three certificate photos. Any other value asks for a
 * hospital name and a province-city region picked on two wheels. Photos from the camera or gallery
 * are saved as data_photo_o1/o2/o3.jpg and previewed in img1 to img3; submitting uploads them as
 * multipart, and the three strings in the reply are then posted with saveThread. Any other mode
 * posts saveThread directly. Worker threads report back through fileHandler and mHandler, and
 * success opens Ecaer_HG_Selected_QC and deletes the saved photos.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.NetUtil;
import factory.PictureUtil;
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

/**
 * 执业证补充
 */

public class Ecare_HG_practicing_agenActivity extends
		Ecare_HG_TimeBaseActivity implements OnClickListener,
		OnWheelChangedListener {
	private RelativeLayout back_button, zhiy_out1, zhiy_out3, zhiy_out2;
	private LinearLayout city_select_out;
	private ImageView img1, img2, img3;
	private TextView submit_bnt, zhiy_ph3, zhiy_ph2, zhiy_ph1;
	/**
	 * Holds "o1", "o2" or "o3", set by the slot that was clicked before the chooser opens;
	 * onActivityResult reads it to name the saved file and pick the preview, so a result goes to
	 * the slot clicked last.
	 */
	private String type;
	private EditText hospital_text;
	private TextView city_text; // 所属地区选择
	private UserClass userClass;
	private LinearLayout tp_rz_out, wenz_rz_out;
	/**
	 * Rebuilt on each upload from the public Pictures directory, with the same names the camera
	 * path writes.
	 */
	private String urlpath, urlpath1, urlpath2;
	private PopupWindow DialogPopupWindow = null;
	/**
	 * Prefix shared by the camera target, onActivityResult, the upload and delet; all build
	 * "<dir>/data_photo_<type>.jpg" from it, so those paths stay in step.
	 */
	private String mUrl = "data_photo";
	private File outFile = null;
	private String picturePath = null; // 图片路径
	private String imgUrl = "";
	/**
	 * Written by the upload worker thread and read by fileHandler after message 0; reset to empty
	 * at the start of each upload.
	 */
	private String resultStr = "";
	/**
	 * These three are filled from the upload reply and are sent by saveThread only in mode "0".
	 */
	private String professionInformation = null;
	private String validDate = null;
	private String professionHospital = null;
	/**
	 * Null whenever the region picker is closed; each close path sets it back to null.
	 */
	private PopupWindow timePopupWindow = null; // 地区选择器弹出框
	private WheelView mViewProvince;
	private WheelView mViewCity;
	/**
	 * Key into mCitisDatasMap, set together with mCurrentProviceName in updateCities.
	 */
	private String pCurrentStr;// 当前省的名称

	/**
	 * Assigned by saveThread on its worker thread; mHandler case 2 reads ErrorMessage from it.
	 */
	private JSONExchange jsonExchange;
	/**
	 * Placeholder hints for the three photo slots, hidden once a slot shows an image.
	 */
	TextView zy_text1, zy_text2, zy_text3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.practicing_agen);
		Dialog = new MainDiaLogPopupwindow(this);
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplication());
		// The stored user supplies the uploader id in uploadImageRunnable; if it is null the
		// upload throws, resultStr stays empty and fileHandler shows the generic error toast.
		userClass = sqliteCRUD.query();
		init();

	}

	/**
	 * Binds the views, picks the mode and builds mHandler, all inside one try. If "authType" is
	 * missing, getStringExtra returns null and equals throws, so mHandler is never created.
	 */
	private void init() {
		try {
			// Loads the province and city data that the wheels read when the region picker opens.
			initProvinceDatas();
			zy_text1 = (TextView) findViewById(R.id.zy_text1);
			zy_text2 = (TextView) findViewById(R.id.zy_text2);
			zy_text3 = (TextView) findViewById(R.id.zy_text3);
			zhiy_ph1 = (TextView) findViewById(R.id.zhiy_ph1);
			zhiy_ph1.setOnClickListener(this);
			zhiy_ph3 = (TextView) findViewById(R.id.zhiy_ph3);
			zhiy_ph3.setOnClickListener(this);
			zhiy_ph2 = (TextView) findViewById(R.id.zhiy_ph2);
			zhiy_ph2.setOnClickListener(this);
			city_select_out = (LinearLayout) findViewById(R.id.city_select_out);
			city_select_out.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onCreateTimePopupWindow();

				}
			});

			back_button = (RelativeLayout) findViewById(R.id.back_button);
			back_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							Ecaer_HG_Selected_QC.class);
					startActivity(intent);
					finish();
				}
			});
			zhiy_out1 = (RelativeLayout) findViewById(R.id.zhiy_out1);
			zhiy_out1.setOnClickListener(this);
			zhiy_out2 = (RelativeLayout) findViewById(R.id.zhiy_out2);
			zhiy_out2.setOnClickListener(this);
			zhiy_out3 = (RelativeLayout) findViewById(R.id.zhiy_out3);
			zhiy_out3.setOnClickListener(this);
			hospital_text = (EditText) findViewById(R.id.hospital_text);
			city_text = (TextView) findViewById(R.id.city_text);
			img1 = (ImageView) findViewById(R.id.img1);
			img2 = (ImageView) findViewById(R.id.img2);
			img3 = (ImageView) findViewById(R.id.img3);
			tp_rz_out = (LinearLayout) findViewById(R.id.tp_rz_out);
			wenz_rz_out = (LinearLayout) findViewById(R.id.wenz_rz_out);
			submit_bnt = (TextView) findViewById(R.id.submit_bnt);
			submit_bnt.setOnClickListener(this);
			// "0" shows the photo section; any other value shows the text section. onClick and
			// saveThread repeat the same test.
			if (getIntent().getStringExtra("authType").equals("0")) {
				tp_rz_out.setVisibility(View.VISIBLE);
				wenz_rz_out.setVisibility(View.GONE);
			} else {
				tp_rz_out.setVisibility(View.GONE);
				wenz_rz_out.setVisibility(View.VISIBLE);
			}
			// Runs on the main thread for saveThread's results: 1 is success, 2 is a server error
			// with a message, and 3 is a transport failure or an exception.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					// 请求成功
					case 1:
						Intent intent = new Intent();
						intent.setClass(getApplication(),
								Ecaer_HG_Selected_QC.class);
						// CLEAR_TOP returns to an existing Ecaer_HG_Selected_QC in the task and
						// finishes the activities above it, this one included.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						// Runs after the next screen is started and removes the saved photos, so a
						// new visit starts with empty slots.
						delet();
						break;
					// 请求失败
					case 2:
						Toast.makeText(getApplication(),
								jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
								.show();
						break;
					case 3:
						Toast.makeText(
								getApplication(),
								getResources().getString(
										R.string.ehutong_http_error),
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			};

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Both wheels report to onChanged, which keeps the city list and names in step with the
	 * scrolling.
	 */
	private void setUpListener() {
		mViewProvince.addChangingListener(this);
		mViewCity.addChangingListener(this);
	}

	/**
	 * Gives the province wheel its adapter, shows 7 rows on each wheel and then fills the city
	 * wheel. The names are set from the default positions, so confirming without scrolling still
	 * writes a label.
	 */
	private void setUpData() {
		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
				mProvinceDatas));
		mViewProvince.setVisibleItems(7);
		mViewCity.setVisibleItems(7);
		updateCities();
		updateAreas();
	}

	/**
	 * A province change rebuilds the city list; a city change only refreshes the current names.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewProvince) {
			updateCities();
		} else if (wheel == mViewCity) {
			updateAreas();
		}
	}

	/**
	 * 根据当前的市，更新区WheelView的信息
	 */
	private void updateAreas() {
		// Reads the city wheel index from the current province's city array. A province with no
		// entry maps to {""}, so index 0 gives an empty city name.
		int pCurrent = mViewCity.getCurrentItem();
		String[] cities = mCitisDatasMap.get(pCurrentStr);
		if (cities == null) {
			cities = new String[] { "" };
		}
		mCurrentCityName = cities[pCurrent];
		String[] areas = mDistrictDatasMap.get(mCurrentCityName);

		if (areas == null) {
			areas = new String[] { "" };
		}
		// Only the first district is taken, because no district wheel exists here.
		mCurrentDistrictName = areas[0];
	}

	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities() {
		// For example, province index 2 sets both province fields to mProvinceDatas[2], swaps in
		// that province's cities and reads the city name at the city wheel's current index.
		int pCurrent = mViewProvince.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];
		pCurrentStr = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(pCurrentStr);
		if (cities == null) {
			cities = new String[] { "" };
		}
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		mCurrentCityName = cities[mViewCity.getCurrentItem()];
		updateAreas();
	}

	/**
	 * Shows the region picker as a 240dp popup at the bottom, anchored to title_list, and dims the
	 * window to alpha 0.7. Cancel, confirm and the back key each dismiss it, set the field to null
	 * and restore alpha 1. Any exception is swallowed, leaving no picker.
	 */
	public void onCreateTimePopupWindow() {
		try {

			View popupWindow_view = getLayoutInflater().inflate(
					R.layout.activity_popupwindow_selectortime, null, false);
			timePopupWindow = new PopupWindow(popupWindow_view,
					ViewGroup.LayoutParams.MATCH_PARENT, ImageFactory.dip2px(
							getApplicationContext(), 240), true);
			timePopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
			timePopupWindow.showAtLocation(
					(View) findViewById(R.id.title_list),
					Gravity.BOTTOM, 0, 0);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 0.7f;
			getWindow().setAttributes(params);
			popupWindow_view.setFocusable(true);
			popupWindow_view.setFocusableInTouchMode(true);
			timePopupWindow.setFocusable(true);
			popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (timePopupWindow != null
									&& timePopupWindow.isShowing()) {
								timePopupWindow.dismiss();
								timePopupWindow = null;
								WindowManager.LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow().setAttributes(params);
							}
						}
					});
			popupWindow_view.findViewById(R.id.btn_confirm).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if (timePopupWindow != null
										&& timePopupWindow.isShowing()) {
									timePopupWindow.dismiss();
									timePopupWindow = null;
									WindowManager.LayoutParams params = getWindow()
											.getAttributes();
									params.alpha = 1f;
									getWindow().setAttributes(params);
									// The label is written only on confirm; saveThread sends
									// the codes of the region it shows.
									city_text.setText(mCurrentProviceName + "-"
											+ mCurrentCityName);
								}
							} catch (Exception e) {
							}

						}
					});
			// The wheels are bound after the popup is shown. setUpData then sets the current
			// province and city names that confirm writes into the label.
			mViewProvince = (WheelView) popupWindow_view.findViewById(R.id.year);
			mViewCity = (WheelView) popupWindow_view.findViewById(R.id.id_city);
			setUpListener();
			setUpData();

			// The back key closes the picker only while it is showing; otherwise the key passes
			// on.
			popupWindow_view.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (timePopupWindow != null
								&& timePopupWindow.isShowing()) {
							timePopupWindow.dismiss();
							timePopupWindow = null;
							WindowManager.LayoutParams params = getWindow()
									.getAttributes();
							params.alpha = 1f;
							getWindow().setAttributes(params);
							return true;
						} else {
							return false;
						}
					} else {
						return false;
					}
				}
			});

		} catch (Exception e) {
		}

	}

	

	/**
	 * Dispatches clicks: submit checks the chosen mode; the three slot rows open the photo
	 * chooser; the three hint labels open help pages.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_bnt:
			if (getIntent().getStringExtra("authType").equals("0")) {
				// Every ImageView must already hold a drawable, meaning all three slots were
				// filled, before any upload starts.
				if (img1.getDrawable() == null || img2.getDrawable() == null
						|| img3.getDrawable() == null) {
					Toast.makeText(this, "请上传认证资料", Toast.LENGTH_SHORT)
							.show();
				} else {
					// Starts the chain: the upload runs, fileHandler reads the reply, and then
					// saveThread posts the details.
					new Thread(uploadImageRunnable).start();
				}
			} else {
				// Text mode needs a non-empty region label, set only on picker confirm, and a
				// non-empty hospital name.
				if (city_text.getText().toString() == null
						|| hospital_text.getText().toString() == null
						|| city_text.getText().toString().equals("")
						|| hospital_text.getText().toString().equals("")) {
					Toast.makeText(this, "请上传认证资料", Toast.LENGTH_SHORT)
							.show();
				} else {
					new Thread(saveThread).start();
				}
			}
			break;
		case R.id.zhiy_out1:
			// The type must be set before takeimage, because the later activity result depends on
			// it.
			type = "o" + "1";
			takeimage(v);
			break;
		case R.id.zhiy_ph1:
			// Opens an illustration page in the in-app web screen with a title and load flag.
			Intent intent1 = new Intent(this, E_care_HG_SLTWebActivity.class);
			intent1.putExtra("title", "证书编号页");
			intent1.putExtra("isLoad", true);
			intent1.putExtra("url", "http://www.app-host.example/mobile/illustration/index4.html");
			startActivity(intent1);
			break;
		case R.id.zhiy_out2:
			type = "o" + "2";
			takeimage(v);
			break;
		case R.id.zhiy_ph2:
			Intent intent2 = new Intent(this, E_care_HG_SLTWebActivity.class);
			intent2.putExtra("title", "当前执业地点页");
			intent2.putExtra("isLoad", true);
			intent2.putExtra("url", "http://www.app-host.example/mobile/illustration/index5.html");
			startActivity(intent2);
			break;
		case R.id.zhiy_out3:
			type = "o" + "3";
			takeimage(v);
			break;
		case R.id.zhiy_ph3:
			Intent intent3 = new Intent(this, E_care_HG_SLTWebActivity.class);
			intent3.putExtra("title", "执业有效期页");
			intent3.putExtra("isLoad", true);
			intent3.putExtra("url", "http://www.app-host.example/mobile/illustration/index6.html");
			startActivity(intent3);
			break;
		default:
			break;
		}

	}

	// 上传图片的展示窗口
	public void takeimage(View v) {
		// Opens the photo chooser only if none is showing, full screen at the bottom, and dims the
		// window to alpha 0.4.
		if (DialogPopupWindow == null || !DialogPopupWindow.isShowing()) {
			View popupWindow_view = LayoutInflater.from(this).inflate(
					R.layout.takephotos, null, false);
			DialogPopupWindow = new PopupWindow(popupWindow_view,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
			DialogPopupWindow.showAtLocation(
					v,
					Gravity.BOTTOM, 0, 0);

			popupWindow_view.setFocusable(true);
			popupWindow_view.setFocusableInTouchMode(true);
			DialogPopupWindow.setFocusable(true);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 0.4f;
			getWindow().setAttributes(params);
			popupWindow_view.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (DialogPopupWindow != null
								&& DialogPopupWindow.isShowing()) {
							DialogPopupWindow.dismiss();
							DialogPopupWindow = null;
							WindowManager.LayoutParams params = getWindow()
									.getAttributes();
							params.alpha = 1f;
							getWindow().setAttributes(params);
							return true;
						} else {
							return false;
						}

					} else {

						return false;
					}

				}

			});
			popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow().setAttributes(params);
							}

						}
					});
			popupWindow_view.findViewById(R.id.btn_headphoto).setOnClickListener(
				 new OnClickListener() {							
						@Override
						public void onClick(View v) {
							if (DialogPopupWindow != null&&DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams params = getWindow().getAttributes();
								params.alpha = 1f;	getWindow().setAttributes(params);
							}	
							// Creates the public Pictures directory if it is absent; mkdir creates
							// one level only.
							File outfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "");
							if (!outfile.exists()) {
								outfile.mkdir();
							}
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// EXTRA_OUTPUT makes the camera write the full photo to this path,
							// which onActivityResult reads back for request code 1.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/"+mUrl+"_"+type+".jpg")));
							startActivityForResult(intent, 1);
						}
					});

			popupWindow_view.findViewById(R.id.btn_selector_photo).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow().setAttributes(params);
							}
							Intent picture = new Intent(
									Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							// Request code 2 marks a gallery pick for onActivityResult.
							startActivityForResult(picture, 2);

						}
					});

		}

	}

	/**
	 * Turns a camera or gallery result into a saved JPEG named after type and shows it in the
	 * matching slot.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		File outDir = null;
		String state = Environment.getExternalStorageState();
		// Results are saved to public Pictures when external storage is mounted; otherwise they go
		// to the app's internal files directory.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			outDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else {
			outDir = getFilesDir();
		}
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		Bitmap bitmap;
		if (requestCode == 1 && resultCode == RESULT_OK) {
			try {
				// The camera branch reads the photo the camera wrote, then recompresses it at
				// quality 75 into outDir under the same name. With storage mounted, this replaces
				// the camera's file.
				bitmap = ImageFactory.createThumbnail(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/"+mUrl+"_"+type+".jpg", 10);
				outFile = new File(outDir, this.mUrl + "_" + type
						+ ".jpg");
				FileOutputStream fos = new FileOutputStream(outFile);
				boolean flag = bitmap.compress(Bitmap.CompressFormat.JPEG, 75,
						fos);
				if (flag) {
					String pathname = outFile.getAbsolutePath();
					// The saved file is decoded again and passed to readBitMapHttp. The preview
					// uses PictureUtil's smaller version of the same file.
					Bitmap myBitmap = BitmapFactory.decodeFile(pathname);
					ImageFactory.readBitMapHttp(myBitmap);
					myBitmap = PictureUtil.getSmallBitmap(pathname);
					// The type value picks which slot gets the preview and loses its hint text.
					if (type.equals("o2")) {
						zy_text2.setVisibility(View.GONE);
						img2.setImageBitmap(myBitmap);
						img2.setBackgroundColor(Color.TRANSPARENT);
					}
					if (type.equals("o1")) {
						zy_text1.setVisibility(View.GONE);
						img1.setImageBitmap(myBitmap);
						img1.setBackgroundColor(Color.TRANSPARENT);
					}
					if (type.equals("o3")) {
						zy_text3.setVisibility(View.GONE);
						img3.setImageBitmap(myBitmap);
						img3.setBackgroundColor(Color.TRANSPARENT);
					}
				} else {
					Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
				}
			} catch (FileNotFoundException e) {
				Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 2) {
			try {
				// A cancelled pick can arrive with null data, and it returns here before
				// resultCode is checked.
				if (data == null) {
					return;
				}
				if (resultCode == RESULT_OK) {
					Uri selectedImage = data.getData();
					// The MediaStore DATA column gives the file path of the chosen image; the
					// cursor is closed in finally even if reading throws.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor c = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					try {
						c.moveToFirst();
						int columnIndex = 0;
						columnIndex = c.getColumnIndex(filePathColumn[0]);
						picturePath = c.getString(columnIndex);
					} finally {
						if (c != null) c.close();
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving the
					// decoded size.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inPurgeable = true;
					options.inInputShareable = true;
					bitmap = BitmapFactory.decodeFile(picturePath, options);
					if (bitmap == null) {
						Toast.makeText(getApplication(), "该图片已经损坏可能无法使用",
								Toast.LENGTH_SHORT).show();
					} else {
						// The image is scaled with ImageFactory.ratio using 500 by 500, then
						// written at quality 100. The preview shows this in-memory bitmap, not the
						// re-read file.
						bitmap = ImageFactory.ratio(bitmap, 500, 500);
						outFile = new File(outDir, this.mUrl + "_" + type
								+ ".jpg");
						FileOutputStream fos = new FileOutputStream(outFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						String pathname = outFile.getAbsolutePath();
						Bitmap myBitmap = BitmapFactory.decodeFile(pathname);
						ImageFactory.readBitMapHttp(myBitmap);
						if (type.equals("o1")) {
							zy_text1.setVisibility(View.GONE);
							img1.setImageBitmap(bitmap);
							img1.setBackgroundColor(Color.TRANSPARENT);
						}
						if (type.equals("o2")) {
							zy_text2.setVisibility(View.GONE);
							img2.setImageBitmap(bitmap);
							img2.setBackgroundColor(Color.TRANSPARENT);
						}
						if (type.equals("o3")) {
							zy_text3.setVisibility(View.GONE);
							img3.setImageBitmap(bitmap);
							img3.setBackgroundColor(Color.TRANSPARENT);
						}
					}
				}
			} catch (Exception e) {
				// Any failure in the gallery branch, such as a null cursor or an unreadable path,
				// ends in the damaged-image toast.
				Toast.makeText(getApplication(), "该图片已经损坏可能无法使用",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	// 异步上传文件
	Runnable uploadImageRunnable = new Runnable() {
		@Override
		public void run() {
			resultStr = "";
			try {
				HashMap<String, String> mapStr = new HashMap<String, String>();
				HashMap<String, String[]> mapStringArr = new HashMap<String, String[]>();
				List<File> fileList = new ArrayList<File>();
				// All three parts are read from the public Pictures directory whatever outDir was,
				// and all three are always sent.
				urlpath = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/" + mUrl + "_o1.jpg";
				urlpath1 = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/" + mUrl + "_o2.jpg";
				urlpath2 = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/" + mUrl + "_o3.jpg";

				File file = new File(urlpath);
				File file1 = new File(urlpath1);
				File file2 = new File(urlpath2);
				fileList.add(file);
				fileList.add(file1);
				fileList.add(file2);

				// The endpoint is the base URL string resource plus "service/upload/multy1".
				imgUrl = getResources().getString(R.string.ehutong_url)
						+ "service/upload/multy1";
				URL uri = new URL(imgUrl);
				Map<String, String[]> params = new HashMap<String, String[]>();
				Map<String, String> ids = new HashMap<String, String>();
				ids.put("uploader", userClass.getParamedicId());
				// pictureTypes and filenames are parallel arrays in fileList order, o1, o2, o3;
				// every type is "3".
				String[] strs = { "3", "3", "3" };
				params.put("pictureTypes", strs);
				String[] filename = { "1.jpg", "2.jpg", "3.jpg" };
				params.put("filenames", filename);
				HttpURLConnection conn = (HttpURLConnection) uri
						.openConnection();
				// Only a 5000 ms connect timeout is set; reading the response has no timeout here.
				conn.setConnectTimeout(5000); // 设置连接超时时间
				conn.setDoOutput(true);
				// 如果通过post提交数据，必须设置允许对外输出数据
				conn.setRequestMethod("POST");
				conn.setUseCaches(false); // 不缓存
				conn.setRequestProperty(
						"ser-Agent",
						"Fiddler");
				// The boundary comes from NetUtil, so it matches the one its write helpers put
				// between parts.
				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + NetUtil.BOUNDARY);
				OutputStream os = conn.getOutputStream();
				DataOutputStream ds = new DataOutputStream(os);
				// The body order is file parts, string arrays, plain strings, then the closing
				// boundary, which paramsEnd must write last.
				NetUtil.writeFileParams2(fileList, ds);
				NetUtil.writeStringArrayParams(params, ds);
				NetUtil.writeStringParams(ids, ds);
				NetUtil.paramsEnd(ds);
				os.close();
				// getResponseCode sends the request and blocks until the status line arrives.
				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {// 请求成功
					InputStream is = conn.getInputStream();
					resultStr = NetUtil.readString(is);
				} else {
					Toast.makeText(getApplication(), "请求URL失败！", Toast.LENGTH_SHORT)
							.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The handler is signalled even when the request fails or throws. resultStr is then
			// empty, which ends in the generic error toast.
			fileHandler.sendEmptyMessage(0);
		}
	};

	// 上传结果在UI线程处理
	Handler fileHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					// Only errorCode "0" goes on to saveThread; any other code toasts the server's
					// errorMessage.
					JSONObject jsonObject = new JSONObject(resultStr);
					if (jsonObject.optString("errorCode").equals("0")) {
						// Strips escapes, brackets and quotes from the result array and splits it
						// on commas, e.g. ["a","b","c"] becomes a, b, c. An entry containing a comma
						// shifts the later fields; fewer than three entries end in the generic
						// error toast.
						String[] http = jsonObject.optString("result")
								.replace("\\", "").replace("]", "")
								.replace("[", "").replace("\"", "").split(",");
						// The three values are taken in reply order as certificate information,
						// valid date and hospital.
						professionInformation = http[0];
						validDate = http[1];
						professionHospital = http[2];
						// saveThread starts only after the three fields are set, so mode "0" posts
						// the parsed values.
						new Thread(saveThread).start();
					} else {
						Toast.makeText(getApplication(),
								jsonObject.optString("errorMessage"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException | ArrayIndexOutOfBoundsException err) {
					Toast.makeText(
							getApplication(),
							getResources().getString(R.string.ehutong_http_error),
							Toast.LENGTH_SHORT).show();
				}
			}
			// Returning false lets Handler go on to its own handleMessage, which does nothing by
			// default.
			return false;
		}
	});
	// 异步提交信息
	Runnable saveThread = new Runnable() {

		@Override
		public void run() {
			// Builds a JSON body with the record id from the "authId" extra and the mode. Mode "0"
			// adds the three parsed fields; any other mode adds the hospital name and region
			// codes.
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put(
						"id",
						Ecare_HG_practicing_agenActivity.this.getIntent()
								.getStringExtra("authId"));
				jsonObject.put(
						"authType",
						Ecare_HG_practicing_agenActivity.this.getIntent()
								.getStringExtra("authType"));
				if (Ecare_HG_practicing_agenActivity.this.getIntent()
						.getStringExtra("authType").equals("0")) {
					jsonObject.put("professionInformation",
							professionInformation);
					jsonObject.put("validDate", validDate);
					jsonObject.put("professionHospital", professionHospital);
				} else {
					jsonObject
							.put("belongHospital", hospital_text.getText().toString());
					// The label is split on "-": for "A-B", A goes to MatchingProvince and B to
					// MatchingCity. A label with no "-" throws on index 1 and ends as message 3.
					jsonObject.put(
							"provinceCode",
							FileUtil.MatchingProvince(city_text.getText().toString().split("-")[0]));
					jsonObject.put("cityCode",
							FileUtil.MatchingCity(city_text.getText().toString().split("-")[1]));
				}
				// The POST runs synchronously on this worker thread; its result is kept in
				// jsonExchange for mHandler.
				jsonExchange = JsonObjectFactory
						.HttpPostData(
								getResources().getString(R.string.ehutong_url)
										+ "service/paramedic/auth/profession/again",
								jsonObject);
				// A State of false sends 3; true with ErrorCode 0 sends 1; any other code sends 2.
				if (jsonExchange.State) {
					if (jsonExchange.ErrorCode == 0) {
						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
				} else {
					if (!jsonExchange.State) {
						Message msg = new Message();
						msg.what = 3;
						mHandler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				// Any exception, such as a missing extra or a failed post, is reported to the user
				// as message 3.
				Message msg = new Message();
				msg.what = 3;
				mHandler.sendMessage(msg);
			}
		}
	};

	// 删除生成的临时文件
	public void delet() {
		// The locals hide the urlpath fields of the same names, which stay unchanged; only the
		// three fixed public Pictures paths are removed, each only if it exists.
		String urlpath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/" + mUrl + "_o1.jpg";
		String urlpath1 = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/" + mUrl + "_o2.jpg";
		String urlpath2 = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/" + mUrl + "_o3.jpg";
		File file = new File(urlpath);
		File file1 = new File(urlpath1);
		File file2 = new File(urlpath2);
		if (file.exists()) {
			file.delete();
		}
		if (file1.exists()) {
			file1.delete();
		}
		if (file2.exists()) {
			file2.delete();
		}
	}

}
