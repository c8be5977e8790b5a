/*
 * Recharges a card account from one of two tabs: one for the logged-in account read from CONSNO
 * and CONSNAME in SET_INFO, and one for another account. The other-account tab works in two steps.
 * rechange1 checks a 10-character number and calls consAddr to look up its address, then hides the
 * entry views and shows the number, the address, a password field and rechange2. Both recharge
 * buttons check for an 18-character card password and then call onlinePay with consNo and
 * cardPass. Each request runs on a probe thread and a nested worker thread, posts its results to
 * the main looper, and keeps dialog 7 up while it runs. The check methods store the entered values
 * in fields that the request threads read later, so a check must run before its request.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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
 * One onClick handles the back image and all three buttons, choosing the action by view id.
 */
public class PayCardActivity extends BaseActivity implements View.OnClickListener {
	private ImageView back;// 返回
	private EditText othersId;
	// 用户ID,用户姓名,其他人缴费用户ID,其他人用户ID填写完成后显示的用户姓名,其他人的用户缴费卡密码
	private TextView usernum, username, userId_text, usernum_text1, username_text1, usernum1, username1, password_text1;
	// 声明密码文本框,其他人的用户缴费卡密码
	private EditText password, password1;
	/**
	 * rechange recharges the own account, rechange1 looks up another account, and rechange2
	 * recharges that account.
	 */
	private Button rechange, rechange1, rechange2;
	// 用户编号
	private String user_num;
	// 用户名称
	private String user_name;
	/**
	 * Set to the addr field of the consAddr reply and shown in the username1 label.
	 */
	private String consAdd;
	/**
	 * Written by checkMessage and checkUserNo on the main thread, then read by the request
	 * threads.
	 */
	private String password_et ,password1_et ,othersId_et;
	// 声明配置文件
	public SharedPreferences setInfo;
	private SharedPreferences sp;

