/*
 * Tests the wallet and the screens it opens: cash flow, withdrawal with its confirmation and log,
 * bank card view, bind and change, and points. All run against the server seeded from wallet.json.
 * A test logs a seed paramedic in by writing the local user store, starts a screen and calls
 * focus, because these screens load on window focus. It then polls until the server's reply fills
 * the views. Lists are checked through their adapters, with scrollToFooter paging and
 * pullToRefresh reloading. Results are compared against both the views and the server's tables.
 * Paramedic 1001 has a bound card, 1002 has none, and 1003 is sent back to real-name
 * authentication.
 */
package hg.eht.com.serve;

import static hg.eht.com.serve.ProfileTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import factory.UserClass;
import factory.serveSqliteCRUD;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_ListActivity;

/** Wallet, cash flow, withdrawal, bank card and points (issue 5: 4-8) and their refusals. */
public class WalletTest extends TestBase {

	@Override
	protected String dataFile() {
		// Seed rows for paramedics, cashflows, withdrawals, banks and integrals that the counts
		// and texts below rely on.
		return "src/test/resources/wallet.json";
	}

	/**
	 * Finds the server's paramedics row for the id, to check fields the app changed on the server
	 * side.
	 */
	JSONObject paramedic(String id) {
		return row(server.table("paramedics"), "paramedicId", id);
	}

	/**
	 * storeUser writes a fixed real name. The user is then inserted again with the given name,
	 * which the card screens display.
	 */
	void login(String id, String phone, String realName) {
		UserClass user = storeUser(id, phone, "1");
		user.setRealName(realName);
		new serveSqliteCRUD(RuntimeEnvironment.getApplication()).insert(user);
	}

	/** TitleFragment's 我的零钱: new Intent(.., Ecare_HG_Personalinformation_MyMoney.class). */
	Ecare_HG_Personalinformation_MyMoney openWallet(String id, String phone, String realName, String balance) {
		// The balance text is filled from the server's reply, so it is polled until it equals the
		// expected string.
		login(id, phone, realName);
		Ecare_HG_Personalinformation_MyMoney wallet = focus(start(Ecare_HG_Personalinformation_MyMoney.class));
		waitUntil("balance", () -> text(wallet, R.id.text_money).equals(balance));
		return wallet;
	}

