/*
 * Lets a page pick a photo for the current type from the camera or the gallery, store it as
 * data_photo_<type>.jpg and hand a bitmap to the subclass's shown. A subclass sets the protected
 * type field before calling takeimage. The camera output path and onActivityResult both build the
 * file name from that field when they run. takeimage shows a full-screen chooser popup and dims
 * the activity window; closePopup dismisses it and restores the window. showTaken lets a page show
 * again the photos saved on an earlier visit.
 */
package fragment.ParentsFragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import factory.ImageFactory;
import factory.PictureUtil;

import hg.eht.com.serve.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Parent of the wizard pages that take photos, as their activity twins take them: from the camera
 * or the gallery, kept as data_photo_<type>.jpg in the app's own Pictures directory (the names the
 * wizard hosts delete) until the wizard submits or is left.
 */
public abstract class E_caer_Hg_PhotoFragment extends E_caer_Hg_Fragment {
	/**
	 * Prefix of every photo file name; with type it gives names such as data_photo_a.jpg.
	 */
	private String mUrl = "data_photo";
	/**
	 * Photo key set by the subclass before takeimage; onActivityResult reads it when the result
	 * comes back, so it must not change in between.
	 */
	protected String type;
	/**
	 * The chooser popup; null when none is open, and a new one is made only when none is showing.
	 */
	private PopupWindow DialogPopupWindow = null;

	/**
	 * Shows the photo of the current type.
	 */
	protected abstract void shown(Bitmap bitmap);

	/**
	 * Shows the photo of this type taken earlier, if there is one.
	 */
	protected void showTaken(String type) {
		// Same directory and name the camera writes to; for example type "b" gives
		// .../Pictures/data_photo_b.jpg.
		String path = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
				+ "/" + mUrl + "_" + type + ".jpg";
		if (new File(path).exists()) {
			// shown picks its view from this.type, so the field is set before the call.
			this.type = type;
			shown(PictureUtil.getSmallBitmap(path));
		}
	}

	public void takeimage(View v) {
		// A second tap while the chooser is up does nothing.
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
			// Dims the activity behind the popup to 40% opacity; closePopup sets it back to 1.
			WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
			params.alpha = 0.4f;
			getActivity().getWindow().setAttributes(params);
			popupWindow_view.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean result = false;
					// Back closes the chooser and consumes the key, so the activity itself does
					// not handle it.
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
							// The camera writes straight to data_photo_<type>.jpg through
							// EXTRA_OUTPUT, so request 1 returns no bitmap and the file is read
							// back from disk.
							File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
							if (!dir.exists()) {
								dir.mkdir();
							}
							// 调用相机拍照
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(dir, mUrl + "_" + type + ".jpg")));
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
							// Request code 2 marks a gallery pick; its result Intent carries the
							// picked image's content URI.
							startActivityForResult(picture, 2);
						}
					});
		}
	}

	private void closePopup() {
		if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
			DialogPopupWindow.dismiss();
			// Cleared so the next takeimage builds a fresh popup.
			DialogPopupWindow = null;
			WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
			params.alpha = 1f;
			getActivity().getWindow().setAttributes(params);
		}
	}

	// 拍照完成后，在此方法中处理获得的图片
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		File outDir = null;
		// The output goes to the external Pictures directory when storage is mounted, otherwise to
		// the internal files directory.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			outDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		} else {
			outDir = getActivity().getFilesDir();
		}
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		File outFile = new File(outDir, mUrl + "_" + type + ".jpg");
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			try {
				// Reads the camera file back through createThumbnail with 10, then overwrites the
				// output file with a JPEG at quality 75, so the kept photo is the reduced one.
				Bitmap bitmap = ImageFactory.createThumbnail(getActivity()
						.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
						+ "/" + mUrl + "_" + type + ".jpg", 10);
				FileOutputStream fos = new FileOutputStream(outFile);
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)) {
					// The page gets a small bitmap decoded again from the rewritten file, not the
					// bitmap just compressed.
					shown(PictureUtil.getSmallBitmap(outFile.getAbsolutePath()));
				} else {
					Toast.makeText(getActivity(), "图片保存失败!", Toast.LENGTH_SHORT).show();
				}
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		} else if (requestCode == 2 && data != null
				&& resultCode == Activity.RESULT_OK) {
			try {
				// Resolves the picked content URI to a file path through the DATA column, then
				// decodes that file directly.
				String[] filePathColumns = { MediaStore.Images.Media.DATA };
				Cursor c = getActivity().getContentResolver().query(data.getData(),
						filePathColumns, null, null, null);
				c.moveToFirst();
				String picturePath = c.getString(c.getColumnIndex(filePathColumns[0]));
				c.close();
				BitmapFactory.Options op = new BitmapFactory.Options();
				// RGB_565 takes 2 bytes per pixel instead of the 4 of ARGB_8888, halving the
				// memory of a full-size gallery image.
				op.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap bitmap = BitmapFactory.decodeFile(picturePath, op);
				if (bitmap == null) {// 读取下来为空,链接被删除
					Toast.makeText(getActivity(), "该图片已经损坏可能无法使用", Toast.LENGTH_SHORT).show();
				} else {
					// Scaled with ratio(500, 500), then written at quality 100 to the type's file,
					// which is the file Submit later uploads.
					bitmap = ImageFactory.ratio(bitmap, 500, 500);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(outFile));
					shown(bitmap);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
