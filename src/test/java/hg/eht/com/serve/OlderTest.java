/*
 * Drives the older certification forms, their record and wizard screens and the chat-room approval
 * dialog under Robolectric, against an EhutongServer whose tables are read back to check what each
 * action stored. Most tests follow one path: form() launches a screen with extras, take() fills a
 * photo slot through its popup with a faked camera or gallery result, submitted() clicks submit
 * and waits for a status-0 row in oldAuths plus a started intent, and backToHub() checks that
 * intent. The hub field carries the intent from submitted() to backToHub(), so backToHub() must
 * come after a submitted() call. record() and pictureType() turn stored rows into the values the
 * assertions compare.
 */
package hg.eht.com.serve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import factory.ApproveSqliteCRUD;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.EhutongServer;

import ui.PickerView.WheelView;

/** The older certification forms, records, wizards and the chat-room approval (issue 8: 1-5). */
public class OlderTest extends TestBase {

	/**
	 * The same path is handed to EhutongServer.start whenever a test restarts a stopped server, so
	 * the restarted server begins from the same data.
	 */
	@Override
	protected String dataFile() {
		return "src/test/resources/older.json";
	}

	@Before
	public void signedIn() {
		// Mounted storage is the default for every test; photoThatCannotBeSavedIsTold switches it
		// to unmounted after this has run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// User id 1001 is the paramedic id that record() is queried with throughout.
		storeUser("1001", "13800000001", "2");
	}

