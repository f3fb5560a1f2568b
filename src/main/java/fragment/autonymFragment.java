package fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.ApproveSqliteCRUD;
import factory.Approveinfo;
import factory.ImageFactory;
import factory.PictureUtil;
import factory.StringUtils;

import fragment.ParentsFragment.E_caer_Hg_Fragment;

import hg.eht.com.serve.E_care_HG_SLTWebActivity;
import hg.eht.com.serve.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 实名认证, the first page of the in-service certification wizard (Ecare_HG_Approve_fragment): the
 * tab form of Ecare_HG_AutonymActivity. Its name, ID number and ID card photos (data_photo_a/_b)
 * are kept for the last page, which submits them; then the wizard goes on to professionalFragment.
 */
public class autonymFragment extends E_caer_Hg_Fragment implements View.OnClickListener {

	View view;
	protected EditText dentity_card_text, autonymfragmentname_text;
	private TextView identity_ph1;
	private TextView identity_ph2;
	private RelativeLayout identity_card_z;
	private RelativeLayout identity_card_f;
	protected ImageView img1;
	protected ImageView img2;
	protected TextView submit_bnt;
	TextView sfz_text1, sfz_text2;
	private RelativeLayout back_button;
	private PopupWindow DialogPopupWindow = null;
	protected String mUrl = "data_photo";
	private String type;
	private File outFile = null;
	private String picturePath = null;
	protected ApproveSqliteCRUD approveSqliteCRUD;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.autony_again, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 记录当前步骤
		approveSqliteCRUD = new ApproveSqliteCRUD(getActivity());
		Approveinfo approveinfo = approveSqliteCRUD.query();
		approveinfo.setStarts("1");
		approveSqliteCRUD.update(approveinfo);
		init();
		autonymfragmentname_text.setText(approveinfo.getRealName());
		dentity_card_text.setText(approveinfo.getIdCard());
		showPhoto(img1, sfz_text1, "a");
		showPhoto(img2, sfz_text2, "b");
	}

	private void init() {
		sfz_text1 = (TextView) view.findViewById(R.id.sfz_text1);
		sfz_text2 = (TextView) view.findViewById(R.id.sfz_text2);
		identity_ph1 = (TextView) view.findViewById(R.id.identity_ph1);
		identity_ph1.setOnClickListener(this);
		identity_ph2 = (TextView) view.findViewById(R.id.identity_ph2);
		identity_ph2.setOnClickListener(this);
		img1 = (ImageView) view.findViewById(R.id.img1);
		img2 = (ImageView) view.findViewById(R.id.img2);
		back_button = (RelativeLayout) view.findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 与返回键相同：由宿主按步骤返回
				getActivity().onKeyDown(KeyEvent.KEYCODE_BACK,
						new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		});
		dentity_card_text = (EditText) view.findViewById(R.id.dentity_card_text);
		autonymfragmentname_text = (EditText) view.findViewById(R.id.autonymfragmentname_text);
		submit_bnt = (TextView) view.findViewById(R.id.submit_bnt);
		submit_bnt.setText("下一步");
		submit_bnt.setOnClickListener(this);
		identity_card_f = (RelativeLayout) view.findViewById(R.id.identity_card_f);
		identity_card_z = (RelativeLayout) view.findViewById(R.id.identity_card_z);
		identity_card_z.setOnClickListener(this);
		identity_card_f.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.identity_card_z:
			type = "a";
			takeimage(v);
			break;
		case R.id.identity_card_f:
			type = "b";
			takeimage(v);
			break;
		case R.id.submit_bnt:
			String info = StringUtils.IDCardValidate(dentity_card_text.getText()
					.toString());
			if (!autonymfragmentname_text.getText().toString().equals("") && info==null) {
				if (img1.getDrawable() != null && img2.getDrawable() != null) {
					next();
				} else {
					Toast.makeText(getActivity(), "请上传身份证资料", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "请上传认证资料", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.identity_ph1:
			Intent intent2 = new Intent(getActivity(), E_care_HG_SLTWebActivity.class);
			intent2.putExtra("title", "身份证正面");
			intent2.putExtra("isLoad", true);
			intent2.putExtra("url","http://www.service-portal.example/mobile/illustration/index1.html");
			startActivity(intent2);
			break;
		case R.id.identity_ph2:
			Intent intent3 = new Intent(getActivity(), E_care_HG_SLTWebActivity.class);
			intent3.putExtra("title", "身份证反面");
			intent3.putExtra("isLoad", true);
			intent3.putExtra("url","http://www.service-portal.example/mobile/illustration/index2.html");
			startActivity(intent3);
			break;
		default:
			break;
		}
	}

	/**
	 * 本页资料齐全：保存姓名和身份证号，进入下一页
	 */
	protected void next() {
		Approveinfo approveinfo = approveSqliteCRUD.query();
		approveinfo.setRealName(autonymfragmentname_text.getText().toString());
		approveinfo.setIdCard(dentity_card_text.getText().toString());
		approveSqliteCRUD.update(approveinfo);
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, new professionalFragment()).commit();
	}

	/**
	 * Shows a photo this page took earlier (kept until the wizard submits or is left).
	 */
	static void showPhoto(ImageView img, TextView text, String type) {
		String path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/data_photo_" + type + ".jpg";
		if (new File(path).exists()) {
			text.setVisibility(View.GONE);
			img.setImageBitmap(PictureUtil.getSmallBitmap(path));
			img.setBackgroundColor(0);
		}
	}

	public void takeimage(View v) {
		if (DialogPopupWindow == null || !DialogPopupWindow.isShowing()) {
			View popupWindow_view = LayoutInflater.from(getActivity()).inflate(
					R.layout.takephotos, null, false);
			DialogPopupWindow = new PopupWindow(popupWindow_view,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
			DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			popupWindow_view.setFocusable(true);
			popupWindow_view.setFocusableInTouchMode(true);
			DialogPopupWindow.setFocusable(true);
			WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
			params.alpha = 0.4f;
			getActivity().getWindow().setAttributes(params);
			popupWindow_view.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean result = false;
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& DialogPopupWindow != null
							&& DialogPopupWindow.isShowing()) {
						closePopup();
						result = true;
					}
					return result;
				}
			});
			popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closePopup();
						}

					});
			popupWindow_view.findViewById(R.id.btn_headphoto)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closePopup();
							File dir = new File(Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
									+ "");
							if (!dir.exists()) {
								dir.mkdir();
							}
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(
											Environment
													.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
													+ "/"
													+ mUrl
													+ "_"
													+ type
													+ ".jpg")));
							startActivityForResult(intent, 1);
						}
					});
			popupWindow_view.findViewById(R.id.btn_selector_photo)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closePopup();
							// 从相册中选取照片
							Intent picture = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(picture, 2);

						}
					});

		}
	}

	private void closePopup() {
		if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
			DialogPopupWindow.dismiss();
			DialogPopupWindow = null;
			WindowManager.LayoutParams params = getActivity().getWindow()
					.getAttributes();
			params.alpha = 1f;
			getActivity().getWindow().setAttributes(params);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		File outDir = null;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			outDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else {
			outDir = getActivity().getFilesDir();
		}
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			try {
				Bitmap bitmap = ImageFactory
						.createThumbnail(
								Environment
										.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
										+ "/" + mUrl + "_" + type + ".jpg", 10);
				outFile = new File(outDir, mUrl + "_" + type + ".jpg");
				FileOutputStream fos = new FileOutputStream(outFile);
				boolean flag = bitmap
						.compress(Bitmap.CompressFormat.JPEG, 75, fos);
				if (flag) {
					String pathname = outFile.getAbsolutePath();
					bitmap = BitmapFactory.decodeFile(pathname);
					ImageFactory.readBitMapHttp(bitmap);
					bitmap = PictureUtil.getSmallBitmap(pathname);
					if (type.equals("b")) {
						sfz_text2.setVisibility(View.GONE);
						img2.setImageBitmap(bitmap);
						img2.setBackgroundColor(0);
					}
					if (type.equals("a")) {
						sfz_text1.setVisibility(View.GONE);
						img1.setImageBitmap(bitmap);
						img1.setBackgroundColor(0);
					}
				} else {
					Toast.makeText(getActivity(), "图片保存失败!", Toast.LENGTH_SHORT).show();
				}
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		} else if (requestCode == 2 && data != null
				&& resultCode == Activity.RESULT_OK) {
			try {
				Bitmap bitmaps  = null;
				Uri selectedImage = data.getData();
				String[] filePathColumns = { MediaStore.Images.Media.DATA };
				Cursor c = getActivity().getContentResolver().query(selectedImage,
						filePathColumns, null, null, null);
				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePathColumns[0]);
				picturePath = c.getString(columnIndex);
				c.close();

				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmaps = BitmapFactory.decodeFile(picturePath,op);
				if(bitmaps==null){
					Toast.makeText(getActivity(), "该图片已经损坏可能无法使用", Toast.LENGTH_SHORT).show();
				}else{
					bitmaps  = ImageFactory.ratio(bitmaps, 500, 500);
					outFile = new File(outDir, mUrl + "_" + type + ".jpg");
					FileOutputStream fos = new FileOutputStream(outFile);
					bitmaps.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					if (type.equals("a")) {
						sfz_text1.setVisibility(View.GONE);
						img1.setImageBitmap(bitmaps);
						img1.setBackgroundColor(0);
					}
					if (type.equals("b")) {
						sfz_text2.setVisibility(View.GONE);
						img2.setImageBitmap(bitmaps);
						img2.setBackgroundColor(0);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
