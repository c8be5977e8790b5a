/*
 * Robolectric tests that drive the account screens through their views: logging in by customer
 * number or by login account, remembered accounts, registration, forgotten-password lookup,
 * changes to the query and login passwords, and edits to account details. Each test types into
 * fields and clicks buttons. It then checks what the screens wrote to the SET_INFO preferences,
 * the toasts and dialogs shown, the next started activity, or the server's db object, which is
 * read while holding its lock. Navigation and waiting come from helpers inherited from
 * JobTestCase.
 */
package com.peltarex.powerlifecommon.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, register, forgotten password, my space, query password and account details. */
public class AccountJobsTest extends JobTestCase {

	/**
	 * Reads a string the screens saved in the SET_INFO preferences; mode 0 is MODE_PRIVATE, and a
	 * missing key reads as "", so absent values are compared against the empty string.
	 */
	private static String info(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SET_INFO", 0).getString(key, "");
	}

	/**
	 * True only after a screen has stored IS_LOGIN as true; false when the key was never written.
	 */
	private static boolean loggedIn() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SET_INFO", 0).getBoolean("IS_LOGIN", false);
	}

	/** Chooses 用户编号 (0) or 登录账号 (1) on the login screen. */
	private static void type(AdministerAccountActivity login, final int type) {
		final Spinner sp = (Spinner) login.findViewById(R.id.sp_account_type);
		sp.setSelection(type);
		final EditText id = (EditText) login.findViewById(R.id.userId_et_id);
		// The selection and the id field's input type change asynchronously, so this polls until
		// both hold: the position equals type, and the field is a phone-number field exactly when
		// type is 0.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sp.getSelectedItemPosition() == type
						&& (id.getInputType() == android.text.InputType.TYPE_CLASS_PHONE) == (type == 0);
			}
		});
	}

	private static void login(AdministerAccountActivity login, int type, String id, String pwd) {
		// The account type is chosen first, so the typed id lands in a field whose input type
		// already matches it.
		type(login, type);
		type(login, R.id.userId_et_id, id);
		type(login, R.id.userPwd_et_id, pwd);
		login.findViewById(R.id.bt_login).performClick();
	}

	private static AdministerAccountActivity loginScreen() {
		// setup() takes the activity through create, start and resume, so its views and listeners
		// are ready for typing.
		return Robolectric.buildActivity(AdministerAccountActivity.class).setup().get();
	}

	private static void setInfo(String consNo, String loginId, String type) {
		// Writes the logged-in state directly, so a test can open a screen behind the login
		// without going through it; ACCOUNT_TYPE is stored as a string such as "0" or "1".
		prefs("SET_INFO", "IS_LOGIN", true);
		prefs("SET_INFO", "CONSNO", consNo);
		prefs("SET_INFO", "LOGINID", loginId);
		prefs("SET_INFO", "ACCOUNT_TYPE", type);
	}

	private static String dialogMessage() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// ProgressDialog is a subclass of AlertDialog, so a progress dialog can also be
				// the latest one; the wait skips it until a message dialog appears.
				return ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			}
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The text of the n-th toast, waited for. */
	private static String toast(final int n) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits on the count rather than the text, so identical toasts shown one after
				// another are told apart: a call with n sees the n-th toast.
				return ShadowToast.shownToastCount() == n;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Home tile 4 opens the login screen. A type-0 login by customer number closes it, stores the
	 * account in SET_INFO and opens my space with a single tile; picking that tile closes my
	 * space. Once logged in, the same home tile opens my space directly.
	 */
	@Test
	public void loginByUserNumberFromAccountManagerOpensMySpace() {
		MainActivity main = home();
		pick(main, 4);
		AdministerAccountActivity login = next(AdministerAccountActivity.class);
		login(login, 0, "0100000001", "123456");
		LoginSuccess space = next(LoginSuccess.class);
		assertTrue(login.isFinishing());
		assertTrue(loggedIn());
		assertEquals("0100000001", info("CONSNO"));
		assertEquals("张明", info("CONSNAME"));
		assertEquals("zhangming", info("LOGINID"));
		assertEquals("0", info("ACCOUNT_TYPE"));
		assertEquals("我的空间", text(space, R.id.queryinfo_id));
		assertEquals(1, ((GridView) space.findViewById(R.id.gv)).getChildCount());
		assertEquals("查询密码修改", item(space, 0));
		pick(space, 0);
		next(CorrectPassword.class);
		assertTrue(space.isFinishing());
		pick(main, 4);
		next(LoginSuccess.class);
	}

	/**
	 * Logging in by login account (type 1) stores ACCOUNT_TYPE "1" together with the customer
	 * number, bound phone and bound email, and gives my space two tiles. The first tile opens the
	 * detail screen, filled from the server record.
	 */
	@Test
	public void loginByAccountOffersMaintenanceAndQueryPassword() {
		MainActivity main = home();
		pick(main, 4);
		login(next(AdministerAccountActivity.class), 1, "wangfang", "wf8888");
		LoginSuccess space = next(LoginSuccess.class);
		assertEquals("1", info("ACCOUNT_TYPE"));
		assertEquals("1100000003", info("CONSNO"));
		assertEquals("13900000003", info("BINDPHONE"));
		assertEquals("wangfang@example.com", info("BINDEMAIL"));
		assertEquals("账号信息维护", item(space, 0));
		assertEquals("查询密码修改", item(space, 1));
		pick(space, 0);
		MainTainMessage details = next(MainTainMessage.class);
		assertEquals("王芳", text(details, R.id.et_real_name));
		assertEquals("无锡市滨湖区太湖大道120号", text(details, R.id.et_address));
		pick(space, 1);
		next(CorrectPassword.class);
		// Unlike the single-tile space of a type-0 login, this space stays open after the password
		// change screen is opened.
		assertFalse(space.isFinishing());
	}

	/**
	 * Tile 6 reaches the login screen without the IS_FROM_MAIN extra, and a login from there
	 * starts MainActivity again, built here from the started intent. Afterwards tile 3 fills the
	 * pay-card screen with the stored customer number, and tile 6 goes straight to the query
	 * screen.
	 */
	@Test
	public void loginFromInfoQueryReturnsHomeLoggedIn() {
		MainActivity main = home();
		pick(main, 6);
		AdministerAccountActivity login = next(AdministerAccountActivity.class);
		assertFalse(login.getIntent().getBooleanExtra("IS_FROM_MAIN", false));
		login(login, 0, "6100000004", "112233");
		MainActivity again = grid(Robolectric.buildActivity(MainActivity.class, nextIntent()).setup().get());
		assertTrue(loggedIn());
		pick(again, 3);
		PayCardActivity pay = next(PayCardActivity.class);
		assertEquals("6100000004", text(pay, R.id.usernum));
		pick(again, 6);
		next(QueryInfoActivity.class);
	}

	/**
	 * Empty fields and a 9-digit number are refused on the form itself. A wrong password shows
	 * dialog 5, the login progress dialog from BaseActivity.onCreateDialog, until the refusal
	 * toast appears; after that the dialog is gone. The toast texts match those of
	 * BaseActivity.checkErrorcode. No refusal logs in, finishes the screen or starts an activity.
	 */
	@Test
	public void wrongPasswordUnknownAccountAndBadInputAreRefused() {
		MainActivity main = home();
		pick(main, 3);
		AdministerAccountActivity login = next(AdministerAccountActivity.class);
		login(login, 0, "", "123456");
		assertEquals("不能为空", error(login, R.id.userId_et_id));
		login(login, 0, "0100000001", "");
		assertEquals("不能为空", error(login, R.id.userPwd_et_id));
		login(login, 0, "010000001", "123456");
		assertEquals("位数不正确", error(login, R.id.userId_et_id));
		login(login, 0, "0100000001", "654321");
		assertTrue(shadowOf(login).getDialogById(5).isShowing());
		waitForToast("密码错误......");
		assertNull(shadowOf(login).getDialogById(5));
		login(login, 1, "nobody", "zm2024");
		waitForToast("用户不存在或输入信息有误......");
		assertFalse(loggedIn());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** Opens the drop-down of remembered accounts and picks the one named. */
	private static void remembered(AdministerAccountActivity login, String account) {
		// Expects exactly one remembered account in the drop-down. The row's first child holds the
		// account text, and a bare ACTION_DOWN on it is enough to pick the account.
		login.findViewById(R.id.ib_show_popupwindow).performClick();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(1, list.getAdapter().getCount());
		TextView row = (TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
		assertEquals(account, row.getText().toString());
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	/**
	 * Two accounts are remembered, one of each type, and the drop-down offers only the one
	 * matching the chosen type. The customer number comes back with an empty password field, while
	 * the login account fills both its id and its saved password. Logging in with the filled pair
	 * stores that account's customer number.
	 */
	@Test
	public void rememberedAccountIsOfferedAndFillsItsPassword() {
		AdministerAccountActivity first = loginScreen();
		((CheckBox) first.findViewById(R.id.is_rember_name_pwd)).setChecked(true);
		login(first, 1, "chengang", "cg1122");
		nextIntent();
		AdministerAccountActivity second = loginScreen();
		login(second, 0, "8800000005", "246810");
		nextIntent();

		AdministerAccountActivity byNumber = loginScreen();
		type(byNumber, 0);
		remembered(byNumber, "8800000005");
		assertEquals("", text(byNumber, R.id.userPwd_et_id));
		AdministerAccountActivity byAccount = loginScreen();
		type(byAccount, 1);
		remembered(byAccount, "chengang");
		assertEquals("chengang", text(byAccount, R.id.userId_et_id));
		assertEquals("cg1122", text(byAccount, R.id.userPwd_et_id));
		byAccount.findViewById(R.id.bt_login).performClick();
		nextIntent();
		assertEquals("6100000004", info("CONSNO"));
	}

	/**
	 * Fills every field of the registration form, with the email derived from the login id and a
	 * fixed phone and address, then submits.
	 */
	private static void register(RegisterMessage form, String id, String pwd1, String pwd2, String consNo, String queryPwd, String name) {
		type(form, R.id.et_login_account, id);
		type(form, R.id.et_password1, pwd1);
		type(form, R.id.et_password2, pwd2);
		type(form, R.id.et_user_number, consNo);
		type(form, R.id.et_password3, queryPwd);
		type(form, R.id.et_real_name, name);
		type(form, R.id.et_phone_number, "13600000002");
		type(form, R.id.et_email, id + "@example.com");
		type(form, R.id.et_address, "南京市鼓楼区北京西路15号");
		form.findViewById(R.id.bt_refer).performClick();
	}

	/**
	 * The register link closes the login screen and shows the agreement: a WebView that loads the
	 * raw agree.html. The raw file is read whole through a Scanner with the \A delimiter and must
	 * contain the agreement heading. Agreeing opens the form. A successful registration writes the
	 * account into the server's db, keeping a name with an apostrophe exactly as typed, and the
	 * new account can then log in by type 1.
	 */
	@Test
	public void registeredAccountCanLogIn() throws Exception {
		AdministerAccountActivity login = loginScreen();
		login.findViewById(R.id.bt_register).performClick();
		Register clause = next(Register.class);
		assertTrue(login.isFinishing());
		assertEquals("file:///android_res/raw/agree.html", shadowOf((WebView) clause.findViewById(R.id.et_clause)).getLastLoadedUrl());
		assertTrue(new java.util.Scanner(clause.getResources().openRawResource(R.raw.agree), "UTF-8").useDelimiter("\\A").next().contains("用户注册协议"));
		clause.findViewById(R.id.bt_agree).performClick();
		RegisterMessage form = next(RegisterMessage.class);
		register(form, "lihua", "lh2024", "lh2024", "0100000002", "654321", "Li Hua O'Neil");
		waitForToast("注册成功");
		// Reads are made while holding server.db's monitor, so they cannot interleave with other
		// code synchronized on the same object.
		synchronized (server.db) {
			assertEquals("0100000002", server.db.getJSONObject("accounts").getJSONObject("lihua").getString("consNo"));
			assertEquals("Li Hua O'Neil", server.db.getJSONObject("accounts").getJSONObject("lihua").getString("loginName"));
		}
		login(loginScreen(), 1, "lihua", "lh2024");
		nextIntent();
		assertEquals("0100000002", info("CONSNO"));
		assertEquals("lihua", info("LOGINID"));
		assertEquals("13600000002", info("BINDPHONE"));
	}

	/**
	 * Mismatched passwords and an empty customer number are refused on the form. A wrong query
	 * password for the customer, and a login id that already exists, come back from the server as
	 * the checkErrorcode toasts, and neither creates the account. A correct submission then
	 * registers it.
	 */
	@Test
	public void registrationChecksPasswordsAndQueryPassword() throws Exception {
		RegisterMessage form = Robolectric.buildActivity(RegisterMessage.class).setup().get();
		register(form, "liuyang", "ly0001", "ly0002", "8800000005", "246810", "刘洋");
		assertEquals("密码不一致", error(form, R.id.et_password2));
		register(form, "liuyang", "ly0001", "ly0001", "", "246810", "刘洋");
		assertEquals("不能为空", error(form, R.id.et_user_number));
		register(form, "liuyang", "ly0001", "ly0001", "8800000005", "111111", "刘洋");
		waitForToast("密码错误......");
		register(form, "zhangming", "ly0001", "ly0001", "8800000005", "246810", "刘洋");
		waitForToast("用户不存在或输入信息有误......");
		synchronized (server.db) {
			assertFalse(server.db.getJSONObject("accounts").has("liuyang"));
		}
		register(form, "liuyang", "ly0001", "ly0001", "8800000005", "246810", "刘洋");
		waitForToast("注册成功");
		login(loginScreen(), 1, "liuyang", "ly0001");
		nextIntent();
		assertEquals("8800000005", info("CONSNO"));
	}

	/**
	 * Fills the login account, customer number and query password, then submits the lookup.
	 */
	private static void forgotten(ForgetPassword screen, String id, String consNo, String queryPwd) {
		type(screen, R.id.et_loginaccount, id);
		type(screen, R.id.et_usernumber, consNo);
		type(screen, R.id.et_password, queryPwd);
		screen.findViewById(R.id.bt_refer).performClick();
	}

	/**
	 * A matching account, customer number and query password bring up a dialog with the registered
	 * password. ShadowAlertDialog.reset() clears the first dialog, so the second dialogMessage
	 * call waits for a new dialog instead of reading the old one.
	 */
	@Test
	public void forgottenPasswordIsShown() {
		AdministerAccountActivity login = loginScreen();
		login.findViewById(R.id.tv_forgetpassword).performClick();
		ForgetPassword screen = next(ForgetPassword.class);
		forgotten(screen, "zhangming", "0100000001", "123456");
		assertEquals("您好！您的注册密码为：zm2024,请妥善保管好您的密码。", dialogMessage());
		ShadowAlertDialog.reset();
		forgotten(screen, "chengang", "6100000004", "112233");
		assertTrue(dialogMessage().contains("cg1122"));
	}

	/**
	 * An empty number is refused on the form, while a wrong query password and a number belonging
	 * to another account come back as toasts. The latest dialog is still the progress dialog,
	 * which shows that no password dialog opened.
	 */
	@Test
	public void forgottenPasswordRefusals() {
		ForgetPassword screen = Robolectric.buildActivity(ForgetPassword.class).setup().get();
		forgotten(screen, "wangfang", "", "888888");
		assertEquals("不能为空", error(screen, R.id.et_usernumber));
		forgotten(screen, "wangfang", "1100000003", "000000");
		waitForToast("密码错误......");
		forgotten(screen, "wangfang", "0100000001", "123456");
		waitForToast("用户不存在或输入信息有误......");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	/**
	 * The submit button id is a parameter because the query-password screen and the detail screen
	 * submit password changes through different buttons.
	 */
	private static void change(Activity screen, int refer, String old, String new1, String new2) {
		type(screen, R.id.et_old_password, old);
		type(screen, R.id.et_new_password1, new1);
		type(screen, R.id.et_new_password2, new2);
		screen.findViewById(refer).performClick();
	}

	/** PowerInquiryActivity's online query: logs in with flag 1 and opens the bill. */
	private static void billQuery(String consNo, String pwd) {
		// Builds a new inquiry screen on every call, so each query starts from that screen's
		// default year and month.
		PowerInquiryActivity inquiry = Robolectric.buildActivity(PowerInquiryActivity.class).setup().get();
		type(inquiry, R.id.userId_et_id, consNo);
		type(inquiry, R.id.userPwd_et_id, pwd);
		inquiry.findViewById(R.id.ab_id).performClick();
	}

	/**
	 * After my space changes the query password from 112233 to 223344, the online bill inquiry
	 * refuses the old password with its own toast text. It accepts the new one and starts the
	 * online bill screen with that password in its pwd extra.
	 */
	@Test
	public void changedQueryPasswordIsTheOneTheBillInquiryChecks() throws Exception {
		setInfo("6100000004", "chengang", "0");
		LoginSuccess space = Robolectric.buildActivity(LoginSuccess.class).setup().get();
		pick(space, 0);
		CorrectPassword screen = next(CorrectPassword.class);
		change(screen, R.id.bt_refer, "112233", "223344", "223344");
		waitForToast("修改成功");
		billQuery("6100000004", "112233");
		waitForToast("账号或密码错误");
		billQuery("6100000004", "223344");
		Intent bill = nextIntent();
		assertEquals(QueryInfoOnlineActivity.class.getName(), bill.getComponent().getClassName());
		assertEquals("223344", bill.getStringExtra("pwd"));
	}

	/**
	 * An empty old password and mismatched new ones are refused on the form. A wrong old password
	 * comes back as a toast, and the customer's conspwd on the server keeps its old value.
	 */
	@Test
	public void queryPasswordChangeRefusals() throws Exception {
		setInfo("0100000001", "zhangming", "1");
		LoginSuccess space = Robolectric.buildActivity(LoginSuccess.class).setup().get();
		pick(space, 1);
		CorrectPassword screen = next(CorrectPassword.class);
		change(screen, R.id.bt_refer, "", "135790", "135790");
		assertEquals("不能为空", error(screen, R.id.et_old_password));
		change(screen, R.id.bt_refer, "123456", "135790", "135791");
		assertEquals("密码不一致", error(screen, R.id.et_new_password2));
		change(screen, R.id.bt_refer, "654321", "135790", "135790");
		waitForToast("密码错误......");
		synchronized (server.db) {
			assertEquals("123456", server.db.getJSONObject("customers").getJSONObject("0100000001").getString("conspwd"));
		}
	}

	/**
	 * Detail edits confirmed with the login password are saved on the server. The next login
	 * stores the new phone, email and address in SET_INFO, and a detail screen opened afterwards
	 * shows the edited name and phone.
	 */
	@Test
	public void accountDetailsAreReturnedByTheNextLogin() throws Exception {
		login(loginScreen(), 1, "wangfang", "wf8888");
		nextIntent();
		LoginSuccess space = Robolectric.buildActivity(LoginSuccess.class).setup().get();
		pick(space, 0);
		MainTainMessage details = next(MainTainMessage.class);
		assertEquals("王芳", text(details, R.id.et_real_name));
		type(details, R.id.et_real_name, "王芳芳");
		type(details, R.id.et_telephone, "13911112222");
		type(details, R.id.et_email, "wf@example.org");
		type(details, R.id.et_address, "无锡市滨湖区蠡湖大道8号");
		type(details, R.id.et_password, "wf8888");
		details.findViewById(R.id.bt_refer1).performClick();
		waitForToast("修改成功");
		login(loginScreen(), 1, "wangfang", "wf8888");
		nextIntent();
		assertEquals("13911112222", info("BINDPHONE"));
		assertEquals("wf@example.org", info("BINDEMAIL"));
		assertEquals("无锡市滨湖区蠡湖大道8号", info("ADDRESS"));
		details = Robolectric.buildActivity(MainTainMessage.class).setup().get();
		assertEquals("王芳芳", text(details, R.id.et_real_name));
		assertEquals("13911112222", text(details, R.id.et_telephone));
	}

	/**
	 * An empty email is refused on the form. toast(n) is needed because the same refusal text
	 * appears three times: a wrong password on the details (1), a login-password change with a
	 * wrong old password (2), and, after a successful change (3), a login with the old password
	 * (4). The new password then logs in and starts MainActivity.
	 */
	@Test
	public void loginPasswordChangeAndDetailRefusals() throws Exception {
		setInfo("6100000004", "chengang", "1");
		MainTainMessage details = Robolectric.buildActivity(MainTainMessage.class).setup().get();
		type(details, R.id.et_real_name, "陈刚");
		type(details, R.id.et_telephone, "13700000004");
		type(details, R.id.et_address, "苏州市姑苏区人民路356号");
		type(details, R.id.et_email, "");
		type(details, R.id.et_password, "cg1122");
		details.findViewById(R.id.bt_refer1).performClick();
		assertEquals("不能为空", error(details, R.id.et_email));
		type(details, R.id.et_email, "cg@example.org");
		type(details, R.id.et_password, "cg0000");
		details.findViewById(R.id.bt_refer1).performClick();
		assertEquals("密码错误......", toast(1));
		change(details, R.id.bt_refer2, "cg0000", "cg3344", "cg3344");
		assertEquals("密码错误......", toast(2));
		change(details, R.id.bt_refer2, "cg1122", "cg3344", "cg3344");
		assertEquals("修改成功", toast(3));
		AdministerAccountActivity login = loginScreen();
		login(login, 1, "chengang", "cg1122");
		assertEquals("密码错误......", toast(4));
		login(login, 1, "chengang", "cg3344");
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
	}
}
