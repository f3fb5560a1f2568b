/*
 * Robolectric tests for the paramedic's service items, quotes, service addresses and place search,
 * run against an in-memory EhutongServer that is started from a JSON fixture. Each test stores a
 * paramedic, opens a screen, acts on it, and checks the views and the server tables, with child
 * results passed back through receiveResult. The row helper matches server rows on several
 * key/value pairs, rowOf and tapRow build and click adapter rows, and started waits for a screen
 * start that happens only after a server reply. Several tests stop the server and start it again
 * on the same port to reach the timeout popups and retries. They reassign the server field each
 * time, so that later table reads see the new instance.
 */
package hg.eht.com.serve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import server.EhutongServer;

/** My service, place search, adding and pricing items, service addresses, and the area's screens that nothing starts (issue 6). */
public class ServiceTest extends TestBase {
	/**
	 * Every expected page URL is built from this base, and its port must match the one passed to
	 * EhutongServer.start when a test restarts the server.
	 */
	static final String URL = "http://127.0.0.1:18765/";

	@Override
	protected String dataFile() {
		return "src/test/resources/service.json";
	}

	/**
	 * keyValues alternates key and value, e.g. ("paramedicId","1001","itemId","3"). The labelled
	 * continue moves on to the next row at the first mismatch. With no pairs the first row is
	 * returned, with no match null is returned, and an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	JSONObject row(String table, String... keyValues) {
		JSONArray rows = server.table(table);
		next: for (int i = 0; i < rows.length(); i++) {
			for (int k = 0; k < keyValues.length; k += 2) {
				if (!keyValues[k + 1].equals(rows.optJSONObject(i).optString(keyValues[k]))) continue next;
			}
			return rows.optJSONObject(i);
		}
		return null;
	}

	/**
	 * Builds a fresh view from the adapter with no view to reuse, so it shows the adapter's data
	 * at the time of the call and need not be the view on screen.
	 */
	static View rowOf(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static void tapRow(ListView list, int position) {
		// The built view is passed as the clicked view, so item listeners that read widgets from
		// it get a real row.
		list.performItemClick(rowOf(list, position), position, position);
	}

	static int color(int id) {
		// Resolves a color resource so it can be compared with getCurrentTextColor, which returns
		// a plain ARGB int.
		return RuntimeEnvironment.getApplication().getResources().getColor(id);
	}

	static int textColor(View root, int id) {
		return ((TextView) root.findViewById(id)).getCurrentTextColor();
	}

	static String loaded(WebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * The intent found by the successful check is kept in a one-element array, because a lambda
	 * can only assign through a holder that is effectively final.
	 */
	Intent started(Activity from) {
		Intent[] next = { null };
		waitUntil("a started screen", () -> (next[0] = nextStarted(from)) != null);
		return next[0];
	}

	/**
	 * Returns the same screen so a search can be chained straight after follow(...).
	 */
	static Ecare_HG_Activity_PoiSearch search(Ecare_HG_Activity_PoiSearch poi, String words) {
		((EditText) poi.findViewById(R.id.search_text)).setText(words);
		poi.findViewById(R.id.btn_search).performClick();
		return poi;
	}

	/** Main_List as the "me" tab (TitleFragment) starts it. */
	Ecare_HG_MyServeActivity_Main_List openMyService(String paramedicId) {
		// The phone is built from the id, e.g. "1001" → "13800001001". The wait accepts either a
		// list adapter or the visible empty view, so it also works for users with no items, such
		// as 1002.
		storeUser(paramedicId, "1380000" + paramedicId, "1");
		Ecare_HG_MyServeActivity_Main_List main = focus(start(Ecare_HG_MyServeActivity_Main_List.class));
		waitUntil("my service", () -> main.mListView.getAdapter() != null || main.no_data_view.getVisibility() == View.VISIBLE);
		return main;
	}

	/** Detail as Main_List's add button starts it. */
	Ecare_HG_MyServeActivity_Detail openAddItem(String paramedicId) {
		storeUser(paramedicId, "1380000" + paramedicId, "1");
		// Only list_2's adapter is awaited; the tests then read both lists.
		Ecare_HG_MyServeActivity_Detail detail = focus(start(Ecare_HG_MyServeActivity_Detail.class));
		waitUntil("service items", () -> detail.list_2.getAdapter() != null);
		return detail;
	}

	@Test
	public void myServiceShowsAddressAndQuotesAndSavesThePickedPlace() {
		Ecare_HG_MyServeActivity_Main_List main = openMyService("1001");
		assertEquals("上海市浦东新区世纪大道100号", text(main, R.id.tv_address));
		ListView list = main.mListView;
		assertEquals(2, list.getAdapter().getCount());
		View on = rowOf(list, 0), off = rowOf(list, 1);
		assertEquals("上门打针", text(on, R.id.tv_name));
		assertEquals("￥120.00", text(on, R.id.tv_money));
		// The first item's price is red and the second's is grey, which tells an open item from
		// one that is switched off.
		assertEquals(color(R.color.myred), textColor(on, R.id.tv_money));
		assertEquals("￥220.00", text(off, R.id.tv_money));
		assertEquals(color(R.color.myhint), textColor(off, R.id.tv_money));

		main.findViewById(R.id.btn_address).performClick();
		Intent search = nextStarted(main);
		Ecare_HG_Activity_PoiSearch poi = search(follow(search), "博物馆");
		tapRow(poi.poi_list, 0);
		// The place search's own result code and intent are passed through unchanged, so a
		// cancelled search would reach the screen the same way.
		shadowOf(main).receiveResult(search, shadowOf(poi).getResultCode(), shadowOf(poi).getResultIntent());
		waitUntil("修改成功", () -> "修改成功".equals(lastToast()));
		assertEquals("上海市黄浦区人民大道201号上海博物馆", text(main, R.id.tv_address));
		JSONObject me = row("paramedics", "paramedicId", "1001");
		assertEquals("上海市黄浦区人民大道201号上海博物馆", me.optString("address"));
		// The picked place's coordinates are saved along with its address.
		assertEquals("121.4757", me.optString("locationX"));
		assertEquals("31.2284", me.optString("locationY"));

		main.findViewById(R.id.btn_add).performClick();
		assertEquals(Ecare_HG_MyServeActivity_Detail.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void addItemListsItemsByStatusAndOpensTheirScreens() {
		Ecare_HG_MyServeActivity_Detail detail = openAddItem("1001");
		ListView certified = detail.list_1, others = detail.list_2;
		assertEquals(3, certified.getAdapter().getCount());
		View added = rowOf(certified, 0), free = rowOf(certified, 2);
		assertEquals("上门打针", text(added, R.id.tv_select_type));
		// An item that is already added is greyed out and has no arrow, and tapping it (below)
		// starts nothing.
		assertEquals(color(R.color.myhint), textColor(added, R.id.tv_select_type));
		assertEquals(View.GONE, added.findViewById(R.id.right_icon).getVisibility());
		assertEquals(color(R.color.myblack), textColor(free, R.id.tv_select_type));
		assertEquals(View.VISIBLE, detail.weirenz_lin.getVisibility());
		assertEquals("导尿", text(rowOf(others, 0), R.id.tv_select_type));
		assertEquals(color(R.color.myred), textColor(rowOf(others, 0), R.id.tv_skill_status));

		tapRow(certified, 0);
		assertNull(nextStarted(detail));
		tapRow(certified, 2);
		Intent intro = nextStarted(detail);
		// A certified item not yet added opens its introduction page with itemId 3.
		assertEquals(3, intro.getIntExtra("itemId", 0));
		E_care_HG_HomeWebActivity page = focus(follow(intro));
		assertEquals("陪诊", text(page, R.id.title_text));
		waitUntil("the item's page", () -> (URL + "service/page/item/3").equals(loaded((WebView) page.findViewById(R.id.yinlian_web))));
		page.findViewById(R.id.btn_add).performClick();
		Intent quote = nextStarted(page);
		assertEquals(Ecare_HG_MyServeActivity_Quote.class.getName(), quote.getComponent().getClassName());
		assertTrue(quote.getBooleanExtra("nowAdd", false));
		assertEquals("陪诊", quote.getStringExtra("itemName"));
		assertEquals(3, quote.getIntExtra("itemId", 0));
		// These price strings are passed on as they are to the quote screen that the page's add
		// button opens.
		assertEquals("0.00", quote.getStringExtra("yesterdayAvgPrice"));
		assertEquals("15000", quote.getStringExtra("referencePrice"));

		tapRow(others, 0);
		Intent failed = nextStarted(detail);
		// A rejected skill row starts a screen with type "2", which must stay open.
		assertEquals("2", failed.getStringExtra("type"));
		assertFalse(follow(failed).isFinishing());
	}

	@Test
	public void uncertifiedItemsOpenCertificationOrSayInReview() {
		Ecare_HG_MyServeActivity_Detail detail = openAddItem("1002");
		// For 1002 the not-yet-certified item is drawn in the myvalue color and opens
		// certification with the item's name and id.
		assertEquals(color(R.color.myvalue), textColor(rowOf(detail.list_2, 0), R.id.tv_skill_status));
		tapRow(detail.list_2, 0);
		Intent qc = nextStarted(detail);
		assertEquals(Ecaer_HG_Selected_QC.class.getName(), qc.getComponent().getClassName());
		assertEquals("导尿", qc.getStringExtra("typeName"));
		assertEquals(4, qc.getIntExtra("typeId", 0));

		Ecare_HG_MyServeActivity_Detail inReview = openAddItem("1003");
		// For 1003 the item is under review (blue), so tapping it only shows a toast and starts
		// nothing.
		assertEquals(color(R.color.myblue), textColor(rowOf(inReview.list_2, 0), R.id.tv_skill_status));
		tapRow(inReview.list_2, 0);
		assertEquals("正在审核中,请您耐心等待结果", lastToast());
		assertNull(nextStarted(inReview));
	}

	/** The extras Detail puts for an item not yet added, which E_care_HG_HomeWebActivity hands on. */
	static Intent addQuote(String itemName, int itemId, String yesterdayAvgPrice, String referencePrice) {
		return new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_MyServeActivity_Quote.class).putExtra("nowAdd", true)
				.putExtra("itemName", itemName).putExtra("itemId", itemId).putExtra("isAdd", 0).putExtra("quote", 0)
				.putExtra("address", "").putExtra("yesterdayAvgPrice", yesterdayAvgPrice).putExtra("referencePrice", referencePrice);
	}

	static void save(Ecare_HG_MyServeActivity_Quote quote, String yuan) {
		((EditText) quote.findViewById(R.id.today_quote_text)).setText(yuan);
		quote.findViewById(R.id.save_button).performClick();
	}

	@Test
	public void quoteAddsAnItemThenUpdatesAndSwitchesItOff() throws Exception {
		storeUser("1001", "13800001001", "1");
		Ecare_HG_MyServeActivity_Quote add = start(Ecare_HG_MyServeActivity_Quote.class, addQuote("陪诊", 3, "0.00", "15000"));
		assertEquals("陪诊", text(add, R.id.title_text));
		// With yesterday's average at 0.00, the shown price is 150, which is the 15000 reference
		// divided by 100.
		assertEquals("150", text(add, R.id.quote_show_text));
		// Save stays disabled until a price is typed.
		assertFalse(add.findViewById(R.id.save_button).isEnabled());
		save(add, "120");
		Intent back = started(add);
		assertEquals("保存成功", lastToast());
		assertTrue(back.getBooleanExtra("exit", false));
		// The screen returns to My Service with CLEAR_TOP and "exit", so the quote and detail
		// screens above it are closed.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// "120" yuan is stored as 12000, i.e. times 100, and a new item starts switched on.
		assertEquals(12000, row("paramedicItems", "paramedicId", "1001", "itemId", "3").optLong("quote"));
		assertEquals(1, row("paramedicItems", "paramedicId", "1001", "itemId", "3").optInt("isOpen"));

		Ecare_HG_MyServeActivity_Main_List main = focus(follow(back));
		waitUntil("my service", () -> main.mListView.getAdapter() != null);
		// The new item takes row 2, after the fixture's two items.
		assertEquals("陪诊", text(rowOf(main.mListView, 2), R.id.tv_name));
		assertEquals("￥120.00", text(rowOf(main.mListView, 2), R.id.tv_money));
		tapRow(main.mListView, 2);
		Ecare_HG_MyServeActivity_Quote edit = follow(nextStarted(main));
		assertEquals("120", text(edit, R.id.today_quote_text));
		assertEquals("120", text(edit, R.id.quote_show_text));
		CheckBox open = (CheckBox) edit.findViewById(R.id.open);
		open.performClick();
		// Clicking the checkbox switches the item off before saving; the server must then hold
		// isOpen 0.
		assertFalse(open.isChecked());
		edit.findViewById(R.id.save_button).performClick();
		Ecare_HG_MyServeActivity_Main_List after = focus(follow(started(edit)));
		assertEquals(0, row("paramedicItems", "paramedicId", "1001", "itemId", "3").optInt("isOpen"));
		waitUntil("my service", () -> after.mListView.getAdapter() != null);
		tapRow(after.mListView, 2);
		Ecare_HG_MyServeActivity_Quote reopened = follow(nextStarted(after));
		assertFalse(((CheckBox) reopened.findViewById(R.id.open)).isChecked());
		reopened.findViewById(R.id.save_button).performClick(); // saved as it is: stays off
		started(reopened);
		assertEquals(0, row("paramedicItems", "paramedicId", "1001", "itemId", "3").optInt("isOpen"));

		// The first edit screen is still alive, so its help button opens the item's instructions
		// with the item name as title.
		edit.findViewById(R.id.btn_right_bar).performClick();
		Intent help = nextStarted(edit);
		assertEquals("陪诊", help.getStringExtra("title"));
		E_care_HG_WebActivity web = follow(help);
		waitUntil("the instructions", () -> (URL + "service/page/item/3").equals(loaded((WebView) web.findViewById(R.id.yinlian_web))));

		main.findViewById(R.id.back_button).performClick();
		// Back on My Service leads to the home page and finishes the list.
		assertEquals(Ecare_HG_HomePage.class.getName(), nextStarted(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void quoteUnderOneOrOverThreeTimesTheReferenceIsRefused() {
		storeUser("1001", "13800001001", "1");
		// as Main_List's row starts it
		Ecare_HG_MyServeActivity_Quote quote = start(Ecare_HG_MyServeActivity_Quote.class,
				new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_MyServeActivity_Quote.class).putExtra("nowAdd", false)
						.putExtra("itemName", "上门打针").putExtra("itemId", 1).putExtra("isAdd", 1).putExtra("quoteId", "1")
						.putExtra("yesterdayAvgPrice", "10000.00").putExtra("money", "12000").putExtra("referencePrice", "10000"));
		// The starting price is "100", i.e. 10000.00 divided by 100.
		assertEquals("100", text(quote, R.id.quote_show_text)); // yesterday's average, in yuan
		// 0 is below the 1 yuan minimum. 301 is over three times the 100 yuan reference (300), so
		// both are refused, nothing starts and the stored 12000 stays.
		save(quote, "0");
		assertEquals("您输入的报价不能小于1", lastToast());
		save(quote, "301");
		assertEquals("您输入的报价过高", lastToast());
		assertNull(nextStarted(quote));
		assertEquals(12000, row("paramedicItems", "quoteId", "1").optLong("quote"));
	}

	@Test
	public void addingNeedsAnAddressAndAtMostFiveAddresses() {
		Ecare_HG_MyServeActivity_Main_List main = openMyService("1002");
		// 1002 has no service address, so the list shows its empty view and adding an item is
		// refused.
		assertEquals(View.VISIBLE, main.no_data_view.getVisibility());
		main.findViewById(R.id.btn_add).performClick();
		assertEquals("请先输入服务地址", lastToast());
		assertNull(nextStarted(main));

		storeUser("1003", "13800001003", "1");
		Ecare_HG_MyAddress_List addresses = focus(start(Ecare_HG_MyAddress_List.class));
		// 1003 already has five addresses, the maximum, so add is refused without opening the
		// place search.
		waitUntil("addresses", () -> addresses.getListView().getAdapter().getCount() == 5);
		addresses.findViewById(R.id.btn_add).performClick();
		assertEquals("最多添加5个地址", lastToast());
		assertNull(nextStarted(addresses));
	}

	@Test
	public void addressesSetTheDefaultAddThroughThePlaceSearchAndEdit() {
		storeUser("1001", "13800001001", "1");
		Ecare_HG_MyAddress_List addresses = focus(start(Ecare_HG_MyAddress_List.class));
		waitUntil("addresses", () -> addresses.getListView().getAdapter().getCount() == 2);
		// md_bg marks the default address: only the first row shows it in the fixture.
		assertEquals(View.VISIBLE, rowOf(addresses.getListView(), 0).findViewById(R.id.md_bg).getVisibility());
		assertEquals(View.GONE, rowOf(addresses.getListView(), 1).findViewById(R.id.md_bg).getVisibility());
		tapRow(addresses.getListView(), 1);
		// Tapping a row makes it the default, saves isFlag on both rows and finishes with that
		// address as the result.
		waitUntil("the default set", addresses::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(addresses).getResultCode());
		assertEquals("上海市徐汇区肇嘉浜路500号", shadowOf(addresses).getResultIntent().getStringExtra("address"));
		assertEquals("1", row("itemAddresses", "id", "2").optString("isFlag"));
		assertEquals("0", row("itemAddresses", "id", "1").optString("isFlag"));

		Ecare_HG_MyAddress_List again = focus(start(Ecare_HG_MyAddress_List.class));
		ListView list = again.getListView();
		waitUntil("addresses", () -> list.getAdapter().getCount() == 2);
		// editing the first row replaces its address and makes it the default (no other reload pending)
		rowOf(list, 0).findViewById(R.id.btn_edit).performClick();
		Intent edit = nextStarted(again);
		Ecare_HG_Activity_PoiSearch place = search(follow(edit), "徐家汇");
		tapRow(place.poi_list, 0);
		shadowOf(again).receiveResult(edit, Activity.RESULT_OK, shadowOf(place).getResultIntent());
		waitUntil("edited", () -> "修改服务地址成功".equals(lastToast())
				&& text(rowOf(list, 0), R.id.tv_address).equals("上海市徐汇区虹桥路1号徐家汇"));
		JSONObject edited = row("itemAddresses", "id", "1");
		assertEquals("1", edited.optString("isFlag"));
		assertEquals("121.4374", edited.optString("locationX"));
		assertEquals("0", row("itemAddresses", "id", "2").optString("isFlag"));
		assertEquals(View.VISIBLE, rowOf(list, 0).findViewById(R.id.md_bg).getVisibility());

		again.findViewById(R.id.btn_add).performClick();
		Intent search = nextStarted(again);
		// The place search is limited to the city of the stored addresses.
		assertEquals("上海", search.getStringExtra("cityName"));
		Ecare_HG_Activity_PoiSearch poi = search(follow(search), "协和"); // only in Beijing
		// An empty search shows the no-result text, and a later search with hits hides it again.
		assertEquals(View.VISIBLE, poi.findViewById(R.id.no_result_text).getVisibility());
		assertEquals(0, poi.poi_list.getAdapter().getCount());
		search(poi, "世纪公园");
		assertEquals(View.GONE, poi.findViewById(R.id.no_result_text).getVisibility());
		tapRow(poi.poi_list, 0);
		shadowOf(again).receiveResult(search, Activity.RESULT_OK, shadowOf(poi).getResultIntent());
		waitUntil("added", () -> "添加服务地址成功".equals(lastToast()) && list.getAdapter().getCount() == 3);
		JSONObject added = row("itemAddresses", "address", "上海市浦东新区锦绣路1001号世纪公园");
		assertEquals("1001", added.optString("paramedicId"));
		// A newly added address is saved for the current user with its city code and coordinates.
		assertEquals("310100", added.optString("cityCode"));
		assertEquals("121.5514", added.optString("locationX"));
	}

	@Test
	public void screensNothingStartsShowTheirContent() throws Exception {
		Ecaer_HG_CommonProblemActivity faq = start(Ecaer_HG_CommonProblemActivity.class);
		ListView questions = faq.getListView();
		assertEquals(5, questions.getAdapter().getCount());
		View first = questions.getChildAt(0), second = questions.getChildAt(1);
		// Tapping a question expands its answer and turns its arrow to the open drawable.
		questions.performItemClick(first, 0, 0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.Pchild_layout).getVisibility());
		assertTrue(text(first, R.id.text).contains("如何使用手机注册账户"));
		assertEquals(R.drawable.arrows_bottom_green_icon, shadowOf(first.findViewById(R.id.img_arrows).getBackground()).getCreatedFromResId());
		// Tapping a second question turns the first arrow back to the closed drawable while the
		// second expands.
		questions.performItemClick(second, 1, 0);
		assertEquals(R.drawable.arrows_down_icon, shadowOf(first.findViewById(R.id.img_arrows).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, second.findViewById(R.id.Pchild_layout).getVisibility());

		Ecaer_HG_ServeTypeActivity types = start(Ecaer_HG_ServeTypeActivity.class);
		assertEquals(4, types.getListView().getAdapter().getCount());
		// These screens show built-in content and need no server data.
		assertEquals("2015--2016", text(rowOf(types.getListView(), 0), R.id.time_text));
		types.findViewById(R.id.back).performClick();
		assertTrue(types.isFinishing());
		Ecaer_HG_UnFJujActivity unserved = start(Ecaer_HG_UnFJujActivity.class);
		assertEquals("未服务", text(unserved, R.id.jiaoyi_text));
		assertEquals(4, unserved.getListView().getAdapter().getCount());

		E_care_HG_SLTWebActivity page = start(E_care_HG_SLTWebActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				E_care_HG_SLTWebActivity.class).putExtra("isLoad", true).putExtra("url", URL + "service/page/item/1"));
		assertEquals(URL + "service/page/item/1", loaded((WebView) page.findViewById(R.id.yinlian_web)));
		// With the server stopped, the instructions request fails and the timeout popup shows. The
		// server is then started again on the same port, and tapping the popup retries the load.
		server.stop();
		E_care_HG_SLTWebActivity instructions = start(E_care_HG_SLTWebActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				E_care_HG_SLTWebActivity.class).putExtra("title", "导尿").putExtra("itemId", "4"));
		waitUntil("the timeout popup", () -> instructions.mTimeout.isShowing());
		server = EhutongServer.start(18765, dataFile());
		instructions.mTimeout.getContentView().findViewById(R.id.timeout_view).performClick();
		WebView web = (WebView) instructions.findViewById(R.id.yinlian_web);
		waitUntil("the instructions", () -> (URL + "service/page/item/4").equals(loaded(web)));
	}

	@Test
	public void addItemShowsTheItemsToCertifyWhenNoneIsCertified() throws Exception {
		row("paramedics", "paramedicId", "1002").put("authStatus", -1); // has not applied for certification
		Ecare_HG_MyServeActivity_Detail detail = openAddItem("1002");
		assertEquals(0, detail.list_1.getAdapter().getCount());
		// With authStatus -1, no item counts as certified: list_1 is empty and all four items
		// appear in list_2.
		assertEquals(4, detail.list_2.getAdapter().getCount());
		assertEquals(View.VISIBLE, detail.weirenz_lin.getVisibility());
		assertEquals("上门打针", text(rowOf(detail.list_2, 0), R.id.tv_select_type));
	}

	@Test
	public void addressScreensFocusedFirstOfflineRefreshAndSaveOnceOnline() {
		storeUser("1001", "13800001001", "1");
		// Both screens are created inside offline(...), so their first load is expected to fail.
		// Refreshing, adding and changing the address afterwards must still work once requests
		// reach the server.
		Ecare_HG_MyAddress_List addresses = offline(() -> focus(start(Ecare_HG_MyAddress_List.class)));
		Ecare_HG_MyServeActivity_Main_List main = offline(() -> focus(start(Ecare_HG_MyServeActivity_Main_List.class)));

		ListView list = addresses.getListView();
		pullToRefresh(list);
		waitUntil("addresses", () -> list.getAdapter().getCount() == 2);
		addresses.findViewById(R.id.btn_add).performClick();
		Intent search = nextStarted(addresses);
		Ecare_HG_Activity_PoiSearch poi = search(follow(search), "世纪公园");
		tapRow(poi.poi_list, 0);
		shadowOf(addresses).receiveResult(search, Activity.RESULT_OK, shadowOf(poi).getResultIntent());
		waitUntil("added", () -> "添加服务地址成功".equals(lastToast()) && list.getAdapter().getCount() == 3);

		main.findViewById(R.id.btn_address).performClick();
		Intent place = nextStarted(main);
		Ecare_HG_Activity_PoiSearch picked = search(follow(place), "博物馆");
		tapRow(picked.poi_list, 0);
		shadowOf(main).receiveResult(place, shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
		waitUntil("修改成功", () -> "修改成功".equals(lastToast()));
		assertEquals("上海市黄浦区人民大道201号上海博物馆", text(main, R.id.tv_address));
		assertEquals("上海市黄浦区人民大道201号上海博物馆", row("paramedics", "paramedicId", "1001").optString("address"));
		// a failed pull closes the refresh header
		server.stop();
		pullToRefresh(list);
		// After the server stops, a pull to refresh must still end by hiding the progress in the
		// header.
		waitUntil("the header closed", () -> addresses.findViewById(R.id.refresh_progress).getVisibility() == View.GONE);
	}

	@Test
	public void myServiceRetriedAfterItsItemsAreGoneShowsNoRows() throws Exception {
		Ecare_HG_MyServeActivity_Main_List main = openMyService("1001");
		ListView list = main.mListView;
		// The later(100) pause gives the list time to lay out, so the child count reflects the two
		// rows.
		later(100);
		assertEquals(2, list.getChildCount());
		server.stop();
		main.findViewById(R.id.btn_address).performClick();
		Intent search = nextStarted(main);
		Ecare_HG_Activity_PoiSearch poi = search(follow(search), "博物馆");
		tapRow(poi.poi_list, 0);
		shadowOf(main).receiveResult(search, shadowOf(poi).getResultCode(), shadowOf(poi).getResultIntent());
		waitUntil("the timeout popup", () -> main.mTimeout.isShowing());
		server = EhutongServer.start(18765, dataFile());
		JSONArray quotes = server.table("paramedicItems");
		// Index 1 is removed before index 0, because removing 0 first would move the other row to
		// index 0 and leave index 1 missing.
		quotes.remove(1); // 1001's two items are taken off
		quotes.remove(0);
		main.mTimeout.getContentView().findViewById(R.id.timeout_view).performClick();
		waitUntil("no items", () -> main.no_data_view.getVisibility() == View.VISIBLE);
		later(100);
		// After the retry the list has no child rows and the empty view shows, so the earlier rows
		// are cleared rather than kept.
		assertEquals(0, list.getChildCount());
		assertEquals(View.VISIBLE, main.no_data_view.getVisibility());
	}
}
