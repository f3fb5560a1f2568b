/*
 * Drives the certification screens end to end against the test server: each test stores a user
 * with a status, starts the hub or a form, fills fields, feeds camera or gallery results into
 * photo slots, submits, then checks the rows the server holds and the screen opened next. Helpers
 * wrap the recurring steps: hub and loaded wait for the loading popup to close, photo answers the
 * capture or pick intent, submit waits for the upload toast and the return to the hub, and latest
 * reads back what was saved. Some tests stop the server or swap in one answering 503.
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
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Certification: the hub, the three forms, failure, records and results (issue 7: 1-7, 9; the forms' parent, 8, through the region picker in OlderTest) and their refusals. */
public class CertTest extends TestBase {
	/**
	 * Prefix of every uploaded image link the server hands back; the 503 server later binds the
	 * same host and port so the app's requests reach it.
	 */
	static final String URL = "http://127.0.0.1:18765/upload_images/";

	@Override
	protected String dataFile() {
		return "src/test/resources/cert.json";
	}

	/** A phone's external storage, where the camera and two of the forms keep the photos. */
	@Before
	public void storageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	Context app() {
		return RuntimeEnvironment.getApplication();
	}

	UserClass stored() {
		// A new query on each call, so the waits below see the profile once the app writes it.
		return new serveSqliteCRUD(app()).query();
	}

	/** The latest row of the paramedic in a table of the server. */
	JSONObject latest(String table, String paramedicId) {
		JSONArray rows = server.table(table);
		JSONObject last = null;
		// Keeps the last match, so after a resubmission the newest row wins; null when the
		// paramedic has none, which the refusal test relies on.
		for (int i = 0; i < rows.length(); i++) {
			if (paramedicId.equals(rows.optJSONObject(i).optString("paramedicId"))) last = rows.optJSONObject(i);
		}
		return last;
	}

	/** The window gains focus, which is when these screens load; waits for the loading popup to close. */
	<T extends E_caer_Hg_Activity> T loaded(T screen) {
		screen.onWindowFocusChanged(true);
		// The null check keeps waiting until the screen has its popup, then until that popup has
		// closed.
		waitUntil("loaded", () -> screen.Dialog != null && !screen.Dialog.isShowing());
		return screen;
	}

	/** TitleFragment's 资质认证: new Intent(getActivity(), Ecaer_HG_Selected_QC.class). */
	Ecaer_HG_Selected_QC hub(String id, String storedStatus) {
		// The phone number is the id behind a fixed prefix, built the same way as in the tests
		// that call storeUser directly.
		storeUser(id, "1390000" + id, storedStatus);
		return loaded(start(Ecaer_HG_Selected_QC.class));
	}

	void fill(Activity form, String name, String idCard) {
		((EditText) form.findViewById(R.id.name_text)).setText(name);
		((EditText) form.findViewById(R.id.dentity_card_text)).setText(idCard);
	}

