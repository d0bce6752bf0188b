package com.ixlatra.o2o.student.personalcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixlatra.o2o.student.AppTest;
import com.ixlatra.o2o.student.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

/** Wallet, recharge, refund, bills, available-balance breakdown, appeals, about us. */
public class WalletJobsTest extends AppTest {
    /**
     * This account shows a balance of 2330 and an available amount of 1250 in these tests.
     */
    private static final String PHONE = "13800000001";
    /**
     * Matches the form of host.external entries: the action, a space, then the tel: Uri.
     */
    private static final String CALL = Intent.ACTION_CALL + " tel:";

    private void openWallet(String phone, String password) {
        launchAndLogin("个人中心", phone, password);
        host.click("我的钱包");
    }

    private boolean shownLine(String line) {
        // Whole-line match, so "提现" does not match inside "提现申请中".
        return Arrays.asList(host.text().split("\n")).contains(line);
    }

    private int count(String request) {
        // Counts repeats, since some tests expect one request to be sent exactly once or a given
        // number of times.
        return Collections.frequency(host.server.requests(), request);
    }

    /**
     * Always appends to a list of the PHONE account, whichever list is named.
     */
    private void addServerEntries(String list, int id, int amount, long time) {
        JSONObject entry = new JSONObject();
        entry.put("id", id);
        entry.put("amount", amount);
        entry.put("time", time);
        host.server.account(PHONE).getJSONArray(list).add(entry);
    }

    @Test
    public void walletShowsBalanceAndAvailableAmount() {
        openWallet(PHONE, "123456");
        assertTrue(host.top() instanceof PersonalWalletActivity);
        assertShows("2330");
        assertShows("￥1250");
        assertTrue(host.text().contains("提现"));
        // Two profile GETs are logged by the time the wallet shows.
        assertEquals(2, count("GET /1/parent/profile"));
    }

    @Test
    public void rechargeGetsATradeNumberAndUnionPayAnswersUnpaid() {
        openWallet(PHONE, "123456");
        host.click("充值").type("editText_sum", "100").click("立即充值");
        assertShows("充值失败");
        JSONArray orders = host.server.account(PHONE).getJSONArray("orders");
        assertEquals(1, orders.size());
        assertEquals(100, orders.getJSONObject(0).getIntValue("amount"));
        host.click("确定");
        assertTrue(host.top() instanceof PersonalWalletActivity);
        // After an unpaid recharge, both figures are unchanged.
        assertShows("2330");
        assertShows("￥1250");
    }

    @Test
    public void rechargeAmountChecks() {
        openWallet(PHONE, "123456");
        host.click("充值");
        // The cases are empty, non-numeric, zero, and 50001, one above the 50000 cap. Each is
        // refused with a toast and the field is cleared.
        String[][] cases = {{"", "请输入充值金额"}, {"abc", "请输入正确的金额（正整数）"},
                {"0", "请输入正确的金额（正整数）"}, {"50001", "单次充值金额不能超过50000元"}};
        for (String[] c : cases) {
            host.type("editText_sum", c[0]).click("立即充值");
            assertEquals(c[1], host.toast());
            assertTrue(host.text().contains("[editText_sum: ]"));
        }
        // None of the refusals reached the server.
        assertEquals(0, count("POST /1/parentAccount/recharge"));
        // 50000 itself is accepted, so the cap is inclusive.
        host.type("editText_sum", "50000").click("立即充值");
        assertShows("充值失败");
        assertEquals(50000, host.server.account(PHONE).getJSONArray("orders").getJSONObject(0).getIntValue("amount"));
    }

