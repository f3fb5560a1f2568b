/*
 * Robolectric tests drive the profile, password change, settings, feedback, district, skills and
 * amend screens by clicking their views and handing back activity results, then check both the
 * screens and the rows that the in-memory server holds. Most tests first store user 1001 through
 * storeUser and then open a screen. Server-side effects are read back through row and paramedic,
 * which scan server.table on every call. Asynchronous work is awaited with waitUntil conditions. A
 * child screen's result is delivered by hand in a fixed order: click, take the next started
 * intent, follow it, act in it, then pass its result to the parent with receiveResult.
 */
package hg.eht.com.serve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.File;
import java.time.LocalDate;
import java.time.Period;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import ui.WrapLayout;

/** Profile, change of password, settings and the area's screens that nothing starts (issue 5: 1-3, 9). */
public class ProfileTest extends TestBase {

	@Override
	protected String dataFile() {
		// The expected values below come from this fixture: user 1001 with password 123456, work
		// years 3, and a hospital list of three entries.
		return "src/test/resources/wallet.json";
	}

	/**
	 * Linear scan that returns the first object whose string value under key equals value, or null
	 * when no row matches. optString gives "" for a missing key, so asking for "" also matches
	 * rows that lack the key. Every element must be a JSON object, because optJSONObject returns
	 * null for anything else and the optString call would then throw a NullPointerException.
	 */
	static JSONObject row(JSONArray rows, String key, String value) {
		for (int i = 0; i < rows.length(); i++) {
			if (value.equals(rows.optJSONObject(i).optString(key))) return rows.optJSONObject(i);
		}
		return null;
	}

	/**
	 * The table is read afresh on each call, so a waitUntil condition that polls this method sees
	 * writes the server made after the screen acted.
	 */
	JSONObject paramedic(String id) {
		return row(server.table("paramedics"), "paramedicId", id);
	}

	/**
	 * Waits until the hospital name has loaded from the server, so callers can assert
	 * server-derived fields at once without their own wait.
	 */
	Ecaer_HG_ManagersActivity openProfile() {
		storeUser("1001", "13800000001", "1");
		// TitleFragment's head photo: startActivityForResult(new Intent(.., Ecaer_HG_ManagersActivity.class), 0)
		Ecaer_HG_ManagersActivity profile = focus(start(Ecaer_HG_ManagersActivity.class));
		waitUntil("profile", () -> text(profile, R.id.blank_text).equals("上海市第一人民医院"));
		return profile;
	}

	@Test
	public void profileShowsTheAccountAndSavesWorkYearsAndHospital() {
		Ecaer_HG_ManagersActivity profile = openProfile();
		assertEquals("13800000001", text(profile, R.id.phone_text));
		assertEquals("女", text(profile, R.id.sex_text));
		// The expected age is worked out from the fixture's birthday up to today, so it stays
		// right whatever day the test runs; the "岁" suffix is appended as the screen shows it.
		assertEquals(Period.between(LocalDate.of(1990, 5, 1), LocalDate.now()).getYears() + "岁", text(profile, R.id.age_text));
		assertEquals("3", text(profile, R.id.jobyear_text));

		profile.findViewById(R.id.btn_jobyear).performClick();
		ListView years = (ListView) latestPopup().getContentView().findViewById(R.id.list);
		// Picks list position 9, and the test expects "10" to be saved, so the popup's list must
		// start at one year (index 9 → 10 years).
		years.performItemClick(null, 9, 9);
		// The server row is polled first and the text second, so a save the server refused would
		// fail at the first wait rather than surface as a stale label.
		waitUntil("work years saved", () -> "10".equals(paramedic("1001").optString("workYear")));
		waitUntil("work years shown", () -> text(profile, R.id.jobyear_text).equals("10"));

		profile.findViewById(R.id.btn_blank).performClick();
		Intent choose = nextStarted(profile);
		E_caer_Hg_LocChooseActivity hospitals = focus(follow(choose));
		// The adapter can be null until the hospital list arrives, so the wait checks for it
		// before reading the count of 3.
		waitUntil("hospitals", () -> hospitals.getListView().getAdapter() != null && hospitals.getListAdapter().getCount() == 3);
		assertEquals("上海市第六人民医院", text(hospitals.getListAdapter().getView(1, null, hospitals.getListView()), R.id.hospital_name));
		assertEquals("三级甲等", text(hospitals.getListAdapter().getView(1, null, hospitals.getListView()), R.id.hospital_grade));
		hospitals.getListView().performItemClick(null, 1, 1);
		assertTrue(hospitals.isFinishing());
		Intent picked = shadowOf(hospitals).getResultIntent();
		// Row 1 must come back with id "2", which is also what is later saved as hospitalId.
		assertEquals("2", picked.getStringExtra("id"));
		// Robolectric does not route a finished child's result to its parent, so the child's
		// result intent is fed back together with the original request intent.
		shadowOf(profile).receiveResult(choose, Activity.RESULT_OK, picked);
		waitUntil("hospital saved", () -> "上海市第六人民医院".equals(paramedic("1001").optString("hospitalName")));
		assertEquals("2", paramedic("1001").optString("hospitalId"));
		assertEquals("上海市第六人民医院", text(profile, R.id.blank_text));
		// Re-checks the work years after the hospital round trip, so the reload that follows the
		// hospital save must keep the earlier change.
		assertEquals("10", text(profile, R.id.jobyear_text));

		profile.findViewById(R.id.back_button).performClick();
		// Leaving with RESULT_OK is what the screen that started the profile receives.
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		assertTrue(profile.isFinishing());
	}