	File picture(File file) throws Exception {
		// A small solid JPEG, enough for the forms to decode and show.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Takes a photo for the slot: the camera writes the file the screen named, or the gallery hands one back. */
	void photo(Activity form, int slot, boolean gallery) throws Exception {
		form.findViewById(slot).performClick();
		// The slot opens a chooser popup; its two buttons lead to the gallery pick and to the
		// camera.
		latestPopup().getContentView().findViewById(gallery ? R.id.btn_selector_photo : R.id.btn_headphoto).performClick();
		Intent asked = nextStarted(form);
		if (gallery) {
			assertEquals(Intent.ACTION_PICK, asked.getAction());
			// Each pick reuses one file in the cache directory; the cursor below hands its path
			// back for the picked URI.
			final File file = picture(new File(app().getCacheDir(), "gallery.jpg"));
			Uri uri = Uri.parse("content://gallery.test/images/" + slot);
			// The form resolves the picked URI through the content resolver; this cursor answers
			// with one row whose every column is the file's path.
			shadowOf(form.getContentResolver()).setCursor(uri, new BaseCursor() {
				public boolean moveToFirst() { return true; }
				public int getColumnIndex(String column) { return 0; }
				public String getString(int column) { return file.getPath(); }
				public void close() {}
			});
			shadowOf(form).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
		} else {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
			// The form names the output file itself; the test writes a picture there and returns
			// no data, as a camera does when given an output.
			Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			picture(new File(output.getPath()));
			shadowOf(form).receiveResult(asked, Activity.RESULT_OK, null);
		}
	}

	/** Submits the form, waits for the upload and the save; returns the hub it opens again. */
	Intent submit(Activity form) {
		form.findViewById(R.id.submit_bnt).performClick();
		// Waiting for this toast before reading the started activity gives the background upload
		// and save time to finish.
		waitUntil("saved", () -> "图片上传成功".equals(lastToast()));
		Intent back = nextStarted(form);
		assertEquals(Ecaer_HG_Selected_QC.class.getName(), component(back));
		// Equality, not a bit test: the return intent must carry CLEAR_TOP and no other flag.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
		return back;
	}

	void imagesLoaded(Activity screen, int... ids) {
		for (int id : ids) {
			// Each image loads on its own, so each slot is waited for separately.
			waitUntil("image " + id, () -> ((ImageView) screen.findViewById(id)).getDrawable() != null);
		}
	}

	@Test
	public void hubShowsStatusesStoresTheCertifiedProfileAndRefreshesOnReturn() throws Exception {
		Ecaer_HG_Selected_QC hub = hub("2003", "0");
		assertEquals(View.VISIBLE, hub.findViewById(R.id.zaizhi_lin).getVisibility());
		assertEquals(View.GONE, hub.findViewById(R.id.shixi_lin).getVisibility());
		assertEquals("已认证", text(hub, R.id.professional_text));
		assertEquals("未认证", text(hub, R.id.title_text));
		// The profile may be stored after loading ends, so the test waits for it before checking
		// its other fields.
		waitUntil("profile stored", () -> "陈静".equals(stored().getRealName()));
		assertEquals("1", stored().getGrabsingleStatus());
		assertEquals(0, stored().getSex());
		assertTrue(stored().getAge() >= 36);

		hub.findViewById(R.id.professional_title_bnt).performClick();
		Intent form = nextStarted(hub);
		assertEquals(E_caer_Hg_ProfessionalAttestationActivity.class.getName(), component(form));
		// meanwhile a certificate is submitted; coming back from the form refreshes the hub
		server.table("certificates").put(new JSONObject().put("id", "30").put("paramedicId", "2003")
				.put("realName", "陈静").put("certificate", URL + "c_cert.jpg").put("status", 0).put("rejectReason", ""));
		// Even a cancelled return reloads the statuses, so the new certificate row shows as under
		// review.
		shadowOf(hub).receiveResult(form, Activity.RESULT_CANCELED, null);
		waitUntil("refreshed", () -> text(hub, R.id.title_text).equals("审核中"));

		// the status changed since login: back goes to the home page
		hub.findViewById(R.id.back_button).performClick();
		Intent home = nextStarted(hub);
		assertEquals(Ecare_HG_HomePage.class.getName(), component(home));
		// Unlike the return from a form, this clears the task and starts the home page fresh.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
	}

	@Test
	public void inServiceFormUploadsItsPhotosAndSubmitsForReview() throws Exception {
		Ecaer_HG_Selected_QC hub = hub("2001", "-1");
		assertEquals(View.VISIBLE, hub.findViewById(R.id.zaizhi_lin).getVisibility());
		assertEquals(View.VISIBLE, hub.findViewById(R.id.shixi_lin).getVisibility());
		Ecare_HG_QC_info form = open(hub, R.id.professional_terrace_bnt);
		fill(form, "王敏", "310115199207200012");
		// Three slots by camera and the last from the gallery, so one submit covers both ways in.
		photo(form, R.id.identity_card_z, false);
		photo(form, R.id.identity_card_f, false);
		photo(form, R.id.practice_info_page, false);
		photo(form, R.id.frist_register_page, true);
		Intent back = submit(form);

		// The saved row carries the in-service jobtitle, the form's fields, a pending audit status
		// and every image as an uploaded link.
		JSONObject auth = latest("auths", "2001");
		assertEquals("1", auth.optString("jobtitle"));
		assertEquals("王敏", auth.optString("realName"));
		assertEquals("310115199207200012", auth.optString("idCard"));
		assertEquals(0, auth.optInt("auditStatus"));
		for (String image : new String[] { "idCardObverse", "idCardReverse", "issuingAuthority", "professionalInformation" }) {
			assertTrue(image, auth.optString(image).startsWith(URL));
		}
		// Following the return intent opens a fresh hub, which shows the section under review and
		// hides the other one.
		Ecaer_HG_Selected_QC again = loaded(follow(back));
		assertEquals("审核中", text(again, R.id.professional_text));
		assertEquals(View.GONE, again.findViewById(R.id.shixi_lin).getVisibility());
	}

	@Test
	public void internFormUploadsItsPhotosAndSubmitsForReview() throws Exception {
		Ecaer_HG_Selected_QC hub = hub("2002", "-1");
		Ecare_HG_PracticeQC_info form = open(hub, R.id.practice_terrace_bnt);
		fill(form, "周洁", "310101199301010030");
		photo(form, R.id.identity_card_z, false);
		photo(form, R.id.identity_card_f, false);
		photo(form, R.id.other_card, true);
		Intent back = submit(form);

		// The intern form saves jobtitle 0 and its one extra picture as the diploma link.
		JSONObject auth = latest("auths", "2002");
		assertEquals("0", auth.optString("jobtitle"));
		assertEquals("周洁", auth.optString("realName"));
		assertTrue(auth.optString("diploma").startsWith(URL));
		Ecaer_HG_Selected_QC again = loaded(follow(back));
		assertEquals("审核中", text(again, R.id.practice_text));
		assertEquals(View.GONE, again.findViewById(R.id.zaizhi_lin).getVisibility());
	}

	@Test
	public void titleCertificateFormSubmitsTheCertificate() throws Exception {
		Ecaer_HG_Selected_QC hub = hub("2010", "1");
		// The form fills a field from the stored profile, so it is opened only once that profile
		// is there.
		waitUntil("profile stored", () -> "陈静".equals(stored().getRealName()));
		E_caer_Hg_ProfessionalAttestationActivity form = open(hub, R.id.professional_title_bnt);
		assertEquals("陈静", text(form, R.id.dentity_card_text));
		photo(form, R.id.prfess_card_z, false);
		Intent back = submit(form);

		JSONObject certificate = latest("certificates", "2010");
		assertEquals("陈静", certificate.optString("realName"));
		assertEquals(0, certificate.optInt("status"));
		assertTrue(certificate.optString("certificate").startsWith(URL));
		// The reopened hub shows the title certificate under review.
		assertEquals("审核中", text(loaded(follow(back)), R.id.title_text));
	}

	@Test
	public void failureScreenShowsTheReasonResubmitsAndDials() throws Exception {
		Ecaer_HG_Selected_QC hub = hub("2004", "2");
		assertEquals("认证失败", text(hub, R.id.professional_text));
		// With a failed status, the same button opens the failure screen instead of the form.
		Ecaer_HG_Qualification_FailActivity fail = loaded(open(hub, R.id.professional_terrace_bnt));
		assertEquals("在职护士平台认证", text(fail, R.id.text_failtype));
		assertEquals("执业证书照片模糊", text(fail, R.id.staus_text));

		Ecare_HG_QC_info form = open(fail, R.id.re_upload);
		fill(form, "王敏", "310115199207200012");
		for (int slot : new int[] { R.id.identity_card_z, R.id.identity_card_f, R.id.practice_info_page, R.id.frist_register_page }) {
			photo(form, slot, false);
		}
		submit(form);
		JSONObject auth = latest("auths", "2004");
		// The resubmission updates the rejected record, keeping its authId, setting it back to
		// pending and clearing the reject reason.
		assertEquals("12", auth.optString("authId"));
		assertEquals(0, auth.optInt("auditStatus"));
		assertEquals("", auth.optString("rejectReason"));

		fail.findViewById(R.id.btn_phone).performClick();
		Intent call = nextStarted(fail);
		// The dial button places the call directly with ACTION_CALL rather than opening the
		// dialer.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void certificateAndInternRejectionsReopenTheirFormsForResubmission() throws Exception {
		Ecaer_HG_Selected_QC hub = hub("2005", "1");
		assertEquals("认证失败", text(hub, R.id.title_text));
		Ecaer_HG_Qualification_FailActivity fail = loaded(open(hub, R.id.professional_title_bnt));
		assertEquals("职称证书已过期", text(fail, R.id.staus_text));
		E_caer_Hg_ProfessionalAttestationActivity form = open(fail, R.id.re_upload);
		photo(form, R.id.prfess_card_z, true);
		submit(form);
		JSONObject certificate = latest("certificates", "2005");
		// The certificate resubmission likewise keeps its id.
		assertEquals("21", certificate.optString("id"));
		assertEquals(0, certificate.optInt("status"));

		Ecaer_HG_Qualification_FailActivity intern = loaded(open(hub("2006", "2"), R.id.practice_terrace_bnt));
		assertEquals("实习护士平台认证", text(intern, R.id.text_failtype));
		assertEquals("学生证照片不完整", text(intern, R.id.staus_text));
		intern.findViewById(R.id.re_upload).performClick();
		Intent again = nextStarted(intern);
		assertEquals(Ecare_HG_PracticeQC_info.class.getName(), component(again));
		// The default true makes this fail when the extra is absent; the form also gets the
		// rejected record's authId.
		assertFalse(again.getBooleanExtra("ifAdd", true));
		assertEquals("14", again.getStringExtra("authId"));
	}

	@Test
	public void recordsShowTheSubmissionWithMaskedIdAndImagesAndGoBackToTheHub() {
		Ecaer_HG_Selected_QC hub = hub("2007", "0");
		assertEquals("审核中", text(hub, R.id.professional_text));
		E_caer_Hg_InservicenInfoActivity inService = open(hub, R.id.professional_terrace_bnt);
		// Opening a record finishes the hub, which is why leaving a record starts the hub again.
		assertTrue(hub.isFinishing());
		inService.onWindowFocusChanged(true);
		imagesLoaded(inService, R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5);
		assertEquals("审核中", text(inService, R.id.status_text));
		assertEquals("王敏", text(inService, R.id.name_text));
		assertEquals("男", text(inService, R.id.sex_text));
		// The id shows its first and last four characters with the ten between masked: 4 + 10 + 4
		// = 18.
		assertEquals("3101**********0012", text(inService, R.id.dentity_card_text));
		inService.findViewById(R.id.back_button).performClick();
		assertEquals(Ecaer_HG_Selected_QC.class.getName(), component(nextStarted(inService)));
		assertTrue(inService.isFinishing());

		E_caer_Hg_AttestationInfoActivity intern = open(hub("2008", "1"), R.id.practice_terrace_bnt);
		intern.onWindowFocusChanged(true);
		imagesLoaded(intern, R.id.img1, R.id.img2, R.id.img3);
		assertEquals("已认证", text(intern, R.id.status_text));
		assertEquals("3101**********0030", text(intern, R.id.dentity_card_text));
		// The key event goes to the screen directly and must start the hub just as the back button
		// does.
		intern.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Ecaer_HG_Selected_QC.class.getName(), component(nextStarted(intern)));

		// A third user whose title certificate is under review opens the title record.
		Ecaer_HG_Selected_QC certified = hub("2009", "1");
		assertEquals("审核中", text(certified, R.id.title_text));
		E_caer_Hg_TechnicaInfoActivity title = open(certified, R.id.professional_title_bnt);
		title.onWindowFocusChanged(true);
		imagesLoaded(title, R.id.img1);
		assertEquals("审核中", text(title, R.id.status_text));
		assertEquals("李娜", text(title, R.id.name_text));
		title.findViewById(R.id.back_button).performClick();
		assertEquals(Ecaer_HG_Selected_QC.class.getName(), component(nextStarted(title)));
		assertTrue(title.isFinishing());
	}

