/*
 * Robolectric tests that drive the bill screens through their views: the SMS bill query and the
 * text it sends, the inbox list read through SmsStore, the online and monthly bills with their
 * month stepping, payment and top-up records, and the history-cost skin. Every expected month is
 * derived from NOW, so assertions follow the calendar rather than fixed dates. Bill screens load
 * asynchronously, so the inherited wait helpers poll for a text or toast before the checks run.
 */
package com.peltarex.powerlifecommon.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Bill by SMS, SMS inbox, bill online, monthly bill, payments and top-ups, history cost. */
public class BillJobsTest extends JobTestCase {
	/**
	 * Read once when the class loads; every expected month in the tests is derived from it.
	 */
	private static final YearMonth NOW = YearMonth.now();

	private static String ym(YearMonth m) {
		// Gives six digits, the year followed by the zero-padded month, so month 3 ends in 03;
		// this is the form the SMS command, bill dates and record rows use.
		return m.format(DateTimeFormatter.ofPattern("yyyyMM"));
	}

	private static PowerInquiryActivity inquiry(String account, String pwd) {
		// Home tile 0 opens the inquiry screen; the account and password are typed but nothing is
		// submitted.
		pick((GridView) home().findViewById(R.id.gv), 0);
		PowerInquiryActivity q = next(PowerInquiryActivity.class);
		type(q, R.id.userId_et_id, account);
		type(q, R.id.userPwd_et_id, pwd);
		return q;
	}