	@Test
	public void headPhotoFromTheGalleryIsCroppedUploadedAndSaved() {
		Ecaer_HG_ManagersActivity profile = openProfile();
		profile.findViewById(R.id.btn_service_user).performClick();
		latestPopup().getContentView().findViewById(R.id.pickPhotoBtn).performClick();
		Intent pick = nextStarted(profile);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A gallery result carries only a content URI. The screen must react by starting a crop
		// intent, which is taken next.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = nextStarted(profile);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result delivers its bitmap in the "data" extra. A 300x300 ARGB bitmap is enough
		// for the upload path.
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));

		// Both checks are needed: the fixture's headImage already names a file, so the URL must
		// point into upload_images and must also no longer end with the fixture's own file name.
		waitUntil("head saved", () -> paramedic("1001").optString("headImage").contains("upload_images/")
				&& !paramedic("1001").optString("headImage").endsWith("head_1001.jpg"));
		JSONObject image = row(server.table("images"), "url", paramedic("1001").optString("headImage"));
		// The image row is found by the URL now stored on the paramedic, and it must carry
		// pictureType "8".
		assertEquals("8", image.optString("pictureType"));
		// The local user record must hold the same URL as the server row.
		assertEquals(paramedic("1001").optString("headImage"), new serveSqliteCRUD(profile).query().getHeadImage());
		// The cropped image must also be cached on external storage under the user's id.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "EServe_head/1001_head.jpg").exists());
	}

	@Test
	public void passwordIsChangedFromTheProfile() {
		Ecaer_HG_ManagersActivity profile = openProfile();
		profile.findViewById(R.id.btn_changepassword).performClick();
		Ecaer_HG_PassW1Activity change = follow(nextStarted(profile));

		typePasswords(change, "000000", "654321", "654321");
		// A wrong old password is rejected by the server rather than on the device, so the toast
		// has to be awaited.
		waitUntil("server refusal", () -> "原密码不正确".equals(lastToast()));
		assertNull(nextStarted(change));
		// After the refusal, no screen was started and the server still holds the fixture
		// password.
		assertEquals("123456", paramedic("1001").optString("password"));

		typePasswords(change, "123456", "654321", "654321");
		// The success screen is started only after the server answers, so the test waits for a
		// pending start before following it.
		waitUntil("changed", () -> shadowOf(change).peekNextStartedActivity() != null);
		Ecaer_HG_PassWActivity done = follow(nextStarted(change));
		assertEquals("修改密码成功", text(done, R.id.qc_show_text));
		done.findViewById(R.id.ok_button).performClick();
		// OK on the success screen leads back to the profile class.
		assertEquals(Ecaer_HG_ManagersActivity.class.getName(), nextStarted(done).getComponent().getClassName());
		assertEquals("654321", paramedic("1001").optString("password"));
	}

	/**
	 * All three fields are set before the click, because the checks run only when next is clicked
	 * and setting the text alone triggers nothing.
	 */
	static void typePasswords(Ecaer_HG_PassW1Activity change, String old, String neu, String again) {
		((EditText) change.findViewById(R.id.password_text)).setText(old);
		((EditText) change.findViewById(R.id.new_password_text)).setText(neu);
		((EditText) change.findViewById(R.id.new_password_1_text)).setText(again);
		change.findViewById(R.id.next_button).performClick();
	}

	@Test
	public void settingsShowVersionCheckUpdateSendFeedbackOpenAboutAndLogOut() throws Exception {
		storeUser("1001", "13800000001", "1");
		Ecare_HG_Personalinformation_Set_Menu settings = start(Ecare_HG_Personalinformation_Set_Menu.class);
		// The version label shows the fixture's "1.0".
		assertEquals("1.0", text(settings, R.id.version_text));

		settings.findViewById(R.id.btn_update).performClick();
		idle();
		// The toast is read only after idle() has let the queued update check run.
		assertEquals("恭喜您，现在使用的是最新版本", lastToast());

		settings.findViewById(R.id.btn_about).performClick();
		Intent about = nextStarted(settings);
		assertEquals(E_care_HG_WebActivity.class.getName(), about.getComponent().getClassName());
		assertEquals("关于我们", about.getStringExtra("title"));

		settings.findViewById(R.id.btn_feedback).performClick();
		Ecaer_HG_OpinionFBActivity feedback = follow(nextStarted(settings));
		((EditText) feedback.findViewById(R.id.opinion_text)).setText("希望增加夜间服务");
		feedback.findViewById(R.id.submit_bnt).performClick();
		// Submitting sends the feedback and closes the screen, so the toast and the server row are
		// checked once it is finishing.
		waitUntil("feedback sent", feedback::isFinishing);
		assertEquals("提交成功，感谢您的反馈", lastToast());
		// Index 0 assumes this is the only feedback row in a fresh fixture.
		JSONObject sent = server.table("feedbacks").getJSONObject(0);
		assertEquals("1001", sent.optString("paramedicId"));
		assertEquals("希望增加夜间服务", sent.optString("content"));

		// The cached head file is created beforehand so that its deletion on logout can be
		// observed. createNewFile returning true also proves it was not left over.
		File head = new File(Environment.getExternalStorageDirectory(), "EServe_head/1001_head.jpg");
		head.getParentFile().mkdirs();
		assertTrue(head.createNewFile());
		settings.findViewById(R.id.btn_out).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.idialog_positive).performClick();
		assertFalse(head.exists());
		// Logout must drop the local user table as well as the cached photo.
		assertFalse(new serveSqliteCRUD(settings).tabbleIsExist());
		Intent login = nextStarted(settings);
		assertEquals(Ecare_Hg_Login_serveActivity.class.getName(), login.getComponent().getClassName());
		// The flags must be exactly NEW_TASK | CLEAR_TASK, so the login screen starts a fresh task
		// and nothing from the old task can be reached by going back.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
	}

	@Test
	public void refusalsOfThePasswordFormFeedbackLogoutAndLeavingTheHospitalList() {
		Ecaer_HG_ManagersActivity profile = openProfile();
		profile.findViewById(R.id.btn_blank).performClick();
		E_caer_Hg_LocChooseActivity hospitals = follow(nextStarted(profile));
		hospitals.findViewById(R.id.back_button).performClick();
		assertTrue(hospitals.isFinishing());
		// Leaving the hospital list with its back button sets no result intent, so the profile
		// keeps its hospital.
		assertNull(shadowOf(hospitals).getResultIntent());

		Ecaer_HG_PassW1Activity change = start(Ecaer_HG_PassW1Activity.class);
		typePasswords(change, "", "654321", "654321");
		// This refusal is checked on the device, so the toast is read at once without a wait.
		assertEquals("新旧密码都不能为空", lastToast());
		typePasswords(change, "123456", "654321", "654322");
		// Matching old password but differing confirmation: the mismatch toast replaces the
		// empty-field one.
		assertEquals("两次输入密码不一致", lastToast());

		Ecaer_HG_OpinionFBActivity feedback = start(Ecaer_HG_OpinionFBActivity.class);
		((EditText) feedback.findViewById(R.id.opinion_text)).setText("   ");
		feedback.findViewById(R.id.submit_bnt).performClick();
		assertEquals("请输入您的意见或建议", lastToast());
		// The feedbacks table stays empty, proving the refusal happened before any request.
		assertEquals(0, server.table("feedbacks").length());

		Ecare_HG_Personalinformation_Set_Menu settings = start(Ecare_HG_Personalinformation_Set_Menu.class);
		settings.findViewById(R.id.btn_out).performClick();
		// The negative button only dismisses the dialog: the user row stays, no screen starts and
		// settings stays open.
		ShadowDialog.getLatestDialog().findViewById(R.id.idialog_negative).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1001", new serveSqliteCRUD(settings).query().getParamedicId());
		assertNull(nextStarted(settings));
		assertFalse(settings.isFinishing());
	}

	@Test
	public void districtSkillsAndAmendScreensWorkWhenStarted() {
		storeUser("1001", "13800000001", "1");
		E_caer_Hg_DistrictActivity district = focus(start(E_caer_Hg_DistrictActivity.class));
		waitUntil("areas", () -> district.getListAdapter() != null);
		// Four rows are expected, with "不限" in the first position ahead of the real districts.
		assertEquals(4, district.getListAdapter().getCount());
		assertEquals("不限", text(district.getListAdapter().getView(0, null, district.getListView()), R.id.quyu_text));
		district.getListView().performItemClick(null, 2, 2);
		// Choosing position 2 finishes with result code 4 and puts both the area name and its code
		// in the result.
		assertEquals(4, shadowOf(district).getResultCode());
		assertEquals("徐汇区", shadowOf(district).getResultIntent().getStringExtra("areaName"));
		assertEquals("310104", shadowOf(district).getResultIntent().getStringExtra("areaCode"));

		E_caer_Hg_Adept_AtActivity skills = start(E_caer_Hg_Adept_AtActivity.class);
		WrapLayout boxes = (WrapLayout) skills.findViewById(R.id.lin);
		// One checkbox per skill is added to the WrapLayout once the skills load. The first comes
		// pre-checked and the second unchecked.
		waitUntil("skills", () -> boxes.getChildCount() == 3);
		assertEquals("压疮护理", ((CheckBox) boxes.getChildAt(0)).getText().toString());
		assertTrue(((CheckBox) boxes.getChildAt(0)).isChecked());
		assertFalse(((CheckBox) boxes.getChildAt(1)).isChecked());
		boxes.getChildAt(2).performClick();
		skills.findViewById(R.id.add_tv).performClick();
		assertEquals(4, shadowOf(skills).getResultCode());
		// After checking the third box, the result joins the checked labels with commas in layout
		// order: first, then third.
		assertEquals("压疮护理,鼻饲", shadowOf(skills).getResultIntent().getStringExtra("adept"));

		Hcaer_HG_AmendActivity amend = start(Hcaer_HG_AmendActivity.class);
		amend.findViewById(R.id.back).performClick();
		assertTrue(amend.isFinishing());
	}

	@Test
	public void storedUserIsUpdatedInPlace() {
		UserClass user = storeUser("1001", "13800000001", "1");
		user.setHeadImage("http://127.0.0.1:18765/upload_images/head_new.jpg");
		user.setNickName("小张");
		serveSqliteCRUD db = new serveSqliteCRUD(RuntimeEnvironment.getApplication());
		// update must change the existing row, with no second row added; query then returns the
		// new head image and nickname and keeps the same paramedicId.
		assertTrue(db.update(user));
		UserClass stored = db.query();
		assertEquals("http://127.0.0.1:18765/upload_images/head_new.jpg", stored.getHeadImage());
		assertEquals("小张", stored.getNickName());
		assertEquals("1001", stored.getParamedicId());
	}

	@Test
	public void skillUploadResultLeadsToTheCertificationScreen() {
		Ecaer_HG_PassWActivity done = start(Ecaer_HG_PassWActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), Ecaer_HG_PassWActivity.class).putExtra("type", 0));
		assertEquals("上传单项技能证快照成功,等待审核", text(done, R.id.qc_show_text));
		done.findViewById(R.id.ok_button).performClick();
		// OK on this variant leads to the certification screen rather than back to the profile.
		assertEquals(Ecaer_HG_Selected_QC.class.getName(), nextStarted(done).getComponent().getClassName());
	}

	@Test
	public void profileLoadsWhenTheStoredHeadPhotoDoesNotDecode() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: an empty file gives no bitmap
		File head = new File(Environment.getExternalStorageDirectory(), "EServe_head/1001_head.jpg");
		head.getParentFile().mkdirs();
		// An empty cached head file exists before the profile opens. The screen must still load
		// its server fields even though decoding yields no bitmap.
		head.createNewFile();
		Ecaer_HG_ManagersActivity profile = openProfile();
		assertEquals("3", text(profile, R.id.jobyear_text));
	}
}