	@Test
	public void successScreenOfACertifiedItemShowsAndCloses() {
		// Ecare_HG_MyServeActivity_Detail: new Intent(.., Ecaer_HG_Qualification_SuccessActivity.class), no extras
		Activity success = start(Ecaer_HG_Qualification_SuccessActivity.class);
		// Without extras the screen falls back to its general title and hides the expiry line.
		assertEquals("资质认证", text(success, R.id.text_failtype));
		assertEquals(View.GONE, success.findViewById(R.id.tv_expirationTime).getVisibility());
		success.findViewById(R.id.back_button).performClick();
		assertTrue(success.isFinishing());
	}

	@Test
	public void submittedAndPendingPagesReturn() {
		Activity submitted = start(Ecaer_HG_RZSuccessActivity.class, new Intent(app(), Ecaer_HG_RZSuccessActivity.class).putExtra("type", "1"));
		assertEquals("认证提交成功", text(submitted, R.id.text_title));
		assertEquals("认证提交成功,正在审核中", text(submitted, R.id.text_type));
		assertEquals(View.VISIBLE, submitted.findViewById(R.id.TX_tv).getVisibility());
		submitted.findViewById(R.id.confirm_button).performClick();
		// The confirm button rebuilds the task around the hub.
		Intent hub = nextStarted(submitted);
		assertEquals(Ecaer_HG_Selected_QC.class.getName(), component(hub));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, hub.getFlags());