    /** A paid recharge, answered by the test since the stand-in never pays. */
    @Test
    public void paidRechargeCreditsTheWalletAndShowsTheRefundButton() {
        openWallet("13800000003", "654321");
        assertShows("￥0");
        assertFalse(host.text().contains("提现"));
        host.click("充值").type("editText_sum", "100");
        Activity pay = host.top();
        // After the click, the loop runs the main looper in 10 ms steps for up to 5 s until the
        // pay screen starts an activity for result, because the trade number comes back from the
        // server before that.
        pay.findViewById(R.id.pay_mony_btn).performClick();
        ShadowActivity shadow = shadowOf(pay);
        long end = System.currentTimeMillis() + 5000;
        while (shadow.peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        // get rather than peek consumes the captured intent; the next line also takes the next
        // started activity off the application's record.
        ShadowActivity.IntentForResult unionPay = shadow.getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String tn = host.server.account("13800000003").getJSONArray("orders").getJSONObject(0).getString("tn");
        // The trade number handed to the pay intent must be the one the server stored on the
        // order.
        assertEquals(tn, unionPay.intent.getStringExtra("tn"));
        shadow.receiveResult(unionPay.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        host.settle();
        assertShows("充值成功");
        host.click("确定");
        // A credited 100 makes the available amount ￥100 and brings the refund button in.
        assertShows("￥100");
        assertTrue(host.text().contains("提现"));
    }

    @Test
    public void refundWaitsLowersTheAvailableAmountOnlyAndShowsTheResult() {
        openWallet(PHONE, "123456");
        // A refund of 50 opens the result screen. Back in the wallet, available drops 1250 to 1200
        // while the balance stays 2330.
        host.click("提现").type("editText_refund_sum", "50").click("确认提现");
        assertTrue(host.top() instanceof PersonalRefundResultActivity);
        assertShows("￥50");
        assertEquals(1, count("POST /1/parentAccount/refund"));
        assertEquals(50, host.server.account(PHONE).getJSONArray("refunds").getJSONObject(0).getIntValue("amount"));
        host.click("完成");
        assertTrue(host.top() instanceof PersonalWalletActivity);
        assertShows("￥1200");
        assertShows("2330");
    }

    @Test
    public void recreatedRefundResultStillShowsTheAmount() {
        openWallet(PHONE, "123456");
        host.click("提现").type("editText_refund_sum", "50").click("确认提现");
        host.recreate();
        assertTrue(host.top() instanceof PersonalRefundResultActivity);
        assertShows("￥50");
    }

    @Test
    public void refundAmountChecksAndServerRefusal() {
        openWallet(PHONE, "123456");
        host.click("提现");
        String[][] cases = {{"", "请输入提现金额"}, {"x", "请输入正确的金额（正整数）"},
                {"0", "请输入正确的金额（正整数）"}, {"1251", "可提现金额不足"}};
        for (String[] c : cases) {
            host.type("editText_refund_sum", c[0]).click("确认提现");
            assertEquals(c[1], host.toast());
            assertTrue(host.text().contains("[editText_refund_sum: ]"));
        }
        assertEquals(0, count("POST /1/parentAccount/refund"));
        // A 1000 refund is added on the server, leaving 250 there while the screen still counts
        // 1250. The 1250 request then passes the local check, is sent once and is refused, and the
        // confirm button is usable again.
        addServerEntries("refunds", 900, 1000, System.currentTimeMillis());
        host.type("editText_refund_sum", "1250").click("确认提现");
        assertEquals(1, count("POST /1/parentAccount/refund"));
        assertEquals("可提现金额不足", host.toast());
        assertTrue(host.top() instanceof PersonalRefundActivity);
        assertTrue(host.top().findViewById(R.id.refund_confirm_btn).isEnabled());
    }

    @Test
    public void refundScreenDialsTheAssistant() {
        openWallet(PHONE, "123456");
        host.click("提现").click("联系助教");
        assertShows("13900000001");
        host.click("呼叫");
        assertEquals(Collections.singletonList(CALL + "13900000001"), host.external);
    }

    /** A profile without assistant or service phone, put in place by the test. */
    @Test
    public void refundScreenWithoutAssistantPhoneOnlyShowsTheHint() throws Exception {
        openWallet(PHONE, "123456");
        host.click("提现");
        // Local profile data is replaced with an assistant without a phone and an empty service
        // phone, so contact can only toast.
        PersonalLocalData.getInstance().upDateData(new org.json.JSONObject(
                "{\"profile\":{\"phone\":\"" + PHONE + "\",\"assistant\":{\"user\":{}},\"customerServicePhone\":\"\"}}"));
        host.click("联系助教");
        assertEquals("暂无助教电话", host.toast());
        assertFalse(host.text().contains("呼叫"));
        assertTrue(host.top() instanceof PersonalRefundActivity);
    }

    @Test
    public void billsHistoryShowsRowsAndLoadsMorePages() {
        for (int i = 0; i < 25; i++) {
            // The 25 recharges of 10 are dated 60 to 84 days back. With the 7 existing entries
            // that makes 32: page one shows 20, page two adds 12, and as 12 is under the page size
            // no third page is asked for.
            addServerEntries("recharges", 0, 10, System.currentTimeMillis() - (60 + i) * 86400000L);
        }
        openWallet(PHONE, "123456");
        host.click("账单明细");
        assertTrue(host.top() instanceof PersonalBillsDetailsActivity);
        assertShows("刘晓燕老师");
        assertShows("-260");
        assertShows("申诉退费");
        assertShows("+1000");
        ListView list = (ListView) host.top().findViewById(R.id.bills_list);
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        pullUpAtTheEnd(list);
        assertEquals(1, count("GET /1/parentAccountLog?pageSize=20&pageIndex=2"));
        assertEquals(32, list.getAdapter().getCount() - list.getFooterViewsCount());
        pullUpAtTheEnd(list);
        assertShows("没有更多数据了");
        assertShows("+10");
        assertEquals(0, count("GET /1/parentAccountLog?pageSize=20&pageIndex=3"));
    }

    private void pullUpAtTheEnd(ListView list) {
        // Scrolls to the last row, then sends a synthetic drag from the middle up to y=10 over 100
        // ms, which the list reads as a pull-up to load more.
        list.setSelection(list.getCount() - 1);
        host.settle();
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 10, 0));
        host.settle();
    }

