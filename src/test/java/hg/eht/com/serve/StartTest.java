/*
 * Runs the launch, guide, ad, register, login, password-reset and crash screens under Robolectric
 * against the local server that the base class seeds from start.json, and checks which screen each
 * step leads to. Timed hand-overs are driven by advancing the paused main-looper clock with later.
 * Steps that wait on a worker thread's server reply are polled with waitUntil. State carries
 * between steps through the "status" preferences, the local user store (written by storeUser or by
 * a successful login or register) and the server's tables, which the tests read back through
 * server.table.
 */
package hg.eht.com.serve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import factory.UserClass;
import factory.serveSqliteCRUD;

/** Issue 2: launch, first-run guide, ad detail, register, login, forgot password, crash screen. */
public class StartTest extends TestBase {
	/**
	 * Flags every routing intent is expected to carry. assertRoutedTo masks the intent's flags
	 * with these, so extra flags still pass but a missing NEW_TASK or CLEAR_TASK fails.
	 */
	private static final int FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

	/**
	 * The seed data the base class loads into the server before each test; the phone numbers, ids,
	 * passwords and invitation codes asserted below come from its rows.
	 */
	@Override
	protected String dataFile() {
		return "src/test/resources/start.json";
	}

	/**
	 * Application context used for preferences, the user store, string resources and the
	 * connectivity service.
	 */
	private Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launcher splash, 2 s later the ad splash (with the first-run status already saved). */
	private Ecare_HG_SplashAdActivity launchToAd() {
		// Saving status 0 before the splash starts makes the ad screen count down instead of
		// opening the guide, which a fresh install gets (see
		// firstLaunchShowsGuideOnceAndGuideLeadsToLogin); commit is synchronous, so the value is
		// in place first.
		app().getSharedPreferences("status", 0).edit().putInt("status", 0).commit();
		Ecaer_HG_SplashActivity splash = start(Ecaer_HG_SplashActivity.class);
		// The launcher splash hands over after 2000 ms of looper time; advancing the clock runs
		// that delayed post, after which the splash is finishing and has queued the ad screen's
		// intent.
		later(2000);
		assertTrue(splash.isFinishing());
		return follow(nextStarted(splash));
	}

	/**
	 * Polls because the next screen is started only once a worker's reply has been posted to the
	 * main looper. nextStarted removes the intent from the queue, so the one-element array keeps
	 * the intent the lambda consumed rather than calling it again.
	 */
	private Intent waitStarted(Activity from) {
		Intent[] next = new Intent[1];
		waitUntil("a started screen", () -> (next[0] = nextStarted(from)) != null);
		return next[0];
	}

	/**
	 * Checks both the target class and that the task was cleared, so Back cannot return to the
	 * screen left behind.
	 */
	private void assertRoutedTo(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(FLAGS, intent.getFlags() & FLAGS);
	}

