/*
 * Drives the paramedic's order screens under Robolectric against a local test server seeded from a
 * JSON file: the filtered order lists, the order detail, the grabbed-order list and the refund
 * review and refund view popups. Helpers store a user, start a screen, wait for its first load to
 * end and then read rows straight from its adapter. Tests edit the server's tables in place and
 * reload through retry taps, pull-to-refresh, the footer or scrolling, then check labels, money,
 * popups and server status codes. Several tests stop and restart the server on the same data file
 * to reach the timeout and network-failure paths.
 */
package hg.eht.com.serve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.EhutongServer;

/** My orders: the order lists, order detail, grabbed orders and refund review (issue 4). */
public class OrdersTest extends TestBase {

	@Override
	protected String dataFile() {
		// Seeds the server and is reused on every restart, so a restarted server starts again from
		// this file and any table edits made before the stop are gone.
		return "src/test/resources/orders.json";
	}

	/**
	 * Scans the live "orders" table by orderId and returns the row as the table holds it; tests
	 * call put() on it and then expect the screens to see the change on their next request.
	 */
	JSONObject order(String orderId) {
		JSONArray rows = server.table("orders");
		for (int i = 0; i < rows.length(); i++) {
			if (orderId.equals(rows.optJSONObject(i).optString("orderId"))) return rows.optJSONObject(i);
		}
		// A mistyped id fails the test at once instead of returning null and failing later on a
		// put().
		throw new AssertionError("no order " + orderId);
	}

