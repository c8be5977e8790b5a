package com.peltarex.powerlifecommon.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltarex.stub.StubServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs each test against a fresh stub server, reached through the JVM's HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestCase {
	protected StubServer server;
	/** Requests the app made on the UI thread, where they freeze the screen. */
	private final List<String> onUiThread = Collections.synchronizedList(new ArrayList<String>());
	/** Requests the app sent in clear text, readable on the network. */
	private final List<URI> plain = Collections.synchronizedList(new ArrayList<URI>());

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()));
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (!uri.getScheme().startsWith("http")) {
					return Collections.singletonList(Proxy.NO_PROXY); // the stub server's own sockets
				} else if ("http".equals(uri.getScheme())) {
					plain.add(uri);
				}
				if (Looper.getMainLooper().isCurrentThread()) {
					for (StackTraceElement e : new Throwable().getStackTrace()) {
						if (e.getClassName().startsWith("com.peltarex.powerlifecommon.gui.") && !e.getClassName().contains("JobTestCase")) {
							onUiThread.add(e + " " + uri);
							break;
						}
					}
				}
				return Collections.singletonList(proxy);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.clientContext().getSocketFactory());
	}

	@After
	public void stopServer() {
		server.stop();
		BaseActivity.activityList.clear();
		BaseActivity.isShow = true;
		assertEquals("requests on the UI thread", "[]", onUiThread.toString());
		assertEquals("plain HTTP requests", "[]", plain.toString());
	}

	/** Runs the UI thread's queue until the condition holds (worker threads talk to the server meanwhile). */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not reached in time");
	}

	/** Waits for a toast with this text. */
	protected static void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** The next intent the app started, waited for. */
	protected static Intent nextIntent() {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** The next screen the app started, built as the system would. */
	protected static <T extends Activity> T next(Class<T> type) {
		Intent started = nextIntent();
		assertNotNull(started.getComponent());
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	protected static void prefs(String file, String key, Object value) {
		android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences(file, 0).edit();
		if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else {
			e.putString(key, String.valueOf(value));
		}
		e.commit();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static String error(Activity a, int id) {
		return String.valueOf(((EditText) a.findViewById(id)).getError());
	}

	protected static void waitForText(final Activity a, final int id, final String s) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.equals(text(a, id));
			}
		});
	}

	/** Waits for this toast as the latest one, then forgets the toasts shown so far. */
	protected static void toast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		ShadowToast.reset();
	}

	/** Clicks item i with the view its adapter makes for it. */
	protected static void pick(AdapterView<?> v, int i) {
		v.performItemClick(v.getAdapter().getView(i, null, v), i, i);
	}

	/** Clicks grid item i of a menu screen once its items are laid out. */
	protected static void pick(Activity a, int i) {
		final GridView gv = (GridView) a.findViewById(R.id.gv);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return gv.getChildCount() == gv.getAdapter().getCount();
			}
		});
		gv.performItemClick(gv.getChildAt(i), i, i);
	}

	/** The label of grid item i of a menu screen. */
	protected static String item(Activity a, int i) {
		return ((TextView) ((ViewGroup) ((GridView) a.findViewById(R.id.gv)).getChildAt(i)).getChildAt(1)).getText().toString();
	}

	/** The home screen, disclaimer accepted, once its grid is ready. */
	protected static MainActivity home() {
		prefs("deviceInfo", "isAgreed", true);
		return grid(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	/** Waits until the home grid is laid out and greyed (MainActivity's delayed message has run). */
	protected static MainActivity grid(final MainActivity main) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				GridView gv = (GridView) main.findViewById(R.id.gv);
				return gv.getChildCount() == 9 && ((TextView) ((ViewGroup) gv.getChildAt(7)).getChildAt(1)).getCurrentTextColor() == Color.GRAY;
			}
		});
		return main;
	}

	/** The list, once its adapter holds this many rows. */
	protected static ListView rows(Activity a, int id, final int count) {
		final ListView lv = (ListView) a.findViewById(id);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter() != null && lv.getAdapter().getCount() == count;
			}
		});
		return lv;
	}

	/** The texts of these views in row i, joined by spaces. */
	protected static String row(ListView lv, int i, int... ids) {
		View v = lv.getAdapter().getView(i, null, lv);
		String s = "";
		for (int id : ids) {
			s += ((TextView) v.findViewById(id)).getText() + " ";
		}
		return s.trim();
	}
}