	/**
	 * Builds a row straight from the adapter with no recycled view, so rows beyond the visible
	 * ones can be checked too.
	 */
	View item(ListActivity list, int position) {
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	/**
	 * Waits until the adapter exists and holds exactly count rows. A page adds to the count and a
	 * refresh resets it, for example 10, then 12, then 10 again.
	 */
	void rowsLoaded(ListActivity list, int count) {
		waitUntil(count + " rows", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == count);
	}

	/**
	 * Reports the footer as on screen: rows items visible starting at 1, out of rows + 1 in total,
	 * so the last one is the footer. An idle scroll state follows, which the screens take as the
	 * request for the next page.
	 */
	void scrollToFooter(AbsListView.OnScrollListener screen, ListView list, int rows) {
		screen.onScroll(list, 1, rows, rows + 1);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Waits for the screen's mData popup to be shown, then reads its message.
	 */
	void noDataPopup(E_caer_Hg_ListActivity screen, String text) {
		waitUntil("no-data popup", () -> screen.mData != null && screen.mData.isShowing());
		assertEquals(text, text(screen.mData.getContentView(), R.id.no_data_popup_text));
	}

	/**
	 * Depth-first search of the view tree for the first TextView whose text matches exactly.
	 * Returns null when there is none, so a caller's performClick then throws.
	 */
	static View withText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void walletShowsBalanceAndCardAndOpensItsScreens() {
		Ecare_HG_Personalinformation_MyMoney wallet = openWallet("1001", "13800000001", "张丽", "4320.00");
		assertEquals("已绑定", text(wallet, R.id.cardstatus_text));
		wallet.findViewById(R.id.money_details).performClick();
		assertEquals(Ecare_HG_Personalinformation_MyMoneyDetails.class.getName(), component(nextStarted(wallet)));
		wallet.findViewById(R.id.take_money).performClick();
		Intent take = nextStarted(wallet);
		assertEquals(Ecare_HG_Personalinformation_TakeMyMoney.class.getName(), component(take));
		// The wallet passes its displayed balance to the withdrawal screen as the money extra.
		assertEquals("4320.00", take.getStringExtra("money"));
		wallet.findViewById(R.id.btn_mybankcard).performClick();
		assertEquals(Ecaer_HG_QueryCardStatusActivity.class.getName(), component(nextStarted(wallet)));

		Ecare_HG_Personalinformation_MyMoney unbound = openWallet("1002", "13800000002", "李娜", "10.00");
		assertEquals("未绑定", text(unbound, R.id.cardstatus_text));
		unbound.findViewById(R.id.take_money).performClick();
		// Without a bound card, withdrawal is refused by toast and nothing opens. The card button
		// leads to binding instead of the card view.
		assertEquals("请先绑定银行卡。", lastToast());
		assertNull(nextStarted(unbound));
		unbound.findViewById(R.id.btn_mybankcard).performClick();
		assertEquals(Ecaer_HG_BinderCardActivity.class.getName(), component(nextStarted(unbound)));

		Ecare_HG_Personalinformation_MyMoney inReview = openWallet("1003", "13800000003", "王静", "5.00");
		inReview.findViewById(R.id.btn_mybankcard).performClick();
		// User 1003 is turned away from the card button with a real-name toast, and no screen
		// opens.
		assertEquals("请先通过实名认证再来绑定银行卡。", lastToast());
		assertNull(nextStarted(inReview));
	}

	@Test
	public void cashFlowListsRowsByKindPagesAndRefreshes() throws Exception {
		Ecare_HG_Personalinformation_MyMoneyDetails details = focus(open(
				openWallet("1001", "13800000001", "张丽", "4320.00"), R.id.money_details));
		// The first page holds 10 rows, newest first, with signed amounts and the balance after
		// each row.
		rowsLoaded(details, 10);
		assertEquals("订单收入", text(item(details, 0), R.id.type_text));
		assertEquals("+500.00", text(item(details, 0), R.id.type_money));
		assertEquals("4320.00", text(item(details, 0), R.id.money_text));
		assertEquals("2024-03-12 10:00", text(item(details, 0), R.id.time_text));
		assertEquals("提现", text(item(details, 1), R.id.type_text));
		assertEquals("-200.00", text(item(details, 1), R.id.type_money));
		assertEquals("退款至余额", text(item(details, 9), R.id.type_text));

		scrollToFooter(details, details.getListView(), 10);
		rowsLoaded(details, 12);
		assertEquals("做单奖励", text(item(details, 10), R.id.type_text));
		assertEquals("注册奖励", text(item(details, 11), R.id.type_text));
		assertEquals("+10.00", text(item(details, 11), R.id.type_money));

		// The added row is the newest by date. Its amount 433000 shows as 4330.00, so amounts are
		// in hundredths.
		server.table("cashflows").put(new JSONObject().put("id", "13").put("paramedicId", "1001").put("cashType", "1")
				.put("money", 1000).put("amount", 433000).put("sourceType", 2).put("remark", "")
				.put("createDate", "2024-03-20 10:00:00.000"));
		pullToRefresh(details.getListView());
		// After a refresh the new row is first and the list is back to one page of 10, dropping
		// the second page loaded above.
		waitUntil("refreshed", () -> text(item(details, 0), R.id.money_text).equals("4330.00"));
		assertEquals(10, details.getListAdapter().getCount());

		// User 1002 has no cash-flow rows, so the no-data popup appears.
		noDataPopup(focus(open(openWallet("1002", "13800000002", "李娜", "10.00"), R.id.money_details)), "暂无数据信息");
	}

	@Test
	public void withdrawalLowersTheBalanceAndIsLogged() {
		Ecare_HG_Personalinformation_TakeMyMoney take = open(
				openWallet("1001", "13800000001", "张丽", "4320.00"), R.id.take_money);
		assertEquals("￥ 4320.00", text(take, R.id.cardstatus_text));
		((EditText) take.findViewById(R.id.approve_text)).setText("200");
		assertTrue(take.findViewById(R.id.btn_submit).isEnabled());
		take.findViewById(R.id.btn_submit).performClick();
		// peek leaves the intent queued, so nextStarted below still gets it.
		waitUntil("accepted", () -> shadowOf(take).peekNextStartedActivity() != null);
		Ecare_HG_Personalinformation_TakeMyMoneyAccept accept = follow(nextStarted(take));

		accept.findViewById(R.id.submit_bnt).performClick();
		Intent back = nextStarted(accept);
		// Exactly CLEAR_TOP, so the wallet comes back fresh and reloads: 4320.00 - 200 = 4120.00.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
		Ecare_HG_Personalinformation_MyMoney wallet = focus(follow(back));
		waitUntil("new balance", () -> text(wallet, R.id.text_money).equals("4120.00"));

		// The log, opened from the confirmation screen, lists the new withdrawal first as
		// processing, above the seed row already paid out.
		Ecare_HG_Personalinformation_TakeMyMoneyLog log = focus(open(accept, R.id.btn_takemoneylog));
		rowsLoaded(log, 2);
		assertEquals("-200.00", text(item(log, 0), R.id.money_text));
		assertEquals("中国工商银行(尾号0013)", text(item(log, 0), R.id.bank_text));
		assertEquals("处理中", text(item(log, 0), R.id.status_text));
		assertEquals("已到账", text(item(log, 1), R.id.status_text));

		// The agreement link has no id, so it is found in the withdrawal screen's view tree by its
		// text.
		withText(take.getWindow().getDecorView(), "《提现服务协议书》").performClick();
		Intent agreement = nextStarted(take);
		assertEquals(E_care_HG_WebActivity.class.getName(), component(agreement));
		assertEquals("提现服务协议书", agreement.getStringExtra("title"));
		assertTrue(agreement.getBooleanExtra("isLoad", false));
	}

	@Test
	public void boundCardIsShownMaskedAndChangedToAnotherBank() {
		Ecaer_HG_QueryCardStatusActivity card = focus(open(
				openWallet("1001", "13800000001", "张丽", "4320.00"), R.id.btn_mybankcard));
		// The stored number is shown masked to its first four and last four digits.
		waitUntil("card", () -> text(card, R.id.card_number).equals("6222 ******** 0013"));
		assertEquals("张丽", text(card, R.id.user_name));
		assertEquals("中国工商银行", text(card, R.id.text_openbank));
		assertEquals("上海", text(card, R.id.bank_city));

		card.findViewById(R.id.linear_selectbank).performClick();
		Intent choose = nextStarted(card);
		Ecaer_HG_SelectBankActivity banks = focus(follow(choose));
		rowsLoaded(banks, 3);
		// Picking position 2 chooses the third bank. The selection screen's result is handed to
		// the card screen with receiveResult, because each screen here is built on its own.
		banks.getListView().performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(banks).getResultCode());
		shadowOf(card).receiveResult(choose, Activity.RESULT_OK, shadowOf(banks).getResultIntent());
		assertEquals("招商银行", text(card, R.id.text_openbank));

		((EditText) card.findViewById(R.id.card_number)).setText("6217001234567890122");
		card.findViewById(R.id.confirm_button).performClick();
		waitUntil("saved", () -> shadowOf(card).peekNextStartedActivity() != null);
		// The server's banks row for 1001 now holds the new bank and number.
		JSONObject saved = row(server.table("banks"), "paramedicId", "1001");
		assertEquals("招商银行", saved.optString("bankName"));
		assertEquals("6217001234567890122", saved.optString("bankNumber"));

		Ecaer_HG_BinderCardSuccessActivity success = follow(nextStarted(card));
		assertTrue(withText(success.getWindow().getDecorView(), "绑定银行卡成功").isShown());
		success.findViewById(R.id.confirm_button).performClick();
		Intent back = nextStarted(success);
		assertEquals(Ecare_HG_Personalinformation_MyMoney.class.getName(), component(back));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
	}

	@Test
	public void firstCardIsBoundAndTheWalletThenSaysBound() {
		Ecaer_HG_BinderCardActivity bind = open(openWallet("1002", "13800000002", "李娜", "10.00"), R.id.btn_mybankcard);
		assertEquals("李娜", text(bind, R.id.user_name));
		bind.findViewById(R.id.linear_selectbank).performClick();
		Intent choose = nextStarted(bind);
		assertEquals(Ecaer_HG_SelectBankActivity.class.getName(), component(choose));
		// The bank choice is fed in as a result with a "bank" extra, without building the
		// selection screen.
		shadowOf(bind).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("bank", "中国建设银行"));
		((EditText) bind.findViewById(R.id.card_number)).setText("6228480402564890018");
		bind.findViewById(R.id.confirm_button).performClick();
		waitUntil("bound", () -> shadowOf(bind).peekNextStartedActivity() != null);
		Ecaer_HG_BinderCardSuccessActivity success = follow(nextStarted(bind));
		JSONObject saved = row(server.table("banks"), "paramedicId", "1002");
		assertEquals("中国建设银行", saved.optString("bankName"));
		assertEquals("李娜", saved.optString("realName"));
		// Binding also sets the paramedic's bindingBank flag to 1 on the server, which the wallet
		// then reports as bound.
		assertEquals("1", paramedic("1002").optString("bindingBank"));

		// The Back key returns to the wallet, which opens afresh (CLEAR_TOP) and now says bound.
		assertFalse(success.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The intent the Back key started is read back and followed into a fresh wallet.
		Intent back = nextStarted(success);
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
		Ecare_HG_Personalinformation_MyMoney wallet = focus(follow(back));
		waitUntil("bound", () -> text(wallet, R.id.cardstatus_text).equals("已绑定"));
		wallet.findViewById(R.id.take_money).performClick();
		assertEquals(Ecare_HG_Personalinformation_TakeMyMoney.class.getName(), component(nextStarted(wallet)));
	}

	@Test
	public void pointsShowTotalAndRowsPageAndRefresh() {
		login("1001", "13800000001", "张丽");
		// TitleFragment's 我的积分: new Intent(.., Ecare_HG_Integral_List.class)
		Ecare_HG_Integral_List points = focus(start(Ecare_HG_Integral_List.class));
		// The total is filled in from the server, then 5 rows load as the first page.
		waitUntil("total", () -> text(points, R.id.integral_text).equals("120"));
		rowsLoaded(points, 5);
		assertEquals("订单交易", text(item(points, 0), R.id.content_title));
		assertEquals("2024-03-10", text(item(points, 0), R.id.time_text));
		assertEquals("10", text(item(points, 0), R.id.object_title));
		assertEquals("签到", text(item(points, 1), R.id.content_title));
		// One more page brings 7 rows; a refresh goes back to the first 5.
		scrollToFooter(points, points.getListView(), 5);
		rowsLoaded(points, 7);
		pullToRefresh(points.getListView());
		rowsLoaded(points, 5);

		// Shop and exchange only show the same toast and open nothing.
		points.findViewById(R.id.btn_shop).performClick();
		assertEquals("即将开放", lastToast());
		points.findViewById(R.id.btn_exchange).performClick();
		assertEquals("即将开放", lastToast());

		// User 1002 has no points, so both the no-data popup and the no_data view show.
		login("1002", "13800000002", "李娜");
		Ecare_HG_Integral_List none = focus(start(Ecare_HG_Integral_List.class));
		noDataPopup(none, "暂无积分信息");
		assertEquals(View.VISIBLE, none.findViewById(R.id.no_data).getVisibility());
	}

	@Test
	public void withdrawLimitsAndCardNumberRefusals() {
		login("1001", "13800000001", "张丽");
		Ecare_HG_Personalinformation_TakeMyMoney take = start(Ecare_HG_Personalinformation_TakeMyMoney.class,
				new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_Personalinformation_TakeMyMoney.class)
						.putExtra("money", "4320.00"));
		EditText amount = (EditText) take.findViewById(R.id.approve_text);
		// 99 and 5001 leave submit disabled while 4500 enables it. 4500 is above the 4320.00 money
		// extra, so the click is refused by toast and withdrawals keeps its single seed row.
		amount.setText("99");
		assertFalse(take.findViewById(R.id.btn_submit).isEnabled());
		amount.setText("5001");
		assertFalse(take.findViewById(R.id.btn_submit).isEnabled());
		amount.setText("4500");
		assertTrue(take.findViewById(R.id.btn_submit).isEnabled());
		take.findViewById(R.id.btn_submit).performClick();
		assertEquals("提现金额应小于余额", lastToast());
		assertNull(nextStarted(take));
		assertEquals(1, server.table("withdrawals").length());

		Ecaer_HG_QueryCardStatusActivity card = focus(start(Ecaer_HG_QueryCardStatusActivity.class));
		waitUntil("card", () -> text(card, R.id.card_number).equals("6222 ******** 0013"));
		((EditText) card.findViewById(R.id.card_number)).setText("6217001234567890123");
		card.findViewById(R.id.confirm_button).performClick();
		assertEquals("请输入正确的银行卡号码", lastToast());
		assertNull(nextStarted(card));
		// The refused number did not replace the stored card.
		assertEquals("6222021200000000013", row(server.table("banks"), "paramedicId", "1001").optString("bankNumber"));
	}

