/*
 * Drives the app's entry screens under Robolectric against the stub server from JobTestCase. It
 * covers the guide, disclaimer and welcome chain into the home grid, the notice link, the
 * options-menu skin, about, exit and update items, and the greyed grid items. Each test builds its
 * first activity and then follows the app: it takes each started intent with next() or
 * nextIntent() and builds that screen itself. Meanwhile waitFor() pumps the main looper while
 * worker threads fetch replies. Preferences are seeded with prefs() before a screen is built, so
 * the screen sees them when it starts.
 */
package com.peltarex.powerlifecommon.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** First start and home, notice, options menu and skins, update check, suspended items. */
public class HomeJobsTest extends JobTestCase {

	/**
	 * Fakes a leftward swipe with only a down at x=300 and an up at x=20, 100 ms apart on the same
	 * row, so the gesture is a 280-pixel move to the left with no move events in between.
	 */
	private static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 200, 0));
	}

	@Test
	public void firstStartGoesThroughGuideAndDisclaimerToHome() {
		WelcomePageActivity guide = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
		View pages = guide.findViewById(R.id.home_layout);
		// Three swipes page through the guide; the welcome screen being started next shows the
		// guide reached its end.
		for (int i = 0; i < 3; i++) {
			swipeLeft(pages);
		}
		WelcomeActivity welcome = next(WelcomeActivity.class);
		// With the disclaimer not yet agreed, this welcome screen is expected to finish at once
		// and start the disclaimer.
		assertTrue(welcome.isFinishing());
		ResponsibilityDeclarationActivity disclaimer = next(ResponsibilityDeclarationActivity.class);
		disclaimer.findViewById(R.id.accept).performClick();
		// Accepting stores isAgreed in deviceInfo, the flag that laterStartsSkipGuideAndDisclaimer
		// and home() seed directly to skip this step.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("deviceInfo", 0).getBoolean("isAgreed", false));
		final WelcomeActivity agreed = next(WelcomeActivity.class);
		// The welcome screen fetches the current notice in the background; the test waits for its
		// title and then its ID to land in SET_INFO, the same values bottomNoticeOpensNoticeText
		// seeds by hand.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "关于开展夏季安全用电检查的公告".equals(agreed.getSharedPreferences("SET_INFO", 0).getString("NOTICE_NAME", ""));
			}
		});
		assertEquals("GG2024007", agreed.getSharedPreferences("SET_INFO", 0).getString("NOTICE_ID", ""));
		// A touch on the welcome screen moves on to the home screen.
		agreed.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		final MainActivity main = next(MainActivity.class);
		// Waits until all nine grid items are laid out and item 7 is grey, the same condition
		// grid() uses.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				GridView gv = (GridView) main.findViewById(R.id.gv);
				return gv.getChildCount() == 9 && ((TextView) ((ViewGroup) gv.getChildAt(7)).getChildAt(1)).getCurrentTextColor() == Color.GRAY;
			}
		});
		assertEquals("用电信息查询", item(main, 0));
		assertEquals("客服信息", item(main, 8));
		// Item 5 is grey as well, so items 5 and 7 are the suspended ones;
		// suspendedItemsShowNotice clicks item 7.
		assertEquals(Color.GRAY, ((TextView) ((ViewGroup) ((GridView) main.findViewById(R.id.gv)).getChildAt(5)).getChildAt(1)).getCurrentTextColor());
	}

	@Test
	public void laterStartsSkipGuideAndDisclaimer() {
		// With the guide already seen and the disclaimer agreed, the guide finishes at once and
		// the welcome screen stays open instead of handing over to the disclaimer.
		prefs("SET_INFO", "login_welcome", true);
		prefs("deviceInfo", "isAgreed", true);
		WelcomePageActivity guide = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
		assertTrue(guide.isFinishing());
		WelcomeActivity welcome = next(WelcomeActivity.class);
		assertFalse(welcome.isFinishing());
		welcome.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		next(MainActivity.class);
	}

	@Test
	public void disagreeClosesDisclaimer() {
		ResponsibilityDeclarationActivity disclaimer = Robolectric.buildActivity(ResponsibilityDeclarationActivity.class).setup().get();
		// Refusing closes the screen without storing agreement or starting any other screen.
		disclaimer.findViewById(R.id.noaccept).performClick();
		assertTrue(disclaimer.isFinishing());
		assertFalse(disclaimer.getSharedPreferences("deviceInfo", 0).getBoolean("isAgreed", false));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void bottomNoticeOpensNoticeText() {
		// Seeds the notice the welcome screen would otherwise have fetched, so the login screen
		// shows its title at the bottom.
		prefs("SET_INFO", "NOTICE_ID", "GG2024007");
		prefs("SET_INFO", "NOTICE_NAME", "关于开展夏季安全用电检查的公告");
		AdministerAccountActivity login = Robolectric.buildActivity(AdministerAccountActivity.class).setup().get();
		TextView notice = (TextView) login.findViewById(R.id.bottom_notice);
		assertEquals("关于开展夏季安全用电检查的公告", notice.getText().toString());
		notice.performClick();
		final NoticeActivity detail = next(NoticeActivity.class);
		// The notice screen loads its WebView once the page arrives; the page is also saved as
		// notice.html in the files dir, which the test reads back to check its text.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf((WebView) detail.findViewById(R.id.notice)).getLastLoadedUrl() != null;
			}
		});
		File page = new File(detail.getFilesDir(), "notice.html");
		assertTrue(new String(readAll(page)).contains("迎峰度夏"));
	}

	@Test
	public void unknownNoticeSaysFetchFailed() {
		// With this ID the notice screen is expected to show the failure toast instead of a page.
		prefs("SET_INFO", "NOTICE_ID", "GG0000000");
		Robolectric.buildActivity(NoticeActivity.class).setup();
		waitForToast("获取失败");
	}

	@Test
	public void skinMenuReopensHomeInChosenSkin() {
		MainActivity main = home();
		shadowOf(main).clickMenuItem(R.id.skin);
		SkinActivity skins = next(SkinActivity.class);
		ListView list = (ListView) skins.findViewById(R.id.skinlistview);
		// Item 1 of the skin list is blue; choosing it saves skin_use, finishes the home screen
		// and starts a new one flagged FROMSKIN.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("blue", skins.getSharedPreferences("skin", 0).getString("skin_use", ""));
		assertTrue(main.isFinishing());
		Intent reopened = shadowOf(skins).getNextStartedActivity();
		assertTrue(reopened.getBooleanExtra("FROMSKIN", false));
		// The restarted home screen is built from that intent, and its content root must be drawn
		// from the blue background resource.
		MainActivity blue = Robolectric.buildActivity(MainActivity.class, reopened).setup().get();
		assertEquals(R.drawable.background_blue, shadowOf(((ViewGroup) blue.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aboutAndExit() {
		MainActivity main = home();
		QueryHistoryCost other = Robolectric.buildActivity(QueryHistoryCost.class).setup().get();
		// Registering a second screen in BaseActivity.activityList shows that exit finishes the
		// other registered screens too; stopServer clears the list afterwards.
		BaseActivity.activityList.add(other);
		shadowOf(main).clickMenuItem(R.id.about);
		assertEquals("电力生活 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(main).clickMenuItem(R.id.exit);
		assertTrue(main.isFinishing());
		assertTrue(other.isFinishing());
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() {
		final MainActivity main = home();
		// At start the home screen checks for updates by itself; when a newer version is served, a
		// dialog naming 1.1 appears.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("1.1"));
		// Confirming downloads powerlife_1.1.apk to external storage, records its name under
		// STORENAME and then starts an ACTION_VIEW intent; the served file is 4096 bytes.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "powerlife_1.1.apk".equals(main.getSharedPreferences("SET_INFO", 0).getString("STORENAME", ""));
			}
		});
		assertEquals(4096, new File(Environment.getExternalStorageDirectory(), "powerlife_1.1.apk").length());
		Intent install = nextIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
	}

	@Test
	public void upToDateIsSilentAtStartAndSaidFromMenu() throws Exception {
		// Serving versionCode 1 makes the installed app count as current; the change is made while
		// holding the db object's monitor.
		synchronized (server.db) {
			server.db.getJSONObject("version").put("versionCode", 1);
		}
		MainActivity main = home();
		// No condition marks the end of a silent check, so the test sleeps half a second and
		// drains the UI queue before asserting no dialog appeared; from the menu the same result
		// shows a toast instead.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(main).clickMenuItem(R.id.check);
		waitForToast("当前已是最新版本");
	}

	@Test
	public void suspendedItemsShowNotice() {
		MainActivity main = home();
		GridView gv = (GridView) main.findViewById(R.id.gv);
		// Clicking a greyed item opens a dialog titled as a notice and starts no screen.
		gv.performItemClick(gv.getChildAt(7), 7, 7);
		assertEquals("公告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void suspendedItemsGreyEvenBeforeTheGridIsLaidOut() {
		// Only create() runs, so the grid has no laid-out children; the test asks the adapter for
		// item 7's view directly and waits until it comes back grey.
		final GridView gv = (GridView) Robolectric.buildActivity(MainActivity.class).create().get().findViewById(R.id.gv);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) gv.getAdapter().getView(7, null, gv).findViewById(R.id.menuText_id)).getCurrentTextColor() == Color.GRAY;
			}
		});
	}

	/**
	 * Turns an IO failure into a test failure so callers need no throws clause.
	 */
	private static byte[] readAll(File f) {
		try {
			return java.nio.file.Files.readAllBytes(f.toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
