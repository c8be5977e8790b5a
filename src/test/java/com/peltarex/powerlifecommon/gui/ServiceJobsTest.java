/*
 * Drives the recharge, power-cut notice, business-hall and customer-service screens end to end
 * under Robolectric, against the stub server the tests reach as server. Each test opens a screen
 * the way a user reaches it, usually by tapping a position in a menu grid. It then types, clicks
 * and reads views through the shared helpers and checks toasts, field errors, started intents or
 * the server's db JSON. Screens that load data off the main thread are polled with waitFor or
 * waitForText. Spinner changes are settled by idling the main looper before their effect is read,
 * and every expected date is built from the single TODAY value.
 */
package com.peltarex.powerlifecommon.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.peltarex.android.util.CityUtil;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Card recharge, power-cut notices, business halls, customer service. */
public class ServiceJobsTest extends JobTestCase {
	/**
	 * Read once when the class loads; the dates typed and the dates expected below are all built
	 * from it.
	 */
	private static final LocalDate TODAY = LocalDate.now();

	/**
	 * Reaches a screen through a home-menu grid position, as the tests use it: 1 power-cut
	 * notices, 2 business halls, 3 account login, 8 customer service.
	 */
	private static <T extends Activity> T fromHome(int item, Class<T> screen) {
		return from(home(), item, screen);
	}

	/**
	 * Taps grid position item in the menu's R.id.gv and returns the screen of the given class that
	 * the tap must start; the menu has to be built and show that grid.
	 */
	private static <T extends Activity> T from(Activity menu, int item, Class<T> screen) {
		pick((GridView) menu.findViewById(R.id.gv), item);
		return next(screen);
	}

	// card recharge

	@Test
	public void ownCardRechargeAfterLoginShowsInTopUpsAndTheCardIsNotTakenTwice() {
		// Logs in through home item 3, then recharges the logged-in account's own card from the
		// main grid's item 3, which fills in the account number and holder.
		AdministerAccountActivity login = fromHome(3, AdministerAccountActivity.class);
		type(login, R.id.userId_et_id, "6100000004");
		type(login, R.id.userPwd_et_id, "112233");
		click(login, R.id.bt_login);
		MainActivity main = grid(next(MainActivity.class));
		PayCardActivity pay = from(main, 3, PayCardActivity.class);
		assertEquals("6100000004", text(pay, R.id.usernum));
		assertEquals("陈刚", text(pay, R.id.username));
		// An empty card password is refused with a field error, and a 17-digit one is refused for
		// its length.
		click(pay, R.id.rechange);
		assertEquals("不能为空", error(pay, R.id.password));
		type(pay, R.id.password, "32050000000000010");
		click(pay, R.id.rechange);
		assertEquals("密码位数不正确", error(pay, R.id.password));
		// The 18-digit card number padded with spaces is accepted, so the input is trimmed before
		// its length is checked.
		type(pay, R.id.password, " 320500000000000104 ");
		click(pay, R.id.rechange);
		toast("充值成功");

		// The new top-up must lead the charge records under QueryInfoActivity's item 1, dated
		// TODAY with the card type and 30.00.
		QueryInfoActivity info = from(main, 6, QueryInfoActivity.class);
		ListView topups = rows(from(info, 1, ChargeRecordActivity.class), R.id.chargerecordlistview, 1);
		String top = row(topups, 0, R.id.charge_date, R.id.charge_type, R.id.charge_money);
		assertTrue(top, top.startsWith(TODAY + " ") && top.endsWith(" 充值卡 30.00"));

		// Using the same card again is refused, so a card credits only once.
		click(pay, R.id.rechange);
		toast("用户不存在或输入信息有误......");
	}