	/**
	 * setText runs any TextWatcher the screen attached, which is what drives the button-enable
	 * rules checked in the login and register tests.
	 */
	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Reads the resource id the indicator's drawable was created from, so the guide test can tell
	 * the point and point_white dots apart.
	 */
	private int dot(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Each 1000 ms of looper time lowers the number on the skip button by one, from 4 after the
	 * first second to 1 after the fourth. Nothing is started until the fifth second ends the
	 * countdown, and with no stored user that goes to login.
	 */
	@Test
	public void launchCountsDownThenOpensLoginWithoutUser() {
		Ecare_HG_SplashAdActivity ad = launchToAd();
		for (int n = 4; n >= 1; n--) {
			later(1000);
			assertEquals("跳过 " + n, text(ad, R.id.next_button));
		}
		assertNull(nextStarted(ad));
		later(1000);
		assertRoutedTo(Ecare_Hg_Login_serveActivity.class, nextStarted(ad));
		assertTrue(ad.isFinishing());
	}

	/**
	 * With a stored user, both exits lead home: the skip button and a key press (MENU here).
	 */
	@Test
	public void launchWithStoredUserOpensHomeBySkipOrAnyKey() {
		storeUser("1001", "13800000001", "1");
		Ecare_HG_SplashAdActivity ad = launchToAd();
		ad.findViewById(R.id.next_button).performClick();
		assertRoutedTo(Ecare_HG_HomePage.class, nextStarted(ad));
		// Running the clock 5 s past the skip shows that the pending countdown was cancelled;
		// otherwise it would start a second screen.
		later(5000);
		assertNull("the countdown was cancelled", nextStarted(ad));

		// A fresh launch is needed because the first ad screen has already routed away.
		ad = launchToAd();
		ad.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertRoutedTo(Ecare_HG_HomePage.class, nextStarted(ad));
	}

	/**
	 * No status is saved here, so the ad splash opens the guide. The last step shows that a second
	 * launch no longer does.
	 */
	@Test
	public void firstLaunchShowsGuideOnceAndGuideLeadsToLogin() {
		Ecaer_HG_SplashActivity splash = start(Ecaer_HG_SplashActivity.class);
		later(2000);
		Ecare_HG_SplashAdActivity ad = follow(nextStarted(splash));
		Intent guideIntent = nextStarted(ad);
		assertEquals(Ecaer_HG_GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
		// Once the guide is chosen, AppConfig holds status 0, the same value launchToAd writes
		// ahead of time to skip the guide.
		assertEquals(0, AppConfig.sharedInstance().status);

		Ecaer_HG_GuideActivity guide = follow(guideIntent);
		// On page 0 the first dot uses point. Moving to page 2 turns it white and gives point to
		// the third dot, so point marks the current page.
		assertEquals(R.drawable.point, dot(guide, R.id.iv_icon_1));
		((ViewPager) guide.findViewById(R.id.guide_viewpager)).setCurrentItem(2);
		assertEquals(R.drawable.point_white, dot(guide, R.id.iv_icon_1));
		assertEquals(R.drawable.point, dot(guide, R.id.iv_icon_3));
		((ViewPager) guide.findViewById(R.id.guide_viewpager)).setCurrentItem(3);
		guide.findViewById(R.id.btn_start).performClick();
		assertEquals(Ecare_Hg_Login_serveActivity.class.getName(), nextStarted(guide).getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// Following the same intent builds a second guide to check the skip path, which also leads
		// to login.
		guide = follow(guideIntent);
		guide.findViewById(R.id.btn_skip).performClick();
		assertEquals(Ecare_Hg_Login_serveActivity.class.getName(), nextStarted(guide).getComponent().getClassName());

		// Started directly, the ad screen now queues nothing at once: the guide is not shown
		// again, and its countdown has not run.
		assertNull("second launch: no guide", nextStarted(start(Ecare_HG_SplashAdActivity.class)));
	}

	/**
	 * The detail link opens the ad web page with the routing flags and stops the countdown.
	 * Leaving the page goes where the countdown would have gone: login without a user, home with
	 * one.
	 */
	@Test
	public void adDetailShowsPageAndLeavesWhereSplashWouldGo() {
		Ecare_HG_SplashAdActivity ad = launchToAd();
		ad.findViewById(R.id.next_detail).performClick();
		Intent detail = nextStarted(ad);
		assertRoutedTo(E_care_HG_AdWebActivity.class, detail);
		E_care_HG_AdWebActivity web = follow(detail);
		assertEquals("E护通", text(web, R.id.title_text));
		// The WebView loads exactly the url extra the ad screen put in the intent.
		assertEquals(detail.getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.yinlian_web)).getLastLoadedUrl());
		later(5000);
		assertNull("no countdown behind the ad page", nextStarted(ad));
		web.findViewById(R.id.back_button).performClick();
		assertRoutedTo(Ecare_Hg_Login_serveActivity.class, nextStarted(web));
		assertTrue(web.isFinishing());

		// After a user is stored, a second web page built from the same intent goes home through
		// the system Back key as well.
		storeUser("1001", "13800000001", "1");
		web = follow(detail);
		web.onBackPressed();
		assertRoutedTo(Ecare_HG_HomePage.class, nextStarted(web));
	}

	private Ecaer_HG_RegisterServeActivity openRegister() {
		Ecare_Hg_Login_serveActivity login = start(Ecare_Hg_Login_serveActivity.class);
		login.findViewById(R.id.zhuce_button).performClick();
		return follow(nextStarted(login));
	}

	/** Asks a code for the phone; returns the code the server printed. */
	private String askCode(Activity a, int phoneId, String phone) {
		type(a, phoneId, phone);
		a.findViewById(R.id.newcode_button).performClick();
		// The code button is disabled as soon as it is clicked, before the server has answered.
		assertFalse(a.findViewById(R.id.newcode_button).isEnabled());
		// The countdown label appears only after the reply is handled; by then show_title names
		// the phone the code went to.
		waitUntil("countdown", () -> text(a, R.id.newcode_button).startsWith("已发送("));
		assertTrue(text(a, R.id.show_title).contains(phone));
		// The code is read from the server's record of sent codes, as a user would read it from
		// the SMS.
		return server.smsCode(phone);
	}

	/**
	 * Registering adds a row at index 1 of paramedics, after the single seed row. The local store
	 * then holds the server-issued paramedicId and invitationCode.
	 */
	@Test
	public void registerWithPrintedCodeStoresUserAndOpensHome() throws Exception {
		Ecaer_HG_RegisterServeActivity reg = openRegister();
		String code = askCode(reg, R.id.phone_text, "13900000009");
		// Still 60 seconds, because no looper time has passed since the reply.
		assertEquals("已发送(60S)", text(reg, R.id.newcode_button));
		type(reg, R.id.password_text, "abc123");
		type(reg, R.id.code_text, code);
		assertTrue(reg.findViewById(R.id.register_button).isEnabled());
		reg.findViewById(R.id.register_button).performClick();
		assertRoutedTo(Ecare_HG_HomePage.class, waitStarted(reg));
		assertEquals("注册成功,自动登录", lastToast());
		JSONObject row = server.table("paramedics").getJSONObject(1);
		assertEquals("13900000009", row.getString("userAccount"));
		UserClass user = new serveSqliteCRUD(app()).query();
		assertEquals(row.getString("paramedicId"), user.getParamedicId());
		assertEquals(row.getString("invitationCode"), user.getInvitationCode());
	}

	/**
	 * Three refusals. A malformed phone is caught by the screen itself, so its toast is there at
	 * once. A registered phone gets the server's message and the button back. A wrong code gets
	 * the server's message and closes the progress dialog.
	 */
	@Test
	public void registerRefusals() {
		Ecaer_HG_RegisterServeActivity reg = openRegister();
		type(reg, R.id.phone_text, "12345");
		reg.findViewById(R.id.newcode_button).performClick();
		assertEquals("手机号码格式不正确", lastToast());
		// a phone already registered: the server's message, and the button is back
		type(reg, R.id.phone_text, "13800000001");
		reg.findViewById(R.id.newcode_button).performClick();
		waitUntil("refusal", () -> "该手机号码已注册".equals(lastToast()));
		assertTrue(reg.findViewById(R.id.newcode_button).isEnabled());
		// a wrong code: the server's message, the popup goes
		askCode(reg, R.id.phone_text, "13900000008");
		type(reg, R.id.password_text, "abc123");
		type(reg, R.id.code_text, "000000");
		reg.findViewById(R.id.register_button).performClick();
		waitUntil("refusal", () -> "验证码不正确".equals(lastToast()));
		assertFalse(reg.Dialog.isShowing());
		// No refusal added a paramedic; only the seed row remains.
		assertEquals(1, server.table("paramedics").length());
	}

	/**
	 * Replaces the server with one that answers every path with errorCode 0 and an empty result
	 * object. The register reply then leaves the app showing the generic HTTP error toast after
	 * closing its dialog.
	 */
	@Test
	public void registerWorkerFailureClosesThePopup() throws Exception {
		Ecaer_HG_RegisterServeActivity reg = openRegister();
		String code = askCode(reg, R.id.phone_text, "13900000009");
		// Stopping the seeded server frees port 18765, where the app sends its requests, for the
		// replacement created next.
		server.stop();
		HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
		odd.createContext("/", x -> {
			byte[] body = "{\"errorCode\":0,\"errorMessage\":\"\",\"result\":{}}".getBytes("UTF-8");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		odd.start();
		try {
			type(reg, R.id.password_text, "abc123");
			type(reg, R.id.code_text, code);
			reg.findViewById(R.id.register_button).performClick();
			// The dialog is shown as soon as the request starts, before any reply.
			assertTrue(reg.Dialog.isShowing());
			waitUntil("popup closed", () -> !reg.Dialog.isShowing());
			assertEquals(app().getString(R.string.ehutong_http_error), lastToast());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			odd.stop(0);
		}
	}

	@Test
	public void agreementLinkOpensWebPage() {
		Ecaer_HG_RegisterServeActivity reg = openRegister();
		reg.findViewById(R.id.register_url).performClick();
		Intent intent = nextStarted(reg);
		// isLoad true tells the web screen to load the url extra, which the WebView then does.
		assertTrue(intent.getBooleanExtra("isLoad", false));
		E_care_HG_WebActivity web = follow(intent);
		assertEquals("在线服务协议", text(web, R.id.title_text));
		assertEquals(intent.getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.yinlian_web)).getLastLoadedUrl());
	}

	private void login(Ecare_Hg_Login_serveActivity login, String phone, String password) {
		type(login, R.id.phoneText, phone);
		type(login, R.id.password_text, password);
		login.findViewById(R.id.login_button).performClick();
	}

	/**
	 * The stored fields come from the seed row for 13800000001 with password 123456.
	 */
	@Test
	public void loginStoresUserAndOpensHome() {
		Ecare_Hg_Login_serveActivity login = start(Ecare_Hg_Login_serveActivity.class);
		login(login, "13800000001", "123456");
		assertRoutedTo(Ecare_HG_HomePage.class, waitStarted(login));
		UserClass user = new serveSqliteCRUD(app()).query();
		assertEquals("1001", user.getParamedicId());
		assertEquals("1", user.getGrabsingleStatus());
		assertEquals("EHT1001", user.getInvitationCode());
		assertEquals("张丽", user.getRealName());
	}

	/**
	 * In these cases the button is enabled only with an 11-digit phone and a 6-character password;
	 * a 5-character password or a 10-digit phone leaves it disabled.
	 */
	@Test
	public void loginButtonRuleWrongPasswordAndNoNetwork() {
		Ecare_Hg_Login_serveActivity login = start(Ecare_Hg_Login_serveActivity.class);
		TextView button = (TextView) login.findViewById(R.id.login_button);
		assertFalse(button.isEnabled());
		type(login, R.id.phoneText, "13800000001");
		type(login, R.id.password_text, "12345");
		assertFalse(button.isEnabled());
		type(login, R.id.password_text, "123457");
		assertTrue(button.isEnabled());
		type(login, R.id.phoneText, "1380000000");
		assertFalse(button.isEnabled());

		login(login, "13800000001", "654321");
		waitUntil("refusal", () -> "密码错误".equals(lastToast()));
		assertNull(nextStarted(login));

		// With no active network the screen refuses before any request, so the toast can be
		// checked without waiting.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login(login, "13800000001", "123456");
		assertEquals("手机当前状态没有网络,请设置您的网络", lastToast());
		assertNull(nextStarted(login));
	}

	@Test
	public void forgotPasswordRoundTrip() {
		Ecare_Hg_Login_serveActivity login = start(Ecare_Hg_Login_serveActivity.class);
		login.findViewById(R.id.changepassword).performClick();
		Ecare_HG_Edit_Password edit = follow(nextStarted(login));
		type(edit, R.id.phoneText, "13900000007");
		edit.findViewById(R.id.newcode_button).performClick();
		// An unregistered phone is refused in show_title rather than by toast.
		waitUntil("not registered", () -> text(edit, R.id.show_title).equals("你的手机号码13900000007还未注册"));

		String code = askCode(edit, R.id.phoneText, "13800000001");
		type(edit, R.id.code_text, code);
		edit.findViewById(R.id.next_button).performClick();
		Intent next = waitStarted(edit);
		// The reset screen hands the verified phone to the set-password screen as the phoneText
		// extra.
		assertEquals("13800000001", next.getStringExtra("phoneText"));
		Ecare_HG_Edit_Password_Set set = follow(next);
		type(set, R.id.password_text, "654321");
		type(set, R.id.new_password_text, "654321");
		set.findViewById(R.id.next_button).performClick();
		waitUntil("changed", () -> "修改密码成功".equals(lastToast()));
		// Success finishes both reset screens and leaves the login screen underneath, where the
		// new password is then tried.
		assertTrue(set.isFinishing() && edit.isFinishing() && !login.isFinishing());

		login(login, "13800000001", "123456");
		waitUntil("old refused", () -> "密码错误".equals(lastToast()));
		login(login, "13800000001", "654321");
		assertRoutedTo(Ecare_HG_HomePage.class, waitStarted(login));
	}

	/**
	 * With the server stopped the request fails. The button shows the sending label at once, then
	 * comes back enabled with the resend label and the generic HTTP error toast.
	 */
	@Test
	public void codeButtonComesBackWhenServerDoesNotAnswer() {
		Ecare_HG_Edit_Password edit = start(Ecare_HG_Edit_Password.class);
		server.stop();
		type(edit, R.id.phoneText, "13800000001");
		edit.findViewById(R.id.newcode_button).performClick();
		assertEquals("发送中...", text(edit, R.id.newcode_button));
		waitUntil("button back", () -> edit.findViewById(R.id.newcode_button).isEnabled());
		assertEquals("重新发送", text(edit, R.id.newcode_button));
		assertEquals(app().getString(R.string.ehutong_http_error), lastToast());
	}

	@Test
	public void crashOpensCrashScreenWhichRestartsFromSplash() {
		// idle rethrows the task's exception. The catch passes it to the default uncaught handler,
		// as the platform does when the main thread dies, and the app's handler is expected to
		// start the crash screen.
		new Handler(Looper.getMainLooper()).post(() -> {
			throw new IllegalStateException("boom");
		});
		try {
			idle();
		} catch (IllegalStateException e) {
			// the main thread dies of it: the system hands it to the default handler
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);
		}
		// Read from the application's shadow, since no activity is involved in the crash.
		Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertRoutedTo(Ecaer_HG_ProgramCrash.class, crash);

		Ecaer_HG_ProgramCrash screen = follow(crash);
		// Both the cancel button and the Back key restart from the launcher splash with the task
		// cleared.
		screen.findViewById(R.id.btn_cancel).performClick();
		assertRoutedTo(Ecaer_HG_SplashActivity.class, nextStarted(screen));
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertRoutedTo(Ecaer_HG_SplashActivity.class, nextStarted(screen));
	}
}
