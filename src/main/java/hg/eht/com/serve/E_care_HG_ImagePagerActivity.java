/*
 * Loads the image named by the "url" extra on a worker thread started at creation and posts the
 * outcome to fileHandler. On the main thread, fileHandler either shows the bitmap and hides the
 * loading text, or replaces that text with a failure message. A stream that decodes to null counts
 * as a failure.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 医嘱图片: shows the image at the "url" extra full screen; back closes it.
 */
public class E_care_HG_ImagePagerActivity extends Activity {

	private ImageView image;
	private TextView image_loading_text;
	/**
	 * Written by the worker thread before it posts what 1, and read only by fileHandler.
	 */
	private Bitmap bitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_image_pager);
		image = (ImageView) findViewById(R.id.image);
		image_loading_text = (TextView) findViewById(R.id.image_loading_text);
		/* 开启子线程下载图片 */
		new Thread(loadHttpImageRunnable).start();
	}

	/* 下载图片 */
	Runnable loadHttpImageRunnable = new Runnable() {
		// what 1 when the image was read, 0 when it could not be had.
		@Override
		public void run() {
			try {
				// A missing extra or a malformed URL throws here and takes the what 0 path.
				URL myFileURL = new URL(getIntent().getStringExtra("url"));
				HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
				conn.setConnectTimeout(6000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				// decodeStream returns null for data it cannot read as an image, so this posts 0
				// instead of showing nothing.
				fileHandler.sendEmptyMessage(bitmap != null ? 1 : 0);
			} catch (Exception e) {
				fileHandler.sendEmptyMessage(0);
			}
		}
	};

	/** 显示图片 */
	final Handler fileHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				image.setImageBitmap(bitmap);
				image_loading_text.setVisibility(View.GONE);
			} else {
				image_loading_text.setText("图片加载失败");
			}
		}
	};
}
