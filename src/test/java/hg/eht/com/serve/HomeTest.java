/*
 * Robolectric tests drive the home activity Ecare_HG_HomePage and the screens it opens, running
 * against a local EhutongServer whose JSON tables (seeded from the home fixture) the tests read
 * and edit directly. The helpers store a user and start the home screen, find the current tab
 * fragment in the content container, tap tab buttons, and build list rows through the adapter.
 * They also tap popup buttons, feed pull-to-refresh touches and pick ExpandTabView filter entries.
 * Each test then checks the fragments, row texts, toasts, started intents and order fields on the
 * server. Several tests hold the server's monitor or join worker threads so that a request is
 * ordered against a tab switch or another request.
 */
package hg.eht.com.serve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import factory.UserClass;
import factory.serveSqliteCRUD;
import fragment.ContentFragment;
import fragment.HomeFragment;
import fragment.TitleFragment;
import fragment.registerCode_fragment;

import java.io.File;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.EhutongServer;

import ui.ExpandTabView.ExpandTabView;
import ui.RefreshableView;

/** The home screen's four tabs and what they open (issue 3: 1-10). */
public class HomeTest extends TestBase {

	@Override
	protected String dataFile() {
		return "src/test/resources/home.json";
	}

	/** A stored user, then the home screen as login opens it. */
	Ecare_HG_HomePage home(String id, String status) {
		// The phone is built from the id, so id 1001 gives 13800001001, the number the me tab is
		// later expected to show.
		UserClass user = storeUser(id, "1380000" + id, status);
		user.setRealName("张丽");
		// Setters run before the insert so the stored row carries these fields; an id of 1001
		// gives the code EHT1001 that the rewards screen must show.
		user.setInvitationCode("EHT" + id);
		user.setHeadImage("http://127.0.0.1:18765/upload_images/head_" + id + ".jpg");
		new serveSqliteCRUD(RuntimeEnvironment.getApplication()).insert(user);
		// The activity is started only after the insert, so whatever it reads from the local
		// database already includes this user.
		Ecare_HG_HomePage home = start(Ecare_HG_HomePage.class);
		settle(); // a tab left while its worker runs gets the reply detached
		return home;
	}

