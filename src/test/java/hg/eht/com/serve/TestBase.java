package hg.eht.com.serve;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import factory.UserClass;
import factory.serveSqliteCRUD;
import server.EhutongServer;

/** Starts the server replacement for each test from the test's own data file, and drives screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
	protected EhutongServer server;

	/** The test's data file, e.g. "src/test/resources/start.json". */
	protected abstract String dataFile();

	@Before
	public void startServer() throws Exception {
		server = EhutongServer.start(18765, dataFile());
	}

	@After
	public void stopServer() throws InterruptedException {
		// a worker still running would reach the next test's server
		for (long end = System.currentTimeMillis() + 10000; workers() > 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		if (server != null) server.stop();
	}

	/** The app's worker threads that are still running (a countdown's sleep aside), or just started. */
	protected static long workers() {
		return Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey() != Thread.currentThread()
				&& t.getKey().getState() != Thread.State.TIMED_WAITING
				&& (t.getValue().length == 0 && t.getKey().getName().startsWith("Thread-")
						|| Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().matches("(hg\\.eht\\.com\\.serve|fragment|factory)\\..*"))))
				.count();
	}

	/** Waits until the screen's workers are done and what they posted is handled. */
	protected void settle() {
		waitUntil("the workers", () -> {
			boolean done = workers() == 0;
			idle();
			return done && workers() == 0;
		});
	}

	/** Runs what is due on the main looper. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper's clock run on, for postDelayed work. */
	protected void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Polls until the condition holds, idling the main looper so workers' messages are handled. */
	protected void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The window gains focus, which is when most screens load. */
	protected static <T extends Activity> T focus(T screen) {
		screen.onWindowFocusChanged(true);
		return screen;
	}

	/** Runs the screen's action with the device offline, then brings the network back. */
	protected <T> T offline(Supplier<T> action) {
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = net.getActiveNetworkInfo();
		shadowOf(net).setActiveNetworkInfo(null);
		T result = action.get();
		shadowOf(net).setActiveNetworkInfo(online);
		return result;
	}

	/** Taps the button and starts the screen that it opens. */
	protected <T extends Activity> T open(Activity from, int button) {
		from.findViewById(button).performClick();
		return follow(nextStarted(from));
	}

	protected static String component(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** Pulls the list down from its top and lets go. */
	protected void pullToRefresh(ListView list) {
		list.setSelection(0);
		idle();
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 2000, 0));
	}

	protected <T extends Activity> T start(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the screen that the Intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Intent intent) {
		try {
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return start(screen, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected Intent nextStarted(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	protected String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	protected String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Stores a logged-in user the way the login screen does. */
	protected UserClass storeUser(String paramedicId, String phone, String authStatus) {
		UserClass user = new UserClass();
		user.setParamedicId(paramedicId);
		user.setUserAccount(phone);
		user.setGrabsingleStatus(authStatus);
		user.setInvitationCode("");
		user.setRealName("未认证");
		user.setHeadImage("");
		user.setLevelName("");
		user.setWorkYear("");
		new serveSqliteCRUD(RuntimeEnvironment.getApplication()).insert(user);
		return user;
	}
}