	private static ShadowSmsManager.TextSmsParams sent() {
		// Returns the last text message handed to SmsManager's default instance, as recorded by
		// Robolectric.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/**
	 * The year is stepped down once, and the month is typed as 05 and stepped up to 06, so the
	 * query is for June of last year. The Send screen shows the command with number, yyyyMM and
	 * password joined by #, and confirming it sends that text to 95598.
	 */
	@Test
	public void smsQueryFromHomeSendsDfcxAndRemembersTheAccount() {
		PowerInquiryActivity q = inquiry("0100000001", "123456");
		click(q, R.id.yredu);
		type(q, R.id.mval, "05");
		click(q, R.id.madd_id);
		String ym = (NOW.getYear() - 1) + "06";
		// Ticking remember here makes the account and password come back on a later inquiry
		// screen.
		click(q, R.id.is_rember_name_pwd);
		click(q, R.id.msq_query);
		Send send = next(Send.class);
		assertEquals("DFCX#0100000001#" + ym + "#123456", text(send, R.id.content));
		click(send, R.id.ok);
		assertEquals("95598", sent().getDestinationAddress());
		assertEquals("DFCX#0100000001#" + ym + "#123456", sent().getText());
		assertTrue(ShadowToast.showedToast("短信发送成功"));

		// On a new screen, the remembered password is filled when focus moves from a remembered
		// account to the password field, and cleared when focus returns to the account. The
		// drop-down offers the one remembered account; touching it fills both fields and closes
		// the popup.
		PowerInquiryActivity again = Robolectric.buildActivity(PowerInquiryActivity.class).setup().get();
		EditText account = (EditText) again.findViewById(R.id.userId_et_id);
		EditText pwd = (EditText) again.findViewById(R.id.userPwd_et_id);
		account.requestFocus();
		account.setText("0100000001");
		pwd.requestFocus();
		assertEquals("123456", pwd.getText().toString());
		account.requestFocus();
		assertEquals("", pwd.getText().toString());
		click(again, R.id.popupwindow);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView offered = (ListView) pop.getContentView();
		assertEquals(1, offered.getAdapter().getCount());
		View row = ((ViewGroup) offered.getAdapter().getView(0, null, offered)).getChildAt(0);
		assertEquals("0100000001", ((TextView) row).getText().toString());
		// Uses the current uptime for the event times; a single ACTION_DOWN is enough to select
		// the row.
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals("0100000001", account.getText().toString());
		assertEquals("123456", pwd.getText().toString());
		assertFalse(pop.isShowing());
	}

	/**
	 * Each refusal leaves the inquiry screen in place. An empty account, an empty password and a
	 * 9-digit account set field errors; a month after the current one, a 3-digit year and a
	 * 1-digit month give toasts. Emptying the month and typing 13 are answered while typing,
	 * without a click, and 13 is clamped to 12. No activity starts at any point.
	 */
	@Test
	public void smsQueryChecksAccountPasswordAndDate() {
		PowerInquiryActivity q = inquiry("", "112233");
		click(q, R.id.msq_query);
		assertEquals("用户名不能为空", ((EditText) q.findViewById(R.id.userId_et_id)).getError().toString());
		type(q, R.id.userId_et_id, "6100000004");
		type(q, R.id.userPwd_et_id, "");
		click(q, R.id.msq_query);
		assertEquals("密码不能为空", ((EditText) q.findViewById(R.id.userPwd_et_id)).getError().toString());
		type(q, R.id.userId_et_id, "610000000");
		type(q, R.id.userPwd_et_id, "112233");
		click(q, R.id.msq_query);
		assertEquals("总户号不足10位，请补全", ((EditText) q.findViewById(R.id.userId_et_id)).getError().toString());
		type(q, R.id.userId_et_id, "6100000004");
		type(q, R.id.userPwd_et_id, "112233");
		// Starting from the default current year and month, one step up in the year puts the query
		// in the future.
		click(q, R.id.yadd_id);
		click(q, R.id.msq_query);
		assertTrue(ShadowToast.showedToast("查询时间不能超过当前年月"));
		type(q, R.id.yval, "202");
		click(q, R.id.msq_query);
		assertTrue(ShadowToast.showedToast("年份必填"));
		type(q, R.id.yval, String.valueOf(NOW.getYear() - 1));
		type(q, R.id.mval, "7");
		click(q, R.id.msq_query);
		assertTrue(ShadowToast.showedToast("月份必填"));
		type(q, R.id.mval, "");
		assertTrue(ShadowToast.showedToast("月份不能为空或为0!"));
		type(q, R.id.yval, "");
		click(q, R.id.msq_query);
		assertEquals("年份必填", ShadowToast.getTextOfLatestToast());
		type(q, R.id.mval, "13");
		assertTrue(ShadowToast.showedToast("月份数字只能介于0~12之间!"));
		assertEquals("12", text(q, R.id.mval));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * The fields start at the current year and the zero-padded current month. Empty fields stay
	 * empty when the buttons are pressed. The month wraps from 12 to 01 and back, and every step
	 * keeps two digits, so 10 down gives 09. Two year steps down and one up leave last year, so
	 * November of last year is sent.
	 */
	@Test
	public void monthAndYearButtonsStepAndWrap() {
		PowerInquiryActivity q = inquiry("6100000004", "112233");
		assertEquals(String.valueOf(NOW.getYear()), text(q, R.id.yval));
		assertEquals(String.format("%02d", NOW.getMonthValue()), text(q, R.id.mval));
		type(q, R.id.yval, "");
		type(q, R.id.mval, "");
		click(q, R.id.yadd_id);
		click(q, R.id.mredu);
		assertEquals("", text(q, R.id.yval) + text(q, R.id.mval));
		type(q, R.id.yval, String.valueOf(NOW.getYear()));
		type(q, R.id.mval, "12");
		click(q, R.id.madd_id);
		assertEquals("01", text(q, R.id.mval));
		click(q, R.id.mredu);
		assertEquals("12", text(q, R.id.mval));
		type(q, R.id.mval, "10");
		click(q, R.id.mredu);
		assertEquals("09", text(q, R.id.mval));
		click(q, R.id.madd_id);
		click(q, R.id.madd_id);
		assertEquals("11", text(q, R.id.mval));
		click(q, R.id.yredu);
		click(q, R.id.yredu);
		click(q, R.id.yadd_id);
		assertEquals(String.valueOf(NOW.getYear() - 1), text(q, R.id.yval));
		click(q, R.id.msq_query);
		click(next(Send.class), R.id.ok);
		assertEquals("DFCX#6100000004#" + (NOW.getYear() - 1) + "11#112233", sent().getText());
	}

	/** Stands in for the phone's SMS store: content://sms/inbox, honouring the address=? selection. */
	public static class SmsStore extends ContentProvider {
		/**
		 * Rows are {address, body, type}. The list is static so that the provider instance
		 * Robolectric creates reads what the test put in before the screen queries.
		 */
		static final List<String[]> MESSAGES = new ArrayList<String[]>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "address", "body", "type" });
			for (int i = 0; i < MESSAGES.size(); i++) {
				String[] m = MESSAGES.get(i);
				// On a uri ending in inbox only rows of type 1 pass, while other uris pass every
				// type. A selection of exactly address=? also keeps only rows whose address equals
				// args[0]; any other selection is ignored. Row ids are the list index plus one.
				boolean box = !"inbox".equals(uri.getLastPathSegment()) || "1".equals(m[2]);
				if (box && (!"address=?".equals(selection) || m[0].equals(args[0]))) {
					c.addRow(new Object[] { i + 1, m[0], m[1], m[2] });
				}
			}
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static List<String> inbox() {
		// Builds the inbox screen and reads each list row as a TextView, in list order.
		SmsInBoxActivity box = Robolectric.buildActivity(SmsInBoxActivity.class).setup().get();
		ListView lv = (ListView) box.findViewById(R.id.mess_lv_id);
		List<String> bodies = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			bodies.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
		}
		return bodies;
	}

