/*
 * Shows a two-tab form for sending either praise or an opinion to a remote web service. onCreate
 * picks a skin layout, reads the customer number from preferences, binds the views through
 * initView and builds the two tabs. onClick either clears a tab's fields or validates them with
 * checkMessage1 or checkMessage2, which copy the trimmed text into fields that the submit threads
 * read later. Each submit shows dialog 7, checks that the service is reachable on one worker
 * thread and sends the request on a second one. Every dialog removal and toast is posted back to
 * the main looper.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见表扬Activity
 */
public class AdvicePraiseActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Inputs of the praise tab (contact name, phone, praised person or department, content) and of
	 * the advice tab; bt_rewrite1 clears the praise group and bt_rewrite2 the advice group.
	 */
	private EditText et_linkname_praise, et_phone_praise, et_name_praise,
			et_praise, et_linkname_advice, et_phone_advice, et_advice;
	private Button bt_rewrite1, bt_rewrite2, bt_refer1, bt_refer2;
	private CheckBox is_reply;
	private ImageView back_id;
	/**
	 * Trimmed copies of the form text. The check methods set them on the main thread and the
	 * submit worker threads read them, so validation must finish before a thread starts.
	 */
	private String linkname_praise, phone_praise, name_praise, praise;
	private String linkname_advice, phone_advice, adviceinfo;
	private TabHost tabHost;
	/**
	 * CONSNO from these preferences is read into user_num and sent as consNo in both requests.
	 */
	public SharedPreferences setInfo;
	private String user_num, user_name;
	
	private SharedPreferences sp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 根据皮肤颜色选择布局
		sp = getSharedPreferences("skin", MODE_PRIVATE);
		// Defaults to green when no skin has been stored yet.
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.advice_praise);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.advice_praise_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.advice_praise_red);
		}

		setInfo = getSharedPreferences("SET_INFO", MODE_PRIVATE);
		// Becomes an empty string when no customer number is stored, and is still sent as consNo.
		user_num = setInfo.getString("CONSNO", "");
		user_name = setInfo.getString("CONSNAME", "");

		// Runs after setContentView because findViewById searches the layout chosen above.
		initView();
		tabHost = (TabHost) findViewById(R.id.TabHost01);
		// setup() must come before addTab when the TabHost is taken from a layout rather than
		// hosted by a TabActivity.
		tabHost.setup();
		// The praise form in LinearLayout1 becomes the first tab and the advice form in
		// LinearLayout2 the second.
		tabHost.addTab(tabHost.newTabSpec("tab_1").setContent(R.id.LinearLayout1).setIndicator("表扬业务", null));
		tabHost.addTab(tabHost.newTabSpec("tab_2").setContent(R.id.LinearLayout2).setIndicator("意见业务", null));

		tabHost.setCurrentTab(0);
		// 选项卡文字自适应
		TabWidget tabWidget = tabHost.getTabWidget();

		// Tab styling branches on the display height. A height of exactly 1280 pixels gets
		// 80-pixel tabs, titles at margins 0/60 and 20sp text; any other height gets 60-pixel tabs
		// with titles at 5/78 and the default text size.
		if (getWindowManager().getDefaultDisplay().getHeight() != 1280) {
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				tabWidget.setBackgroundColor(Color.WHITE);
				tabWidget.getChildAt(i)
						.getLayoutParams().height = 60;
				TextView tv = (TextView) tabWidget.getChildAt(i)
						.findViewById(android.R.id.title);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = 5;
				lp.leftMargin = 78;
				tv.setLayoutParams(lp);
				tv.setTextColor(Color.WHITE);
			}
		} else {
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				tabWidget.setBackgroundColor(Color.WHITE);
				tabWidget.getChildAt(i)
						.getLayoutParams().height = 80;
				TextView tv = (TextView) tabWidget.getChildAt(i)
						.findViewById(android.R.id.title);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = 0;
				lp.leftMargin = 60;
				tv.setLayoutParams(lp);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(20);
			}
		}

	}

	/**
	 * 初始化界面
	 */
	public void initView() {
		et_linkname_praise = (EditText) findViewById(R.id.et_linkname_praise);
		et_phone_praise = (EditText) findViewById(R.id.et_phone_praise);
		et_name_praise = (EditText) findViewById(R.id.et_name_praise);
		et_praise = (EditText) findViewById(R.id.et_praise);
		et_linkname_advice = (EditText) findViewById(R.id.et_linkname_advice);
		et_phone_advice = (EditText) findViewById(R.id.et_phone_advice);
		et_advice = (EditText) findViewById(R.id.et_advice);
		bt_rewrite1 = (Button) findViewById(R.id.bt_rewrite1);
		bt_rewrite1.setOnClickListener(this);
		bt_rewrite2 = (Button) findViewById(R.id.bt_rewrite2);
		bt_rewrite2.setOnClickListener(this);
		bt_refer1 = (Button) findViewById(R.id.bt_refer1);
		bt_refer1.setOnClickListener(this);
		bt_refer2 = (Button) findViewById(R.id.bt_refer2);
		bt_refer2.setOnClickListener(this);
		is_reply = (CheckBox) findViewById(R.id.is_reply);
		back_id = (ImageView) findViewById(R.id.back_id);
		back_id.setOnClickListener(this);
	}

	/**
	 * Dispatches on the clicked view's id: rewrite buttons clear their tab, refer buttons validate
	 * and submit, and the back image closes the screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_rewrite1: // 表扬重写
			et_name_praise.setText("");
			et_linkname_praise.setText("");
			et_phone_praise.setText("");
			et_praise.setText("");
			break;
		case R.id.bt_refer1: // 表扬提交
			// When a field is empty, nothing is sent and no dialog appears; checkMessage1 has
			// already marked the first empty field.
			if (checkMessage1()) {
				showDialog(7);
				// The reachability probe runs on this outer worker thread so the network call does
				// not block the UI. Only an HttpIsAlive result of 200 leads on to the actual
				// request.
				new Thread(new Runnable() {
					@Override
					public void run() {
				if (HttpConnectResponse
						.HttpIsAlive("https://portal.example/DLSH_ADM/services/outsideWS?wsdl") == 200) {
					// 开启线程去请求网络
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The body is a JSON-like string with single-quoted values, so escape
							// keeps a quote typed by the user from ending a value early; for
							// example, linkMan A'B is sent as 'A\'B'. restoreFlag carries the
							// checkbox state as the text true or false.
							String params = "{'consNo':'" + escape(user_num)
									+ "','linkMan':'" + escape(linkname_praise)
									+ "','linkPhone':'" + escape(phone_praise)
									+ "','praiseContent':'" + escape(praise)
									+ "','praisePerDep':'" + escape(name_praise)
									+ "','restoreFlag':'"
									+ is_reply.isChecked() + "'}";
							Log.d("praiseparams", params);
							// Stores the call in the inherited handlerService field with the
							// operation praiseInfo; the advice submit uses opinion on the same
							// endpoint and namespace.
							handlerService = new HandlerService(
									"https://portal.example/DLSH_ADM/services/outsideWS", params,
									"praiseInfo",
									"http://webservice.service.system.example",
									"jsonString", true);
							String json = handlerService.getJson();
							// A null reply, or one of the empty forms {} and anyType{}, is treated
							// as failure without being parsed.
							if (json != null && !"{}".equals(json)
									&& !"anyType{}".equals(json)) {
								try {
									// getString throws JSONException when the reply is not a JSON
									// object or has no errorcode, which leads to the failure toast
									// in the catch block.
									String errorcode = new JSONObject(json).getString("errorcode");
									// Only the text 0 counts as success; any other code, such as
									// 1, dismisses the dialog and leaves the message to
									// checkErrorcode.
									if ("0".equals(errorcode)) {
										new Handler(Looper.getMainLooper())
												.post(new Runnable() {
													public void run() {
														removeDialog(7);
														Toast.makeText(
																AdvicePraiseActivity.this,
																"提交成功",
																Toast.LENGTH_SHORT)
																.show();
													}
												});
									} else {
										new Handler(Looper.getMainLooper())
												.post(new Runnable() {
													public void run() {
														removeDialog(7);
													}
												});
										// checkErrorcode is called directly on this worker thread,
										// not through the main looper.
										checkErrorcode(errorcode);
									}

								} catch (JSONException e) {
									e.printStackTrace();
									new Handler(Looper.getMainLooper())
											.post(new Runnable() {
												public void run() {
													removeDialog(7);
													Toast.makeText(
															AdvicePraiseActivity.this,
															"提交失败",
															Toast.LENGTH_SHORT)
															.show();
												}
											});
								}

							} else {
								new Handler(Looper.getMainLooper())
										.post(new Runnable() {
											public void run() {
												removeDialog(7);
												Toast.makeText(
														AdvicePraiseActivity.this,
														"提交失败",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
							}
						}
					}).start();

				} else {
					// The service check failed on this worker thread, so removing the dialog and
					// the messages are posted to the main looper.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
					removeDialog(7);
					// 检测是否打开数据网络
					if (!checkNetworkInfo()) {
						// 如果不为真，则弹出网络服务设置对话框
						onCreateAlertDialog().show();
					} else {
						// Reached when the data network is on but the probe did not return 200;
						// when the network is off, the settings dialog from onCreateAlertDialog is
						// shown instead.
						Toast.makeText(AdvicePraiseActivity.this, "网络异常......", Toast.LENGTH_SHORT)
								.show();
					}
						}
					});
				}
					}
				}).start();
			}
			break;
		case R.id.bt_rewrite2: // 意见重写
			et_linkname_advice.setText("");
			et_phone_advice.setText("");
			et_advice.setText("");
			break;
		case R.id.bt_refer2: // 意见提交
			// Follows the same two-thread path as the praise submit, but sends no reply flag and
			// no praised person.
			if (checkMessage2()) {
				showDialog(7);
				new Thread(new Runnable() {
					@Override
					public void run() {
				if (HttpConnectResponse
						.HttpIsAlive("https://portal.example/DLSH_ADM/services/outsideWS?wsdl") == 200) {
					// 开启线程去请求网络
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Uses the same quoting scheme as the praise body, with the text under
							// opinContent and the operation opinion below.
							String param = "{'consNo':'" + escape(user_num)
									+ "','linkMan':'" + escape(linkname_advice)
									+ "','linkPhone':'" + escape(phone_advice)
									+ "','opinContent':'" + escape(adviceinfo) + "'}";
							handlerService = new HandlerService(
									"https://portal.example/DLSH_ADM/services/outsideWS", param,
									"opinion",
									"http://webservice.service.system.example",
									"jsonString", true);
							String json = handlerService.getJson();
							// Uses the same three failure forms as the praise reply: null, {} and
							// anyType{}.
							if (json != null && !"{}".equals(json)
									&& !"anyType{}".equals(json)) {
								try {
									String errorcode = new JSONObject(json).getString("errorcode");
									if ("0".equals(errorcode)) {
										new Handler(Looper.getMainLooper())
												.post(new Runnable() {
													public void run() {
														removeDialog(7);
														Toast.makeText(
																AdvicePraiseActivity.this,
																"提交成功",
																Toast.LENGTH_SHORT)
																.show();
													}
												});
									} else {
										new Handler(Looper.getMainLooper())
												.post(new Runnable() {
													public void run() {
														removeDialog(7);
													}
												});
										// As in the praise path, this runs on the worker thread
										// after the dialog removal has been queued.
										checkErrorcode(errorcode);
									}

								} catch (JSONException e) {
									e.printStackTrace();
									new Handler(Looper.getMainLooper())
											.post(new Runnable() {
												public void run() {
													removeDialog(7);
													Toast.makeText(
															AdvicePraiseActivity.this,
															"提交失败",
															Toast.LENGTH_SHORT)
															.show();
												}
											});
								}

							} else {
								new Handler(Looper.getMainLooper())
										.post(new Runnable() {
											public void run() {
												removeDialog(7);
												Toast.makeText(
														AdvicePraiseActivity.this,
														"提交失败",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
							}
						}
					}).start();

				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
					removeDialog(7);
					// 检测是否打开数据网络
					if (!checkNetworkInfo()) {
						// 如果不为真，则弹出网络服务设置对话框
						onCreateAlertDialog().show();
					} else {
						Toast.makeText(AdvicePraiseActivity.this, "网络异常......", Toast.LENGTH_SHORT)
								.show();
					}
						}
					});
				}
					}
				}).start();
			}
			break;
		case R.id.back_id: // 返回
			// Closes this screen; an already started submit thread keeps running and its posted
			// runnables still refer to this activity.
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 转义反斜杠和单引号，避免用户输入破坏请求参数的JSON字符串
	 */
	private static String escape(String value) {
		// Backslashes are doubled before quotes are escaped. In the reverse order, a'b would first
		// become a\'b and then a\\'b, leaving the quote unescaped. Callers pass non-null strings:
		// trimmed EditText text or a preference read with an empty default.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * 检测 表扬填写信息是否完整
	 * 
	 * @return boolean
	 */
	private Boolean checkMessage1() {
		// All four fields are read and stored before any check, so a later submit thread sees the
		// values that were just validated.
		Boolean bl = true;
		linkname_praise = et_linkname_praise.getText().toString().trim();
		phone_praise = et_phone_praise.getText().toString().trim();
		name_praise = et_name_praise.getText().toString().trim();
		praise = et_praise.getText().toString().trim();

		// The else-if chain stops at the first empty field in screen order; for example, with both
		// contact name and phone empty, only the name field shows the error.
		if (linkname_praise.length() == 0) {
			et_linkname_praise.setError("不能为空");
			bl = false;
		} else if (phone_praise.length() == 0) {
			et_phone_praise.setError("不能为空");
			bl = false;
		} else if (name_praise.length() == 0) {
			et_name_praise.setError("不能为空");
			bl = false;
		} else if (praise.length() == 0) {
			et_praise.setError("不能为空");
			bl = false;
		}
		return bl;
	}

	/**
	 * 检测 意见填写信息是否完整
	 * 
	 * @return boolean
	 */
	private Boolean checkMessage2() {
		// All three advice fields are read and stored before checking, for the same reason as in
		// checkMessage1.
		Boolean bl = true;
		linkname_advice = et_linkname_advice.getText().toString().trim();
		phone_advice = et_phone_advice.getText().toString().trim();
		adviceinfo = et_advice.getText().toString().trim();

		// Like the praise check, only the first empty field among contact name, phone and content
		// gets an error.
		if (linkname_advice.length() == 0) {
			et_linkname_advice.setError("不能为空");
			bl = false;
		} else if (phone_advice.length() == 0) {
			et_phone_advice.setError("不能为空");
			bl = false;
		} else if (adviceinfo.length() == 0) {
			et_advice.setError("不能为空");
			bl = false;
		}
		return bl;
	}

}
