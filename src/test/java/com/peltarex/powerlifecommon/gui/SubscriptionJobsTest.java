/*
 * Exercises the power-cut and bill notice subscriptions and OperationActivity's business forms
 * against the stub server. Most tests mark a user as logged in through SET_INFO preferences, build
 * the entry activity directly, pick an item and follow the screen it starts. They then check
 * toasts, review dialogs and the subscription or feedback records the server keeps in server.db,
 * reading them under the db's lock. Feedback is polled until the expected count arrives, since
 * submissions reach the server asynchronously. BookInfoActivity's items open a subscribe or a quit
 * screen depending on what the server already holds for the account, so tests repeat the same pick
 * to see the state change.
 */
package com.peltarex.powerlifecommon.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Notice subscriptions (started directly) and the business acceptance forms. */
public class SubscriptionJobsTest extends JobTestCase {

	/**
	 * Writes the preferences a login leaves behind, so screens treat consNo as the logged-in
	 * account with that name without going through the login screen.
	 */
	private static void loggedIn(String consNo, String consName) {
		prefs("SET_INFO", "IS_LOGIN", true);
		prefs("SET_INFO", "CONSNO", consNo);
		prefs("SET_INFO", "CONSNAME", consName);
	}

	/**
	 * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Confirms the latest alert dialog and returns its message. */
	private static String confirm() {
		// The message is read before the click, which dismisses the dialog; idling then runs what
		// the confirmation posts.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(d).getMessage().toString();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return message;
	}