	/**
	 * Of the four messages, only the two received from 95598 are listed; the one from another
	 * sender and the one of type 2 are left out. Removing index 3 before index 0 keeps index 3
	 * pointing at the intended message. Afterwards only the other sender's message and the type-2
	 * message remain, so the list is empty.
	 */
	@Test
	public void smsInboxListsTheMessagesFrom95598() {
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		SmsStore.MESSAGES.clear();
		SmsStore.MESSAGES.add(new String[] { "95598", "尊敬的客户，您户号0100000001本月电费126.66元。", "1" });
		SmsStore.MESSAGES.add(new String[] { "10086", "您的话费余额为20.00元。", "1" });
		SmsStore.MESSAGES.add(new String[] { "95598", "DFCX#0100000001#202501#123456", "2" });
		SmsStore.MESSAGES.add(new String[] { "95598", "您户号6100000004上月电费118.54元。", "1" });
		assertEquals(java.util.Arrays.asList("尊敬的客户，您户号0100000001本月电费126.66元。", "您户号6100000004上月电费118.54元。"), inbox());
		SmsStore.MESSAGES.remove(3);
		SmsStore.MESSAGES.remove(0);
		assertTrue(inbox().isEmpty());
	}

	private static String headline(YearMonth m, String fee) {
		// Builds the online-bill headline with a zero-padded month, so month 3 gives 03; due()
		// below leaves the month unpadded.
		return "您" + m.getYear() + "年" + String.format("%02d", m.getMonthValue()) + "月应缴电费为" + fee + "元。";
	}