    @Test
    public void availableBalanceBreakdownListsBookedLessons() {
        openWallet(PHONE, "123456");
        host.click("可用余额");
        assertTrue(host.top() instanceof CanAppointmentActivity);
        assertShows("1250");
        assertShows("预约上课");
        assertShows("刘晓燕老师");
        assertShows("￥260");
        // Whole-line check: with no pending refund, no "提现申请中" row appears.
        assertFalse(shownLine("提现申请中"));
        assertEquals(1, count("GET /1/parentAccount/valid"));
    }

    @Test
    public void breakdownWithNewServerFiguresRefreshesTheWallet() {
        openWallet(PHONE, "123456");
        assertShows("￥1250");
        // A pending refund of 50 added on the server makes the breakdown show 1200 and a pending
        // row. Back in the wallet, the new 1200 shows, so the wallet takes the breakdown's newer
        // figures.
        addServerEntries("refunds", 900, 50, System.currentTimeMillis());
        host.click("可用余额");
        assertShows("1200");
        assertTrue(shownLine("提现申请中"));
        assertTrue(shownLine("提现"));
        assertShows("￥50");
        host.back();
        assertTrue(host.top() instanceof PersonalWalletActivity);
        assertShows("￥1200");
        assertShows("2330");
    }

    @Test
    public void appealsListShowsAppealsAndCallsCustomerService() {
        launchAndLogin("个人中心", PHONE, "123456");
        host.click("我的申诉");
        assertTrue(host.top() instanceof PersonalAppealActivity);
        assertShows("刘晓燕");
        assertShows("260元");
        assertShows("已处理");
        assertShows("（核实后退还本次课时费）");
        assertEquals(1, count("GET /1/lesson/appeals"));
        host.click("联系客服").click("呼叫");
        // The dialled number is the shown 555-012-3456 without its dashes.
        assertEquals(Collections.singletonList(CALL + "5550123456"), host.external);
    }

    @Test
    public void appealsListWithoutAppealsShowsTheEmptyHint() {
        launchAndLogin("个人中心", "13800000003", "654321");
        host.click("我的申诉");
        assertShows("暂无申诉记录");
        assertFalse(host.text().contains("联系客服"));
    }

    @Test
    public void aboutUsShowsVersionAndCallsTheServicePhone() {
        launchAndLogin("个人中心", PHONE, "123456");
        host.click("关于我们");
        assertTrue(host.top() instanceof PersonalAboutUsActivity);
        assertShows("V1.0");
        assertShows("客服电话：555-012-3456");
        // Cancelling the confirm dialog starts nothing outside.
        host.click("联系客服").click("取消");
        assertTrue(host.external.isEmpty());
        host.click("联系客服").click("呼叫");
        assertEquals(Collections.singletonList(CALL + "5550123456"), host.external);
    }
}