	/**
	 * Select which password field checkMessage reads.
	 */
	private static final int MYSELFE = 0;
	private static final int OTHER = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.paycard);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.paycard_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.paycard_red);
		}
		setInfo = getSharedPreferences("SET_INFO", MODE_PRIVATE);
		user_num = setInfo.getString("CONSNO", "");
		user_name = setInfo.getString("CONSNAME", "");
		// Must come after user_num and user_name are loaded, since it writes them into the
		// own-account labels.
		initView();

		TabHost tabHost = (TabHost) findViewById(R.id.pay);
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("myself").setIndicator("给自己充值")
				.setContent(R.id.myself));
		tabHost.addTab(tabHost.newTabSpec("others").setIndicator("给他人充值")
				.setContent(R.id.others));
		tabHost.setCurrentTab(0);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {// TAB键切换监听
					@Override
					public void onTabChanged(String tabId) {
						// Entering the others tab resets it to step one: number entry and the
						// lookup button become visible, and the step-two views are hidden.
						// Switching back to the myself tab changes nothing.
						if (tabId.equals("others")) {
							userId_text.setVisibility(View.VISIBLE);
							othersId.setVisibility(View.VISIBLE);
							rechange1.setVisibility(View.VISIBLE);

							usernum_text1.setVisibility(View.INVISIBLE);
							usernum1.setVisibility(View.INVISIBLE);
							username_text1.setVisibility(View.INVISIBLE);
							username1.setVisibility(View.INVISIBLE);
							password_text1.setVisibility(View.INVISIBLE);
							password1.setVisibility(View.INVISIBLE);
							rechange2.setVisibility(View.INVISIBLE);
						}
					}
				});// TAB键点击监听

		TabWidget tabWidget = tabHost.getTabWidget();// 改变TabHost的样式

		// 根据屏幕高度是否为1280调整标签样式
		if (getWindowManager().getDefaultDisplay().getHeight() != 1280) {
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				tabWidget.setBackgroundColor(Color.WHITE);// 定义tab背景
				tabWidget.getChildAt(i).getLayoutParams().height = 60;
				TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(
						android.R.id.title);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = 5;// 位置
				params.leftMargin = 78;// 位置
				tv.setLayoutParams(params);
				tv.setTextColor(Color.WHITE);// 文字颜色
			}
		} else {
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				tabWidget.setBackgroundColor(Color.WHITE);// 定义tab背景
				tabWidget.getChildAt(i).getLayoutParams().height = 80;
				TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(
						android.R.id.title);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = 0;// 位置
				params.leftMargin = 60;// 位置
				tv.setLayoutParams(params);
				tv.setTextColor(Color.WHITE);// 文字颜色
				tv.setTextSize(20);
			}
		}
	}

	// 初始化
	public void initView() {
		usernum = (TextView) findViewById(R.id.usernum);
		usernum.setText(user_num);
		username = (TextView) findViewById(R.id.username);
		username.setText(user_name);
		password = (EditText) findViewById(R.id.password);
		othersId = (EditText) findViewById(R.id.othersId);// 给他人充值 ,需要充值的用户ID
		// Warns once the trimmed text exceeds 10 characters, but returns false, so the key still
		// goes through; checkUserNo is what rejects lengths other than 10.
		othersId.setOnKeyListener(new View.OnKeyListener() {// 超过十个字符时提示
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				String text = othersId.getText().toString().trim();
				if (text.length() > 10) {
					Toast.makeText(PayCardActivity.this, "最大长度为十个字符......", Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});

		rechange = (Button) findViewById(R.id.rechange);
		rechange.setOnClickListener(this);
		rechange1 = (Button) findViewById(R.id.rechange1);
		rechange1.setOnClickListener(this);
		back = (ImageView) findViewById(R.id.back_id);
		back.setOnClickListener(this);

		userId_text = (TextView) findViewById(R.id.userId_text);// 用户ID
		usernum_text1 = (TextView) findViewById(R.id.usernum_text1);// 用户ID
		usernum1 = (TextView) findViewById(R.id.usernum1);// 用户ID
		username_text1 = (TextView) findViewById(R.id.username_text1);// 用户姓名
		username1 = (TextView) findViewById(R.id.username1);// 用户姓名
		password_text1 = (TextView) findViewById(R.id.password_text1);// 充值密码
		password1 = (EditText) findViewById(R.id.password1);// 充值密码输入框
		rechange2 = (Button) findViewById(R.id.rechange2);// 充值按钮
		rechange2.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			finish();
			break;
		case R.id.rechange:// 给自己充值
			// checkMessage stores password_et, which rechange then sends along with the own
			// account number.
			if (checkMessage(MYSELFE)) {
				rechange(user_num, password_et);
			}
			break;
		case R.id.rechange1:// 给他人充值
			// Only validates the number and looks it up; no recharge happens at this step.
			forOthers();
			break;
		case R.id.rechange2:// 给他人充值(充值按钮)
			if (checkMessage(OTHER)) {
				// Sends othersId_et as stored by the last checkUserNo call, which is the number
				// looked up in step one.
				rechange(othersId_et, password1_et);
			}
			break;
		}
	}

	// 给他人充值
	public void forOthers() {
		// The lookup runs only when the trimmed number has exactly 10 characters.
		if (checkUserNo()) {
			showDialog(7);
			new Thread(new Runnable() {
				@Override
				public void run() {
			if (HttpConnectResponse.HttpIsAlive("https://ws.example/DLSH_ADM/services/outsideWS?wsdl") == 200) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						JSONObject paramsJson = new JSONObject();
						try {
							// The lookup sends the account number under the key "userName".
							paramsJson.put("userName", othersId_et);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						parems = paramsJson.toString();
						//传递参数到工具类调用WEBSERVICE方法
						handlerService = new HandlerService("https://ws.example/DLSH_ADM/services/outsideWS", parems, "consAddr", "http://webservice.service.system.example", "jsonString", true);//获取服务器响应结果，根据不同处理结果发送不同消息到不同界面
						String json = handlerService.getJson();
						if (json != null && !"{}".equals(json) && !"anyType{}".equals(json)) {
							try {
								JSONObject jsonObj = new JSONObject(json);
								// The reply must have a top-level "addr"; if it is missing,
								// JSONException leads to the lookup-failure toast.
								consAdd = jsonObj.getString("addr");	
								Handler mHandler1 = new Handler(getMainLooper());
								// 辅助UI线程
								// 发送线程到消息队列中
								mHandler1.post(new Runnable() {
									@Override
									public void run() {
										// 下面就可以调用被该线程修改的数据或者对组件进行修改，一般进行一些比较简单的修改
										userId_text.setVisibility(View.INVISIBLE);
										othersId.setVisibility(View.INVISIBLE);
										rechange1.setVisibility(View.INVISIBLE);

										usernum_text1.setVisibility(View.VISIBLE);
										usernum1.setVisibility(View.VISIBLE);
										username_text1.setVisibility(View.VISIBLE);
										username1.setVisibility(View.VISIBLE);
										password_text1.setVisibility(View.VISIBLE);
										password1.setVisibility(View.VISIBLE);
										rechange2.setVisibility(View.VISIBLE);

										usernum1.setText(othersId_et);
										username1.setText(consAdd);
										removeDialog(7);
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										removeDialog(7);
										Toast.makeText(PayCardActivity.this,"查询失败", Toast.LENGTH_SHORT).show();
									}
								});
							}
						} else {
							Handler mHandler1 = new Handler(Looper.getMainLooper());
							// 辅助UI线程
							// 发送线程到消息队列中
							mHandler1.post(new Runnable() {
								@Override
								public void run() {
									// 下面就可以调用被该线程修改的数据或者对组件进行修改，一般进行一些比较简单的修改
									removeDialog(7);
									Toast.makeText(PayCardActivity.this,"查询失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
				removeDialog(7);
				if (!checkNetworkInfo()) {
					onCreateAlertDialog().show();
				} else {
					Toast.makeText(PayCardActivity.this,"网络异常......", Toast.LENGTH_SHORT).show();
				}
					}
				});
			}
				}
			}).start();
		}
		
	}

	/**
	 * 充值功能
	 */
	private void rechange(final String  userNo, final  String cardPass) {
		// The parameters are final so the nested threads can read them; dialog 7 is shown before
		// either thread starts.
		showDialog(7);
		new Thread(new Runnable() {
			@Override
			public void run() {
		if (HttpConnectResponse.HttpIsAlive("https://ws.example/DLSH_ADM/services/outsideWS?wsdl") == 200) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject paramsJson = new JSONObject();
					try {
						// The body is {"consNo": account number, "cardPass": password}.
						paramsJson.put("consNo", userNo);
						paramsJson.put("cardPass", cardPass);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					parems = paramsJson.toString();
					//传递参数到工具类调用WEBSERVICE方法
					handlerService = new HandlerService("https://ws.example/DLSH_ADM/services/outsideWS", parems, "onlinePay", "http://webservice.service.system.example", "jsonString", true);//获取服务器响应结果，根据不同处理结果发送不同消息到不同界面
					String json = handlerService.getJson();
					if (json != null && !"{}".equals(json) && !"anyType{}".equals(json)) {
						try {
							JSONObject jsonObj = new JSONObject(json);
							final String errorcode = jsonObj.getString("errorcode");
							// An errorcode of "0" means success; any other value first posts the
							// dialog removal and then passes the code to checkErrorcode.
							if ("0".equals(errorcode)) {
								Handler mHandler1 = new Handler(Looper.getMainLooper());
								// 辅助UI线程
								// 发送线程到消息队列中
								mHandler1.post(new Runnable() {
									@Override
									public void run() {
										// 下面就可以调用被该线程修改的数据或者对组件进行修改，一般进行一些比较简单的修改
										removeDialog(7);
										Toast.makeText(PayCardActivity.this,"充值成功",Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								Handler mHandler1 = new Handler(Looper.getMainLooper());
								// 辅助UI线程
								// 发送线程到消息队列中
								mHandler1.post(new Runnable() {
									@Override
									public void run() {
										// 下面就可以调用被该线程修改的数据或者对组件进行修改，一般进行一些比较简单的修改
										removeDialog(7);
									}
								});
								// Runs on the worker thread, after the dialog removal has been
								// posted to the main thread.
								checkErrorcode(errorcode);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									removeDialog(7);
									Toast.makeText(PayCardActivity.this,"充值失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					} else {
						Handler mHandler1 = new Handler(Looper.getMainLooper());
						// 辅助UI线程
						// 发送线程到消息队列中
						mHandler1.post(new Runnable() {
							@Override
							public void run() {
								// 下面就可以调用被该线程修改的数据或者对组件进行修改，一般进行一些比较简单的修改
								removeDialog(7);
								Toast.makeText(PayCardActivity.this,"充值失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
			removeDialog(7);
			if (!checkNetworkInfo()) {
				onCreateAlertDialog().show();
			} else {
				Toast.makeText(PayCardActivity.this,"网络异常......", Toast.LENGTH_SHORT).show();
			}
				}
			});
		}
			}
		}).start();
	}

	/**
	 * 填写的密码是否正确
	 */
	private Boolean checkMessage(int who) {
		switch (who) {
		case MYSELFE:
			password_et = password.getText().toString().trim();
			// The value is trimmed first, so surrounding spaces don't count. An empty value gets
			// the empty error, and any other length than 18, for example 17, gets the wrong-length
			// error.
			if (password_et.length() == 0) {
				password
						.setError("不能为空");
				return false;
			} else if (password_et.length() != 18) {
				password.setError("密码位数不正确");
				return false;
			}
			break;
		case OTHER:
			password1_et = password1.getText().toString().trim();
			if (password1_et.length() == 0) {
				password1.setError("不能为空");
				return false;
			} else if (password1_et.length() != 18) {
				password1.setError("密码位数不正确");
				return false;
			}
			break;
		default:
			break;
		}
		// Reached by a valid password or by an unknown who value, which is not checked at all.
		return true;
	}
	private Boolean checkUserNo() {
		Boolean isPass = true;
		// Stores the trimmed number for forOthers and for the later recharge through rechange2.
		othersId_et = othersId.getText().toString().trim();
		if (othersId_et.length() == 0) {
			othersId
					.setError("不能为空");
			isPass = false;
		} else if (othersId_et.length() != 10) {
			othersId.setError("用户编号位数不正确");
			isPass = false;
		}
		return isPass;
	}
}
