/*
 * Opens every activity in the manifest once per skin and checks the background of its layout root.
 * For each skin it writes skin_use, then for every manifest entry looks up its row in the screens
 * table, falling back to art 0 and no extras. It builds the intent from that row, sets the
 * activity up and waits until SETTLED holds. It then compares the root background's resource name
 * with the ART pattern and backs out. Login and disclaimer preferences are seeded first, so
 * screens open as for a signed-in consumer.
 */
package com.peltarex.powerlifecommon.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.peltarex.android.bean.PowerFailurePostBean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every screen of the manifest opens in each skin, its layout root showing that skin's art. */
public class ScreensTest extends JobTestCase {
	/**
	 * ART patterns take the skin suffix; green, the first skin, adds none, while ART[1] in blue
	 * gives background_blue_one.
	 */
	static final String[] SKINS = { "green", "blue", "red" }, ART = { "background%s", "background%s_one", "welcome%s" };

	/** No app thread runs (the others sleep or ended) and the UI queue is empty. */
	static final Callable<Boolean> SETTLED = new Callable<Boolean>() {
		// A thread counts as busy only while RUNNABLE with a stack frame naming the
		// powerlifecommon package, so sleeping or waiting app threads do not hold up settling.
		public Boolean call() {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t != Thread.currentThread() && t.getState() == Thread.State.RUNNABLE
						&& Arrays.toString(t.getStackTrace()).contains("powerlifecommon")) return false;
			}
			return shadowOf(Looper.getMainLooper()).isIdle();
		}
	};

	@Test
	public void everyScreenOpensInEverySkin() throws Exception {
		// ym keeps only the year and month digits of day: characters 0 to 3 followed by 5 and 6,
		// with the dashes dropped.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ym = day.substring(0, 4) + day.substring(5, 7);
		String no = "0100000001", pw = "123456";
		Object[] sub = { "consNo", no, "consName", "张明", "mobilesub", "on", "emailsub", "on", "mobile", "138", "mid", "1",
				"subscriptTime", "18-22", "email", "z@m.cn", "id", "1" };
		// screen, root art (ART index, -1: none), extras its onCreate reads (or an array of them); other screens: art 0,
		// no extras. Not checked: the guide (root without skin art), the disclaimer (finishes in onCreate once agreed).
		Object[][] screens = { { WelcomePageActivity.class, -1 }, { ResponsibilityDeclarationActivity.class, -1 },
				{ WelcomeActivity.class, 2 }, { NoticeActivity.class, 1 },
				{ BranchInfoActivity.class, 0, "Branch", new ArrayList<String>(Arrays.asList("营业厅", "中山路1号", "025", "118.8", "32.0")) },
				{ PayMoneyRecordDetailActivity.class, 0, "date", ym, "type", "坐收", "money", "9", "disAgreeMoney", "0", "acceptMoney", "9", "unit", "营业厅" },
				{ PowerCutPostInfo.class, 0, "PowerCut", new PowerFailurePostBean() },
				{ PowerCutPostList.class, 0, "powercutStart", day, "powercutEnd", day, "powercutRegionId", "", "cityId", "320100", "areaId", "320102" },
				{ PowerSearchResultActivity.class, 0, "account_id", no, "password", pw, "ym", ym },
				{ QueryInfoOnlineActivity.class, 0, "year", day.substring(0, 4), "month", day.substring(5, 7), "account_id", no, "pwd", pw },
				{ QuitBookAccoutActivity.class, 0, sub }, { QuitBookPowerCutActivity.class, 0, sub }, { SubscribeAndUnsubscribe.class, 0, sub },
				{ Send.class, 0, "account_id", no, "password", pw, "ym", ym } };
		prefs("deviceInfo", "isAgreed", true);
		prefs("SET_INFO", "IS_LOGIN", true);
		prefs("SET_INFO", "CONSNO", no);
		prefs("SET_INFO", "CONSNAME", "张明");
		prefs("SET_INFO", "LOGINID", "zhangming");
		prefs("SET_INFO", "ACCOUNT_TYPE", "1");
		ActivityInfo[] manifest = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(R.class.getPackage().getName(), 1).activities;
		// The count pins the manifest at 43 screens, so adding or removing an activity fails here
		// first.
		assertEquals(43, manifest.length);
		for (int s = 0; s < 3; s++) {
			// skin_use is written before each pass, so every screen built in that pass reads the
			// same skin.
			prefs("skin", "skin_use", SKINS[s]);
			for (ActivityInfo screen : manifest) {
				Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(screen.name);
				Object[] row = { c, 0 };
				for (Object[] r : screens) {
					if (r[0] == c) row = r;
				}
				// A row of exactly three entries carries an array of extras, as the three
				// subscription screens share sub; otherwise the pairs after the art index are the
				// extras, and a default row of two yields none.
				Object[] extras = row.length == 3 ? (Object[]) row[2] : Arrays.copyOfRange(row, 2, row.length);
				Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
				// Extras sit as key-value pairs at even and odd positions.
				for (int k = 0; k < extras.length; k += 2) i.putExtra((String) extras[k], (Serializable) extras[k + 1]);
				try {
					Activity a = Robolectric.buildActivity(c, i).setup().get();
					waitFor(SETTLED); // its server replies shown too
					int art = (Integer) row[1];
					if (art >= 0) {
						android.graphics.drawable.Drawable bg = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).getBackground();
						// Green gives the bare pattern and the other skins insert an underscore
						// and their name; a root with no background compares as null and fails.
						assertEquals(String.format(ART[art], s == 0 ? "" : "_" + SKINS[s]),
								bg == null ? null : a.getResources().getResourceEntryName(shadowOf(bg).getCreatedFromResId()));
					}
					// so that its threads post nothing later (the welcome's timer, the 30 s probe loops)
					a.onBackPressed();
					// Screens that declare an isLoopOver field have it set to false by reflection;
					// for the others the NoSuchFieldException is ignored.
					try {
						Field f = c.getDeclaredField("isLoopOver");
						f.setAccessible(true);
						f.setBoolean(a, false);
					} catch (NoSuchFieldException e) {
					}
				} catch (Throwable e) {
					// Any failure is rethrown naming the screen and the skin, so the report shows
					// which combination broke.
					throw new AssertionError(c.getSimpleName() + " in " + SKINS[s], e);
				}
			}
		}
	}
}