	@Test
	public void pointsAfterAnOfflineStartLoadOnePageAtATimeAndRefreshToNoneAndBack() throws Exception {
		login("1001", "13800000001", "张丽");
		// Started offline, the first load fails and the list stays empty until a pull-to-refresh
		// loads page one.
		Ecare_HG_Integral_List points = offline(() -> focus(start(Ecare_HG_Integral_List.class)));
		pullToRefresh(points.getListView());
		rowsLoaded(points, 5);
		scrollToFooter(points, points.getListView(), 5);
		// Two footer scrolls in a row. settle waits for every worker before counting, so a second
		// page requested alongside the first would show as more than 7.
		scrollToFooter(points, points.getListView(), 5);
		settle();
		assertEquals(7, points.getListAdapter().getCount());

		JSONArray rows = server.table("integrals");
		// Copies the rows through JSON text so they survive the loop below, which empties the same
		// array the server serves from in place.
		JSONArray kept = new JSONArray(rows.toString());
		while (rows.length() > 0) rows.remove(0);
		pullToRefresh(points.getListView());
		// With the table empty, a refresh shows the no_data view; putting the rows back and
		// refreshing hides it again.
		waitUntil("no data", () -> points.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);

		for (int i = 0; i < kept.length(); i++) rows.put(kept.get(i));
		pullToRefresh(points.getListView());
		rowsLoaded(points, 5);
		assertEquals(View.GONE, points.findViewById(R.id.no_data).getVisibility());
	}

	@Test
	public void cashFlowAfterAnOfflineStartLoadsOnePageAtATime() {
		Ecare_HG_Personalinformation_MyMoneyDetails details = open(openWallet("1001", "13800000001", "张丽", "4320.00"),
				R.id.money_details);
		// The first load runs offline and fails. A pull then loads 10 rows, and two footer scrolls
		// add only one page, for 12.
		offline(() -> focus(details));
		pullToRefresh(details.getListView());
		rowsLoaded(details, 10);
		scrollToFooter(details, details.getListView(), 10);
		scrollToFooter(details, details.getListView(), 10);
		settle();
		assertEquals(12, details.getListAdapter().getCount());
	}
}