	/**
	 * Polls until the spinner reports position i before the test goes on.
	 */
	private static void select(final Spinner sp, final int i) {
		sp.setSelection(i);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sp.getSelectedItemPosition() == i;
			}
		});
	}

	private JSONObject powerCutSub(String consNo) {
		synchronized (server.db) {
			// Null when the account has no power-cut subscription, which the quit test asserts.
			return server.db.optJSONObject("powerCutSubs").optJSONObject(consNo);
		}
	}

	private JSONObject billSub(String consNo) {
		// Null when the account has no bill subscription; quitting the last channel removes the
		// record.
		synchronized (server.db) {
			return server.db.optJSONObject("billSubs").optJSONObject(consNo);
		}
	}

	/** The submission the server stored last. */
	private JSONObject lastFeedback(final int count) throws Exception {
		// count is the total number of submissions expected so far, 1 after a screen's first form
		// and 2 after its second; the wait ends once the feedback array reaches that length.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (server.db) {
					return server.db.optJSONArray("feedback").length() == count;
				}
			}
		});
		synchronized (server.db) {
			JSONArray all = server.db.getJSONArray("feedback");
			return all.getJSONObject(all.length() - 1);
		}
	}

	private int feedbackCount() {
		synchronized (server.db) {
			return server.db.optJSONArray("feedback").length();
		}
	}

	/** OperationActivity's item i, opened as a user taps it. */
	private static <T extends Activity> T operation(int i, Class<T> type) {
		// Builds OperationActivity and taps item i: 0 fault report, 1 consult and advice, 2
		// complaint and report, 3 praise and opinion. The idle lets the form's start-up work run.
		OperationActivity op = Robolectric.buildActivity(OperationActivity.class).setup().get();
		assertEquals("业务办理", text(op, R.id.queryinfo_id));
		pick(op, i);
		T form = next(type);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return form;
	}

	// ---------------------------------------------------------------- power-cut notices

	@Test
	public void powerCutSubscriptionAfterLoginIsFoundByNextCheck() {
		// Logs in through the login screen, which must start MainActivity.
		AdministerAccountActivity login = Robolectric.buildActivity(AdministerAccountActivity.class).setup().get();
		type(login, R.id.userId_et_id, "0100000001");
		type(login, R.id.userPwd_et_id, "123456");
		click(login, R.id.bt_login);
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
		BookInfoActivity book = Robolectric.buildActivity(BookInfoActivity.class).setup().get();
		assertEquals("信息订阅", text(book, R.id.queryinfo_id));
		// With no subscription yet, item 0 opens the subscribe form showing the account's number
		// and name.
		pick(book, 0);
		PowerCutInfoActivity form = next(PowerCutInfoActivity.class);
		assertEquals("0100000001", text(form, R.id.usernum));
		assertEquals("张明", text(form, R.id.username));
		// Pressing sure without an email only toasts; no review dialog opens, so the latest dialog
		// is unchanged.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(form, R.id.sure);
		toast("请输入邮件地址.....");
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		final Spinner city = (Spinner) form.findViewById(R.id.powercutCityId);
		final Spinner area = (Spinner) form.findViewById(R.id.powercutAreaId);
		// After city 1 is chosen the area list reloads, and the test waits until Wuxi's first area
		// leads the adapter so that area index 5 is not picked from the old list.
		select(city, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "崇安区".equals(area.getAdapter().getItem(0));
			}
		});
		select(area, 5);
		// The padded email must appear trimmed both in the review and in the stored subscription,
		// whose area id is 320211.
		type(form, R.id.emailadress, " zm@example.com ");
		click(form, R.id.sure);
		String review = confirm();
		assertTrue(review, review.contains("订阅邮件地址：zm@example.com\n地区名称：无锡市\n区县：滨湖区"));
		toast("订阅成功......");
		assertTrue(form.isFinishing());
		assertEquals("zm@example.com", powerCutSub("0100000001").optString("email"));
		assertEquals("320211", powerCutSub("0100000001").optString("areaId"));
		// Once subscribed, the same item opens the quit screen, filled from the stored
		// subscription.
		pick(book, 0);
		QuitBookPowerCutActivity quit = next(QuitBookPowerCutActivity.class);
		assertEquals("zm@example.com", text(quit, R.id.emailadress));
		assertEquals("张明", text(quit, R.id.username));
	}

	@Test
	public void quitPowerCutRemovesSeededSubscription() {
		// Account 1100000003 starts with a power-cut subscription on the server, so item 0 opens
		// the quit screen.
		loggedIn("1100000003", "王芳");
		BookInfoActivity book = Robolectric.buildActivity(BookInfoActivity.class).setup().get();
		pick(book, 0);
		QuitBookPowerCutActivity quit = next(QuitBookPowerCutActivity.class);
		assertEquals("1100000003", text(quit, R.id.usernum));
		assertEquals("wangfang@example.com", text(quit, R.id.emailadress));
		click(quit, R.id.quit);
		toast("退订成功......");
		assertTrue(quit.isFinishing());
		// Quitting deletes the record, and the next pick opens the subscribe form. Its defaults,
		// Nanjing and its first area, are stored as 320102.
		assertNull(powerCutSub("1100000003"));
		pick(book, 0);
		PowerCutInfoActivity form = next(PowerCutInfoActivity.class);
		assertEquals("1100000003", text(form, R.id.usernum));
		// Idles so the form's default city and area are set before the email is typed.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		type(form, R.id.emailadress, "fang.wang@example.com");
		click(form, R.id.sure);
		assertTrue(confirm().endsWith("\n地区名称：南京市\n区县：玄武区"));
		toast("订阅成功......");
		assertEquals("320102 fang.wang@example.com", powerCutSub("1100000003").optString("areaId") + " " + powerCutSub("1100000003").optString("email"));
	}

	@Test
	public void powerCutItemOpensTheFormWhenTheServerIsDown() {
		loggedIn("1100000003", "王芳");
		BookInfoActivity book = Robolectric.buildActivity(BookInfoActivity.class).setup().get();
		// The server stops after the book screen is built, so the subscription check fails; the
		// item still opens the subscribe form and toasts a network error.
		server.stop();
		pick(book, 0);
		next(PowerCutInfoActivity.class);
		toast("网络异常......");
	}

	@Test
	public void leavingANoticeScreenStopsItsServerProbe() {
		loggedIn("1100000003", "王芳");
		// Backing out of and destroying the subscribe screen and the bill quit screen must each
		// leave isLoopOver false.
		ActivityController<PowerCutInfoActivity> info = Robolectric.buildActivity(PowerCutInfoActivity.class).setup();
		click(info.get(), R.id.back_id);
		assertFalse(info.destroy().get().isLoopOver);
		ActivityController<QuitBookAccoutActivity> quit = Robolectric.buildActivity(QuitBookAccoutActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), QuitBookAccoutActivity.class).putExtra("consNo", "1100000003")).setup();
		click(quit.get(), R.id.back_id);
		assertFalse(quit.destroy().get().isLoopOver);
	}

	// ---------------------------------------------------------------- bill notices

	@Test
	public void billNoticesByMailAndSmsSubscribedAndQuitOnOneScreen() {
		// On the bill screen RelativeLayout1 and 3 are the SMS and email subscribe forms, and 2
		// and 4 show the SMS and email subscriptions held. This account starts with SMS only, so 2
		// and 3 show.
		loggedIn("1100000003", "王芳");
		BookInfoActivity book = Robolectric.buildActivity(BookInfoActivity.class).setup().get();
		pick(book, 1);
		SubscribeAndUnsubscribe s = next(SubscribeAndUnsubscribe.class);
		assertEquals("13900000003", text(s, R.id.tv_phonenum_line_q));
		assertEquals("王芳", text(s, R.id.tv_username_email));
		assertTrue(shown(s, R.id.RelativeLayout2) && shown(s, R.id.RelativeLayout3));
		assertFalse(shown(s, R.id.RelativeLayout1) || shown(s, R.id.RelativeLayout4));
		// An empty email is refused; one with an apostrophe is stored unchanged and turns emailSub
		// on.
		click(s, R.id.bt_sure_email);
		assertEquals("不能为空", ((EditText) s.findViewById(R.id.et_email)).getError().toString());
		type(s, R.id.et_email, "fang.o'wang@example.com");
		click(s, R.id.bt_sure_email);
		toast("订阅成功......");
		assertTrue(s.isFinishing());
		assertEquals("on", billSub("1100000003").optString("emailSub"));
		assertEquals("M2001", billSub("1100000003").optString("mid"));

		// With both channels on, quitting SMS turns mobileSub off but keeps the record and its
		// email.
		pick(book, 1);
		s = next(SubscribeAndUnsubscribe.class);
		assertTrue(shown(s, R.id.RelativeLayout2) && shown(s, R.id.RelativeLayout4));
		assertEquals("fang.o'wang@example.com", text(s, R.id.tv_phonenum_email_q));
		click(s, R.id.bt_quit_line);
		toast("退订成功......");
		assertEquals("off", billSub("1100000003").optString("mobileSub"));
		assertEquals("fang.o'wang@example.com", billSub("1100000003").optString("email"));

		// Quitting email as well, the last channel, removes the record.
		pick(book, 1);
		s = next(SubscribeAndUnsubscribe.class);
		assertTrue(shown(s, R.id.RelativeLayout1) && shown(s, R.id.RelativeLayout4));
		assertFalse(shown(s, R.id.RelativeLayout2));
		click(s, R.id.bt_quit_email);
		toast("退订成功......");
		assertNull(billSub("1100000003"));
	}

	@Test
	public void nothingSubscribedShowsBothFormsAndSmsSubscriptionSticks() {
		// With nothing stored both subscribe forms show. The SMS form needs a phone number, time
		// index 1 is stored as 14-18, and emailSub stays off.
		loggedIn("0100000001", "张明");
		BookInfoActivity book = Robolectric.buildActivity(BookInfoActivity.class).setup().get();
		pick(book, 1);
		SubscribeAndUnsubscribe s = next(SubscribeAndUnsubscribe.class);
		assertTrue(shown(s, R.id.RelativeLayout1) && shown(s, R.id.RelativeLayout3));
		assertFalse(shown(s, R.id.RelativeLayout2) || shown(s, R.id.RelativeLayout4));
		assertEquals("0100000001", text(s, R.id.tv_usernum_line));
		click(s, R.id.bt_sure_line);
		assertEquals("不能为空", ((EditText) s.findViewById(R.id.et_line)).getError().toString());
		select((Spinner) s.findViewById(R.id.sp_time_line), 1);
		type(s, R.id.et_line, "13800000001");
		click(s, R.id.bt_sure_line);
		toast("订阅成功......");
		assertEquals("13800000001", billSub("0100000001").optString("mobile"));
		assertEquals("14-18", billSub("0100000001").optString("subscriptTime"));
		assertEquals("off", billSub("0100000001").optString("emailSub"));
		pick(book, 1);
		s = next(SubscribeAndUnsubscribe.class);
		assertTrue(shown(s, R.id.RelativeLayout2));
		assertEquals("13800000001", text(s, R.id.tv_phonenum_line_q));
	}

	@Test
	public void powerAccoutFormSubscribesBothChannels() {
		// The combined form first needs a channel, then a phone number for SMS; ticking message
		// shows the phone and time fields.
		loggedIn("6100000004", "陈刚");
		PowerAccoutActivity form = Robolectric.buildActivity(PowerAccoutActivity.class).setup().get();
		assertEquals("6100000004", text(form, R.id.usernum));
		click(form, R.id.sure);
		toast("请选择订阅方式......");
		((CheckBox) form.findViewById(R.id.message)).performClick();
		assertTrue(shown(form, R.id.phonenum) && shown(form, R.id.time));
		click(form, R.id.sure);
		toast("请输入手机号码......");
		((CheckBox) form.findViewById(R.id.email)).performClick();
		// With both channels ticked the address goes into emailadress, while emailadress1 stays
		// hidden.
		assertTrue(shown(form, R.id.emailadress) && !shown(form, R.id.emailadress1));
		type(form, R.id.phonenum, "13700000004");
		type(form, R.id.emailadress, "cg@example.com");
		// Time index 3 reads as late night in the review and is stored as 22-03.
		select((Spinner) form.findViewById(R.id.time), 3);
		click(form, R.id.sure);
		String review = confirm();
		assertTrue(review, review.contains("订阅方式：短信 、邮件\n订阅手机号码：13700000004\n订阅邮件地址：cg@example.com\n您选择的发送时间为：深夜"));
		toast("订阅成功......");
		assertTrue(form.isFinishing());
		JSONObject sub = billSub("6100000004");
		assertEquals("13700000004 22-03 cg@example.com", sub.optString("mobile") + " " + sub.optString("subscriptTime") + " " + sub.optString("email"));
		// The bill screen afterwards shows both channels as subscribed.
		BookInfoActivity book = Robolectric.buildActivity(BookInfoActivity.class).setup().get();
		pick(book, 1);
		SubscribeAndUnsubscribe s = next(SubscribeAndUnsubscribe.class);
		assertTrue(shown(s, R.id.RelativeLayout2) && shown(s, R.id.RelativeLayout4));
	}

	@Test
	public void powerAccoutFormForgetsAChannelDroppedAfterACancelledReview() {
		// A cancelled review leaves no trace: after message is unticked the form again asks for a
		// channel and opens no dialog.
		loggedIn("6100000004", "陈刚");
		PowerAccoutActivity form = Robolectric.buildActivity(PowerAccoutActivity.class).setup().get();
		((CheckBox) form.findViewById(R.id.message)).performClick();
		type(form, R.id.phonenum, "13700000004");
		click(form, R.id.sure);
		AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		((CheckBox) form.findViewById(R.id.message)).performClick();
		click(form, R.id.sure);
		toast("请选择订阅方式......");
		assertSame(cancelled, ShadowAlertDialog.getLatestAlertDialog());
		((CheckBox) form.findViewById(R.id.email)).performClick();
		// With email ticked alone the address goes into emailadress1, and the stored record keeps
		// mobileSub off.
		type(form, R.id.emailadress1, "cg@example.com");
		click(form, R.id.sure);
		assertTrue(confirm().contains("订阅方式：邮件\n"));
		toast("订阅成功......");
		assertEquals("off cg@example.com", billSub("6100000004").optString("mobileSub") + " " + billSub("6100000004").optString("email"));
	}

	@Test
	public void quitBookAccoutQuitsWhatBookInfoFound() {
		// The extras BookInfoActivity puts on its bill-item intent are replayed into
		// QuitBookAccoutActivity, which ticks only the channel held, here SMS.
		loggedIn("1100000003", "王芳");
		BookInfoActivity book = Robolectric.buildActivity(BookInfoActivity.class).setup().get();
		pick(book, 1);
		Intent extras = nextIntent();
		QuitBookAccoutActivity quit = Robolectric.buildActivity(QuitBookAccoutActivity.class,
				new Intent(book, QuitBookAccoutActivity.class).putExtras(extras)).setup().get();
		assertEquals("13900000003", text(quit, R.id.phonenum));
		assertEquals("王芳", text(quit, R.id.username));
		assertTrue(((CheckBox) quit.findViewById(R.id.message)).isChecked());
		assertFalse(((CheckBox) quit.findViewById(R.id.email)).isChecked());
		click(quit, R.id.quit);
		toast("退订成功......");
		assertTrue(quit.isFinishing());
		assertNull(billSub("1100000003"));
		pick(book, 1);
		SubscribeAndUnsubscribe s = next(SubscribeAndUnsubscribe.class);
		assertTrue(shown(s, R.id.RelativeLayout1) && shown(s, R.id.RelativeLayout3));
	}

	// ---------------------------------------------------------------- business acceptance

	private static String day(Calendar c) {
		// Calendar months count from 0, hence the + 1; month and day are not zero-padded, so month
		// index 2 and day 5 give year-3-5.
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	/** Taps the fault date and sets this day in the date dialog. */
	private static void faultDate(InformTroubleActivity form, Calendar c) {
		// Calendar and DatePickerDialog both count months from 0, so the month is passed
		// unchanged; idling lets the dialog's callback update the field.
		click(form, R.id.time);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void faultReportWithPastDateIsStored() throws Exception {
		// The date field starts at today. Missing fault text is refused and nothing is sent, as
		// the zero feedback count shows.
		loggedIn("0100000001", "张明");
		InformTroubleActivity form = operation(0, InformTroubleActivity.class);
		assertEquals("0100000001", text(form, R.id.usernum));
		assertEquals(day(Calendar.getInstance()), text(form, R.id.time));
		type(form, R.id.linkman, "张明");
		type(form, R.id.phone, "13800000001");
		type(form, R.id.address, "南京市玄武区中山路1号");
		click(form, R.id.bt_refer);
		assertEquals("不能为空", ((EditText) form.findViewById(R.id.troubleinfo)).getError().toString());
		assertEquals(0, feedbackCount());
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -3);
		// A date three days back is accepted and stored as faultDate in the same unpadded form.
		faultDate(form, past);
		assertEquals(day(past), text(form, R.id.time));
		type(form, R.id.troubleinfo, "整栋楼停电");
		click(form, R.id.bt_refer);
		toast("报修成功......");
		JSONObject fb = lastFeedback(1);
		assertEquals("bugRepairs 故障报修 0100000001 " + day(past) + " 南京市玄武区中山路1号 13800000001 张明 整栋楼停电",
				fb.getString("kind") + " " + fb.getString("busiTypeCode") + " " + fb.getString("consNo") + " " + fb.getString("faultDate")
						+ " " + fb.getString("faultAddress") + " " + fb.getString("linkPhone") + " " + fb.getString("linkMan") + " " + fb.getString("faultDesc"));
	}

	@Test
	public void futureFaultDateIsRefused() {
		// Tomorrow is refused with a toast and the field keeps today; picking yesterday and then
		// today ends on today again.
		InformTroubleActivity form = operation(0, InformTroubleActivity.class);
		String today = text(form, R.id.time);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		faultDate(form, tomorrow);
		toast("日期不能超过当天");
		assertEquals(today, text(form, R.id.time));
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -1);
		faultDate(form, past);
		faultDate(form, Calendar.getInstance());
		assertEquals(today, text(form, R.id.time));
	}

	@Test
	public void faultFormStopsCheckingTheNetworkWhenLeft() throws Exception {
		ActivityController<InformTroubleActivity> form = Robolectric.buildActivity(InformTroubleActivity.class).setup();
		// After the full pause, stop and destroy sequence, isLoopOver is read through reflection
		// and must be false.
		form.pause().stop().destroy();
		Field loop = InformTroubleActivity.class.getDeclaredField("isLoopOver");
		loop.setAccessible(true);
		assertFalse(loop.getBoolean(form.get()));
	}

	@Test
	public void consultAndAdviceAreStored() throws Exception {
		loggedIn("6100000004", "陈刚");
		// A consult needs a phone and is stored with the account number; the advice form on the
		// same screen is stored as its own submission, with its newline kept.
		ConsultationProposalActivity form = operation(1, ConsultationProposalActivity.class);
		type(form, R.id.et_name_consultation, "陈刚");
		type(form, R.id.et_consultation, "峰谷电价怎么申请？");
		click(form, R.id.bt_refer1);
		assertEquals("不能为空", ((EditText) form.findViewById(R.id.et_phone_consultation)).getError().toString());
		type(form, R.id.et_phone_consultation, "13700000004");
		click(form, R.id.bt_refer1);
		toast("提交成功");
		JSONObject fb = lastFeedback(1);
		assertEquals("consult 6100000004 陈刚 13700000004 峰谷电价怎么申请？", fb.getString("kind") + " " + fb.getString("consNo") + " "
				+ fb.getString("linkMan") + " " + fb.getString("linkPhone") + " " + fb.getString("cstQuestion"));
		type(form, R.id.et_name_proposal, "李四");
		type(form, R.id.et_phone_proposal, "025-84000000");
		type(form, R.id.et_proposal, "营业厅周末\n延长营业时间");
		click(form, R.id.bt_refer2);
		toast("提交成功");
		fb = lastFeedback(2);
		assertEquals("advice 李四 025-84000000 营业厅周末\n延长营业时间", fb.getString("kind") + " " + fb.getString("linkMan") + " "
				+ fb.getString("linkPhone") + " " + fb.getString("adcContent"));
	}

	@Test
	public void complaintAndReportAreStored() throws Exception {
		loggedIn("1100000003", "王芳");
		// A complaint needs the person or department complained about. Ticking cb_return_complaint
		// stores restoreFlag true, the report's cb_showname_report stores anonymFlag true, and
		// both flags are read with get so they print as stored.
		ComplaintReportActivity form = operation(2, ComplaintReportActivity.class);
		type(form, R.id.et_name_complaint, "王芳");
		type(form, R.id.et_phone_complaint, "13900000003");
		type(form, R.id.et_complaint, "抄表员多次未到");
		click(form, R.id.bt_refer1);
		assertEquals("不能为空", ((EditText) form.findViewById(R.id.et_complainted)).getError().toString());
		type(form, R.id.et_complainted, "滨湖供电所");
		((CheckBox) form.findViewById(R.id.cb_return_complaint)).performClick();
		click(form, R.id.bt_refer1);
		toast("提交成功");
		JSONObject fb = lastFeedback(1);
		assertEquals("complainInfo 1100000003 滨湖供电所 抄表员多次未到 false true", fb.getString("kind") + " " + fb.getString("consNo") + " "
				+ fb.getString("cplPerDep") + " " + fb.getString("cplContent") + " " + fb.get("anonymFlag") + " " + fb.get("restoreFlag"));
		type(form, R.id.et_name_report, "匿名");
		type(form, R.id.et_phone_report, "13900000009");
		type(form, R.id.et_reported, "某施工队");
		type(form, R.id.et_report, "私拉电线");
		((CheckBox) form.findViewById(R.id.cb_showname_report)).performClick();
		click(form, R.id.bt_refer2);
		toast("提交成功");
		fb = lastFeedback(2);
		assertEquals("reportInfo 某施工队 私拉电线 true false", fb.getString("kind") + " " + fb.getString("involvePerDep") + " "
				+ fb.getString("rrtContent") + " " + fb.get("anonymFlag") + " " + fb.get("restoreFlag"));
	}

	@Test
	public void praiseAndOpinionAreStored() throws Exception {
		loggedIn("8800000005", "刘洋");
		// Whitespace-only praise counts as empty, quotes in the text are kept, and ticking
		// is_reply stores restoreFlag true; the opinion is checked by kind, phone and content.
		AdvicePraiseActivity form = operation(3, AdvicePraiseActivity.class);
		type(form, R.id.et_linkname_praise, "刘洋");
		type(form, R.id.et_phone_praise, "13600000005");
		type(form, R.id.et_name_praise, "云龙营业厅");
		type(form, R.id.et_praise, "   ");
		click(form, R.id.bt_refer1);
		assertEquals("不能为空", ((EditText) form.findViewById(R.id.et_praise)).getError().toString());
		type(form, R.id.et_praise, "抢修及时，服务'很好'");
		((CheckBox) form.findViewById(R.id.is_reply)).performClick();
		click(form, R.id.bt_refer1);
		toast("提交成功");
		JSONObject fb = lastFeedback(1);
		assertEquals("praiseInfo 8800000005 刘洋 云龙营业厅 抢修及时，服务'很好' true", fb.getString("kind") + " " + fb.getString("consNo") + " "
				+ fb.getString("linkMan") + " " + fb.getString("praisePerDep") + " " + fb.getString("praiseContent") + " " + fb.getString("restoreFlag"));
		type(form, R.id.et_linkname_advice, "刘洋");
		type(form, R.id.et_phone_advice, "13600000005");
		type(form, R.id.et_advice, "希望增加\n网上缴费渠道");
		click(form, R.id.bt_refer2);
		toast("提交成功");
		fb = lastFeedback(2);
		assertEquals("opinion 13600000005 希望增加\n网上缴费渠道", fb.getString("kind") + " " + fb.getString("linkPhone") + " " + fb.getString("opinContent"));
	}
}
