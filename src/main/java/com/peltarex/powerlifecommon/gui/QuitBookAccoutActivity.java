/*
 * Shows a customer's current bill-subscription settings, taken from the launching intent's extras,
 * and cancels them through the outsideWS web service. onCreate picks a skinned layout and calls
 * initView, which fills the views, starts MyThread to probe the service, and wires the quit
 * button. The button shows dialog 7, builds a single-quoted parameter string, calls HandlerService
 * on a worker thread and posts the reply back to the main looper, where errorcode "0" closes the
 * screen. MyThread and mHandler share isLoopOver: a failed probe posts NO_HTTP_ALIVE, whose
 * handler clears the flag so the probe loop ends.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退订账户订阅activity
 * */
public class QuitBookAccoutActivity extends BaseActivity {
	private Button quit;
	private CheckBox email;
	private CheckBox message;
	private ImageView back;
	private TextView usernum;
	private TextView username;
	private TextView phonenum;
	private TextView emailadress;
	private TextView emailadress_text;
	private TextView phonenum_text;
	private String user_num;
	private String user_name;
	private String email_address;
	private String phone_num;
	private String sendTime;
	private String mobileSub;
	private String emailSub;
	private String id;
	private String mid;
	/**
	 * Probe thread started by initView; it keeps running until isLoopOver turns false.
	 */
	private MyThread t;
	/**
	 * Counts failed probes starting at 1; MyThread stops probing once the count exceeds runTimes.
	 */
	private int isQueryNetOk = 1;
	/**
	 * Written on the main thread (mHandler, onDestroy) and read by MyThread, so it is volatile to
	 * let the loop see the change.
	 */
	volatile boolean isLoopOver = true;
	public static final String URL = "https://powerservice.example/DLSH_ADM/services/outsideWS";
	private static final int sleepTime = 30000;// 主程序睡眠的时间
	private static final int runTimes = 3;// 主程序执行循环的次数
	private SharedPreferences sp;// 设置背景