	/** TitleFragment's order entries: new Intent(.., Ecare_HG_My_Order_List.class) with orderStatus. */
	Ecare_HG_My_Order_List orders(String paramedicId, int orderStatus) {
		// The user is stored before the screen starts because the first page is fetched for this
		// paramedic id: "1001" has orders, "1002" has none and "1009" is unknown to the server.
		storeUser(paramedicId, "13800000001", "1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_My_Order_List.class);
		// Selects the list mode, as the asserted titles show: -1 all orders, -3 refund orders, 2
		// not yet served, 3 in service.
		intent.putExtra("orderStatus", orderStatus);
		Ecare_HG_My_Order_List list = focus(start(Ecare_HG_My_Order_List.class, intent));
		// mDialog is the loading dialog; it also hides after a failed or timed-out load, so this
		// returns even with the server stopped.
		waitUntil("first page", () -> !list.mDialog.isShowing());
		return list;
	}

	/** TitleFragment's 已抢单: new Intent(.., Ecare_HG_My_GrapOrder_List.class). */
	Ecare_HG_My_GrapOrder_List grabs(String paramedicId) {
		storeUser(paramedicId, "13800000001", "1");
		Ecare_HG_My_GrapOrder_List list = focus(start(Ecare_HG_My_GrapOrder_List.class));
		waitUntil("first page", () -> !list.mDialog.isShowing());
		return list;
	}

	/** The list row's 订单详情 opens the detail for result; the detail is started from that Intent. */
	Ecare_HG_MyOrder_Detail detail(Ecare_HG_My_Order_List list, int position) {
		// The row is freshly inflated, so its button is clicked on a view that is not attached to
		// the list.
		row(list, position).findViewById(R.id.btn_detail).performClick();
		Intent intent = nextStarted(list);
		assertEquals(Ecare_HG_MyOrder_Detail.class.getName(), intent.getComponent().getClassName());
		// Building the detail from the captured Intent keeps every extra exactly as the list set
		// it.
		return openDetail(intent);
	}

	Ecare_HG_MyOrder_Detail openDetail(Intent intent) {
		Ecare_HG_MyOrder_Detail detail = focus(start(Ecare_HG_MyOrder_Detail.class, intent));
		// The detail's loading dialog is the field Dialog, not mDialog as on the lists.
		waitUntil("detail", () -> !detail.Dialog.isShowing());
		return detail;
	}

	View row(ListActivity list, int position) {
		// Passing no convertView makes every call build a fresh view from current adapter data.
		// This adapter also counts the footer, so the position rows(list) gives the footer row.
		return list.getListView().getAdapter().getView(position, null, list.getListView());
	}

	int rows(ListActivity list) {
		// Counts data rows only; the list view's own adapter adds one more for the footer, as the
		// layout checks later show.
		return list.getListAdapter().getCount();
	}

	List<String> labels(ListActivity list) {
		List<String> labels = new ArrayList<String>();
		// Reads each row's status label, in list order, for comparison against the expected
		// sequences.
		for (int i = 0; i < rows(list); i++) labels.add(text(row(list, i), R.id.order_staus_value));
		return labels;
	}

	void clickFooter(ListActivity list) {
		// The footer sits just past the data rows: with 5 orders loaded it is index 5.
		row(list, rows(list)).findViewById(R.id.loadMoreButton).performClick();
	}

	void confirm(ui.AlertPopupwindow alert) {
		// Asserting visibility first keeps a click on a hidden popup from passing silently.
		assertTrue(alert.isShowing());
		alert.getContentView().findViewById(R.id.alert_confirm).performClick();
	}

	void waitToast(String text) {
		waitUntil("toast " + text, () -> text.equals(lastToast()));
	}

	@Test
	public void orderListShowsEachModeWithLabelsMoneyDatesAndPages() throws Exception {
		Ecare_HG_My_Order_List all = orders("1001", -1);
		assertEquals("我的订单", text(all, R.id.titlebar_text));
		// Pages hold 5 rows: the first page gives 5, the footer brings 10, and scrolling brings
		// the last 4 for 14.
		assertEquals(5, rows(all));
		View first = row(all, 0);
		assertEquals("导尿护理", text(first, R.id.service_type));
		assertEquals("3001", text(first, R.id.order_id_text));
		assertEquals("待服务", text(first, R.id.order_staus_value));
		assertEquals("开始服务", text(first, R.id.btn_operation));
		assertEquals("李强　　男　　75岁", text(first, R.id.service_object_name));
		assertEquals("09:00", text(first, R.id.user_service_start_time));
		assertEquals("￥300.00", text(first, R.id.order_total_value));
		assertEquals("2024-03-10至2024-03-12(共3次)", text(first, R.id.user_service_day));
		// the next page by the footer, the last one by scrolling to the footer
		clickFooter(all);
		waitUntil("page 2", () -> rows(all) == 10);
		// First visible 5 plus 6 visible equals the total of 11, so the footer is on screen; the
		// idle state that follows requests the next page.
		all.onScroll(all.getListView(), 5, 6, 11);
		all.onScrollStateChanged(all.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil("page 3", () -> rows(all) == 14);
		assertEquals(Arrays.asList("待服务", "退款中", "退款中", "退款成功", "客服处理中", "服务中", "退款成功", "已拒绝退款",
				"驳回用户退款", "待支付", "已完成", "用户取消订单", "已取消", "已取消"), labels(all));
		assertEquals("￥123.45", text(row(all, 3), R.id.order_total_value));
		assertEquals("查看退款", text(row(all, 3), R.id.btn_operations));
		// After a short last page (4 of 5) the footer is disabled, so no further page can be
		// requested.
		assertFalse(row(all, 14).findViewById(R.id.loadMoreButton).isEnabled());

		Ecare_HG_My_Order_List refunds = orders("1001", -3);
		assertEquals("退款订单", text(refunds, R.id.titlebar_text));
		// Mode -3 keeps only the refund-related rows of the full list, in the same order.
		assertEquals(Arrays.asList("退款中", "退款中", "退款成功", "客服处理中", "退款成功"), labels(refunds));
	}

	@Test
	public void emptyOrderListShowsNoDataWhoseRetryReloadsAndPullRefreshes() throws Exception {
		Ecare_HG_My_Order_List list = orders("1002", -1);
		// mData is the no-data popup, shown when the first page comes back empty.
		assertTrue(list.mData.isShowing());
		assertEquals("暂无订单信息", text(list.mData.getContentView(), R.id.no_data_popup_text));
		// Hands an existing order to paramedic 1002 on the server, so the retry tap on the no-data
		// popup has one row to load.
		order("4001").put("paramedicId", "1002");
		list.mData.getContentView().findViewById(R.id.no_data_popup_view).performClick();
		waitUntil("the new order", () -> rows(list) == 1);
		assertFalse(list.mData.isShowing());
		// The createDate is set so that this order sorts before the first one, as the check on row
		// 0 expects.
		order("4006").put("paramedicId", "1002").put("createDate", "2024-03-09 08:00:00.000");
		pullToRefresh(list.getListView());
		waitUntil("refreshed", () -> rows(list) == 2);
		assertEquals("吴刚　　女　　68岁", text(row(list, 0), R.id.service_object_name));
	}

	@Test
	public void startServiceFromTheListAndTheEmptiedListStaysConsistent() throws Exception {
		Ecare_HG_My_Order_List list = orders("1001", 2);
		assertEquals("未服务订单", text(list, R.id.titlebar_text));
		row(list, 0).findViewById(R.id.btn_operation).performClick();
		assertEquals("确认开始服务吗？", text(list.alert.getContentView(), R.id.alert_message));
		confirm(list.alert);
		waitToast("操作成功");
		// Status 3 is what mode 3 lists as 服务中, so starting service moves 3001 out of the
		// not-yet-served list.
		assertEquals(3, order("3001").getInt("orderStatus"));
		// the reload of 未服务订单 now comes back empty; the next layout must not throw
		waitUntil("reloaded", () -> rows(list) == 0 && !list.mDialog.isShowing());
		assertTrue(list.mData.isShowing());
		ListView view = list.getListView();
		// Lays out the now-empty list so any error from its footer-only adapter would be thrown
		// here.
		view.layout(0, 0, 480, 800);
		assertEquals(1, view.getCount()); // the footer only, as its adapter says
		Ecare_HG_My_Order_List inService = orders("1001", 3);
		assertEquals("服务中订单", text(inService, R.id.titlebar_text));
		assertEquals(Arrays.asList("服务中", "服务中"), labels(inService));
	}

	@Test
	public void refundReviewConfirmRefuseViewAndCallFromTheList() throws Exception {
		Ecare_HG_My_Order_List list = orders("1001", -3);
		row(list, 0).findViewById(R.id.btn_operation).performClick();
		// The review popup is built only after a fetch of the refund, so the test waits for it to
		// exist and show.
		waitUntil("review popup", () -> list.ARPopupWindow != null && list.ARPopupWindow.isShowing());
		View review = list.ARPopupWindow.getContentView();
		assertEquals("￥300.00", text(review, R.id.apply_refund_money));
		assertEquals("2024-03-10 12:00", text(review, R.id.submit_time_text));
		assertEquals("没有准时服务", text(review, R.id.refund_reason_text));
		assertEquals("护士迟到一小时", text(review, R.id.refund_base_text));
		review.findViewById(R.id.btn_ok).performClick();
		waitUntil("confirmed", () -> !list.ARPopupWindow.isShowing() && "退款成功".equals(labels(list).get(0)));
		assertEquals("操作成功", lastToast());
		// Confirming a refund stores -5, shown as 退款成功; refusing stores -4, shown as 已拒绝退款.
		assertEquals(-5, order("3002").getInt("orderStatus"));

		row(list, 1).findViewById(R.id.btn_operation).performClick();
		// The money check makes sure the popup now holds the second order's refund and not the
		// first one's.
		waitUntil("review popup", () -> list.ARPopupWindow.isShowing()
				&& "￥50.00".equals(text(list.ARPopupWindow.getContentView(), R.id.apply_refund_money)));
		review = list.ARPopupWindow.getContentView();
		assertEquals("服务态度差", text(review, R.id.refund_reason_text));
		assertEquals("--------", text(review, R.id.refund_base_text));
		review.findViewById(R.id.btn_cancel).performClick();
		waitUntil("refused", () -> !list.ARPopupWindow.isShowing() && "已拒绝退款".equals(labels(list).get(1)));
		assertEquals(-4, order("3003").getInt("orderStatus"));

		// 查看退款 shows the refund read only, its money in yuan like the review popup
		row(list, 2).findViewById(R.id.btn_operations).performClick();
		waitUntil("refund popup", () -> list.mFindRefundPopupwindow != null && list.mFindRefundPopupwindow.isShowing());
		View refund = list.mFindRefundPopupwindow.getContentView();
		assertEquals("退款金额：￥123.45", text(refund, R.id.refund_money));
		assertEquals("退款日期：2024-03-05 10:00", text(refund, R.id.refund_date));
		assertEquals("退款原因：暂不需要服务", text(refund, R.id.refund_reason));

		// Rows in 客服处理中 offer 联系客服, which starts a direct phone call Intent instead of a popup.
		assertEquals("联系客服", text(row(list, 3), R.id.btn_operation));
		row(list, 3).findViewById(R.id.btn_operation).performClick();
		Intent call = nextStarted(list);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void detailShowsTheOrderStartsServiceAndReturnsOkSoTheListReloads() throws Exception {
		Ecare_HG_My_Order_List list = orders("1001", -1);
		// Opens the first row of the all-orders list, order 3001, which is still waiting for
		// service.
		Ecare_HG_MyOrder_Detail detail = detail(list, 0);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.mainLayout).getVisibility());
		assertEquals("3001", text(detail, R.id.tv_order_id));
		assertEquals("导尿护理", text(detail, R.id.tv_order_item));
		assertEquals("待服务", text(detail, R.id.tv_order_staus));
		assertEquals("上海市浦东新区张杨路500号", text(detail, R.id.tv_address));
		assertEquals("13900000001", text(detail, R.id.tv_phone));
		assertEquals("2024-03-10至2024-03-12(共3次)", text(detail, R.id.tv_time));
		assertEquals("09:00", text(detail, R.id.tv_start_time));
		assertEquals("李强　男　75岁", text(detail, R.id.tv_object_info));
		assertEquals("术后卧床", text(detail, R.id.tv_status_info));
		assertEquals("￥300.00", text(detail, R.id.money_value));
		assertEquals("-￥5.00", text(detail, R.id.coupon_money_value));
		assertEquals("￥270.00", text(detail, R.id.money_real_value));
		ListView fees = (ListView) detail.findViewById(R.id.list_view);
		// The fee list holds two rows; the second is the consumables fee.
		assertEquals(2, fees.getAdapter().getCount());
		assertEquals("耗材费", text(fees.getAdapter().getView(1, null, fees), R.id.tv_1));

		detail.findViewById(R.id.btn_doctor).performClick();
		Intent advice = nextStarted(detail);
		// The doctor's advice opens the image pager with the advice image URL built from the
		// server address.
		assertEquals(E_care_HG_ImagePagerActivity.class.getName(), advice.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18765/upload_images/advice_3001.jpg", advice.getStringExtra("url"));
		detail.findViewById(R.id.btn_cell).performClick();
		assertEquals("tel:13900000001", nextStarted(detail).getDataString());

		assertEquals("开始服务", text(detail, R.id.btn_operation));
		detail.findViewById(R.id.btn_operation).performClick();
		confirm(detail.alert);
		waitUntil("服务中", () -> "服务中".equals(text(detail, R.id.tv_order_staus)) && !detail.Dialog.isShowing());
		assertEquals(3, order("3001").getInt("orderStatus"));
		detail.findViewById(R.id.back_button).performClick();
		assertTrue(detail.isFinishing());
		// Leaving after a change returns RESULT_OK. Both activities were built separately, so the
		// test hands that result to the list itself and then waits for it to reload.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		shadowOf(list).receiveResult(new Intent(list, Ecare_HG_MyOrder_Detail.class), Activity.RESULT_OK, null);
		waitUntil("list reloaded", () -> "服务中".equals(labels(list).get(0)));
	}

	@Test
	public void detailOfHospitalRefundOrdersReviewsAndViewsRefunds() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_MyOrder_Detail.class);
		storeUser("1001", "13800000001", "1");
		// new Intent(intent) copies the base Intent, so each detail gets only its own orderId
		// extra.
		Ecare_HG_MyOrder_Detail refunded = openDetail(new Intent(intent).putExtra("orderId", "3004"));
		assertEquals("上海市第一人民医院", text(refunded, R.id.tv_address));
		// For this hospital order the doctor's advice section is hidden and the real-payment view
		// is shown.
		assertEquals(View.GONE, refunded.findViewById(R.id.ll_doctor_advice).getVisibility());
		assertEquals(View.VISIBLE, refunded.findViewById(R.id.real_view).getVisibility());
		assertEquals("退款成功", text(refunded, R.id.tv_order_staus));
		refunded.findViewById(R.id.btn_operations).performClick();
		waitUntil("refund popup", () -> refunded.mFindRefundPopupwindow != null
				&& refunded.mFindRefundPopupwindow.isShowing());
		assertEquals("退款金额：￥123.45", text(refunded.mFindRefundPopupwindow.getContentView(), R.id.refund_money));

		Ecare_HG_MyOrder_Detail pending = openDetail(new Intent(intent).putExtra("orderId", "3002"));
		// A refund under review offers 审核退款 in the detail, leading to the same review popup as the
		// list.
		assertEquals("审核退款", text(pending, R.id.btn_operation));
		pending.findViewById(R.id.btn_operation).performClick();
		waitUntil("review popup", () -> pending.ARPopupWindow != null && pending.ARPopupWindow.isShowing());
		assertEquals("护士迟到一小时", text(pending.ARPopupWindow.getContentView(), R.id.refund_base_text));
		pending.ARPopupWindow.getContentView().findViewById(R.id.btn_cancel).performClick();
		waitUntil("已拒绝退款", () -> "已拒绝退款".equals(text(pending, R.id.tv_order_staus)));
		assertFalse(pending.ARPopupWindow.isShowing());
		assertEquals(-4, order("3002").getInt("orderStatus"));
		pending.findViewById(R.id.back_button).performClick();
		// Back returns RESULT_OK after the refusal too, so an opening list would reload.
		assertEquals(Activity.RESULT_OK, shadowOf(pending).getResultCode());
	}