	Fragment tab(Ecare_HG_HomePage home) {
		// Every tab fragment is placed in the activity's content container, so the fragment found
		// there is the tab currently shown.
		return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	Fragment click(Ecare_HG_HomePage home, int button) {
		// The settle that follows lets the transaction and any first reply run, so the returned
		// fragment is the newly shown tab.
		home.findViewById(button).performClick();
		settle();
		return tab(home);
	}

	int count(Fragment list) {
		ListAdapter adapter = ((ListFragment) list).getListAdapter();
		// A list with no adapter yet counts as empty, so polling through rows() can start before
		// the first reply arrives.
		return adapter == null ? 0 : adapter.getCount();
	}

	/** Row i as the list's adapter makes it, with its listeners bound to that row. */
	View row(Fragment list, int i) {
		ListView view = ((ListFragment) list).getListView();
		// A null convertView makes the adapter inflate a new row whose listeners act on order i,
		// independent of the views the ListView already holds.
		return ((ListFragment) list).getListAdapter().getView(i, null, view);
	}

	void rows(Fragment list, int n) {
		// The count is polled rather than read once, because rows arrive from a background reply.
		waitUntil(n + " rows", () -> count(list) == n);
	}

	JSONObject order(String id) {
		// The scan returns the live object inside the server's table, so a put on it changes what
		// the server answers next; an unknown id returns null.
		JSONArray orders = server.table("orders");
		for (int i = 0; i < orders.length(); i++) {
			if (id.equals(orders.optJSONObject(i).optString("orderId"))) return orders.optJSONObject(i);
		}
		return null;
	}

	/** Taps the AlertPopupwindow's 确定 (or 取消). */
	void answer(boolean ok) {
		// The id of the button to tap is chosen from the flag; the popup is the one most recently
		// shown.
		latestPopup().getContentView().findViewById(ok ? R.id.alert_confirm : R.id.alert_cancel).performClick();
	}

	void toast(String text) {
		// Only the latest toast is compared, so a match that has since been replaced by another
		// toast does not count.
		waitUntil("toast " + text, () -> text.equals(lastToast()));
	}

	/** Pulls the list down and lets go. */
	void pull(Fragment list) {
		// The refreshable_view inside the fragment's layout receives the touch events, with the
		// fragment's ListView passed as the touched view.
		pull(list.getView().findViewById(R.id.refreshable_view), ((ListFragment) list).getListView());
	}

	void pull(View refreshable, ListView view) {
		RefreshableView refresh = (RefreshableView) refreshable;
		// The three events make a 900-pixel downward drag that starts at the top and is released
		// at its end; they are fed straight to onTouch instead of being dispatched through the
		// view tree.
		refresh.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		refresh.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 900, 0));
		refresh.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 900, 0));
	}

	/** Opens filter tab i of an ExpandTabView and picks entry `entry` of its panel. */
	View filter(Fragment list, int tabs, int i, int entry) {
		// tabs is the id of the ExpandTabView; child i of the bar is the button that opens that
		// filter's popup.
		ExpandTabView bar = (ExpandTabView) list.getView().findViewById(tabs);
		bar.getChildAt(i).performClick();
		// The popup's content wraps the panel as its first child; the caller checks the panel's
		// type to tell which panel kind each filter uses.
		ViewGroup panel = (ViewGroup) ((ViewGroup) latestPopup().getContentView()).getChildAt(0);
		ListView choices = (ListView) panel.findViewById(R.id.listView);
		choices.getAdapter().getView(entry, null, choices).performClick();
		// Picking an entry closes the popup, so waiting for the popup to hide means the pick has
		// been handled.
		waitUntil("reloaded", () -> !latestPopup().isShowing());
		return panel;
	}

	String tabTitle(Fragment list, int i) {
		// Each tab button shows the label of its current choice; after picking the 1km entry, for
		// example, the distance tab reads 1km.
		return ((TextView) ((ExpandTabView) list.getView().findViewById(R.id.expandtab_view)).getChildAt(i)).getText()
				.toString();
	}

	String shown(Fragment list, int id) {
		return text(list.getView(), id);
	}

	static String day(int n) {
		// Calendar.add rolls into the next month or year, so the last day of a month plus one
		// gives the first of the next month.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, n);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Another day of this month, with a task of the order on it. */
	String otherDay(String orderId) throws Exception {
		// On the first of a month this picks tomorrow; on any other day it keeps the yyyy-MM-
		// prefix of today and appends 01. Either way the date differs from today and stays in the
		// current month.
		String other = day(0).endsWith("-01") ? day(1) : day(0).substring(0, 8) + "01";
		// The task is appended to the server's tasks table for user 1001, so it has to be added
		// before the screen that loads the calendar is started.
		server.table("tasks").put(new JSONObject().put("orderId", orderId).put("paramedicId", "1001")
				.put("scheduleDate", other));
		return other;
	}

	static int pixel(ImageView image, int x, int y) {
		// The cast requires the ImageView to hold a BitmapDrawable; any other drawable throws
		// ClassCastException.
		return ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getPixel(x, y);
	}

	@Test
	public void tabsShowTheirFragmentAndBackTwiceLeaves() throws Exception {
		Ecare_HG_HomePage home = home("1001", "1");
		assertTrue(tab(home) instanceof HomeFragment);
		// The button of the selected tab is disabled, so tapping it again does nothing.
		assertFalse(home.findViewById(R.id.rbOne).isEnabled());
		assertTrue(click(home, R.id.rbTwo) instanceof ContentFragment);
		assertFalse(home.findViewById(R.id.rbTwo).isEnabled());
		assertTrue(home.findViewById(R.id.rbOne).isEnabled());
		assertTrue(click(home, R.id.rbThree) instanceof registerCode_fragment);
		Fragment me = click(home, R.id.rbFour);
		assertTrue(me instanceof TitleFragment);
		assertFalse(home.findViewById(R.id.rbFour).isEnabled());
		// the profile screen, opened from the head image, comes back with RESULT_OK: the "me" tab
		me.getView().findViewById(R.id.headPhoto).performClick();
		Intent profile = nextStarted(home);
		assertEquals(Ecaer_HG_ManagersActivity.class.getName(), profile.getComponent().getClassName());
		assertTrue(click(home, R.id.rbOne) instanceof HomeFragment);
		// The result arrives while the home tab is shown, and the activity answers with a fresh me
		// tab rather than the old instance, enabling the home button again.
		shadowOf(home).receiveResult(profile, Activity.RESULT_OK, new Intent());
		idle();
		assertTrue(tab(home) instanceof TitleFragment);
		assertNotSame(me, tab(home));
		assertTrue(home.findViewById(R.id.rbOne).isEnabled());

		// The first back press only shows the exit hint toast; the activity must stay open.
		home.onBackPressed();
		assertEquals("再按一次退出", lastToast());
		assertFalse(home.isFinishing());
		// The previous manager is restored in finally, so later tests in the same JVM run
		// unchanged.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() { // System.exit(0) comes after finish()
			// Permission checks are allowed so that only the exit call is intercepted.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				// Throwing here stops System.exit from ending the test JVM; the catch below
				// swallows it, and finish() has already run by then.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			home.onBackPressed();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(home.isFinishing());
	}

	@Test
	public void homeFeedLoadsPagesAndRefreshes() throws Exception {
		HomeFragment feed = (HomeFragment) tab(home("1002", "1"));
		// The first page holds five rows.
		rows(feed, 5);
		assertEquals("上海市黄浦", shown(feed, R.id.titlebar_text));
		View first = row(feed, 0);
		assertEquals("病人3101 女 70 居家护理", text(first, R.id.personal_text) + " " + text(first, R.id.personal_sex) + " "
				+ text(first, R.id.personal_age) + " " + text(first, R.id.item_name));
		assertEquals("¥ 300.00", text(first, R.id.money_text));
		assertEquals("约0.5km", text(first, R.id.KM_text));
		assertEquals(day(40) + "~" + day(41) + "   09:00", text(first, R.id.time_text));
		assertEquals("上海市浦东新区花园路3101号", text(first, R.id.address_text));
		assertEquals("抢单", text(first, R.id.submit_text));
		assertEquals(View.INVISIBLE, first.findViewById(R.id.btn_cancel).getVisibility());
		// the footer loads page 2; scrolling to the footer asks again and finds no more
		View footer = ((ListFragment) feed).getListView().getAdapter().getView(5, null, null);
		footer.findViewById(R.id.loadMoreButton).performClick();
		rows(feed, 7);
		ListView list = ((ListFragment) feed).getListView();
		// A first visible position of 3 with 5 visible rows makes 8, equal to the total, so the
		// last row is on screen; going idle then asks for the next page, which comes back empty
		// and disables the footer button.
		feed.onScroll(list, 3, 5, 8);
		feed.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil("paging ended", () -> !footer.findViewById(R.id.loadMoreButton).isEnabled());
		assertEquals(7, count(feed));
		// someone else takes 3101; pulling down reloads page 1
		order("3101").put("paramedicId", "1005");
		pull(feed);
		waitUntil("reloaded", () -> count(feed) == 5 && "病人3102".equals(text(row(feed, 0), R.id.personal_text)));
	}

	@Test
	public void homeFeedGatesOnCertification() throws Exception {
		Ecare_HG_HomePage home = home("1003", "0");
		// Status 0 gives the in-review message and hides the filter bar.
		waitUntil("in review", () -> "您的资质认证正在审核中".equals(shown(tab(home), R.id.no_data_text)));
		assertEquals(View.GONE, tab(home).getView().findViewById(R.id.tab_view).getVisibility());
		// Status -1 gives the not-certified message; user 1005 is certified but has no service
		// items, which gives a third message.
		Fragment other = tab(home("1004", "-1"));
		waitUntil("not certified", () -> "您还没有通过资质认证".equals(shown(other, R.id.no_data_text)));
		Fragment noItems = tab(home("1005", "1"));
		waitUntil("20007", () -> "您还没有开通服务项目，请先添加服务项目".equals(shown(noItems, R.id.no_data_text)));
	}

	@Test
	public void homeFeedFiltersByTabsAndAddress() throws Exception {
		HomeFragment feed = (HomeFragment) tab(home("1002", "1"));
		rows(feed, 5);
		assertEquals("年龄", tabTitle(feed, 0));
		assertEquals("距离", tabTitle(feed, 1));
		assertEquals("性别", tabTitle(feed, 2));
		// The distance tab opens a ViewRight panel and the sex tab a ViewLeft panel; each pick
		// reloads the feed with all the active filters.
		assertTrue(filter(feed, R.id.expandtab_view, 1, 1) instanceof ui.ExpandTabView.ViewRight); // 1km
		rows(feed, 3); // 3101, 3106, 3107
		assertEquals("1km", tabTitle(feed, 1));
		assertTrue(filter(feed, R.id.expandtab_view, 2, 1) instanceof ui.ExpandTabView.ViewLeft); // 女
		rows(feed, 2); // 3101, 3107
		filter(feed, R.id.expandtab_view, 0, 4); // 70岁以上
		rows(feed, 1);
		assertEquals("病人3101", text(row(feed, 0), R.id.personal_text));
		// Resetting distance and sex to no limit leaves only the age filter, which gives two rows.
		filter(feed, R.id.expandtab_view, 1, 0); // 不限
		filter(feed, R.id.expandtab_view, 2, 0);
		rows(feed, 2); // 3101, 3104
		assertEquals("不限", tabTitle(feed, 2));
		filter(feed, R.id.expandtab_view, 0, 1); // 0-30岁, 男: none
		filter(feed, R.id.expandtab_view, 2, 2);
		// A filter combination with no match leaves the list empty and shows the no-orders text
		// instead of rows.
		waitUntil("empty", () -> count(feed) == 0 && "暂无订单信息".equals(shown(feed, R.id.no_data_text)));
		filter(feed, R.id.expandtab_view, 2, 0); // 不限 again; 50-70岁: 3101, 3103, 3106
		filter(feed, R.id.expandtab_view, 0, 3);
		rows(feed, 3);
		// the address tab: the second saved address moves the origin of the distances
		ExpandTabView bar = (ExpandTabView) feed.getView().findViewById(R.id.adexpandtab_view);
		bar.getChildAt(0).performClick();
		ListView choices = (ListView) latestPopup().getContentView().findViewById(R.id.listView);
		waitUntil("addresses", () -> choices.getAdapter().getCount() == 2);
		choices.getAdapter().getView(1, null, choices).performClick();
		// Picking the second address changes the title at once, while the distances change only
		// after the reload.
		assertEquals("浦东新区源", shown(feed, R.id.titlebar_text));
		waitUntil("distances from 源深路", () -> "约14.5km".equals(text(row(feed, 0), R.id.KM_text)));
	}

	@Test
	public void homeFeedRowsAcceptRefuseGrabAndOpenTheDetail() throws Exception {
		Ecare_HG_HomePage home = home("1001", "1");
		HomeFragment feed = (HomeFragment) tab(home);
		rows(feed, 2); // offered to me: 3001, 3002
		// Orders offered to this user show an accept label, and their refuse button is visible.
		assertEquals("接单", text(row(feed, 0), R.id.submit_text));
		assertEquals(View.VISIBLE, row(feed, 1).findViewById(R.id.btn_cancel).getVisibility());
		// 接单 asked on row 0 and left, then 拒单 on row 1: row 1 is refused
		row(feed, 0).findViewById(R.id.submit_text).performClick();
		// Cancelling the accept dialog sends nothing, so 3001 is still offered to 1001 below.
		answer(false);
		row(feed, 1).findViewById(R.id.btn_cancel).performClick();
		answer(true);
		toast("拒单成功");
		// Refusing clears the offeredTo field on the server.
		assertEquals("", order("3002").getString("offeredTo"));
		assertEquals("1001", order("3001").getString("offeredTo"));
		rows(feed, 1);
		row(feed, 0).findViewById(R.id.submit_text).performClick();
		answer(true);
		toast("接单成功");
		assertEquals("1001", order("3001").getString("paramedicId"));
		// nothing offered any more: the grab feed, where the refused 3002 is open again
		waitUntil("grab feed", () -> count(feed) == 5 && "抢单".equals(text(row(feed, 0), R.id.submit_text)));
		row(feed, 0).findViewById(R.id.submit_text).performClick();
		assertEquals("是否抢单?", text(latestPopup().getContentView(), R.id.alert_message));
		answer(true);
		toast("抢单成功");
		assertEquals("1001", order("3002").getString("paramedicId"));
		waitUntil("reloaded", () -> "病人3101".equals(text(row(feed, 0), R.id.personal_text)));

		// a row opens its detail, which grabs it and comes back
		ListView list = ((ListFragment) feed).getListView();
		// The item click passes the order id, its distance and ordersType 1 to the detail screen.
		list.performItemClick(row(feed, 0), 0, 0);
		Intent open = nextStarted(home);
		assertEquals("3101", open.getStringExtra("orderId"));
		assertEquals("0.5", open.getStringExtra("distance"));
		assertEquals("1", open.getStringExtra("ordersType"));
		E_caer_Hg_MyorderinfitActivity detail = focus(follow(open));
		waitUntil("detail", () -> "病人3101".equals(text(detail, R.id.uesr_name)));
		assertEquals("距离您的服务地址约0.5km", text(detail, R.id.user_distance));
		assertEquals("¥ 300.00", text(detail, R.id.tv_order_bumber));
		assertEquals("抢单", text(detail, R.id.jied_but));
		assertEquals(View.GONE, detail.findViewById(R.id.TP_info_lin).getVisibility());
		// The patient photo opens the image screen with the order's advice image URL as its extra.
		detail.findViewById(R.id.uesr_ph).performClick();
		Intent advice = nextStarted(detail);
		assertEquals(E_care_HG_ImagePagerActivity.class.getName(), advice.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18765/upload_images/advice_3101.jpg", advice.getStringExtra("url"));
		detail.findViewById(R.id.jied_but).performClick();
		toast("操作成功");
		assertEquals("1001", order("3101").getString("paramedicId"));
		assertTrue(detail.isFinishing());
		// Grabbing from the detail finishes it with result code 4; delivering that result to the
		// home activity makes the feed reload without 3101.
		assertEquals(4, shadowOf(detail).getResultCode());
		shadowOf(home).receiveResult(open, 4, null);
		waitUntil("reloaded", () -> "病人3102".equals(text(row(feed, 0), R.id.personal_text)));
	}

	@Test
	public void offeredOrderIsAcceptedFromItsDetail() throws Exception {
		Ecare_HG_HomePage home = home("1001", "1");
		HomeFragment feed = (HomeFragment) tab(home);
		rows(feed, 2); // offered to me: 3001, 3002
		ListView list = ((ListFragment) feed).getListView();
		list.performItemClick(row(feed, 0), 0, 0);
		Intent open = nextStarted(home);
		E_caer_Hg_MyorderinfitActivity detail = focus(follow(open));
		waitUntil("detail", () -> "病人3001".equals(text(detail, R.id.uesr_name)));
		assertEquals("接单", text(detail, R.id.jied_but));
		// The offered-order block is shown only for an order offered to this user, and accepting
		// it also clears offeredTo.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.TP_info_lin).getVisibility());
		detail.findViewById(R.id.jied_but).performClick();
		toast("操作成功");
		assertEquals("1001", order("3001").getString("paramedicId"));
		assertEquals("", order("3001").getString("offeredTo"));
		assertTrue(detail.isFinishing());
		// The detail's own result code is passed back, so whatever code it set drives the reload.
		shadowOf(home).receiveResult(open, shadowOf(detail).getResultCode(), null);
		waitUntil("reloaded", () -> count(feed) == 1 && "病人3002".equals(text(row(feed, 0), R.id.personal_text)));
	}

	@Test
	public void homeServiceTabLoadsFiltersGrabsAndRefreshes() throws Exception {
		Ecare_HG_HomePage home = home("1002", "1");
		Fragment feed = click(home, R.id.rbTwo);
		rows(feed, 5);
		assertEquals("居家服务", shown(feed, R.id.titleTv));
		View first = row(feed, 0);
		assertEquals("病人3101", text(first, R.id.name_text));
		assertEquals("女", text(first, R.id.sex_text));
		assertEquals("70岁", text(first, R.id.age_text));
		assertEquals("半自理", text(first, R.id.incapableStatus_text));
		assertEquals("约0.5km", text(first, R.id.distance_text));
		// The list row keeps the trailing CRLF after the dates, while the popup opened from
		// showtime puts one date on each line.
		assertEquals(day(40) + "、" + day(41) + "\r\n", text(first, R.id.serviceDate_text));
		first.findViewById(R.id.showtime_text).performClick();
		assertEquals(day(40) + "\n" + day(41), text(latestPopup().getContentView(), R.id.show_text));
		latestPopup().getContentView().findViewById(R.id.btn_cancel).performClick();
		first.findViewById(R.id.doctor_text).performClick();
		assertEquals("http://127.0.0.1:18765/upload_images/advice_3101.jpg", nextStarted(home).getStringExtra("url"));
		// Row 1's advice entry is disabled.
		assertFalse(row(feed, 1).findViewById(R.id.doctor_text).isEnabled());
		((ListFragment) feed).getListView().getAdapter().getView(5, null, null).findViewById(R.id.loadMoreButton)
				.performClick();
		rows(feed, 7);
		filter(feed, R.id.expandtab_view, 0, 2); // 男: 3102, 3104, 3106
		rows(feed, 3);
		filter(feed, R.id.expandtab_view, 1, 2); // 30-50岁: 3102
		rows(feed, 1);
		filter(feed, R.id.expandtab_view, 0, 0); // 不限: 3102, 3105
		rows(feed, 2);
		// The order is taken on the server after the row was shown, so grabbing it brings the
		// server's message up as a toast.
		order("3105").put("paramedicId", "1005"); // taken meanwhile: the server's message
		row(feed, 1).findViewById(R.id.submit_text).performClick();
		toast("该订单已被他人接单");
		filter(feed, R.id.expandtab_view, 2, 3); // 5km: 3102
		rows(feed, 1);
		row(feed, 0).findViewById(R.id.submit_text).performClick();
		toast("抢单成功");
		assertEquals("1002", order("3102").getString("paramedicId"));
		pull(feed);
		// After the only remaining row is grabbed, a pull yields an empty list with the no-data
		// text.
		waitUntil("reloaded", () -> count(feed) == 0);
		assertEquals("暂无数据", shown(feed, R.id.no_data_text));
	}

	@Test
	public void homeServiceTabRefusesTheUncertifiedAndOffersItems() throws Exception {
		Ecare_HG_HomePage home = home("1004", "-1");
		Fragment feed = click(home, R.id.rbTwo);
		assertEquals("你还没有通过平台认证", shown(feed, R.id.no_data_text));
		// For an uncertified user the button under the message opens certification.
		feed.getView().findViewById(R.id.btn_rz_text).performClick();
		assertEquals(Ecaer_HG_Selected_QC.class.getName(), nextStarted(home).getComponent().getClassName());
		Ecare_HG_HomePage noItems = home("1005", "1");
		Fragment empty = click(noItems, R.id.rbTwo);
		// With no service items, the same button gets the add-now label and opens the service list
		// instead.
		waitUntil("20007", () -> "立即去添加 >".equals(shown(empty, R.id.btn_rz_text)));
		assertEquals("您还没有开通服务项目，请先添加服务项目", shown(empty, R.id.no_data_text));
		empty.getView().findViewById(R.id.btn_rz_text).performClick();
		assertEquals(Ecare_HG_MyServeActivity_Main_List.class.getName(),
				nextStarted(noItems).getComponent().getClassName());
	}

	@Test
	public void taskTabShowsTheDayStartsServiceAndDials() throws Exception {
		// The extra task day is added before the home screen starts, so the calendar loads it.
		String other = otherDay("3303");
		Ecare_HG_HomePage home = home("1001", "1");
		Fragment tasks = click(home, R.id.rbThree);
		rows(tasks, 2); // today: 3301 (2), 3302 (3, 陪诊)
		String[] month = day(0).split("-");
		// The tab's month header puts two spaces before the month; the standalone task screen
		// asserts the form without spaces.
		assertEquals(month[0] + "年  " + month[1] + "月", shown(tasks, R.id.calendarCenter));
		View start = row(tasks, 0);
		assertEquals("未服务", text(start, R.id.status));
		assertEquals("病人3301", text(start, R.id.name));
		// The aaa view is visible on a task not yet started and gone on one in service.
		assertEquals(View.VISIBLE, start.findViewById(R.id.aaa).getVisibility());
		View in = row(tasks, 1);
		assertEquals("服务中", text(in, R.id.status));
		assertEquals("上海市第一人民医院", text(in, R.id.adress));
		assertEquals(View.GONE, in.findViewById(R.id.aaa).getVisibility());
		start.findViewById(R.id.start_fw).performClick();
		assertEquals("确认开始服务吗？", text(latestPopup().getContentView(), R.id.alert_message));
		answer(true);
		toast("开始服务成功");
		// Starting the service sets the order's status to 3 on the server, and the reloaded list
		// then shows it as in service.
		assertEquals(3, order("3301").getInt("orderStatus"));
		waitUntil("reloaded", () -> "服务中".equals(text(row(tasks, 0), R.id.status)));
		row(tasks, 1).findViewById(R.id.call_phone).performClick();
		// Dialing asks for confirmation first; then an ACTION_CALL intent is started with the
		// number as its tel: URI.
		answer(true);
		Intent call = nextStarted(home);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900003302", call.getDataString());
		// a tapped day shows that day's tasks
		View day = tasks.getView().findViewById(R.id.calendar).findViewWithTag(other);
		day.performClick();
		waitUntil("the other day", () -> count(tasks) == 1 && "康复训练".equals(text(row(tasks, 0), R.id.type)));
		// The tapped cell takes the mygreen background.
		assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.mygreen),
				((ColorDrawable) day.getBackground()).getColor());
		// an uncertified user is sent to certification instead
		Fragment closed = click(home("1004", "-1"), R.id.rbThree);
		closed.getView().findViewById(R.id.calendar).findViewWithTag(other).performClick();
		assertEquals(Ecaer_HG_Selected_QC.class.getName(),
				nextStarted(closed.getActivity()).getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: the head image is the downloaded one, rounded
	public void meTabShowsTheUserAndOpensEachEntry() throws Exception {
		Ecare_HG_HomePage home = home("1001", "1");
		Fragment me = click(home, R.id.rbFour);
		assertEquals("张丽", shown(me, R.id.user_name_text));
		assertEquals("13800001001", shown(me, R.id.user_phone_text));
		ImageView head = (ImageView) me.getView().findViewById(R.id.headPhoto);
		// The centre pixel must be the downloaded image's colour and the corner must be fully
		// transparent, which shows that the image was rounded.
		waitUntil("head image, rounded", () -> pixel(head, 32, 32) == 0xFF6699CC && pixel(head, 0, 0) == 0);
		// Each entry holds a button id, the screen it must open, and the orderStatus extra
		// expected, or null when the extra is not checked.
		Object[][] entries = { { R.id.btn_my_order, Ecare_HG_My_Order_List.class, -1 },
				{ R.id.btn_order_in, Ecare_HG_My_Order_List.class, 3 },
				{ R.id.btn_order_grab, Ecare_HG_My_Order_List.class, 2 },
				{ R.id.btn_order_refund, Ecare_HG_My_Order_List.class, -3 },
				{ R.id.writeorder_lin, Ecare_HG_My_GrapOrder_List.class, null },
				{ R.id.btn_my_money, Ecare_HG_Personalinformation_MyMoney.class, null },
				{ R.id.btn_authentication, Ecaer_HG_Selected_QC.class, null },
				{ R.id.btn_my_set, Ecare_HG_Personalinformation_Set_Menu.class, null },
				{ R.id.btn_my_integral, Ecare_HG_Integral_List.class, null },
				{ R.id.btn_common_problem, E_care_HG_WebActivity.class, null } };
		for (Object[] entry : entries) {
			me.getView().findViewById((Integer) entry[0]).performClick();
			Intent opened = nextStarted(home);
			assertEquals(((Class<?>) entry[1]).getName(), opened.getComponent().getClassName());
			if (entry[2] != null) {
				// getIntExtra's int is boxed to Integer, so assertEquals compares it with the
				// table's Integer; a missing extra reads as 0.
				assertEquals(entry[2], opened.getIntExtra("orderStatus", 0));
			}
		}
		me.getView().findViewById(R.id.btn_my_serve).performClick();
		// This entry opens its screen only after an asynchronous step, so the test waits for the
		// start instead of reading it at once.
		waitUntil("my service", () -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(Ecare_HG_MyServeActivity_Main_List.class.getName(), nextStarted(home).getComponent().getClassName());
		// the QR entry is refused before certification
		Fragment other = click(home("1004", "-1"), R.id.rbFour);
		other.getView().findViewById(R.id.QR_Code).performClick();
		// An uncertified user tapping QR gets a toast and no screen.
		toast("你还没有通过平台认证");
	}

	@Test
	public void rewardsShowTheSavedQrAndTheInvitationCode() throws Exception {
		Ecare_HG_HomePage home = home("1001", "1");
		Fragment me = click(home, R.id.rbFour);
		File qr = new File(android.os.Environment.getExternalStorageDirectory(), "EServe_head/1001_fw.jpg");
		// The QR image is saved to external storage under the user's id before QR is tapped; the
		// rewards screen then shows an image and the invitation code.
		waitUntil("QR saved", qr::exists);
		me.getView().findViewById(R.id.QR_Code).performClick();
		waitUntil("rewards", () -> shadowOf(home).peekNextStartedActivity() != null);
		Ecaer_HG_RewardsActivity rewards = follow(nextStarted(home));
		assertNotNull(((ImageView) rewards.findViewById(R.id.qr_image)).getDrawable());
		assertEquals("EHT1001", text(rewards, R.id.invitation_code_text));
		rewards.findViewById(R.id.back_button).performClick();
		assertTrue(rewards.isFinishing());
	}

	@Test
	public void imageScreenShowsTheUrlAndBackCloses() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), E_care_HG_ImagePagerActivity.class)
				.putExtra("url", "http://127.0.0.1:18765/upload_images/advice_3101.jpg");
		E_care_HG_ImagePagerActivity image = start(E_care_HG_ImagePagerActivity.class, intent);
		waitUntil("image", () -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null);
		// Once the image has loaded, the loading text is hidden; a URL the server lacks puts the
		// failure text there instead.
		assertEquals(View.GONE, image.findViewById(R.id.image_loading_text).getVisibility());
		image.onBackPressed();
		assertTrue(image.isFinishing());
		E_care_HG_ImagePagerActivity missing = start(E_care_HG_ImagePagerActivity.class,
				new Intent(intent).putExtra("url", "http://127.0.0.1:18765/upload_images/none.jpg"));
		waitUntil("failure", () -> "图片加载失败".equals(text(missing, R.id.image_loading_text)));
	}

	@Test
	public void hospitalOrdersListGrabAndTimeout() throws Exception {
		// Only a stored user is needed, because the hospital order list is started directly
		// without the home screen.
		storeUser("1002", "13800001002", "1");
		Ecare_HG_Reserve_Order_List list = focus(start(Ecare_HG_Reserve_Order_List.class));
		waitUntil("rows", () -> list.getListAdapter().getCount() == 1);
		View row = list.getListAdapter().getView(0, null, list.getListView());
		assertEquals("上海市第六人民医院", text(row, R.id.hospital_text));
		assertEquals(day(40) + "~" + day(41), text(row, R.id.address_text));
		row.findViewById(R.id.submit_text).performClick();
		toast("抢单成功");
		assertEquals("1002", order("3201").getString("paramedicId"));
		// User 1005 has no service items, so the list shows a toast and opens the service list.
		storeUser("1005", "13800001005", "1");
		Ecare_HG_Reserve_Order_List noItems = focus(start(Ecare_HG_Reserve_Order_List.class));
		toast("您还没有开通服务项目，请先添加服务项目");
		assertEquals(Ecare_HG_MyServeActivity_Main_List.class.getName(),
				nextStarted(noItems).getComponent().getClassName());
		// With 3201 grabbed above, 1002 has nothing left to grab, and a no-data popup shows.
		storeUser("1002", "13800001002", "1");
		Ecare_HG_Reserve_Order_List none = focus(start(Ecare_HG_Reserve_Order_List.class));
		waitUntil("no data", () -> latestPopup().isShowing()
				&& latestPopup().getContentView().findViewById(R.id.no_data_popup_view) != null);
		// the server does not answer: the retry popup shows and stays
		server.stop();
		pull(none.findViewById(R.id.refreshable_view), none.getListView());
		waitUntil("timeout popup", () -> latestPopup().isShowing()
				&& latestPopup().getContentView().findViewById(R.id.timeout_view) != null);
		assertEquals(View.VISIBLE, none.findViewById(R.id.no_data_view).getVisibility());
	}

	@Test
	public void taskScreenMonthsOrderDetailStartRefundReviewAndCertification() throws Exception {
		String other = otherDay("3304");
		storeUser("1001", "13800001001", "1");
		// The orderTask extra lists today, the day the screen marks as having tasks.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), E_caer_Hg_Current_TaskActivity.class)
				.putExtra("orderTask", new ArrayList<String>(Arrays.asList(day(0))));
		E_caer_Hg_Current_TaskActivity screen = focus(start(E_caer_Hg_Current_TaskActivity.class, intent));
		waitUntil("today", () -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 2);
		screen.getListAdapter().getView(1, null, screen.getListView()).findViewById(R.id.order_infi_tv).performClick();
		Intent info = nextStarted(screen);
		assertEquals(Ecare_HG_MyOrder_Detail.class.getName(), info.getComponent().getClassName());
		Ecare_HG_MyOrder_Detail detail = focus(follow(info));
		waitUntil("the order's detail", () -> "3302".equals(text(detail, R.id.tv_order_id)));
		assertEquals("陪诊", text(detail, R.id.tv_order_item));
		View today = screen.findViewById(R.id.calendar).findViewWithTag(day(0));
		// A day with tasks gets the ui_task_day background.
		assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.ui_task_day),
				((ColorDrawable) today.getBackground()).getColor());
		String[] month = day(0).split("-");
		// jianimg moves back one month and jiaimg forward, so two taps return to the current
		// month's header.
		screen.findViewById(R.id.jianimg).performClick();
		assertFalse(text(screen, R.id.calendarCenter).equals(month[0] + "年" + month[1] + "月"));
		screen.findViewById(R.id.jiaimg).performClick();
		assertEquals(month[0] + "年" + month[1] + "月", text(screen, R.id.calendarCenter));
		screen.getListAdapter().getView(0, null, screen.getListView()).findViewById(R.id.start_fw).performClick();
		answer(true);
		toast("开始服务成功");
		assertEquals(3, order("3301").getInt("orderStatus"));
		// the refund under review on the day shown
		screen.findViewById(R.id.calendar).findViewWithTag(other).performClick();
		waitUntil("the other day", () -> screen.getListAdapter().getCount() == 1);
		View refund = screen.getListAdapter().getView(0, null, screen.getListView());
		// 3304 is under refund review, so its button offers the review; confirming in the popup
		// sets the status to -5.
		assertEquals("审核退款", text(refund, R.id.start_fw));
		refund.findViewById(R.id.start_fw).performClick();
		waitUntil("refund popup", () -> latestPopup().isShowing()
				&& latestPopup().getContentView().findViewById(R.id.apply_refund_money) != null);
		View popup = latestPopup().getContentView();
		assertEquals("￥150.00", text(popup, R.id.apply_refund_money));
		assertEquals("与服务人员协商退款", text(popup, R.id.refund_reason_text));
		popup.findViewById(R.id.btn_ok).performClick();
		toast("操作成功");
		assertEquals(-5, order("3304").getInt("orderStatus"));
		// the day shown is loaded again: the refunded order has no button any more
		waitUntil("the day reloaded", () -> screen.getListAdapter().getCount() == 1 && View.GONE == screen.getListAdapter()
				.getView(0, null, screen.getListView()).findViewById(R.id.start_fw).getVisibility());
		// certification in review: 审核中>> opens the certification hub
		storeUser("1003", "13800001003", "0");
		E_caer_Hg_Current_TaskActivity closed = focus(start(E_caer_Hg_Current_TaskActivity.class));
		waitUntil("审核中>>", () -> closed.findViewById(R.id.go_rz).getVisibility() == View.VISIBLE);
		assertEquals("审核中,无法接单", text(closed, R.id.start_tv));
		assertEquals("审核中>>", text(closed, R.id.go_rz));
		closed.findViewById(R.id.go_rz).performClick();
		assertEquals(Ecaer_HG_Selected_QC.class.getName(), nextStarted(closed).getComponent().getClassName());
	}

	@Test
	public void taskScreenOpenedOfflineLoadsTheDayAndReviewsTheRefundItShows() throws Exception {
		String other = otherDay("3304");
		storeUser("1001", "13800001001", "1");
		// The first screen is created inside offline(...); tapping a day afterwards must still
		// load that day's single task.
		E_caer_Hg_Current_TaskActivity offline = offline(() -> focus(start(E_caer_Hg_Current_TaskActivity.class)));
		offline.findViewById(R.id.calendar).findViewWithTag(other).performClick();
		waitUntil("the day", () -> offline.getListAdapter() != null && offline.getListAdapter().getCount() == 1);
		settle();
		// A second screen loads today's two tasks normally before the refund day is chosen.
		E_caer_Hg_Current_TaskActivity screen = focus(start(E_caer_Hg_Current_TaskActivity.class));
		waitUntil("today", () -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 2);
		screen.findViewById(R.id.calendar).findViewWithTag(other).performClick();
		waitUntil("the day", () -> screen.getListAdapter().getCount() == 1);
		// 3301 is put on that day meanwhile: the reload shows it first, the review stays on 3304
		server.table("tasks").put(new JSONObject().put("orderId", "3301").put("paramedicId", "1001")
				.put("scheduleDate", other));
		screen.getListAdapter().getView(0, null, screen.getListView()).findViewById(R.id.start_fw).performClick();
		waitUntil("refund popup", () -> screen.getListAdapter().getCount() == 2 && latestPopup().isShowing()
				&& latestPopup().getContentView().findViewById(R.id.apply_refund_money) != null);
		View popup = latestPopup().getContentView();
		// With the server stopped, the refusal fails with a toast; the screen's Dialog is not
		// showing and the popup can be used again.
		server.stop(); // refusing fails: told so, the popup stays for another try
		popup.findViewById(R.id.btn_cancel).performClick();
		toast("请求失败，请稍后再试");
		assertFalse(screen.Dialog.isShowing());
		// server is reassigned, so later order() lookups read the restarted server's tables.
		server = EhutongServer.start(18765, dataFile());
		popup.findViewById(R.id.btn_ok).performClick();
		toast("操作成功");
		assertEquals(-5, order("3304").getInt("orderStatus"));
	}

	@Test
	public void homeFeedShortAddressEarlyAddressTabAndOneListLoadAtATime() throws Exception {
		// Entry 1 of itemAddresses is the service address of user 1002; shortening it tests how a
		// short address fills the title.
		server.table("itemAddresses").getJSONObject(1).put("address", "浦东"); // 1002's service address
		storeUser("1002", "13800001002", "1");
		ListView choices;
		Ecare_HG_HomePage home;
		// While the test holds the server's monitor no reply is sent, so the address tab opens
		// before the addresses arrive.
		synchronized (server) { // the server answers once the address tab is open
			home = start(Ecare_HG_HomePage.class);
			((ExpandTabView) tab(home).getView().findViewById(R.id.adexpandtab_view)).getChildAt(0).performClick();
			choices = (ListView) latestPopup().getContentView().findViewById(R.id.listView);
			idle();
		}
		waitUntil("addresses shown", () -> choices.getChildCount() == 2);
		HomeFragment feed = (HomeFragment) tab(home);
		rows(feed, 5);
		assertEquals("浦东", shown(feed, R.id.titlebar_text));
		// The second address is picked, then the first again before the reply to the first pick;
		// the title follows the last pick, and the distances are computed from it.
		choices.getChildAt(1).performClick(); // 浦东新区源深路1号, then 浦东 again
		assertEquals("浦东新区源", shown(feed, R.id.titlebar_text));
		((ExpandTabView) tab(home).getView().findViewById(R.id.adexpandtab_view)).getChildAt(0).performClick();
		choices.getChildAt(0).performClick(); // before the reply to the first pick
		assertEquals("浦东", shown(feed, R.id.titlebar_text));
		settle();
		assertEquals(5, count(feed));
		assertEquals("约0.5km", text(row(feed, 0), R.id.KM_text)); // from 浦东
		// the footer's page 2, and a pull before its reply: page 1 alone, once
		ListView list = ((ListFragment) feed).getListView();
		// The list is scrolled back to the top before each pull.
		list.setSelection(0);
		idle();
		// Page 2 and the pull are both asked for before any reply; afterwards only the five rows
		// of page 1 remain.
		synchronized (server) { // no reply before both are asked
			feed.onScroll(list, 1, 5, 6);
			feed.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			pull(feed);
		}
		settle();
		assertEquals(5, count(feed));
		// With the server stopped, the failing pull must still hide refresh_progress.
		server.stop(); // a pull that fails closes its header too
		list.setSelection(0);
		idle();
		pull(feed);
		settle();
		assertEquals(View.GONE, feed.getView().findViewById(R.id.refresh_progress).getVisibility());
	}

	@Test
	public void tabsLeftWhileTheirRequestRunsLetItFinish() throws Exception {
		Ecare_HG_HomePage home = home("1001", "1");
		rows(tab(home), 2);
		row(tab(home), 0).findViewById(R.id.submit_text).performClick();
		// The accept request reaches the server and the task tab is shown before the reply; the
		// order must still be assigned and the task list must load.
		sent(() -> answer(true)); // 接单 3001; the task tab opens before the reply
		home.findViewById(R.id.rbThree).performClick();
		home.getSupportFragmentManager().executePendingTransactions();
		Fragment tasks = tab(home);
		settle();
		assertEquals("1001", order("3001").getString("paramedicId"));
		rows(tasks, 2);
		row(tasks, 0).findViewById(R.id.start_fw).performClick();
		// The same holds for starting a service and then switching to the home tab before its
		// reply.
		sent(() -> answer(true)); // 开始服务 3301; the home tab opens before the reply
		home.findViewById(R.id.rbOne).performClick();
		home.getSupportFragmentManager().executePendingTransactions();
		settle();
		assertEquals(3, order("3301").getInt("orderStatus"));
	}

	/** Runs the action and waits until the request that it sends has reached the server. */
	void sent(Runnable action) {
		// The server's handling blocks on this monitor, so the request waits unanswered until the
		// block ends.
		synchronized (server) { // the server takes the request but answers it only after this
			action.run();
			// A thread BLOCKED with a server.* frame on its stack is the server waiting on the
			// monitor, which proves the request has arrived.
			waitUntil("the request at the server", () -> Thread.getAllStackTraces().entrySet().stream()
					.anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
							&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("server."))));
		}
	}

	/** Runs the action and waits for the workers it starts, leaving their replies unhandled. */
	void unhandled(Runnable action) throws InterruptedException {
		// Threads alive before the action are excluded, so only workers started by it are joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		action.run();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads with the default Thread- name are joined, each for up to ten seconds;
			// the main looper does not run here, so their posted results wait for the next settle.
			if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10000);
		}
	}

	/** Taps another tab and lets the fragment manager switch at once. */
	void leave(Ecare_HG_HomePage home, int button) {
		home.findViewById(button).performClick();
		// Running the pending transaction now switches the tab before any queued reply is handled.
		home.getSupportFragmentManager().executePendingTransactions();
	}

	@Test
	public void orderDetailFirstFocusedOfflineStillGrabs() throws Exception {
		storeUser("1002", "13800001002", "1");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), E_caer_Hg_MyorderinfitActivity.class)
				.putExtra("orderId", "3101").putExtra("distance", "0.5").putExtra("ordersType", "1");
		// The detail is first created inside offline(...); its grab button must still work
		// afterwards.
		E_caer_Hg_MyorderinfitActivity detail = offline(() -> focus(start(E_caer_Hg_MyorderinfitActivity.class, open)));
		detail.findViewById(R.id.jied_but).performClick();
		toast("操作成功");
		assertEquals("1002", order("3101").getString("paramedicId"));
	}

	@Test
	public void hospitalOrdersListFirstFocusedOfflinePagesOnceAndGrabsTheRowShown() throws Exception {
		// Copies of 3201 are added as 3202 to 3206 with different creation dates, so the first
		// page of five leaves one row for page 2; 3206 gets sex 2.
		for (int i = 2; i <= 6; i++) { // sorted 3201, 3206 (sex 2), 3205, 3204, 3203 | 3202
			// The copy is made through a new JSONObject parsed from the string, so edits to it
			// leave 3201 unchanged.
			server.table("orders").put(new JSONObject(order("3201").toString()).put("orderId", "320" + i)
					.put("fullName", "病人320" + i).put("sex", i == 6 ? "2" : "1").put("createDate", "2024-03-0" + i));
		}
		storeUser("1002", "13800001002", "1");
		Ecare_HG_Reserve_Order_List list = offline(() -> focus(start(Ecare_HG_Reserve_Order_List.class)));
		ListView view = list.getListView();
		ListAdapter adapter = list.getListAdapter();
		pullToRefresh(view);
		waitUntil("page 1", () -> adapter.getCount() == 5);
		// the footer reached twice before page 2 comes back: it is asked for once
		list.onScroll(view, 1, 5, 6);
		// Two idle events before page 2's reply must send one request, giving six rows, not seven.
		unhandled(() -> {
			list.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			list.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		});
		settle();
		assertEquals(6, adapter.getCount());
		// a grab tapped while page 2 loads: each reply reaches its own handler
		pullToRefresh(view);
		waitUntil("page 1 again", () -> adapter.getCount() == 5);
		list.onScroll(view, 1, 5, 6);
		unhandled(() -> list.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
		// The page-2 load and a grab run side by side; each reply must reach its own handler,
		// giving six rows and the grab toast.
		unhandled(() -> adapter.getView(0, null, view).findViewById(R.id.submit_text).performClick());
		settle();
		assertEquals(6, adapter.getCount());
		assertEquals("抢单成功", lastToast());
		assertEquals("1002", order("3201").getString("paramedicId"));
		// 3206's row bound into a recycled view grabs 3206
		View recycled = adapter.getView(0, null, view);
		// Binding row 1 into the view made for row 0 must rebind its text and its grab listener,
		// so the tap grabs 3206; sex 2 shows an empty label.
		adapter.getView(1, recycled, view);
		assertEquals("病人3206", text(recycled, R.id.name_text));
		assertEquals("", text(recycled, R.id.sex_text));
		unhandled(() -> recycled.findViewById(R.id.submit_text).performClick());
		settle();
		assertEquals("1002", order("3206").getString("paramedicId"));
		// a failed refresh closes the refresh header
		server.stop();
		// A refresh that fails with the server stopped shows the no-data view and hides
		// refresh_progress.
		unhandled(() -> pullToRefresh(view));
		settle();
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_data_view).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.refresh_progress).getVisibility());
	}

	@Test
	public void homeServiceTabPagesOnceKeepsRepliesApartAndMayBeLeftMidLoad() throws Exception {
		// Sex 2 and incapableStatus 3 produce empty labels, hence the trailing spaces in the
		// joined text below.
		order("3102").put("sex", "2").put("incapableStatus", 3); // row 1, no labels for these
		Ecare_HG_HomePage home = home("1002", "1");
		ContentFragment feed = (ContentFragment) click(home, R.id.rbTwo);
		rows(feed, 5);
		ListView list = feed.getListView();
		// the footer reached twice before page 2 comes back: it is asked for once
		feed.onScroll(list, 1, 5, 6);
		// Two idle events before page 2's reply must request it once, giving seven rows.
		unhandled(() -> {
			feed.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			feed.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		});
		settle();
		assertEquals(7, count(feed));
		// a grab tapped while page 2 loads: each reply reaches its own handler
		pullToRefresh(list);
		waitUntil("page 1 again", () -> count(feed) == 5);
		feed.onScroll(list, 1, 5, 6);
		unhandled(() -> feed.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
		unhandled(() -> row(feed, 0).findViewById(R.id.submit_text).performClick());
		settle();
		assertEquals(7, count(feed));
		assertEquals("抢单成功", lastToast());
		assertEquals("1002", order("3101").getString("paramedicId"));
		// 3102's row bound into a recycled view grabs 3102
		View recycled = row(feed, 0);
		// Rebinding row 1 into row 0's view must move the grab listener to 3102.
		feed.getListAdapter().getView(1, recycled, list);
		assertEquals("病人3102  ", text(recycled, R.id.name_text) + " " + text(recycled, R.id.sex_text) + " "
				+ text(recycled, R.id.incapableStatus_text));
		unhandled(() -> recycled.findViewById(R.id.submit_text).performClick());
		settle();
		assertEquals("1002", order("3102").getString("paramedicId"));
		// a pull while the next page loads: page 1 is loaded once that page's reply is in
		feed.onScroll(list, 3, 5, 8);
		// The page reply is held until the pull has been issued, and the pull's page 1 must be
		// what remains.
		synchronized (server) { // the server holds the page's reply until the pull is done
			feed.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			pullToRefresh(list);
		}
		waitUntil("page 1 after the pull", () -> count(feed) == 5);
		// a failed pull closes the refresh header; then the next page fails after the tab is left
		server.stop();
		pullToRefresh(list);
		waitUntil("the header closed", () -> feed.getView().findViewById(R.id.refresh_progress).getVisibility() == View.GONE);
		// Page 2 fails with the server stopped while the tab is left; after settle the me tab must
		// still be shown.
		feed.onScroll(list, 1, 5, 6);
		unhandled(() -> feed.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
		leave(home, R.id.rbFour);
		settle();
		assertTrue(tab(home) instanceof TitleFragment);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a web page is no image
	public void meTabKeepsItsHeadOnAPageAndDropsAReplyAfterItIsLeft() throws Exception {
		UserClass user = storeUser("1001", "13800001001", "1");
		// The head image URL points to a page that is not an image, yet the me tab must still show
		// a drawable.
		user.setHeadImage("http://127.0.0.1:18765/service/page/item/1");
		new serveSqliteCRUD(RuntimeEnvironment.getApplication()).insert(user);
		Ecare_HG_HomePage home = start(Ecare_HG_HomePage.class);
		settle();
		View me = click(home, R.id.rbFour).getView();
		assertNotNull(((ImageView) me.findViewById(R.id.headPhoto)).getDrawable());
		// QR tapped offline, then another tab before the reply
		server.stop();
		// QR is tapped while the server is stopped, and the tab is switched before the reply; no
		// activity may be started.
		unhandled(() -> me.findViewById(R.id.QR_Code).performClick());
		leave(home, R.id.rbTwo);
		settle();
		assertTrue(tab(home) instanceof ContentFragment);
		assertNull(nextStarted(home));
	}
}