	/**
	 * Shared public Pictures path for a photo suffix, e.g. "z" gives
	 * .../Pictures/data_photo_z.jpg; tests check that this file is gone after a successful submit,
	 * is kept after a refusal, and is never written for the ID card sides "a" and "b".
	 */
	static File photo(String type) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "data_photo_" + type + ".jpg");
	}

	/** The paramedic's older record of that kind on the server. */
	JSONObject record(String paramedicId, String kind) {
		// Every row is scanned and the last match is kept, so a row appended by a resubmission
		// wins over an earlier one of the same kind; with no match the result is null, which
		// submitted() and formsRefuseMissingPhotosAndFields rely on.
		JSONArray rows = server.table("oldAuths");
		JSONObject last = null;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row.optString("paramedicId").equals(paramedicId) && row.optString("kind").equals(kind)) last = row;
		}
		return last;
	}

	/**
	 * Maps an uploaded image URL to the pictureType it was uploaded with, taking the first row
	 * whose url matches; an URL that was never uploaded gives null, so the caller's assertEquals
	 * fails.
	 */
	String pictureType(String url) {
		JSONArray images = server.table("images");
		for (int i = 0; i < images.length(); i++) {
			if (url.equals(images.optJSONObject(i).optString("url"))) return images.optJSONObject(i).optString("pictureType");
		}
		return null;
	}

	<T extends Activity> T form(Class<T> screen, Intent extras) {
		// Extras are merged into an explicit intent for the screen; passing an empty Intent
		// launches the form with no record id, which the tests use for first-time submissions.
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras));
	}

	static void write(File file) throws Exception {
		// Writes a real 64x48 solid green JPEG at quality 90, so the screen under test decodes an
		// actual image.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		// The parent folder may not exist yet, e.g. the path taken from the camera intent's
		// EXTRA_OUTPUT.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Taps the slot and hands back a photo: the camera's file, or a picture picked in the gallery. */
	void take(Activity screen, int slot, boolean gallery) throws Exception {
		// Tapping a slot opens a chooser popup; btn_selector_photo picks from the gallery and
		// btn_headphoto uses the camera.
		screen.findViewById(slot).performClick();
		latestPopup().getContentView().findViewById(gallery ? R.id.btn_selector_photo : R.id.btn_headphoto).performClick();
		// The intent the screen fired from the chooser, whose action is checked for each branch
		// below.
		Intent asked = nextStarted(screen);
		if (gallery) {
			assertEquals(Intent.ACTION_PICK, asked.getAction());
			// Gallery branch: a real file is written to the cache dir, and a cursor is registered
			// for a content URI that carries the slot id, so picks for different slots get
			// different URIs.
			final File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
			write(picked);
			Uri uri = Uri.parse("content://gallery.older/images/" + slot);
			// The fake cursor reports column 0 for any name and returns the file's path for any
			// column, so the screen resolves the picked URI to that file.
			shadowOf(screen.getContentResolver()).setCursor(uri, new BaseCursor() {
				public boolean moveToFirst() { return true; }
				public int getColumnIndex(String column) { return 0; }
				public String getString(int column) { return picked.getPath(); }
				public void close() { }
			});
			shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
		} else {
			// Camera branch: the image goes to the path the screen chose in EXTRA_OUTPUT, and the
			// result carries null data.
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
			write(new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
			shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
		}
		// Lets the screen process the result before the caller clicks anything else.
		idle();
	}

	/** Submits, waits for the save, and checks the way back to the certification hub. */
	void submitted(Activity screen, String kind) {
		// The wait needs both the stored row with status 0 and a started intent; optInt defaults
		// to -1, so a row without a status does not pass.
		screen.findViewById(R.id.submit_bnt).performClick();
		waitUntil(kind + " saved", () -> record("1001", kind) != null && record("1001", kind).optInt("status", -1) == 0
				&& nextStartedIsHub(screen));
	}

	/**
	 * Holds the first non-null started intent seen while polling, so one caught on an early poll
	 * still counts on later polls.
	 */
	private Intent hub;

	boolean nextStartedIsHub(Activity screen) {
		Intent next = nextStarted(screen);
		if (next != null) hub = next;
		return hub != null;
	}

	/**
	 * The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, so any extra flag fails; hub is
	 * cleared so the next submitted() must see a fresh intent.
	 */
	void backToHub() {
		assertEquals(Ecaer_HG_Selected_QC.class.getName(), hub.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, hub.getFlags());
		hub = null;
	}

	@Test
	public void idCardIsResubmitted() throws Exception {
		// authId "7" opens the form as a resubmission of an existing record.
		Ecare_HG_AutonymActivity screen = form(Ecare_HG_AutonymActivity.class, new Intent().putExtra("authId", "7"));
		((EditText) screen.findViewById(R.id.autonymfragmentname_text)).setText("李静");
		((EditText) screen.findViewById(R.id.dentity_card_text)).setText("310101199603040024");
		// Front by camera and back from the gallery, so one run covers both branches of take().
		take(screen, R.id.identity_card_z, false);
		take(screen, R.id.identity_card_f, true);
		submitted(screen, "idcard");
		backToHub();
		JSONObject saved = record("1001", "idcard");
		assertEquals("李静", saved.optString("realName"));
		assertEquals("310101199603040024", saved.optString("idCard"));
		// Both ID card sides are expected with upload type "1".
		assertEquals("1", pictureType(saved.optString("idCardObverse")));
		assertEquals("1", pictureType(saved.optString("idCardReverse")));
		assertEquals("图片上传成功", lastToast());
		// After success, neither side's copy is left in the app's own pictures folder.
		assertFalse(own(screen, "a").exists() || own(screen, "b").exists());
	}

	/** The one-photo forms: the photo's upload type and the saved field. */
	void onePhoto(Class<? extends Activity> screen, Intent extras, String kind, String field, String type, String photo) throws Exception {
		// The photo comes from the gallery; type is the expected upload type of the saved field,
		// and photo is the suffix whose shared-storage file must be gone afterwards.
		Activity form = form(screen, extras);
		take(form, R.id.identity_card, true);
		submitted(form, kind);
		backToHub();
		assertEquals(type, pictureType(record("1001", kind).optString(field)));
		assertFalse(photo(photo).exists());
	}

	@Test
	public void diplomaIsResubmitted() throws Exception {
		// A diploma is stored as kind "practice" in field "diploma" with upload type "6".
		onePhoto(Ecare_HG_ByzActivity.class, new Intent().putExtra("authId", "7"), "practice", "diploma", "6", "o");
	}

	@Test
	public void certificateIsSubmittedFirstTime() throws Exception {
		// No authId, so the certificate is submitted as a new record.
		onePhoto(Ecare_HG_NoProfessionalActivity.class, new Intent(), "certificate", "certificate", "4", "z");
	}

	@Test
	public void certificateIsResubmitted() throws Exception {
		onePhoto(Ecare_HG_ProfessionalActivity.class, new Intent().putExtra("authId", "7"), "certificate", "certificate", "4", "z");
	}

	@Test
	public void extensionIsResubmittedByItsIfAdd() throws Exception {
		// ifAdd absent (true): extend/again for the record the authId names
		onePhoto(Ecare_HG_DeferredActivity.class, new Intent().putExtra("authId", "31"), "extend", "validDate", "3", "o3");
	}

	@Test
	public void supplementIsSubmittedFirstTimeByItsIfAdd() throws Exception {
		// ifAdd false with no authId selects the first-time supplement.
		Activity form = form(Ecare_HG_practicing_prolongActivity.class, new Intent().putExtra("ifAdd", false));
		// Three slots alternate camera, gallery, camera.
		take(form, R.id.zhiy_out1, false);
		take(form, R.id.zhiy_out2, true);
		take(form, R.id.zhiy_out3, false);
		submitted(form, "supplement");
		backToHub();
		JSONObject saved = record("1001", "supplement");
		assertEquals("3", pictureType(saved.optString("professionInformation")));
		assertEquals("3", pictureType(saved.optString("professionHospital")));
		assertFalse(photo("o2").exists());
	}

	@Test
	public void practisingPlaceIsResubmittedWithTheRegionShown() {
		Ecare_HG_practicing_agenActivity form = form(Ecare_HG_practicing_agenActivity.class,
				new Intent().putExtra("authType", "1").putExtra("authId", "31"));
		// authType "1" hides the photo section, so this form only sends the hospital and region.
		assertEquals(View.GONE, form.findViewById(R.id.tp_rz_out).getVisibility());
		((EditText) form.findViewById(R.id.hospital_text)).setText("北京协和医院");
		form.findViewById(R.id.city_select_out).performClick();
		((WheelView) latestPopup().getContentView().findViewById(R.id.year)).setCurrentItem(1);
		latestPopup().getContentView().findViewById(R.id.btn_confirm).performClick();
		assertEquals("北京市-北京市", text(form, R.id.city_text));
		// turned and cancelled: the region shown stays, and so does what is sent
		form.findViewById(R.id.city_select_out).performClick();
		latestPopup().getContentView().findViewById(R.id.btn_canel).performClick();
		submitted(form, "profession");
		backToHub();
		JSONObject saved = record("1001", "profession");
		assertEquals("北京协和医院", saved.optString("belongHospital"));
		assertEquals("110000", saved.optString("provinceCode"));
		assertEquals("110100", saved.optString("cityCode"));
	}

	@Test
	public void formsRefuseMissingPhotosAndFields() {
		// Validation order: with nothing filled in, the materials message comes first.
		Ecare_HG_AutonymActivity autonym = form(Ecare_HG_AutonymActivity.class, new Intent().putExtra("authId", "7"));
		autonym.findViewById(R.id.submit_bnt).performClick();
		assertEquals("请上传认证资料", lastToast());
		((EditText) autonym.findViewById(R.id.autonymfragmentname_text)).setText("李静");
		((EditText) autonym.findViewById(R.id.dentity_card_text)).setText("310101199603040028");
		// Name and ID number filled in but still the materials message; only the last digits of
		// the ID number differ from the next attempt.
		autonym.findViewById(R.id.submit_bnt).performClick();
		assertEquals("请上传认证资料", lastToast());
		((EditText) autonym.findViewById(R.id.dentity_card_text)).setText("310101199603040024");
		// With the accepted ID number, the remaining complaint is the missing ID card photos.
		autonym.findViewById(R.id.submit_bnt).performClick();
		assertEquals("请上传身份证资料", lastToast());

		Activity byz = form(Ecare_HG_ByzActivity.class, new Intent());
		byz.findViewById(R.id.submit_bnt).performClick();
		assertEquals("请上传图片资料", lastToast());
		Activity photos = form(Ecare_HG_practicing_agenActivity.class, new Intent().putExtra("authType", "0"));
		photos.findViewById(R.id.submit_bnt).performClick();
		assertEquals("请上传认证资料", lastToast());
		Activity place = form(Ecare_HG_practicing_agenActivity.class, new Intent().putExtra("authType", "1"));
		place.findViewById(R.id.submit_bnt).performClick();
		assertEquals("请上传认证资料", lastToast());
		// None of these refused clicks created an idcard row.
		assertNull(record("1001", "idcard"));
	}

	@Test
	public void serverRefusalIsShownAndHelpAndBackLead() throws Exception {
		// authId "999" names a record the server does not hold, so the submit is refused with
		// "认证记录不存在".
		Activity form = form(Ecare_HG_ProfessionalActivity.class, new Intent().putExtra("authId", "999"));
		take(form, R.id.identity_card, false);
		form.findViewById(R.id.submit_bnt).performClick();
		waitUntil("refused", () -> "认证记录不存在".equals(lastToast()));
		// After a refusal the camera copy stays in shared storage, unlike after a successful
		// submit.
		assertTrue(photo("z").exists());

		// The help icon opens the web screen with this certificate's title, isLoad true and the
		// index3 illustration page.
		form.findViewById(R.id.identity_ph).performClick();
		Intent help = nextStarted(form);
		assertEquals(E_care_HG_SLTWebActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("专业技术资格证书", help.getStringExtra("title"));
		assertTrue(help.getBooleanExtra("isLoad", false));
		assertTrue(help.getStringExtra("url").endsWith("/illustration/index3.html"));
		// Back goes to the hub and finishes the form.
		form.findViewById(R.id.back_button).performClick();
		assertEquals(Ecaer_HG_Selected_QC.class.getName(), nextStarted(form).getComponent().getClassName());
		assertTrue(form.isFinishing());
	}

	@Test
	public void practisingRecordShowsHospitalAndRegion() {
		// Switches to user 1002 before the record screen loads, so its record comes from that
		// user's data.
		storeUser("1002", "13800000002", "1");
		E_caer_Hg_practicing_requirementsActivity screen = focus(start(E_caer_Hg_practicing_requirementsActivity.class));
		// Waits until the hospital text is filled in, since the record arrives from the server.
		waitUntil("record", () -> text(screen, R.id.yiyuan_text).length() > 0);
		assertEquals("上海市第一人民医院", text(screen, R.id.yiyuan_text));
		assertEquals("上海市-上海市", text(screen, R.id.yiyuan_city));
		// The photo area stays hidden on this record screen.
		assertEquals(View.GONE, screen.findViewById(R.id.zp_out).getVisibility());
		screen.findViewById(R.id.back_button).performClick();
		assertEquals(Ecaer_HG_Selected_QC.class.getName(), nextStarted(screen).getComponent().getClassName());
	}

	@Test
	public void supplementRecordDownloadsItsPhotosAfterTimeoutAndRetry() throws Exception {
		// Stopping the server before launch makes the first load fail, which should show the
		// timeout popup and the HTTP error toast.
		server.stop();
		E_caer_Hg_practicing_TWOrequirementsActivity screen = focus(start(E_caer_Hg_practicing_TWOrequirementsActivity.class));
		waitUntil("timeout popup", () -> screen.mTimeout.isShowing());
		assertEquals(screen.getString(R.string.ehutong_http_error), lastToast());
		// Restarted on the same port with the same data, then the popup's retry is tapped.
		server = EhutongServer.start(18765, dataFile());
		screen.mTimeout.getContentView().findViewById(R.id.timeout_view).performClick();
		// Each of the three record photos must get a drawable; the loop variable is captured by
		// the lambda.
		for (int img : new int[] { R.id.img1, R.id.img2, R.id.img3 }) {
			waitUntil("photo", () -> ((ImageView) screen.findViewById(img)).getDrawable() != null);
		}
		// The loading dialog is gone once the photos are shown.
		assertFalse(screen.Dialog.isShowing());
	}

	@Test
	public void goingToCertifyChoosesTheKind() {
		E_caer_Hg_Current_TaskActivity tasks = focus(start(E_caer_Hg_Current_TaskActivity.class));
		// The go-to-certify button shows only after the task screen has loaded.
		waitUntil("去认证", () -> tasks.findViewById(R.id.go_rz).getVisibility() == View.VISIBLE);
		tasks.findViewById(R.id.go_rz).performClick();
		Ecare_HG_TypeApprove type = follow(nextStarted(tasks));
		// zhiye_bnt leads to the practising wizard and shixi_bnt to the intern wizard.
		type.findViewById(R.id.zhiye_bnt).performClick();
		assertEquals(Ecare_HG_Approve_fragment.class.getName(), nextStarted(type).getComponent().getClassName());
		type.findViewById(R.id.shixi_bnt).performClick();
		assertEquals(Ecare_HG_SXApprove_fragment.class.getName(), nextStarted(type).getComponent().getClassName());
	}

	/**
	 * The wizard's current page as stored locally by ApproveSqliteCRUD, read as its starts value.
	 */
	String step() {
		return new ApproveSqliteCRUD(RuntimeEnvironment.getApplication()).query().getStarts();
	}

	@Test
	public void practisingWizardStepsOnAndBackThenSubmits() throws Exception {
		Ecare_HG_Approve_fragment wizard = start(Ecare_HG_Approve_fragment.class);
		idle();
		// A freshly opened wizard stands on page "1".
		assertEquals("1", step());
		((EditText) wizard.findViewById(R.id.autonymfragmentname_text)).setText("李静");
		((EditText) wizard.findViewById(R.id.dentity_card_text)).setText("310101199603040024");
		take(wizard, R.id.identity_card_z, false);
		take(wizard, R.id.identity_card_f, true);
		// Submitting the filled ID page moves the stored page to "2".
		wizard.findViewById(R.id.submit_bnt).performClick();
		idle();
		assertEquals("2", step());
		// Back on page 2 returns to page 1, keeping the name typed earlier.
		wizard.findViewById(R.id.back_button).performClick();
		idle();
		assertEquals("1", step());
		assertEquals("李静", text(wizard, R.id.autonymfragmentname_text));
		wizard.findViewById(R.id.submit_bnt).performClick(); // its photos were kept
		idle();
		// Page 2 takes one photo in its identity_card slot; submitting it reaches page "3".
		take(wizard, R.id.identity_card, false);
		wizard.findViewById(R.id.submit_bnt).performClick();
		idle();
		assertEquals("3", step());
		// Page 3 shows three record photos, each waited for in turn.
		for (int img : new int[] { R.id.img1, R.id.img2, R.id.img3 }) {
			waitUntil("record photo", () -> ((ImageView) wizard.findViewById(img)).getDrawable() != null);
		}
		// The final submit saves the certificate; the idcard row from page 1 is stored as well.
		submitted(wizard, "certificate");
		backToHub();
		JSONObject idcard = record("1001", "idcard");
		assertEquals("李静", idcard.optString("realName"));
		assertEquals("1", pictureType(idcard.optString("idCardReverse")));
		assertEquals("4", pictureType(record("1001", "certificate").optString("certificate")));
		// The wizard's own copies of the front ID side and the certificate are removed after the
		// submit.
		assertFalse(own(wizard, "a").exists() || own(wizard, "z").exists());
	}

	@Test
	public void backOnTheFirstPageLeavesAndDeletesThePhotos() throws Exception {
		Ecare_HG_Approve_fragment wizard = start(Ecare_HG_Approve_fragment.class);
		idle();
		// A gallery pick for the front side leaves its copy in the app's own folder until back is
		// pressed.
		take(wizard, R.id.identity_card_z, true);
		assertTrue(own(wizard, "a").exists());
		// Back on page 1 finishes the wizard and deletes that copy.
		wizard.findViewById(R.id.back_button).performClick();
		assertTrue(wizard.isFinishing());
		assertFalse(own(wizard, "a").exists());
	}

	@Test
	public void internWizardSubmitsItsIdPage() throws Exception {
		// as Ecare_HG_TypeApprove starts it: no record id
		Ecare_HG_SXApprove_fragment wizard = form(Ecare_HG_SXApprove_fragment.class, new Intent());
		idle();
		assertEquals("1", step());
		((EditText) wizard.findViewById(R.id.autonymfragmentname_text)).setText("李静");
		((EditText) wizard.findViewById(R.id.dentity_card_text)).setText("310101199603040024");
		// Gallery for the front and camera for the back, the reverse of the other ID card tests.
		take(wizard, R.id.identity_card_z, true);
		take(wizard, R.id.identity_card_f, false);
		submitted(wizard, "idcard");
		backToHub();
		assertEquals("310101199603040024", record("1001", "idcard").optString("idCard"));
		assertFalse(own(wizard, "b").exists());
	}

	@Test
	public void chatRoomRequestIsAllowedOrRefused() {
		// Allow ("1") runs first, then refuse ("0"); the table keeps growing across passes, so it
		// should hold 1 row and then 2, read at index 0 and then 1.
		for (String answer : new String[] { "1", "0" }) {
			Ecare_HG_AlertDialog dialog = form(Ecare_HG_AlertDialog.class, new Intent()
					.putExtra("chatroomId", "r8").putExtra("fromUserId", "u" + answer).putExtra("message", "张先生请求加入聊天室"));
			assertEquals("张先生请求加入聊天室", text(dialog, R.id.text));
			dialog.findViewById(answer.equals("1") ? R.id.yunxu_bnt : R.id.jujue_bnt).performClick();
			assertTrue(dialog.isFinishing());
			waitUntil("recorded", () -> server.table("chatroomApprovals").length() == (answer.equals("1") ? 1 : 2));
			JSONObject row = server.table("chatroomApprovals").optJSONObject(answer.equals("1") ? 0 : 1);
			assertEquals("r8", row.optString("chatroomId"));
			assertEquals("u" + answer, row.optString("toUserId"));
			assertEquals(answer, row.optString("approved"));
		}
	}

	/** The ID card forms and the wizards keep their photos in the app's own pictures folder. */
	static File own(Activity screen, String type) {
		// The app-specific external Pictures folder, in contrast to the shared one that photo()
		// builds.
		return new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "data_photo_" + type + ".jpg");
	}

	/** A form opened for a record the server doesn't hold, its photos taken from the gallery and its submission refused. */
	<T extends Activity> T refused(Class<T> screen, int... slots) throws Exception {
		// authId 999 and authType 0 are both set so the one helper can open every form; the name
		// and ID number are filled in only on forms that have those fields.
		T form = form(screen, new Intent().putExtra("authId", "999").putExtra("authType", "0"));
		if (form.findViewById(R.id.autonymfragmentname_text) != null) {
			((EditText) form.findViewById(R.id.autonymfragmentname_text)).setText("李静");
			((EditText) form.findViewById(R.id.dentity_card_text)).setText("310101199603040024");
		}
		for (int slot : slots) take(form, slot, true);
		// Clears earlier toasts, so the refusal text must come from this submission.
		ShadowToast.reset();
		form.findViewById(R.id.submit_bnt).performClick();
		waitUntil("refused", () -> "认证记录不存在".equals(lastToast()));
		return form;
	}

	/** Submits again while the server is down; it is back before the failed upload's reply is handled. */
	void retryWhileUploadFails(Activity form, Handler uploads) throws Exception {
		// The server is stopped before the click, so the upload fails.
		server.stop();
		form.findViewById(R.id.submit_bnt).performClick();
		// Polls every 20 ms for a pending message with what 0 on the form's handler, giving up
		// after 10000 ms so the loop always ends.
		for (long end = System.currentTimeMillis() + 10000; !uploads.hasMessages(0) && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		// The server is back on the same port before the failed upload's reply is handled, then
		// the test expects the HTTP error toast.
		server = EhutongServer.start(18765, dataFile());
		settle();
		assertEquals(form.getString(R.string.ehutong_http_error), lastToast());
	}

	@Test
	public void idCardPhotosStayOutOfSharedStorage() throws Exception {
		// A refused ID card submission must not leave either side in shared storage.
		Ecare_HG_AutonymActivity screen = form(Ecare_HG_AutonymActivity.class, new Intent().putExtra("authId", "999"));
		((EditText) screen.findViewById(R.id.autonymfragmentname_text)).setText("李静");
		((EditText) screen.findViewById(R.id.dentity_card_text)).setText("310101199603040024");
		take(screen, R.id.identity_card_z, false);
		take(screen, R.id.identity_card_f, true);
		screen.findViewById(R.id.submit_bnt).performClick();
		waitUntil("refused", () -> "认证记录不存在".equals(lastToast()));
		assertFalse(photo("a").exists() || photo("b").exists());
	}

	@Test
	public void retryWhoseUploadFailsSavesNoEarlierPhotos() throws Exception {
		// Each form is refused once and then retried while its upload fails.
		Ecare_HG_AutonymActivity idCard = refused(Ecare_HG_AutonymActivity.class, R.id.identity_card_z, R.id.identity_card_f);
		retryWhileUploadFails(idCard, idCard.fileHandler);
		Ecare_HG_ByzActivity diploma = refused(Ecare_HG_ByzActivity.class, R.id.identity_card);
		retryWhileUploadFails(diploma, diploma.fileHandler);
		Ecare_HG_ProfessionalActivity certificate = refused(Ecare_HG_ProfessionalActivity.class, R.id.identity_card);
		retryWhileUploadFails(certificate, certificate.fileHandler);
		Ecare_HG_practicing_prolongActivity supplement = refused(Ecare_HG_practicing_prolongActivity.class, R.id.zhiy_out1, R.id.zhiy_out2, R.id.zhiy_out3);
		retryWhileUploadFails(supplement, supplement.fileHandler);
		Ecare_HG_practicing_agenActivity place = refused(Ecare_HG_practicing_agenActivity.class, R.id.zhiy_out1, R.id.zhiy_out2, R.id.zhiy_out3);
		retryWhileUploadFails(place, place.fileHandler);
	}

	/** The forms' first photo slot and its file's suffix. */
	static final Object[][] FIRST_SLOTS = { { Ecare_HG_AutonymActivity.class, R.id.identity_card_z, "a" },
			{ Ecare_HG_ByzActivity.class, R.id.identity_card, "o" }, { Ecare_HG_ProfessionalActivity.class, R.id.identity_card, "z" },
			{ Ecare_HG_practicing_prolongActivity.class, R.id.zhiy_out1, "o1" }, { Ecare_HG_practicing_agenActivity.class, R.id.zhiy_out1, "o1" } };

	@Test
	@SuppressWarnings("unchecked")
	public void galleryPickThatCannotBeReadIsToldAndItsCursorClosed() throws Exception {
		for (Object[] first : FIRST_SLOTS) {
			// authType 0 and no authId, so every form opens in the layout that has photo slots.
			Activity form = form((Class<Activity>) first[0], new Intent().putExtra("authType", "0"));
			// A one-element array so the anonymous cursor can record that it was closed.
			boolean[] closed = { false };
			// A cursor with no rows: moveToFirst is false, no column is found, and reading throws.
			BaseCursor empty = new BaseCursor() {
				public boolean moveToFirst() { return false; }
				public int getColumnIndex(String column) { return -1; }
				public String getString(int column) { throw new CursorIndexOutOfBoundsException(-1, 0); }
				public void close() { closed[0] = true; }
			};
			// First no cursor is registered for the URI, then the empty cursor; both must give the
			// damaged-image toast and leave img1 without a drawable.
			for (BaseCursor answer : new BaseCursor[] { null, empty }) {
				ShadowToast.reset();
				form.findViewById((Integer) first[1]).performClick();
				latestPopup().getContentView().findViewById(R.id.btn_selector_photo).performClick();
				Intent asked = nextStarted(form);
				// A distinct URI for each case, so the null case cannot pick up the empty cursor.
				Uri uri = Uri.parse("content://gallery.older/unreadable/" + (answer == null ? "none" : "empty"));
				if (answer != null) shadowOf(form.getContentResolver()).setCursor(uri, answer);
				shadowOf(form).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
				idle();
				assertEquals("该图片已经损坏可能无法使用", lastToast());
				assertNull(((ImageView) form.findViewById(R.id.img1)).getDrawable());
			}
			// Only the empty cursor can set the flag, so this checks that the screen closed it.
			assertTrue(closed[0]);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void photoThatCannotBeSavedIsTold() throws Exception {
		// With external storage unmounted, the screen's copy goes to its internal files dir
		// instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		for (Object[] first : FIRST_SLOTS) {
			Activity form = form((Class<Activity>) first[0], new Intent().putExtra("authType", "0"));
			// the copy goes to the app's files, where a folder of that name is in the way
			new File(form.getFilesDir(), "data_photo_" + first[2] + ".jpg").mkdirs();
			ShadowToast.reset();
			take(form, (Integer) first[1], false);
			// The failed save is reported and the slot stays empty.
			assertEquals("图片保存失败!", lastToast());
			assertNull(((ImageView) form.findViewById(R.id.img1)).getDrawable());
		}
	}

	@Test
	public void practisingRecordPhotosThatFailAreReported() throws Exception {
		// Two bad photo values: an URL on the local server with no file behind it, and an empty
		// string.
		for (String missing : new String[] { "http://127.0.0.1:18765/upload_images/missing.jpg", "" }) {
			// The first oldAuths row is edited in place in the server's data, so the screen
			// started next loads these values.
			JSONObject record = server.table("oldAuths").optJSONObject(0);
			for (String field : new String[] { "professionInformation", "validDate", "professionHospital" }) {
				record.put(field, missing);
			}
			ShadowToast.reset();
			E_caer_Hg_practicing_requirementsActivity screen = focus(start(E_caer_Hg_practicing_requirementsActivity.class));
			// Waits for the failure toast, then lets pending work finish before checking the
			// dialog.
			waitUntil("failure", () -> "请求失败".equals(lastToast()));
			settle();
			// The loading dialog is dismissed and no image is shown after the failure.
			assertFalse(screen.Dialog.isShowing());
			assertNull(((ImageView) screen.findViewById(R.id.img1)).getDrawable());
		}
	}
}