	@Test
	public void grabbedOrdersShowTheirGrabStatusPageAndRefresh() throws Exception {
		Ecare_HG_My_GrapOrder_List list = grabs("1001");
		assertEquals("已抢单", text(list, R.id.titlebar_text));
		// Each grab's label comes from its grabFlag: after flag 1 is set below, the first row
		// changes from 等待用户确认 to 用户已经确认.
		assertEquals(Arrays.asList("等待用户确认", "已被他人接单", "已被用户取消", "用户已经确认", "等待用户确认"), labels(list));
		View first = row(list, 0);
		assertEquals("赵敏　　女　　68岁", text(first, R.id.service_object_name));
		assertEquals("上海市徐汇区漕溪北路88号", text(first, R.id.service_address_text));
		assertEquals("2024-03-10至2024-03-12(共3次)", text(first, R.id.user_service_day));
		// A grab still waiting for the user is red; one taken by someone else is drawn in the hint
		// colour.
		assertEquals(list.getResources().getColor(R.color.myred),
				((TextView) first.findViewById(R.id.order_staus_value)).getCurrentTextColor());
		assertEquals(list.getResources().getColor(R.color.myhint),
				((TextView) row(list, 1).findViewById(R.id.order_staus_value)).getCurrentTextColor());
		assertEquals("上海市第六人民医院", text(row(list, 4), R.id.service_address_text));
		clickFooter(list);
		// The grabbed list has 6 rows, so page 2 brings one row and the footer is then disabled.
		waitUntil("page 2", () -> rows(list) == 6);
		assertFalse(row(list, 6).findViewById(R.id.loadMoreButton).isEnabled());

		server.table("grabs").optJSONObject(0).put("grabFlag", 1);
		pullToRefresh(list.getListView());
		waitUntil("refreshed", () -> rows(list) == 5 && "用户已经确认".equals(labels(list).get(0)));
	}