	/**
	 * The current month's readings are consistent: 13875 - 13615 = 260 units at 0.4814 makes
	 * 125.164, shown as 125.16, and the high readings 8580 - 8420 give 160 units for 89.33. The
	 * previous and next buttons each step one month. Stepping past the current month reaches a
	 * month without a bill, whose notice replaces the headline and hides the query block.
	 */
	@Test
	public void onlineBillShowsTheMonthAndSteps() {
		PowerInquiryActivity q = inquiry("0100000001", "123456");
		click(q, R.id.ab_id);
		QueryInfoOnlineActivity bill = next(QueryInfoOnlineActivity.class);
		waitForText(bill, R.id.powercost, headline(NOW, "126.66"));
		assertEquals("尊敬的张明客户：", text(bill, R.id.outsideusername));
		assertEquals("0100000001", text(bill, R.id.userno));
		assertEquals(ym(NOW), text(bill, R.id.powerdate));
		assertEquals("13615 13875 260 0.4814 125.16", text(bill, R.id.lasttotal) + " " + text(bill, R.id.thistotal) + " "
				+ text(bill, R.id.powertotal) + " " + text(bill, R.id.powerpricetotal) + " " + text(bill, R.id.powercosttotal));
		assertEquals("8420 8580 89.33", text(bill, R.id.lasthigh) + " " + text(bill, R.id.thishigh) + " " + text(bill, R.id.powercosthigh));
		assertEquals("260 126.66", text(bill, R.id.powersummation) + " " + text(bill, R.id.powercostsummation));
		assertEquals(View.VISIBLE, bill.findViewById(R.id.query_include).getVisibility());
		click(bill, R.id.prev_month);
		waitForText(bill, R.id.powercost, headline(NOW.minusMonths(1), "148.99"));
		assertEquals("13315", text(bill, R.id.lasttotal));
		click(bill, R.id.next_month);
		waitForText(bill, R.id.powercost, headline(NOW, "126.66"));
		click(bill, R.id.next_month);
		YearMonth after = NOW.plusMonths(1);
		waitForText(bill, R.id.powercost, "电费账单分单双月，每月10日之后出账单，您" + after.getYear() + "年"
				+ String.format("%02d", after.getMonthValue()) + "月无电费账单");
		assertEquals(View.INVISIBLE, bill.findViewById(R.id.query_include).getVisibility());
	}

	/**
	 * A wrong password is refused with a toast and no screen opens. A single-digit month is
	 * refused, while the year and padded month of two months ago open that month's bill with the
	 * customer's name and address.
	 */
	@Test
	public void onlineQueryRefusesAWrongPasswordAndShowsTheChosenMonth() {
		PowerInquiryActivity q = inquiry("6100000004", "000000");
		click(q, R.id.ab_id);
		waitForToast("账号或密码错误");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		YearMonth m = NOW.minusMonths(2);
		type(q, R.id.userPwd_et_id, "112233");
		type(q, R.id.mval, "7");
		click(q, R.id.ab_id);
		assertTrue(ShadowToast.showedToast("月份必填"));
		type(q, R.id.yval, String.valueOf(m.getYear()));
		type(q, R.id.mval, String.format("%02d", m.getMonthValue()));
		click(q, R.id.ab_id);
		QueryInfoOnlineActivity bill = next(QueryInfoOnlineActivity.class);
		waitForText(bill, R.id.powercost, headline(m, "165.24"));
		assertEquals("陈刚", text(bill, R.id.username));
		assertEquals("苏州市姑苏区人民路356号", text(bill, R.id.useraddr));
	}

	private static PowerSearchResultActivity monthlyBill(String account, String pwd, YearMonth m) {
		// Starts the monthly bill directly with the account_id, password and ym extras, skipping
		// the inquiry screen.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PowerSearchResultActivity.class);
		it.putExtra("account_id", account).putExtra("password", pwd).putExtra("ym", ym(m));
		return Robolectric.buildActivity(PowerSearchResultActivity.class, it).setup().get();
	}

	private static String due(YearMonth m, String fee) {
		// Unlike headline(), the month is not zero-padded here.
		return "您" + m.getYear() + "年" + m.getMonthValue() + "月应缴电费为" + fee + "元,电量";
	}