	/**
	 * Created on the activity's thread during construction, so messages sent from MyThread are
	 * handled on the main thread, where dialogs and toasts may be shown.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.NO_HTTP_ALIVE:
				isLoopOver = false;
				removeDialog(3);
				// No toast or dialog is shown for a screen that is already closing.
				if (isFinishing()) {
					break;
				}
				// When checkNetworkInfo() returns true only a short toast appears; otherwise the
				// alert dialog from onCreateAlertDialog() is shown.
				if (checkNetworkInfo()) {
					Toast.makeText(QuitBookAccoutActivity.this, "网络异常......",
							Toast.LENGTH_SHORT).show();
				} else {
					onCreateAlertDialog().show();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout follows the "skin_use" preference, defaulting to "green"; a value other than
		// green, blue or red sets no layout at all.
		sp = getSharedPreferences("skin", MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.quitbookaccount);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.quitbookaccount_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.quitbookaccount_red);
		}
		initView();
	}

	public void initView() {
		// getExtras() is null when the intent carries no extras, so the caller must pass consNo,
		// consName, mobile, email, subscriptTime, mobilesub, emailsub, id and mid.
		Bundle bundle = this.getIntent().getExtras();
			usernum = (TextView) this.findViewById(R.id.usernum);
			username = (TextView) this.findViewById(R.id.username);
			emailadress_text = (TextView) this
					.findViewById(R.id.emailadress_text);
			phonenum_text = (TextView) this.findViewById(R.id.phonenum_text);
			message = (CheckBox) this.findViewById(R.id.message);
			email = (CheckBox) this.findViewById(R.id.email);
			phonenum = (TextView) this.findViewById(R.id.phonenum);
			emailadress = (TextView) this.findViewById(R.id.emailadress);
			usernum.setText(bundle.getString("consNo"));
			phonenum.setText(bundle.getString("mobile"));
			emailadress.setText(bundle.getString("email"));
			user_num = bundle.getString("consNo");
			email_address = bundle.getString("email");
			sendTime = bundle.getString("subscriptTime");
			mobileSub = bundle.getString("mobilesub");
			emailSub = bundle.getString("emailsub");
			phone_num = bundle.getString("mobile");
			user_name = bundle.getString("consName");
			username.setText(user_name);
			id = bundle.getString("id");
			mid = bundle.getString("mid");
			// A channel shows as checked, with its address row made visible, only when its flag is
			// exactly "on"; any other value, including null, leaves the layout's default state.
			if ("on".equals(mobileSub)) {
				message.setChecked(true);
				phonenum_text.setVisibility(View.VISIBLE);
				phonenum.setVisibility(View.VISIBLE);
			}
			if ("on".equals(emailSub)) {
				email.setChecked(true);
				emailadress.setVisibility(View.VISIBLE);
				emailadress_text.setVisibility(View.VISIBLE);
			}
		quit = (Button) this.findViewById(R.id.quit);
		back = (ImageView) this.findViewById(R.id.back_id);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				QuitBookAccoutActivity.this.finish();
			}
		});
		t = new MyThread();
		t.start();
		quit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request echoes the subscription back exactly as received, as a single-quoted
				// JSON-like string with every value escaped; a value such as ab'c becomes 'ab\'c',
				// and a null extra is concatenated as the text 'null'.
				parems = "{'consNo':'" + escapeJsonValue(user_num) + "','email':'"
						+ escapeJsonValue(email_address) + "','mobile':'" + escapeJsonValue(phone_num)
						+ "','emailSub':'" + escapeJsonValue(emailSub) + "','mobileSub':'"
						+ escapeJsonValue(mobileSub) + "','subscriptTime':'" + escapeJsonValue(sendTime)
						+ "','id':'" + escapeJsonValue(id) + "','mid':'" + escapeJsonValue(mid) + "'}";
				showDialog(7);
				// The web service call runs off the main thread; its result is posted back to the
				// main looper because toasts, dialogs and finish() belong on the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
				// Calls the "quitChangeBill" operation with the parameters passed under the name
				// "jsonString"; getJson() returns the raw reply text.
				handlerService = new HandlerService(URL, parems, "quitChangeBill",
						"http://webservice.service.system.dlsh.example", "jsonString", true);
				final String jsonString = handlerService.getJson();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
				Log.d("quitbookaccount==jsonString", String.valueOf(jsonString));
				// A null or empty reply counts as failure: quitfail() removes dialog 7 and sends
				// the user to PowerAccoutActivity.
				if (jsonString == null || "".equals(jsonString)) {
					quitfail();
				} else {
					
					try {
						JSONObject fJson = new JSONObject(jsonString);
						// Only errorcode "0" counts as success. A missing key throws
						// JSONException, which shows the failure toast; the screen stays open.
						String errorcode = fJson.getString("errorcode");
						if ("0".equals(errorcode)) {
							Toast.makeText(QuitBookAccoutActivity.this,
									"退订成功......", Toast.LENGTH_SHORT).show();
							QuitBookAccoutActivity.this.finish();
						} else {
							// Non-zero codes are handled by checkErrorcode and the screen stays
							// open.
							checkErrorcode(errorcode);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(QuitBookAccoutActivity.this,
								"退订失败,请稍候再试......", Toast.LENGTH_SHORT).show();
					}
					// Posted again although already on the main thread, so the dialog is removed
					// after this block finishes; the empty-reply path skips this because
					// quitfail() removes the dialog itself.
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							removeDialog(7);
						}
					});
				}
					}
				});
					}
				}).start();
			}
		});

	}

	/**
	 * Backslashes are doubled first so the backslashes added for quotes and line breaks are not
	 * doubled again; for example a\'b becomes a\\\'b. Null passes through unchanged.
	 */
	private static String escapeJsonValue(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	// 判断网络的状态
	private boolean isHttpConnectGo() {
		boolean isNetWorkAvailable = false;
		// Probes the service's WSDL address; only HTTP status 200 counts as reachable.
		String testUrl = URL + "?wsdl";
		int result = HttpConnectResponse.HttpIsAlive(testUrl);
		Log.d("HttpIsAlive===", String.valueOf(result));
		if (result == 200) {
			isNetWorkAvailable = true;
		} else {
			// Any other status notifies mHandler, which clears isLoopOver and so ends the probe
			// loop.
			mHandler.sendMessage(mHandler.obtainMessage(Constants.NO_HTTP_ALIVE));
		}
		return isNetWorkAvailable;
	}

	// 主动查询服务器网络状态
	public class MyThread extends Thread {
		@Override
		public void run() {
			// 开启循环不停的判断网络状况与服务器之间的时间间隔
			while (isLoopOver) {
				// A successful probe leaves the counter unchanged, so a reachable server is probed
				// every 30 seconds until isLoopOver is cleared; a failed probe both increments the
				// counter and, through mHandler, clears the flag.
				if (isQueryNetOk > runTimes) {// 超过3次则退出即不进行网络状态判断
					isLoopOver = false;
				} else {
					if (!isHttpConnectGo()) {
						isQueryNetOk++;
					}
				}
				try {
					// An interrupt only prints the trace; the loop goes on and rechecks the flag.
					sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Lets MyThread exit after its current sleep; the thread is not interrupted, so it can
		// stay alive up to 30 seconds longer.
		isLoopOver = false;
		super.onDestroy();
	}

	/**
	 * Can be called from any thread because its work is posted to the main looper; it clears
	 * dialog 7, shows the failure toast, opens PowerAccoutActivity and closes this screen.
	 */
	public void quitfail(){
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				removeDialog(7);
				Toast.makeText(QuitBookAccoutActivity.this,
						"退订失败,请稍候再试......", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(QuitBookAccoutActivity.this,
						PowerAccoutActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