	@Test
	public void noGrabbedOrdersShowsNoDataWhoseRetryReloads() throws Exception {
		Ecare_HG_My_GrapOrder_List list = grabs("1002");
		assertTrue(list.mData.isShowing());
		assertEquals("暂无已抢单信息", text(list.mData.getContentView(), R.id.no_data_popup_text));
		// Adds a grab for paramedic 1002 on an existing order, so the retry has exactly one row to
		// show.
		server.table("grabs").put(new JSONObject().put("id", "7").put("orderId", "4006").put("paramedicId", "1002")
				.put("grabFlag", 0).put("distance", "1.0").put("createDate", "2024-03-03 09:00:00.000"));
		list.mData.getContentView().findViewById(R.id.no_data_popup_view).performClick();
		waitUntil("the grab", () -> rows(list) == 1);
		assertEquals("吴刚　　女　　68岁", text(row(list, 0), R.id.service_object_name));
	}

	@Test
	public void unansweredServerShowsTheTimeoutPopupWhoseRetryLoadsAgain() throws Exception {
		// With the server stopped before the screen opens, the first request gets no answer and
		// the timeout popup shows instead of the no-data popup.
		server.stop();
		Ecare_HG_My_Order_List list = orders("1001", -1);
		assertTrue(list.mTimeout.isShowing());
		// A fresh server on the same port and data file answers the retry tap.
		server = EhutongServer.start(18765, dataFile());
		list.mTimeout.getContentView().findViewById(R.id.timeout_view).performClick();
		waitUntil("orders", () -> rows(list) == 5);
		assertFalse(list.mTimeout.isShowing());

		server.stop();
		Ecare_HG_My_GrapOrder_List grabs = grabs("1001");
		assertTrue(grabs.mTimeout.isShowing());
		server = EhutongServer.start(18765, dataFile());
		grabs.mTimeout.getContentView().findViewById(R.id.timeout_view).performClick();
		waitUntil("grabs", () -> rows(grabs) == 5);
	}

