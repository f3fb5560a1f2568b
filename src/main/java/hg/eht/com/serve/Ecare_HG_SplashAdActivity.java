/*
 * Shows a splash screen before sending the user on to the home or login screen. On the first
 * launch it only records that the guide was seen, opens the guide screen and closes. On later
 * launches it loads an advertising image and counts down on a skip button. A one-second timer
 * posts to mHandler, which lowers count and re-arms the timer until the countdown ends. The skip
 * button, any key press and the end of the countdown all cancel the pending timer and then call
 * sqlSel, which picks home or login from the locally stored user. A second button opens the advert
 * page instead.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.File;

public class Ecare_HG_SplashAdActivity extends Activity {

	private Handler handler = new Handler();
	private DisplayImageOptions options;
	private ImageLoader mImageLoader;
	Button next_button;
	ImageView img_main;
	String url = "http://www.app.example/Home/Index/crowdindex";
	String imgUrl = "http://www.app.example/wechatscreen/android/crowdfunding.png";
	/**
	 * Countdown state: the ticks at 1, 2, 3 and 4 seconds take count from 5 down to 1, and the
	 * tick at 5 seconds finds count at 1 and calls sqlSel.
	 */
	int count = 5;
	private String IMAGE_CACHE_PATH = "imageloader/AdImg/Cache";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_ad_splash);
		AppConfig config = AppConfig.sharedInstance();
		// Returning here keeps the image loader, the buttons and the timer from being set up on
		// the first launch.
		if (config.status == -1) { // 首次启动：显示引导页，并保存状态
			config.status = 0;
			config.savePreference();
			startActivity(new Intent(this, Ecaer_HG_GuideActivity.class));
			finish();
			return;
		}
		// The ImageLoader singleton has to be initialised before getInstance().displayImage is
		// used, so this call must stay ahead of the display call.
		initImageLoader();
		mImageLoader = ImageLoader.getInstance();

		// The same placeholder drawable is shown while loading, for an empty URI and on failure,
		// so the image view is never left blank.
		options = new DisplayImageOptions.Builder()
				/* 1.设置图片加载过程中显示的图片 */
				.showStubImage(R.drawable.servert)
				/* 2.设置图片Uri为空时显示的图片 */
				.showImageForEmptyUri(R.drawable.servert)
				/* 3.设置图片加载/解码失败时显示的图片 */
				.showImageOnFail(R.drawable.servert)
				/* 4.缓存到内存和磁盘，设置解码类型和缩放方式 */
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		ImageView imageView = (ImageView) this.findViewById(R.id.img_main);
		mImageLoader.displayImage(imgUrl, imageView, options);
		next_button = (Button) findViewById(R.id.next_button);
		next_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling the pending tick first stops the countdown from calling sqlSel a
				// second time after this one has started the next screen.
				handler.removeCallbacks(timeRunnable);
				sqlSel();
			}
		});

		findViewById(R.id.next_detail).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// This stops the countdown before the advert page opens. The new-task and
						// clear-task flags ask the system to start that page in a fresh task.
						handler.removeCallbacks(timeRunnable);
						Intent intent = new Intent(
								Ecare_HG_SplashAdActivity.this,
								E_care_HG_AdWebActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("title", "E护通");
						intent.putExtra("url", url);
						startActivity(intent);
					}
				});

		// The first tick comes after one second, and each later tick is re-posted by mHandler, so
		// at most one tick is pending at a time.
		handler.postDelayed(timeRunnable, 1 * 1000);

	}

	/**
	 * Each tick only forwards an empty message to mHandler, which holds the countdown logic.
	 */
	Runnable timeRunnable = new Runnable() {
		public void run() {

			try {
				mHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs there and may update the button text.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (count > 1) {
				--count;
				next_button.setText("跳过 " + count);
				handler.postDelayed(timeRunnable, 1000);
			} else {
				sqlSel();
			}

		}
	};

	/**
	 * Routes to the home page only when the user table exists and the stored user has a non-null
	 * paramedic id. Otherwise it routes to login. The splash activity is finished on every path.
	 */
	private void sqlSel() {
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(this);
		Boolean is = sqliteCRUD.tabbleIsExist();
		if (sqliteCRUD.tabbleIsExist()) {
			UserClass user = null;
			user = sqliteCRUD.query();
			if (user.getParamedicId() != null) {
				Intent intent = new Intent(this, Ecare_HG_HomePage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this,
						Ecare_Hg_Login_serveActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(this,
					Ecare_Hg_Login_serveActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Sets up the shared image loader with a disc cache in a folder named by IMAGE_CACHE_PATH
	 * under the app's own cache directory. The memory cache is an LRU of 12 * 1024 * 1024 =
	 * 12,582,912 bytes. Tasks are processed LIFO, so the newest request is loaded first.
	 */
	private void initImageLoader() {

		File cacheDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), IMAGE_CACHE_PATH);// 获取到缓存的目录地址
		// 创建配置ImageLoader
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.defaultDisplayImageOptions(defaultOptions)
				.memoryCache(new LruMemoryCache(12 * 1024 * 1024))
				// 缓冲大小
				.memoryCacheSize(12 * 1024 * 1024)
				// 磁盘缓存大小和文件数目
				.discCacheSize(32 * 1024 * 1024).discCacheFileCount(100)
				.discCache(new UnlimitedDiscCache(cacheDir)) // 自定义缓存路径
				.threadPriority(3).tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key, not only back, cancels the countdown and routes on at once. Returning false
		// leaves the event unconsumed.
		handler.removeCallbacks(timeRunnable);
		sqlSel();
		return false;
	}
}