		Activity pending = start(E_caer_Hg_Check_pendingActivity.class);
		// On the pending page re_upload only finishes the page.
		pending.findViewById(R.id.re_upload).performClick();
		assertTrue(pending.isFinishing());
	}

	@Test
	public void formsRefuseBadIdMissingFieldsAndPhotosAndTheTitleBeforePlatformCertification() throws Exception {
		Ecaer_HG_Selected_QC hub = hub("2001", "-1");
		hub.findViewById(R.id.professional_title_bnt).performClick();
		// The title section is refused with a toast and starts nothing until platform
		// certification passes.
		assertEquals("只有通过平台认证才可操作", lastToast());
		assertNull(nextStarted(hub));

		Ecare_HG_QC_info form = open(hub, R.id.professional_terrace_bnt);
		// Each bad id number is refused with its own message; the name stays filled so only the id
		// is at fault.
		String[][] refusals = { { "3101011988", "身份证号码长度应该为18位" },
				{ "310101198803150021", "身份证无效，不是合法的身份证号码" },
				{ "310101198813150020", "身份证生日无效" } };
		for (String[] bad : refusals) {
			fill(form, "王敏", bad[0]);
			form.findViewById(R.id.submit_bnt).performClick();
			assertEquals(bad[1], lastToast());
		}
		fill(form, "", "310115199207200012");
		form.findViewById(R.id.submit_bnt).performClick();
		assertEquals("缺少必填信息", lastToast());
		fill(form, "王敏", "310115199207200012");
		photo(form, R.id.identity_card_z, false);
		// One photo of four is not enough.
		form.findViewById(R.id.submit_bnt).performClick();
		assertEquals("请上传您的认证图片信息", lastToast());
		// None of the refused submits reached the server.
		assertNull(latest("auths", "2001"));

		E_caer_Hg_ProfessionalAttestationActivity title = open(hub("2010", "1"), R.id.professional_title_bnt);
		title.findViewById(R.id.submit_bnt).performClick();
		assertEquals("请上传您的图片", lastToast());
	}

	@Test
	public void failedUploadsCloseTheLoadingPopupOnTheMainThread() throws Exception {
		E_caer_Hg_ProfessionalAttestationActivity title = open(hub("2010", "1"), R.id.professional_title_bnt);
		photo(title, R.id.prfess_card_z, false);
		Ecare_HG_PracticeQC_info intern = open(hub("2002", "-1"), R.id.practice_terrace_bnt);
		fill(intern, "周洁", "310101199301010030");
		for (int slot : new int[] { R.id.identity_card_z, R.id.identity_card_f, R.id.other_card }) {
			photo(intern, slot, false);
		}
		// The forms are readied while the server is up; stopping it now makes only the submits
		// fail.
		server.stop();
		server = null;
		// Each form reports the dead server with its own message.
		failedUpload(title, "上传失败");
		failedUpload(intern, "请求失败");
	}

	void failedUpload(E_caer_Hg_Activity form, String message) {
		form.findViewById(R.id.submit_bnt).performClick();
		// The loading popup shows as soon as submit is tapped.
		assertTrue(form.Dialog.isShowing());
		waitUntil(message, () -> message.equals(lastToast()));
		assertFalse(form.Dialog.isShowing());
		// Detached content proves the popup was dismissed, not just hidden, once the failure was
		// reported.
		assertFalse(form.Dialog.getContentView().isAttachedToWindow());
	}

	@Test
	public void hubFocusedFirstOfflineRefreshesOnReturnFromAForm() {
		storeUser("2003", "13900002003", "0");
		// The first load runs with the network off, so the statuses only appear after the return
		// from the form reloads them.
		Ecaer_HG_Selected_QC hub = offline(() -> focus(start(Ecaer_HG_Selected_QC.class)));
		hub.findViewById(R.id.professional_terrace_bnt).performClick();
		Intent form = nextStarted(hub);
		assertEquals(Ecare_HG_QC_info.class.getName(), component(form));
		shadowOf(hub).receiveResult(form, Activity.RESULT_CANCELED, null);
		waitUntil("the statuses", () -> "已认证".equals(text(hub, R.id.professional_text)));
		assertEquals("未认证", text(hub, R.id.title_text));
	}

	/**
	 * The image fields of an auth record that relink may rewrite.
	 */
	static final String[] IMAGES = { "idCardObverse", "idCardReverse", "issuingAuthority", "professionalInformation",
			"changeInformation", "diploma" };

	/** Sets each image link of the paramedic's record that has one to what the function makes of it. */
	void relink(String paramedicId, UnaryOperator<String> link) throws Exception {
		JSONObject record = latest("auths", paramedicId);
		for (String image : IMAGES) {
			// Fields without a link stay empty, so the record keeps the same set of images.
			if (!record.optString(image).isEmpty()) record.put(image, link.apply(record.optString(image)));
		}
	}

	@Test
	public void recordsLoadImageLinksSentAsQuotedArrays() throws Exception {
		// each link as the text of a JSON array of one quoted link, the form the ID card links are cleaned of
		relink("2007", url -> new JSONArray().put(url).toString());
		relink("2008", url -> new JSONArray().put(url).toString());
		E_caer_Hg_InservicenInfoActivity inService = open(hub("2007", "0"), R.id.professional_terrace_bnt);
		inService.onWindowFocusChanged(true);
		// The screens must still find each link inside its array text and load all five images.
		imagesLoaded(inService, R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5);
		E_caer_Hg_AttestationInfoActivity intern = open(hub("2008", "1"), R.id.practice_terrace_bnt);
		intern.onWindowFocusChanged(true);
		imagesLoaded(intern, R.id.img1, R.id.img2, R.id.img3);
	}

	@Test
	public void recordImagesThatCannotBeLoadedCloseTheLoadingPopupAndSaySo() throws Exception {
		// Every link now points at a file the server lacks.
		relink("2007", url -> URL + "gone.jpg");
		relink("2008", url -> URL + "gone.jpg");
		imagesFailed(open(hub("2007", "0"), R.id.professional_terrace_bnt));
		imagesFailed(open(hub("2008", "1"), R.id.practice_terrace_bnt));
	}

	void imagesFailed(E_caer_Hg_Activity record) {
		// Clears earlier toasts so only this screen's failure can end the wait.
		ShadowToast.reset();
		record.onWindowFocusChanged(true);
		waitUntil("请求失败", () -> "请求失败".equals(lastToast()));
		// Settling first lets any late callback run, so a popup shown again after the failure
		// would be caught.
		settle();
		assertFalse(record.Dialog.isShowing());
	}

	@Test
	public void internRecordShowsTheNetworkErrorWhenTheRequestFails() {
		E_caer_Hg_AttestationInfoActivity intern = open(hub("2008", "1"), R.id.practice_terrace_bnt);
		// The server goes down after the record opens and before it loads, so its request fails.
		server.stop();
		server = null;
		intern.onWindowFocusChanged(true);
		// The expected message comes from the app's string resource, not a literal.
		waitUntil("the error", () -> app().getString(R.string.ehutong_http_error).equals(lastToast()));
		assertFalse(intern.Dialog.isShowing());
	}

	@Test
	public void aFailedUploadAfterARefusedSaveIsReportedAndSendsNoForm() throws Exception {
		// 2007's platform certification and 2009's title certificate are in review: the photos go up, the form is refused
		String refused = "您的认证正在审核中，请勿重复提交";
		storeUser("2007", "13900002007", "0");
		Ecare_HG_QC_info inService = start(Ecare_HG_QC_info.class);
		fill(inService, "王敏", "310115199207200012");
		for (int slot : new int[] { R.id.identity_card_z, R.id.identity_card_f, R.id.practice_info_page, R.id.frist_register_page }) {
			photo(inService, slot, false);
		}
		// The in-service and intern forms report the refusal by its message, the title form by the
		// generic network error string.
		refused(inService, refused);
		Ecare_HG_PracticeQC_info intern = start(Ecare_HG_PracticeQC_info.class);
		fill(intern, "王敏", "310115199207200012");
		for (int slot : new int[] { R.id.identity_card_z, R.id.identity_card_f, R.id.other_card }) {
			photo(intern, slot, false);
		}
		refused(intern, refused);
		storeUser("2009", "13900002009", "1");
		E_caer_Hg_ProfessionalAttestationActivity title = start(E_caer_Hg_ProfessionalAttestationActivity.class);
		photo(title, R.id.prfess_card_z, false);
		refused(title, app().getString(R.string.ehutong_http_error));

		// now the server answers every request with 503
		server.stop();
		server = null;
		// Thread-safe list: the server's handler threads add to it while the test thread reads it.
		List<String> asked = new CopyOnWriteArrayList<>();
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
		down.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			// Reads the request body so the client finishes sending before the 503 arrives.
			exchange.getRequestBody().readAllBytes();
			// The -1 sends the 503 with no body.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		down.start();
		ShadowToast.reset();
		try {
			failedUpload(inService, app().getString(R.string.ehutong_http_error));
			failedUpload(intern, "请求失败");
			failedUpload(title, "上传失败");
			settle();
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			down.stop(0);
		}
		// Exactly one upload request per form: after the failed upload no form is sent.
		assertEquals(Collections.nCopies(3, "/service/upload/multy1"), asked);
	}

	void refused(Activity form, String message) {
		// Clears old toasts so an earlier message cannot satisfy the wait.
		ShadowToast.reset();
		form.findViewById(R.id.submit_bnt).performClick();
		waitUntil(message, () -> message.equals(lastToast()));
		// Settles so the refused submit's leftovers run before the next step.
		settle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a missing path decodes to no picture, as on a phone
	public void galleryPicksWithoutAReadableFileAreRefused() {
		// Moves to no row, so reading a column throws as on an empty cursor.
		BaseCursor noRow = new BaseCursor() {
			public boolean moveToFirst() { return false; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { throw new CursorIndexOutOfBoundsException(-1, 0); }
			public void close() {}
		};
		// Has a row but no path in it.
		BaseCursor noPath = new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { return null; }
			public void close() {}
		};
		storeUser("2001", "13900002001", "-1");
		Activity[] forms = { start(Ecare_HG_QC_info.class), start(Ecare_HG_PracticeQC_info.class),
				start(E_caer_Hg_ProfessionalAttestationActivity.class) };
		// Parallel to forms: the first photo slot of each.
		int[] slots = { R.id.identity_card_z, R.id.identity_card_z, R.id.prfess_card_z };
		int picked = 0;
		for (int i = 0; i < forms.length; i++) {
			// no answer from the provider, no row, a row without a file path
			for (BaseCursor answer : new BaseCursor[] { null, noRow, noPath }) {
				ShadowToast.reset();
				forms[i].findViewById(slots[i]).performClick();
				latestPopup().getContentView().findViewById(R.id.btn_selector_photo).performClick();
				Intent asked = nextStarted(forms[i]);
				// A new URI per attempt, so a cursor set for an earlier one never answers.
				Uri uri = Uri.parse("content://gallery.test/unreadable/" + picked++);
				// In the null case nothing is registered for the URI.
				if (answer != null) shadowOf(forms[i].getContentResolver()).setCursor(uri, answer);
				shadowOf(forms[i]).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
				assertEquals("图片保存失败!", lastToast());
				// A refused pick leaves the first image empty.
				assertNull(((ImageView) forms[i].findViewById(R.id.img1)).getDrawable());
			}
		}
	}

	@Test
	public void inServiceIdCardPhotoStaysOutOfSharedStorage() throws Exception {
		storeUser("2001", "13900002001", "-1");
		Ecare_HG_QC_info form = start(Ecare_HG_QC_info.class);
		photo(form, R.id.identity_card_z, false);
		assertTrue(((ImageView) form.findViewById(R.id.img1)).getDrawable() != null);
		// The camera photo shows on the form without a file of that name appearing in the shared
		// pictures directory.
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "data_photo_a.jpg").exists());
	}
}