	@Test
	public void cardRechargeForAnotherAccountLooksUpItsHolder() throws Exception {
		// Marks account 0100000001 as logged in through preferences and enters the recharge screen
		// from PayPacketActivity's first grid item.
		prefs("SET_INFO", "IS_LOGIN", true);
		prefs("SET_INFO", "CONSNO", "0100000001");
		PayPacketActivity packet = Robolectric.buildActivity(PayPacketActivity.class).setup().get();
		pick((GridView) packet.findViewById(R.id.gv), 0);
		PayCardActivity pay = next(PayCardActivity.class);
		((TabHost) pay.findViewById(R.id.pay)).setCurrentTab(1);
		// The second tab recharges another account: its number must be non-empty and exactly ten
		// digits, so the nine-digit 010000000 is rejected.
		click(pay, R.id.rechange1);
		assertEquals("不能为空", error(pay, R.id.othersId));
		type(pay, R.id.othersId, "010000000");
		click(pay, R.id.rechange1);
		assertEquals("用户编号位数不正确", error(pay, R.id.othersId));
		type(pay, R.id.othersId, "0100000009");
		click(pay, R.id.rechange1);
		// A well-formed but unknown account makes the holder lookup fail with a toast.
		toast("查询失败");
		type(pay, R.id.othersId, "0100000002");
		click(pay, R.id.rechange1);
		// The holder lookup completes asynchronously, so the test polls until the holder field
		// shows the account's address before reading the other fields.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "南京市鼓楼区北京西路15号1单元201室".equals(text(pay, R.id.username1));
			}
		});
		assertEquals("0100000002", text(pay, R.id.usernum1));
		// rechange2 appears once a holder is found; an unknown card is then refused and a fresh
		// one credits.
		assertEquals(View.VISIBLE, pay.findViewById(R.id.rechange2).getVisibility());
		type(pay, R.id.password1, "320100000000000100");
		click(pay, R.id.rechange2);
		toast("用户不存在或输入信息有误......");
		type(pay, R.id.password1, "320100000000000102");
		click(pay, R.id.rechange2);
		toast("充值成功");
		// Reads the stub server's db under its lock: the card must be marked usedBy the credited
		// account, and the last top-up must record that account with 50.00.
		synchronized (server.db) {
			JSONObject card = server.db.getJSONObject("cards").getJSONObject("320100000000000102");
			assertEquals("0100000002", card.getString("usedBy"));
			JSONArray topups = server.db.getJSONArray("topups");
			JSONObject last = topups.getJSONObject(topups.length() - 1);
			assertEquals("0100000002 50.00", last.getString("consNo") + " " + last.getString("topupAmt"));
		}
	}

	// power-cut notices

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, such as spinner selection callbacks, so their
		// effects can be read right after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a date in the date field's picker, as the user does. */
	private static void date(Activity a, int id, LocalDate d) {
		// The click on the field must open a DatePickerDialog, which is driven through its
		// positive button.
		click(a, id);
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// DatePickerDialog months count from 0 while getMonthValue counts from 1, so March (3) is
		// passed as 2.
		picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// After idling, the field must show the date as LocalDate.toString gives it, zero-padded
		// yyyy-MM-dd.
		assertEquals(d.toString(), text(a, id));
	}

	private static ListView notices(PowerCutPost post, int count) {
		// Runs the query and expects the list screen it starts to hold exactly count rows.
		click(post, R.id.powercutQueryId);
		return rows(next(PowerCutPostList.class), R.id.powerListId, count);
	}

	@Test
	public void powerCutNoticesOfATypedAccountsArea() {
		// The default range is TODAY to tomorrow; typing a ten-digit account selects its city,
		// then area index 5 picks the area whose single notice is checked in the list and on its
		// detail screen.
		MainActivity main = home();
		PowerCutPost post = from(main, 1, PowerCutPost.class);
		assertEquals(TODAY.toString(), text(post, R.id.ev_begindata));
		assertEquals(TODAY.plusDays(1).toString(), text(post, R.id.ev_enddata));
		type(post, R.id.et_user_id, "1100000003");
		idle();
		assertEquals("无锡市", spinner(post, R.id.powercutCityId).getSelectedItem());
		Spinner area = spinner(post, R.id.powercutAreaId);
		area.setSelection(5);
		idle();
		assertEquals("滨湖区", area.getSelectedItem());
		ListView lv = notices(post, 1);
		assertEquals(TODAY + " 13:00 至 " + TODAY + " 17:00 无锡市 太湖大道、蠡湖大道", row(lv, 0, R.id.tv_data_area, R.id.tv_quyu_area));
		pick(lv, 0);
		PowerCutPostInfo one = next(PowerCutPostInfo.class);
		assertEquals("停电区域：滨湖区", text(one, R.id.tv_powercut_xzqy));
		assertEquals("停电范围：太湖大道、蠡湖大道", text(one, R.id.powerCutScope));
		assertEquals("停电开始时间：" + TODAY + " 13:00:00", text(one, R.id.PowerCutStart));
		assertEquals("停电结束时间：" + TODAY + " 17:00:00", text(one, R.id.PowerCutEnd));
		assertEquals("停电线路：10kV蠡湖线", text(one, R.id.PowerCutLine));
		assertEquals("停电原因：线路迁改", text(one, R.id.PowerCutReason));

		// Reopening the screen from the same main menu restores the typed account and loads its
		// address.
		PowerCutPost again = from(main, 1, PowerCutPost.class);
		assertEquals("1100000003", text(again, R.id.et_user_id));
		waitForText(again, R.id.powercutRegionId, "无锡市滨湖区太湖大道120号");
		assertEquals("无锡市", spinner(again, R.id.powercutCityId).getSelectedItem());
	}

	@Test
	public void rememberedAccountFillsItsAddressWhichNarrowsTheNotices() {
		// A successful login remembers account 0100000001; nextIntent takes the main-screen intent
		// the login starts, so the notice screen is reached separately.
		AdministerAccountActivity login = Robolectric.buildActivity(AdministerAccountActivity.class).setup().get();
		type(login, R.id.userId_et_id, "0100000001");
		type(login, R.id.userPwd_et_id, "123456");
		click(login, R.id.bt_login);
		nextIntent();
		PowerCutPost post = fromHome(1, PowerCutPost.class);
		// The popupwindow button lists remembered accounts, and exactly one is expected after one
		// login.
		click(post, R.id.popupwindow);
		ListView offered = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(1, offered.getAdapter().getCount());
		TextView account = (TextView) ((ViewGroup) offered.getAdapter().getView(0, null, offered)).getChildAt(0);
		assertEquals("0100000001", account.getText().toString());
		// A touch-down on the entry's first child picks it, which fills in the account, its
		// address, city and area.
		account.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitForText(post, R.id.powercutRegionId, "南京市玄武区中山路88号3幢502室");
		assertEquals("0100000001", text(post, R.id.et_user_id));
		assertEquals("南京市", spinner(post, R.id.powercutCityId).getSelectedItem());
		assertEquals("玄武区", spinner(post, R.id.powercutAreaId).getSelectedItem());
		// Moving the start five days back brings in older notices, three in all, with the one from
		// five days back listed first.
		date(post, R.id.ev_begindata, TODAY.minusDays(5));
		ListView all = notices(post, 3);
		assertEquals(TODAY.minusDays(5) + " 08:30 至 " + TODAY.minusDays(5) + " 16:30", row(all, 0, R.id.tv_data_area));
		assertEquals("南京市 珠江路、进香河路", row(all, 2, R.id.tv_quyu_area));
		((CheckBox) post.findViewById(R.id.cloudy_query)).setChecked(true);
		// Ticking cloudy_query narrows the same query to one notice.
		assertEquals("南京市 中山路、北京东路、太平北路", row(notices(post, 1), 0, R.id.tv_quyu_area));
		// Area index 1 has no notices: the list screen still starts, toasts that the area has none
		// and never sets an adapter.
		spinner(post, R.id.powercutAreaId).setSelection(1);
		idle();
		click(post, R.id.powercutQueryId);
		PowerCutPostList none = next(PowerCutPostList.class);
		waitForToast("该区域暂时没有停电公告");
		assertNull(((ListView) none.findViewById(R.id.powerListId)).getAdapter());
	}

	@Test
	public void noticeListLeftWhileItsProbeWaitsShowsNoAlertAfterwards() throws Exception {
		// With the server stopped and no active network reported, the list screen's probe meets a
		// socket that never answers.
		server.stop();
		// Takes the probe's connection and never answers, until it is closed.
		ServerSocket silent = new ServerSocket(server.getPort());
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Opens the list directly for city 320100 and keeps the loading dialog it shows, to
		// compare later.
		final PowerCutPostList list = Robolectric.buildActivity(PowerCutPostList.class,
				new Intent(RuntimeEnvironment.getApplication(), PowerCutPostList.class).putExtra("cityId", "320100")).setup().get();
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		// The screen is left while the probe waits, and closing the socket ends the probe; once
		// isLoopOver reads false, no dialog newer than the loading one may have appeared.
		click(list, R.id.index_id);
		silent.close();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !list.isLoopOver;
			}
		});
		assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void dateRangeMustRunForward() {
		PowerCutPost post = fromHome(1, PowerCutPost.class);
		// An end date equal to the start is refused, as is a start after the end, and neither
		// starts the list screen.
		date(post, R.id.ev_enddata, TODAY);
		click(post, R.id.powercutQueryId);
		toast("结束日期必须大于开始日期");
		date(post, R.id.ev_begindata, TODAY.plusDays(1));
		click(post, R.id.powercutQueryId);
		toast("结束日期必须大于开始日期");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// A range across a month boundary, from the last day of the previous month to the first of
		// this one, is accepted; the intent carries the start and the default city 320100.
		LocalDate first = TODAY.withDayOfMonth(1);
		date(post, R.id.ev_begindata, first.minusDays(1));
		date(post, R.id.ev_enddata, first);
		click(post, R.id.powercutQueryId);
		Intent list = nextIntent();
		assertEquals(first.minusDays(1).toString(), list.getStringExtra("powercutStart"));
		assertEquals("320100", list.getStringExtra("cityId"));
	}

	@Test
	public void accountNumberPrefixSelectsItsCityElseNanjing() {
		// Each case is account, expected city, expected first area. The first two digits choose
		// the city, unlisted prefixes such as 14 and 96 fall back to Nanjing, and 10 and 60 both
		// give Zhenjiang.
		PowerCutPost post = fromHome(1, PowerCutPost.class);
		String[][] cases = { { "0100000001", "南京市", "玄武区" }, { "1700000000", "无锡市", "崇安区" }, { "8800000005", "徐州市", "鼓楼区" },
				{ "3700000000", "常州市", "天宁区" }, { "6900000000", "苏州市", "姑苏区" }, { "8900000000", "南通市", "崇川区" },
				{ "4800000000", "连云港市", "连云区" }, { "2800000000", "淮安市", "清河区" }, { "7900000000", "盐城市", "亭湖区" },
				{ "9900000000", "扬州市", "广陵区" }, { "1000000000", "镇江市", "京口区" }, { "5800000000", "泰州市", "海陵区" },
				{ "5900000000", "宿迁市", "宿城区" }, { "1400000000", "南京市", "玄武区" }, { "6000000000", "镇江市", "京口区" },
				{ "9600000000", "南京市", "玄武区" } };
		for (String[] c : cases) {
			type(post, R.id.et_user_id, c[0]);
			idle();
			assertEquals(c[0], c[1], spinner(post, R.id.powercutCityId).getSelectedItem());
			assertEquals(c[0], c[2], spinner(post, R.id.powercutAreaId).getSelectedItem());
		}
		// A nine-digit number leaves Nanjing selected, and returnCity falls back to 320100 for
		// null and empty input.
		type(post, R.id.et_user_id, "650000000");
		idle();
		assertEquals("南京市", spinner(post, R.id.powercutCityId).getSelectedItem());
		assertEquals("320100", CityUtil.returnCity("").getId());
		assertEquals("320100", CityUtil.returnCity(null).getId());
	}

	@Test
	public void eachCityLoadsTheAreasOfItsCode() {
		PowerCutPost post = fromHome(1, PowerCutPost.class);
		// Each cities entry splits on @ into name, city id and the suffix of its area array, whose
		// resource is named city plus that suffix; each area entry splits into name and id.
		String[] cities = post.getResources().getStringArray(R.array.cities);
		// Walks the list backwards so every setSelection, the first included, moves away from the
		// position currently selected.
		for (int i = cities.length - 1; i >= 0; i--) {
			String[] city = cities[i].split("@");
			spinner(post, R.id.powercutCityId).setSelection(i);
			idle();
			Spinner area = spinner(post, R.id.powercutAreaId);
			String[] areas = post.getResources().getStringArray(post.getResources().getIdentifier("city" + city[2], "array", post.getPackageName()));
			assertEquals(city[0], areas.length, area.getAdapter().getCount());
			assertEquals(city[0], areas[0].split("@")[0], area.getSelectedItem());
			click(post, R.id.powercutQueryId);
			Intent list = nextIntent();
			assertEquals(city[1], list.getStringExtra("cityId"));
			assertEquals(city[0], areas[0].split("@")[1], list.getStringExtra("areaId"));
			// Every area id must share the first four characters of its city id, e.g. 3201 for
			// 320100.
			assertTrue(list.getStringExtra("areaId").startsWith(city[1].substring(0, 4)));
		}
	}

	// business halls

	private static void chooseCity(BranchQueryActivity q, int i) {
		// Opens the city dialog and taps its item i; the hall list then shows that city's halls.
		click(q, R.id.chose_city);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
	}

	@Test
	public void businessHallsOfTheChosenCityAndRegionCallAndMap() {
		// City item 0 is Nanjing with five halls. Searching a region narrows the list, and a
		// hall's detail screen dials its number and opens a map at its coordinates.
		BranchQueryActivity q = fromHome(2, BranchQueryActivity.class);
		chooseCity(q, 0);
		assertEquals("南京市", text(q, R.id.chose_city));
		ListView halls = rows(q, R.id.lv_Branch, 5);
		assertEquals("玄武供电营业厅 南京市玄武区北京东路41号", row(halls, 0, R.id.branchName, R.id.branchAddress));
		type(q, R.id.tv_city, "玄武");
		click(q, R.id.ib_search);
		halls = rows(q, R.id.lv_Branch, 2);
		pick(halls, 1);
		BranchInfoActivity hall = next(BranchInfoActivity.class);
		assertEquals("孝陵卫供电营业厅", text(hall, R.id.branchName));
		assertEquals("电话：025-84000002", text(hall, R.id.branchPhone));
		assertEquals("南京市玄武区中山门大街308号", text(hall, R.id.branchAddress));
		// The phone button must start ACTION_CALL on the hall's tel: number, and the map button
		// ACTION_VIEW on a maps URL.
		click(hall, R.id.ib_phone);
		Intent call = nextIntent();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:025-84000002", call.getDataString());
		click(hall, R.id.ib_map);
		Intent map = nextIntent();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=32.0370,118.8570", map.getDataString());
	}

	@Test
	public void hallSearchNeedsARegionSaysNoneAndTheCityIsKept() {
		MainActivity main = home();
		// Searching before a city is chosen only asks for one; the text is cleared so that
		// choosing item 4, Suzhou, lists all its halls.
		BranchQueryActivity q = from(main, 2, BranchQueryActivity.class);
		type(q, R.id.tv_city, "秦淮");
		click(q, R.id.ib_search);
		toast("请选择城市");
		type(q, R.id.tv_city, "");
		chooseCity(q, 4);
		ListView halls = rows(q, R.id.lv_Branch, 2);
		assertEquals("吴中供电营业厅", row(halls, 1, R.id.branchName));
		// An empty region gets a field error, and a region outside the chosen city finds no halls.
		click(q, R.id.ib_search);
		assertEquals("不能为空", error(q, R.id.tv_city));
		type(q, R.id.tv_city, "秦淮");
		click(q, R.id.ib_search);
		toast("暂时没有供电营业厅网点分布");
		// The chosen city outlives the screen: reopening shows Suzhou and its halls, and item 2
		// switches to Xuzhou's single hall.
		BranchQueryActivity again = from(main, 2, BranchQueryActivity.class);
		assertEquals("苏州市", text(again, R.id.chose_city));
		assertEquals("姑苏供电营业厅", row(rows(again, R.id.lv_Branch, 2), 0, R.id.branchName));
		chooseCity(again, 2);
		assertEquals("云龙供电营业厅 徐州市云龙区和平路118号", row(rows(again, R.id.lv_Branch, 1), 0, R.id.branchName, R.id.branchAddress));
	}

	// customer service

	@Test
	public void customerServiceCalls95598AndOpensHelp() throws Exception {
		// Item 0 asks before dialling: the negative button starts nothing and the positive one
		// calls the hotline. Item 1 loads the bundled help page from res/raw.
		CustomerServiceActivity service = fromHome(8, CustomerServiceActivity.class);
		GridView gv = (GridView) service.findViewById(R.id.gv);
		pick(gv, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("通过该功能可直接拨打95598服务热线，将为您提供电话服务", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		pick(gv, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent call = nextIntent();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:95598", call.getDataString());
		pick(gv, 1);
		HelpActivity help = next(HelpActivity.class);
		assertEquals("file:///android_res/raw/help.html", shadowOf((WebView) help.findViewById(R.id.help)).getLastLoadedUrl());
		// Reads the raw resource as UTF-8 and recognises the help page by its title.
		String page = new String(help.getResources().openRawResource(R.raw.help).readAllBytes(), "UTF-8");
		assertTrue(page.contains("电力生活使用帮助"));
	}
}