	@Test
	public void serverErrorsAreShownAsGiven() throws Exception {
		// Paramedic 1009 is unknown to the server, so its error text is expected as the toast.
		orders("1009", -1);
		waitToast("用户不存在");
		// Resetting the toasts means the next check can only see the grabbed list's own error.
		ShadowToast.reset();
		grabs("1008");
		assertEquals("用户不存在", lastToast());

		// the customer appealed meanwhile: the review is refused with the server's message
		Ecare_HG_My_Order_List list = orders("1001", -3);
		// The status is changed after the list has loaded, so the list still offers the review
		// while the server refuses it.
		order("3002").put("orderStatus", -7);
		row(list, 0).findViewById(R.id.btn_operation).performClick();
		waitUntil("review popup", () -> list.ARPopupWindow != null && list.ARPopupWindow.isShowing());
		list.ARPopupWindow.getContentView().findViewById(R.id.btn_ok).performClick();
		waitToast("该订单不在退款审核中");

		Intent unknown = new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_MyOrder_Detail.class);
		// No order 9999 exists, so the detail is expected to show the server's error toast.
		openDetail(unknown.putExtra("orderId", "9999"));
		waitToast("订单不存在");
	}

	@Test
	public void detailShowsFailedActionsAndIgnoresRepliesOnceLeft() throws Exception {
		storeUser("1001", "13800000001", "1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_MyOrder_Detail.class);
		Ecare_HG_MyOrder_Detail detail = openDetail(new Intent(intent).putExtra("orderId", "3001"));
		Ecare_HG_MyOrder_Detail refunded = openDetail(new Intent(intent).putExtra("orderId", "3004"));
		// Both details are fully loaded before the stop, so only their actions meet the dead
		// server.
		server.stop();
		detail.findViewById(R.id.btn_operation).performClick();
		confirm(detail.alert);
		waitToast("网络连接失败，请稍后重试");
		// After the failed start the detail stays visible, keeps its old status and hides its
		// loading dialog.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.mainLayout).getVisibility());
		assertEquals("待服务", text(detail, R.id.tv_order_staus));
		assertFalse(detail.Dialog.isShowing());
		ShadowToast.reset();
		refunded.findViewById(R.id.btn_operations).performClick();
		waitToast("网络连接失败，请稍后重试");
		assertFalse(refunded.Dialog.isShowing());
		server = EhutongServer.start(18765, dataFile());

		// the screen is left while the refund is fetched: the late reply opens no review popup
		ActivityController<Ecare_HG_MyOrder_Detail> controller = Robolectric.buildActivity(
				Ecare_HG_MyOrder_Detail.class, new Intent(intent).putExtra("orderId", "3002")).setup();
		Ecare_HG_MyOrder_Detail pending = focus(controller.get());
		waitUntil("detail", () -> !pending.Dialog.isShowing());
		// The click and the whole teardown happen while the test holds the server's lock.
		synchronized (server) { // the server answers once the screen is gone
			pending.findViewById(R.id.btn_operation).performClick();
			controller.pause().stop().destroy();
		}
		settle();
		// The popup field was never set, so the late refund reply built no review popup on the
		// destroyed screen.
		assertNull(pending.ARPopupWindow);
	}

	@Test
	public void grabbedOrdersLoadOnePageAtATimeAndAnEmptiedRefreshClearsTheList() throws Exception {
		Ecare_HG_My_GrapOrder_List list = grabs("1001");
		// First visible 1 plus 5 visible equals the total of 6, putting the footer on screen; two
		// idle events and a footer tap follow.
		list.onScroll(list.getListView(), 1, 5, 6);
		list.onScrollStateChanged(list.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		list.onScrollStateChanged(list.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		clickFooter(list);
		waitUntil("page 2", () -> rows(list) >= 6);
		settle();
		// Exactly 6 rows after settling shows that the repeated triggers produced one page
		// request, not several appended copies.
		assertEquals(6, rows(list));

		// a refresh times out and its retry finds the grabs gone; the next layout must not throw
		server.stop();
		// The refresh meets a stopped server, so the timeout popup should show instead of the list
		// clearing.
		pullToRefresh(list.getListView());
		waitUntil("timeout popup", () -> list.mTimeout.isShowing());
		server = EhutongServer.start(18765, dataFile());
		JSONArray grabs = server.table("grabs");
		// Moving every grab to 1002 on the restarted server makes the retry return an empty list
		// for 1001.
		for (int i = 0; i < grabs.length(); i++) grabs.optJSONObject(i).put("paramedicId", "1002");
		list.mTimeout.getContentView().findViewById(R.id.timeout_view).performClick();
		waitUntil("refreshed", () -> rows(list) == 0 && list.mData.isShowing());
		ListView view = list.getListView();
		view.layout(0, 0, 480, 800);
		// Only the footer remains in the list view after the emptied refresh.
		assertEquals(1, view.getCount());
	}

	@Test
	public void orderListLoadsOnePageAtATime() throws Exception {
		// Starts the all-orders list, which loads the first page of 5 rows.
		Ecare_HG_My_Order_List list = orders("1001", -1);
		// scrolling stops at the footer twice and the footer is tapped before page 2 comes back
		list.onScroll(list.getListView(), 1, 5, 6);
		list.onScrollStateChanged(list.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		list.onScrollStateChanged(list.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		clickFooter(list);
		waitUntil("page 2", () -> rows(list) >= 10);
		settle();
		// Exactly 10 rows: the two idle events and the footer tap asked for page 2 only once.
		assertEquals(10, rows(list));
		clickFooter(list);
		// A second footer tap still brings the last 4 rows, giving 14.
		waitUntil("page 3", () -> rows(list) == 14);
	}

	@Test
	public void listsOpenedOfflineLoadByPullToRefresh() throws Exception {
		storeUser("1001", "13800000001", "1");
		// Both screens are started inside offline(), so neither should show rows until a
		// pull-to-refresh.
		Ecare_HG_My_GrapOrder_List grabs = offline(() -> focus(start(Ecare_HG_My_GrapOrder_List.class)));
		// Started with no orderStatus extra, the list is expected to load the same 5 rows as mode
		// -1.
		Ecare_HG_My_Order_List orders = offline(() -> focus(start(Ecare_HG_My_Order_List.class)));
		pullToRefresh(grabs.getListView());
		waitUntil("grabs", () -> rows(grabs) == 5);
		pullToRefresh(orders.getListView());
		waitUntil("orders", () -> rows(orders) == 5);
		// Row 3 offers 查看退款 here as well, and tapping it should open the refund popup.
		row(orders, 3).findViewById(R.id.btn_operations).performClick();
		waitUntil("refund popup", () -> orders.mFindRefundPopupwindow != null
				&& orders.mFindRefundPopupwindow.isShowing());
	}
}
