/*
 * Login screen that picks its layout from the "skin" preference and offers previously saved
 * accounts in a drop-down popup. prepare loads stored accounts for the current account type from
 * ImagedbUtil into list, and myAdapter shows the keys of that map. On login the input is
 * validated, a progress dialog is shown and a background thread checks that the service answers. A
 * nested thread then calls HandlerService and parses the reply. On success the account is saved,
 * user details go to the SET_INFO preferences and another screen opens. Every UI change from those
 * threads is posted to the main looper.
 */
package com.peltarex.powerlifecommon.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.util.ImagedbUtil;
import com.peltarex.android.webservice.HandlerService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class AdministerAccountActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView back_id;
	private Button bt_login, bt_register;
	private CheckBox is_rember_name_pwd;
	private EditText userId_et_id, userPwd_et_id;
	private String userNo, pwd;
	private Intent intent;
	private ImageButton ib_show_popupwindow;

	private PopupWindow pop;
	private ListView listView;
	/**
	 * Snapshot of list's keys; popup rows index into it by position, so it must be refreshed from
	 * list before the popup is shown again.
	 */
	private Object[] account;
	private myAdapter adapter;
	/**
	 * Maps a saved account to its stored password, which is an empty string when the password was
	 * not remembered.
	 */
	private HashMap<String, String> list;
	private Spinner sp_account_type;
	/**
	 * 0 means the first spinner entry "用户编号" (10-digit input, phone keyboard, stored with type
	 * code "1"); 1 means "登录账号" (stored with type code "0").
	 */
	private int account_type = 0;
	private TextView tv_forgetpassword;
	private ProgressDialog dialog;
	private HandlerService handlerService;
	private String JsonParams;
	private String loginreturn;
	/** 存储是否登陆及用户信息等数据 */
	private SharedPreferences setInfo;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sp = getSharedPreferences("skin", MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		
		if("green".equals(skin)){
			setContentView(R.layout.administeraccount_view);
		}else if("blue".equals(skin)){			
			setContentView(R.layout.administeraccount_view_blue);
		}else if("red".equals(skin)){			
			setContentView(R.layout.administeraccount_view_red);
		}
		

		initView();

		prepare();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add("用户编号");
		adapter.add("登录账号");

		sp_account_type.setAdapter(adapter);
		sp_account_type.setPrompt("选择账户类型");

		setInfo = this.getSharedPreferences("SET_INFO", MODE_PRIVATE);
		// 获取该Activity里面的Intent对象
		intent = getIntent();
	}

	/**
	 * 找到控件
	 */
	private void initView() {
		back_id = (ImageView) findViewById(R.id.back_id);
		bt_login = (Button) findViewById(R.id.bt_login);
		bt_register = (Button) findViewById(R.id.bt_register);
		is_rember_name_pwd = (CheckBox) findViewById(R.id.is_rember_name_pwd);
		userId_et_id = (EditText) findViewById(R.id.userId_et_id);
		userPwd_et_id = (EditText) findViewById(R.id.userPwd_et_id);
		ib_show_popupwindow = (ImageButton) findViewById(R.id.ib_show_popupwindow);
		sp_account_type = (Spinner) findViewById(R.id.sp_account_type);
		tv_forgetpassword = (TextView) findViewById(R.id.tv_forgetpassword);

		userId_et_id.setInputType(InputType.TYPE_CLASS_PHONE);

		ib_show_popupwindow.setOnClickListener(this);
		bt_login.setOnClickListener(this);
		bt_register.setOnClickListener(this);
		back_id.setOnClickListener(this);
		tv_forgetpassword.setOnClickListener(this);

		sp_account_type
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Position 0 is the first entry added in onCreate. Switching type reloads
						// list through prepare, so the popup only offers accounts of the chosen
						// type, and both fields are cleared.
						if (arg2 == 0) {
							account_type = 0;
							prepare();
							userId_et_id
									.setInputType(InputType.TYPE_CLASS_PHONE);
							userId_et_id.setText("");
							userPwd_et_id.setText("");
						} else {
							account_type = 1;
							prepare();
							userId_et_id
									.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
							userPwd_et_id.setText("");
							userId_et_id.setText("");
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			this.finish();
			break;
		case R.id.ib_show_popupwindow:
			// A non-null pop means the popup is showing, so a second click dismisses it and clears
			// the field. The adapter and ListView are built once; later openings refresh account
			// from list, because prepare and saveAccount may have changed it since.
			if (pop == null) {
				if (adapter == null) {
					adapter = new myAdapter();
					listView = new ListView(this);
					pop = new PopupWindow(listView, userId_et_id.getWidth(),
							ViewGroup.LayoutParams.WRAP_CONTENT);
					listView.setAdapter(adapter);
					pop.showAsDropDown(userId_et_id);
				} else {
					account = list.keySet().toArray();
					adapter.notifyDataSetChanged();
					pop = new PopupWindow(listView, userId_et_id.getWidth(),
							ViewGroup.LayoutParams.WRAP_CONTENT);
					pop.showAsDropDown(userId_et_id);
				}

			} else {
				pop.dismiss();
				pop = null;
			}
			break;
		case R.id.bt_login:
			// 使用下面这个来进行登陆
			if (isValidAccPwd(userId_et_id.getText().toString().trim(),
					userPwd_et_id.getText().toString().trim())) {
				// Dialog id 5 is the login progress dialog; the branches below each post
				// removeDialog(5) to the main thread.
				showDialog(5);
				new Thread(new Runnable() {
					@Override
					public void run() {
				// The login request is sent only when HttpIsAlive returns 200 for the WSDL
				// address; any other result goes to the network error branch.
				if (HttpConnectResponse
						.HttpIsAlive("https://portal.example/DLSH_ADM/services/outsideWS?wsdl") == 200) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							userNo = userId_et_id.getText().toString().trim();
							pwd = userPwd_et_id.getText().toString().trim();
							// flag '1' marks a user number and '2' a login account. The password
							// is Base64-encoded, and userNo is escaped because the JSON text uses
							// single-quoted strings: input a'b becomes a\'b.
							if (account_type == 0) {
								JsonParams = "{'userNo':'" + escape(userNo) + "','pwd':'"
										+ Base64.encode(pwd.getBytes())
										+ "','flag':'1'}";// 密码经base64编码后发送
							} else if (account_type == 1) {
								JsonParams = "{'userNo':'" + escape(userNo) + "','pwd':'"
										+ Base64.encode(pwd.getBytes())
										+ "','flag':'2'}";
							}

							// HandlerService does its network call inside the constructor, so this
							// background thread waits here until the reply or a failure.
							handlerService = new HandlerService(
									"https://portal.example/DLSH_ADM/services/outsideWS",
									JsonParams,
									"login",
									"http://namespace.example",
									"jsonString", true);
							loginreturn = handlerService.getJson();
							// A null result means the SOAP call failed. "{}" and "anyType{}" are
							// empty-object texts; all three count as a failed login.
							if (loginreturn == null
									|| "{}".equals(loginreturn)
									|| "anyType{}".equals(loginreturn)) {
								new Handler(Looper.getMainLooper())
										.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(5);
												Toast.makeText(
														AdministerAccountActivity.this,
														"登录失败", Toast.LENGTH_SHORT)
														.show();
											}
										});
							} else {
								try {
									final JSONObject jsonObj = new JSONObject(
											loginreturn);
									// A missing errorcode makes getString throw JSONException,
									// which ends in the failure toast in the catch block below.
									String errorcode = jsonObj
											.getString("errorcode");
									// 取消登陆进度条
									new Handler(Looper.getMainLooper())
											.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(5);
												}
											});
									// Only errorcode "0" is success. Every resultset field read
									// below must be present, or the JSONException path reports
									// failure before anything is saved.
									if ("0".equals(errorcode)) {
										// 获取json里面的数据
										JSONObject resultset = jsonObj
												.getJSONObject("resultset");
										String loginId = resultset
												.getString("loginId");
										String consName = resultset
												.getString("consName");
										String consNo = resultset
												.getString("consNo");
										String bindPhone = resultset
												.getString("bindPhone");
										String bindEmail = resultset
												.getString("bindEmail");
										String address = resultset
												.getString("address");
										resultset.getString("loginName");
										// 保存帐号密码等其他信息
										saveAccount();
										if (account_type == 0) {
											setInfo.edit()
													.putString("ACCOUNT_TYPE",
															"0").commit(); // 0-->户号
										} else if (account_type == 1) {
											setInfo.edit()
													.putString("ACCOUNT_TYPE",
															"1").commit(); // 1-->账号
										}
										// 存入信息到SharedPreferences中
										setInfo.edit()
												.putBoolean("IS_LOGIN", true)
												.putString("LOGINID", loginId)
												.putString("CONSNAME",
														consName)
												.putString("CONSNO", consNo)
												.putString("BINDPHONE",
														bindPhone)
												.putString("BINDEMAIL",
														bindEmail)
												.putString("ADDRESS", address)
												.commit();
										// 取消显示的Dialog
										new Handler(Looper.getMainLooper())
												.post(new Runnable() {
													@Override
													public void run() {
														removeDialog(5);
													}
												});
										// The IS_FROM_MAIN extra picks the destination:
										// LoginSuccess when true, otherwise MainActivity with
										// FROMSKIN set. Both paths finish this screen.
										if (intent.getBooleanExtra(
												"IS_FROM_MAIN", false)) {
											startActivity(new Intent(
													AdministerAccountActivity.this,
													LoginSuccess.class));
											AdministerAccountActivity.this
													.finish();
										} else {
											startActivity(new Intent(
													AdministerAccountActivity.this,
													MainActivity.class).putExtra("FROMSKIN", true));
											AdministerAccountActivity.this
													.finish();
										}
									} else {
										checkErrorcode(errorcode);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									new Handler(Looper.getMainLooper())
											.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(5);
													Toast.makeText(
															AdministerAccountActivity.this,
															"登录失败", Toast.LENGTH_SHORT)
															.show();
												}
											});
								}
							}

						}
					}).start();

				} else {
					new Handler(getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							removeDialog(5);
					// checkNetworkInfo false means no network, shown as an alert dialog. Otherwise
					// the network exists but the service did not answer 200, so a toast is shown.
					if (!checkNetworkInfo()) {
						onCreateAlertDialog().show();
					} else {
						Toast.makeText(AdministerAccountActivity.this, "网络异常......", Toast.LENGTH_SHORT)
								.show();
					}
						}
					});
				}
					}
				}).start();
			}
			break;
		case R.id.bt_register:
			startActivity(new Intent(this, Register.class));
			this.finish();
			break;
		case R.id.tv_forgetpassword:
			startActivity(new Intent(this, ForgetPassword.class));
			break;
		}
	}

	/**
	 * 这个方法可执行按返回键的操作
	 */
	@Override
	public void onBackPressed() {
		this.finish();
	};

	/**
	 * Checks run in order and only the first failure marks a field: empty account, then empty
	 * password, then for account_type 0 a length of exactly 10. For example, "12345" as a user
	 * number gets "位数不正确". A login account of any non-empty length passes.
	 */
	private Boolean isValidAccPwd(String Account, String password) {
		Boolean matches = true;
		if (Account.length() == 0) {
			userId_et_id.setError("不能为空");
			matches = false;
		} else if (password.length() == 0) {
			userPwd_et_id.setError("不能为空");
			matches = false;
		} else if (account_type == 0) {
			if (Account.length() != 10) {
				userId_et_id.setError("位数不正确");
				matches = false;
			} else {
				matches = true;
			}
		} else {
			matches = true;
		}
		return matches;
	}

	/**
	 * Looks the account up in the database. An existing row only gets its password replaced; a new
	 * row is created with the type code for account_type. With the checkbox off, an empty password
	 * is stored, so the account is still offered later but without its password.
	 */
	private void saveAccount() {
		String account = userId_et_id.getText().toString();
		String pass = userPwd_et_id.getText().toString();
		ImagedbUtil db = new ImagedbUtil(this);
		db.open();
		Cursor cur = db.getCursorArgs(new String[] { db.getKEY() },
				new String[] { account });
		int keyindex = cur.getColumnIndexOrThrow(db.getKEY());
		if (is_rember_name_pwd.isChecked()) {
			if (cur.getCount() > 0) {
				int id = cur.getInt(keyindex);
				safeReleaseCursor(cur);
				db.update(id, pass);
				safeReleaseDatabase(db);
			} else {
				// The stored type code is reversed from account_type: user number 0 is saved as
				// "1", login account 1 as "0", the same mapping prepare filters on.
				if (account_type == 0) {
					safeReleaseCursor(cur);
					db.create(account, pass, "1");
					safeReleaseDatabase(db);
				} else if (account_type == 1) {
					safeReleaseCursor(cur);
					db.create(account, pass, "0");
					safeReleaseDatabase(db);
				}
			}
			// Updates the in-memory map too, so the popup offers this account without reloading
			// from the database.
			list.put(account, pass);
		} else {
			if (cur.getCount() > 0) {
				int id = cur.getInt(keyindex);
				safeReleaseCursor(cur);
				db.update(id, "");
				safeReleaseDatabase(db);
			} else {
				if (account_type == 0) {
					safeReleaseCursor(cur);
					db.create(account, "", "1");
					safeReleaseDatabase(db);
				} else if (account_type == 1) {
					safeReleaseCursor(cur);
					db.create(account, "", "0");
					safeReleaseDatabase(db);
				}
			}
			list.put(account, "");
		}

	}

	/**
	 * Rebuilds list from every stored row whose type code matches account_type. For example, rows
	 * (A, "1") and (B, "0") with account_type 0 leave only A in list. A repeated account name
	 * keeps the last row's password.
	 */
	private void prepare() {
		list = new HashMap<String, String>();
		ImagedbUtil db = new ImagedbUtil(this);
		db.open();
		Cursor cur = db.getCursor(db.getKEY(), db.getACCOUNTS(),
				db.getPASSWORD(), db.getTYPE());
		int accountsindex = cur.getColumnIndexOrThrow(db.getACCOUNTS());
		int passindex = cur.getColumnIndexOrThrow(db.getPASSWORD());
		int typeindex = cur.getColumnIndexOrThrow(db.getTYPE());
		if (cur.getCount() > 0) {
			do {
				String accounts = cur.getString(accountsindex);
				String pass = cur.getString(passindex);
				String type = cur.getString(typeindex);

				if (account_type == 0) {
					if ("1".equals(type)) {
						list.put(accounts, pass);
					}
				} else if (account_type == 1) {
					if ("0".equals(type)) {
						list.put(accounts, pass);
					}
				}

			} while (cur.moveToNext());
		}
		safeReleaseCursor(cur);
		safeReleaseDatabase(db);
	}

	/**
	 * Binds the popup rows to the account array. It takes its snapshot of list in the constructor,
	 * and getCount follows that array's length. getItem returns null, so rows read account
	 * directly by position.
	 */
	class myAdapter extends BaseAdapter {
		LayoutInflater mInflater = LayoutInflater
				.from(AdministerAccountActivity.this);

		public myAdapter() {
			account = list.keySet().toArray();
		}

		public int getCount() {
			return account.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			Holder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.popup, null);
				holder = new Holder();
				holder.view = (TextView) convertView.findViewById(R.id.mQQ);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (holder != null) {
				// Both the row and its TextView get the position as their view id.
				convertView.setId(position);
				holder.setId(position);
				holder.view.setText(account[position].toString());
				// Touching a row closes the popup and fills both fields with that account and its
				// stored password, which is empty if not remembered. Returning true consumes the
				// touch.
				holder.view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						pop.dismiss();
						userId_et_id.setText(account[position].toString());
						userPwd_et_id.setText(list.get(account[position]));
						return true;
					}
				});
			}
			return convertView;
		}

		class Holder {
			TextView view;

			void setId(int position) {
				view.setId(position);
			}
		}

	}

	private void safeReleaseCursor(Cursor cur) {
		cur.close();
	}

	private void safeReleaseDatabase(ImagedbUtil db) {
		db.close();
	}

	// 转义单引号字符串中的反斜杠和单引号
	private static String escape(String value) {
		// Backslashes are doubled first so the backslashes added for quotes are not doubled again:
		// it's becomes it\'s and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