	/**
	 * Last month's bill: 13615 - 13315 = 300 units. prePage steps back one month and index_id
	 * steps forward one, so two index_id clicks go from two months ago to the current month.
	 */
	@Test
	public void monthlyBillShowsPowerCostAndSteps() {
		PowerSearchResultActivity bill = monthlyBill("0100000001", "123456", NOW.minusMonths(1));
		waitForText(bill, R.id.you_id, due(NOW.minusMonths(1), "148.99"));
		assertEquals("张明客户", text(bill, R.id.userName_id));
		assertEquals("13615 13315 300 145.49", text(bill, R.id.nowMonth) + " " + text(bill, R.id.preMonth) + " "
				+ text(bill, R.id.powerSum) + " " + text(bill, R.id.totalFee));
		assertEquals("8420 190 106.08", text(bill, R.id.nowPeak) + " " + text(bill, R.id.PeakSum) + " " + text(bill, R.id.PeakFee));
		click(bill, R.id.prePage);
		waitForText(bill, R.id.you_id, due(NOW.minusMonths(2), "234.15"));
		click(bill, R.id.index_id);
		click(bill, R.id.index_id);
		waitForText(bill, R.id.you_id, due(NOW, "126.66"));
	}

	/**
	 * Six months ago has no bill, so the notice ends with the no-bill sentence and the bill block
	 * is gone. One step forward reaches a month with a bill and hides the notice again. With a
	 * wrong password a toast is shown instead.
	 */
	@Test
	public void monthlyBillSaysNoBillAndWrongPassword() {
		YearMonth m = NOW.minusMonths(6);
		PowerSearchResultActivity bill = monthlyBill("6100000004", "112233", m);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// bill and m are effectively final, so the anonymous Callable can read them.
				return text(bill, R.id.notice).endsWith("您" + m.getYear() + "年" + m.getMonthValue() + "月无电费账单");
			}
		});
		assertEquals(View.GONE, bill.findViewById(R.id.rl1).getVisibility());
		click(bill, R.id.index_id);
		waitForText(bill, R.id.you_id, due(NOW.minusMonths(5), "92.08"));
		assertEquals(View.GONE, bill.findViewById(R.id.notice).getVisibility());
		monthlyBill("0100000001", "654321", NOW);
		waitForToast("用户名或密码错误......");
	}

	/**
	 * Logging in from home tile 6 returns to MainActivity, where tile 6 then opens the query
	 * screen. Its first tile lists seven payments, newest first, from last month back to eleven
	 * months ago. Row 4, five months ago, shows 116.50 charge plus 0.70 penalty for 117.20
	 * collected. Its second tile lists three top-ups.
	 */
	@Test
	public void paymentsAndTopUpsAfterLoginFromHome() {
		MainActivity main = home();
		pick((GridView) main.findViewById(R.id.gv), 6);
		AdministerAccountActivity login = next(AdministerAccountActivity.class);
		type(login, R.id.userId_et_id, "0100000001");
		type(login, R.id.userPwd_et_id, "123456");
		click(login, R.id.bt_login);
		main = grid(next(MainActivity.class));
		pick((GridView) main.findViewById(R.id.gv), 6);
		QueryInfoActivity info = next(QueryInfoActivity.class);
		pick((GridView) info.findViewById(R.id.gv), 0);
		ListView paid = rows(next(PayMoneyRecordActivity.class), R.id.paymoneylistview, 7);
		int[] cols = { R.id.paymoney_date, R.id.paymoney_type, R.id.paymoney_money };
		assertEquals(ym(NOW.minusMonths(1)) + " 银行代扣 148.99", row(paid, 0, cols));
		assertEquals(ym(NOW.minusMonths(11)) + " 坐收 142.30", row(paid, 6, cols));
		pick(paid, 4);
		PayMoneyRecordDetailActivity one = next(PayMoneyRecordDetailActivity.class);
		assertEquals("票据年月：" + ym(NOW.minusMonths(5)), text(one, R.id.payDate));
		assertEquals("结算方式：坐收", text(one, R.id.payType));
		assertEquals("实收电费：116.50元", text(one, R.id.payMoney));
		assertEquals("实收违约金：0.70元", text(one, R.id.payDisAgreeMoney));
		assertEquals("收款金额：117.20元", text(one, R.id.acceptMoney));
		assertEquals("收款单位：南京供电公司鼓楼营业厅", text(one, R.id.payUnit));
		pick((GridView) info.findViewById(R.id.gv), 1);
		ListView topups = rows(next(ChargeRecordActivity.class), R.id.chargerecordlistview, 3);
		int[] tcols = { R.id.charge_date, R.id.charge_type, R.id.charge_money };
		// substring(20) skips a 19-character date column plus the space that joins the columns;
		// the date must begin with last month in YearMonth's yyyy-MM toString form.
		assertEquals("网上营业厅 100.00", row(topups, 0, tcols).substring(20));
		assertTrue(row(topups, 0, tcols).startsWith(NOW.minusMonths(1) + "-"));
		assertTrue(row(topups, 2, tcols).endsWith(" 营业厅 200.00"));
	}

	/**
	 * With customer 6100000004 set directly in SET_INFO, three payments are listed, the last from
	 * six months ago, and the top-up list is empty with a toast. For 0100000002 the payment list
	 * gives the same toast and never gets an adapter.
	 */
	@Test
	public void recordsOfAnotherAccountAndNone() {
		prefs("SET_INFO", "IS_LOGIN", true);
		prefs("SET_INFO", "CONSNO", "6100000004");
		QueryInfoActivity info = Robolectric.buildActivity(QueryInfoActivity.class).setup().get();
		pick((GridView) info.findViewById(R.id.gv), 0);
		ListView paid = rows(next(PayMoneyRecordActivity.class), R.id.paymoneylistview, 3);
		assertEquals(ym(NOW.minusMonths(6)) + " 坐收 87.35", row(paid, 2, R.id.paymoney_date, R.id.paymoney_type, R.id.paymoney_money));
		pick((GridView) info.findViewById(R.id.gv), 1);
		next(ChargeRecordActivity.class);
		waitForToast("暂时没有缴费记录");
		// Clears the recorded toasts, so the next wait needs a new toast rather than the one
		// already shown.
		ShadowToast.reset();
		prefs("SET_INFO", "CONSNO", "0100000002");
		pick((GridView) info.findViewById(R.id.gv), 0);
		PayMoneyRecordActivity none = next(PayMoneyRecordActivity.class);
		waitForToast("暂时没有缴费记录");
		assertNull(((ListView) none.findViewById(R.id.paymoneylistview)).getAdapter());
	}

	/**
	 * Each record screen is loaded with its rows and then paused, stopped and destroyed;
	 * isLoopOver is expected to be false after destroy.
	 */
	@Test
	public void recordScreensStopCheckingTheServerOnceClosed() {
		prefs("SET_INFO", "CONSNO", "0100000001");
		ActivityController<PayMoneyRecordActivity> paid = Robolectric.buildActivity(PayMoneyRecordActivity.class).setup();
		rows(paid.get(), R.id.paymoneylistview, 7);
		click(paid.get(), R.id.index_id);
		paid.pause().stop().destroy();
		assertFalse(paid.get().isLoopOver);
		ActivityController<ChargeRecordActivity> topups = Robolectric.buildActivity(ChargeRecordActivity.class).setup();
		rows(topups.get(), R.id.chargerecordlistview, 3);
		topups.pause().stop().destroy();
		assertFalse(topups.get().isLoopOver);
	}

	/**
	 * With no skin preference, the root view of the history screen uses R.drawable.background;
	 * setting skin_use to red in the skin preferences gives background_red instead. The back
	 * button finishes the screen.
	 */
	@Test
	public void historyCostOpensInTheCurrentSkin() {
		QueryHistoryCost green = Robolectric.buildActivity(QueryHistoryCost.class).setup().get();
		assertEquals(R.drawable.background, shadowOf(((ViewGroup) green.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getCreatedFromResId());
		prefs("skin", "skin_use", "red");
		QueryHistoryCost red = Robolectric.buildActivity(QueryHistoryCost.class).setup().get();
		assertEquals(R.drawable.background_red, shadowOf(((ViewGroup) red.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getCreatedFromResId());
		red.findViewById(R.id.back_id).performClick();
		assertTrue(red.isFinishing());
	}
}
