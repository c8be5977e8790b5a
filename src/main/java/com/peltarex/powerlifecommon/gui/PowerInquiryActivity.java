/*
 * Lets a user enter an account number and password, pick a year and month, and either hand the
 * account, password and a year-month string to the Send screen or log in as an administrator
 * through a web service call. Saved accounts are read from a local database into the map list at
 * creation and offered in a drop-down. Each successful submission writes the account back, with or
 * without its password depending on the remember check box. The year and month fields are stepped
 * by four plus/minus images: a press steps once, and while the image is held the activity's own
 * run method repeats the step every 200 ms through the shared handler, using doInt to know which
 * field and direction.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.util.ImagedbUtil;
import com.peltarex.android.webservice.HandlerService;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class PowerInquiryActivity extends BaseActivity implements
		View.OnLongClickListener, View.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener, Runnable {

	public static final String NAME = "accountid";
	public static final String PASSWORD = "pwd";

	private Context context;
	private Handler handler;

	private EditText account_id, pwd;
	private EditText yval, mval;
	private String year, month;
	private ImageView yadd, yredu, madd, mredu;
	private CheckBox is_rember_name_pwd;
	private ImageButton popupwindow;
	private ImageView iv, msq_query, back_iv, sms_inbox;

	private PopupWindow pop;
	private myAdapter adapter;

	/**
	 * Maps an account number to its saved password. prepare fills it from rows whose type is "1",
	 * and each save updates it; a password of "" means the account was saved without remembering
	 * the password.
	 */
	public HashMap<String, String> list;
	/**
	 * Snapshot of the keys of list that backs the drop-down rows. It is refreshed only when the
	 * adapter is built or the drop-down reopens, so between those points it can lag behind list.
	 */
	private Object[] account;
	private ListView listView;
	private SharedPreferences sp;

	/**
	 * Tells run() which button to repeat: 1 year up, 2 year down, 3 month up, 4 month down.
	 * onLongClick sets it, and onTouch calls onLongClick on every press.
	 */
	private int doInt = 1;


	// 管理员账号
	private String JsonParams;
	/**
	 * Raw reply of the administrator login call, written on the worker thread and parsed later on
	 * the main thread.
	 */
	private String loginreturn;
	/**
	 * Set true after a reply with errorcode "0" and false after an empty reply; a reply with
	 * another code leaves it unchanged.
	 */
	boolean flagAdmin;

	/**
	 * Focusing the account field clears both fields so a new account can be typed. Focusing the
	 * password field fills in the saved password when the typed account is a key of list, and
	 * otherwise leaves the field as it is.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		// 当用户跳转到到用户ID，将用户ID、用户密码清空
		case R.id.userId_et_id:
			if (hasFocus) {
				account_id.setText("");
				pwd.setText("");

			}
			break;
		// 当用户跳转到密码时，通过已输入账号返回密码
		case R.id.userPwd_et_id:
			if (hasFocus) {
				String account = account_id.getText().toString();
				if (!account.equals("")) {
					if (list.containsKey(account)) {
						pwd.setText(list.get(account));
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The "skin" preference picks one of three layouts and defaults to green; initView then
		// expects the chosen layout to hold every id it looks up.
		sp = getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.powerinquiry_view);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.powerinquiry_view_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.powerinquiry_view_red);
		}

		BaseActivity.activityList.add(this);
		// prepare must run before the drop-down button or the password focus listener can be used,
		// because both read list.
		prepare();
		handler = new Handler();

		initView();
		// Fills the fields with the current year and month before the month watcher is attached,
		// so this initial text raises no toast.
		displayData();
		mval.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty or "0" only warns. A value above 12 is replaced by "12", which runs this
				// watcher once more, and that second pass leaves "12" unchanged. Non-digit text
				// would make parseInt throw.
				if (s.toString().equals("") || s.toString().equals("0")) {
					System.out.println("月份不能为空或为0!");
					Toast.makeText(context, "月份不能为空或为0!", Toast.LENGTH_SHORT).show();
				} else {
					System.out.println("月份数字只能介于0~12之间!");
					if (Integer.parseInt(s.toString()) > 12) {
						mval.setText("12");
						Toast.makeText(context, "月份数字只能介于0~12之间!", Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				System.out.println("beforeTextChanged");

			}

			@Override
			public void afterTextChanged(Editable s) {
				System.out.println("afterTextChanged");

			}
		});
		popupwindow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button toggles the drop-down. pop is non-null while this handler treats the
				// list as shown, and it is reset to null on dismiss so the next press builds a new
				// window.
				if (pop == null) {
					// The first opening builds the adapter, whose constructor snapshots the keys
					// of list. Later openings reuse the same ListView but refresh account first,
					// so accounts saved since then appear.
					if (adapter == null) {
						adapter = new myAdapter();
						listView = new ListView(PowerInquiryActivity.this);
						pop = new PopupWindow(listView, account_id.getWidth(),
								ViewGroup.LayoutParams.WRAP_CONTENT);

						listView.setAdapter(adapter);
						pop.showAsDropDown(account_id);
					} else {
						account = list.keySet().toArray();
						adapter.notifyDataSetChanged();
						pop = new PopupWindow(listView, account_id.getWidth(),
								ViewGroup.LayoutParams.WRAP_CONTENT);
						pop.showAsDropDown(account_id);
					}
				} else {
					pop.dismiss();
					pop = null;
				}

			}
		});
		back_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		msq_query.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PowerInquiryActivity.this,
						Send.class);
				// isValidUserPwd runs first, so empty fields are reported before the length and
				// date checks. isValidUser also checks the year and month and rejects a month
				// later than the current one.
				if (isValidUserPwd(account_id.getText().toString(), pwd
						.getText().toString())
						&& isValidUser(account_id.getText().toString())) {

					Bundle bundle = new Bundle();
					bundle.putString("account_id", account_id.getText().toString());
					bundle.putString("password", pwd.getText().toString());
					if (isValidY(yval.getText().toString())
							&& isValidM(mval.getText().toString())) {
						// ym is the year text followed by the two-digit month text, so a year YYYY
						// and a month MM give "YYYYMM".
						bundle.putString("ym", yval.getText().toString()
								+ mval.getText().toString());

						intent.putExtras(bundle);

						// 写入数据库
						String account = account_id.getText().toString();
						String pass = pwd.getText().toString();
						ImagedbUtil db = new ImagedbUtil(PowerInquiryActivity.this);
						db.open();
						// Looks up an existing row for this account so that it is updated rather
						// than duplicated; the key is read before the cursor is closed.
						Cursor cursor = db.getCursorArgs(
								new String[] { db.getKEY() },
								new String[] { account });
						int keyindex = cursor.getColumnIndexOrThrow(db.getKEY());
						// With remember checked the password is stored. Otherwise the account is
						// kept with an empty password, so it still appears in the drop-down but
						// fills in no password. New rows get type "1", the only type prepare
						// loads.
						if (is_rember_name_pwd.isChecked()) {
							if (cursor.getCount() > 0) {
								int id = cursor.getInt(keyindex);
								safeReleaseCursor(cursor);
								db.update(id, pass);
								safeReleaseDatabase(db);
							} else {
								safeReleaseCursor(cursor);
								db.create(account, pass, "1");
								safeReleaseDatabase(db);
							}
							// Keeps the in-memory map in step with the database, so the drop-down
							// and the password autofill see the change without a reload.
							list.put(account, pass);
						} else {
							if (cursor.getCount() > 0) {
								int id = cursor.getInt(keyindex);
								safeReleaseCursor(cursor);
								db.update(id, "");
								safeReleaseDatabase(db);
							} else {
								safeReleaseCursor(cursor);
								db.create(account, "", "1");
								safeReleaseDatabase(db);
							}
							list.put(account, "");
						}

						startActivity(intent);
					}

				}

			}
		});
		// 管理员详细信息
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adminAccount();
			}
		});
		// Each stepper gets all three listeners. onTouch returns true and so consumes every event,
		// which means the view's own click and long-click handling does not run; onTouch calls
		// onLongClick and onClick itself.
		yadd.setOnClickListener(this);
		yadd.setOnTouchListener(this);
		yadd.setOnLongClickListener(this);

		yredu.setOnClickListener(this);
		yredu.setOnTouchListener(this);
		yredu.setOnLongClickListener(this);

		madd.setOnClickListener(this);
		madd.setOnTouchListener(this);
		madd.setOnLongClickListener(this);

		mredu.setOnClickListener(this);
		mredu.setOnTouchListener(this);
		mredu.setOnLongClickListener(this);

	}

	/**
	 * 返回键和Home键装换界面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home both close the screen. Every other key returns false without being passed
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
			return true;
		}
		return false;

	}

	@Override
	protected void onDestroy() {
		// Removes a pending repeat step so that run() cannot change the fields after the activity
		// is gone.
		handler.removeCallbacks(this);
		super.onDestroy();
	}

	/**
	 * Binds the widgets and wires the focus listener for the account and password fields. context
	 * is set here, and the month watcher's toasts need it.
	 */
	private void initView() {
		yadd = (ImageView) findViewById(R.id.yadd_id);
		yredu = (ImageView) findViewById(R.id.yredu);
		madd = (ImageView) findViewById(R.id.madd_id);
		mredu = (ImageView) findViewById(R.id.mredu);
		is_rember_name_pwd = (CheckBox) findViewById(R.id.is_rember_name_pwd);
		yval = (EditText) findViewById(R.id.yval);
		mval = (EditText) findViewById(R.id.mval);
		popupwindow = (ImageButton) findViewById(R.id.popupwindow);
		iv = (ImageView) findViewById(R.id.ab_id);
		msq_query = (ImageView) findViewById(R.id.msq_query);
		back_iv = (ImageView) findViewById(R.id.back_id);
		account_id = (EditText) findViewById(R.id.userId_et_id);
		pwd = (EditText) findViewById(R.id.userPwd_et_id);
		account_id.setOnFocusChangeListener(this);
		pwd.setOnFocusChangeListener(this);
		context = this;
		handler = new Handler();
		account_id.setInputType(InputType.TYPE_CLASS_NUMBER);// 将输入类型改为"数字"
	}

	private void displayData() {
		// Calendar.MONTH is zero-based, which is why the month goes through getMonth.
		Calendar cate = Calendar.getInstance();
		year = String.valueOf(cate.get(Calendar.YEAR));
		Log.i("year", year);
		month = getMonth(cate.get(Calendar.MONTH));
		yval.setText(year);
		mval.setText(month);

	}

	/**
	 * Converts a zero-based Calendar month into a two-digit one-based string: 0 gives "01", 8
	 * gives "09", 9 gives "10" and 11 gives "12".
	 */
	public String getMonth(int month) {
		return month >= 9 ? String.valueOf(month + 1)
				: "0" + String.valueOf(month + 1);
	}

	/**
	 * 检查总户号长度，并控制查询时间不能超过当前时间
	 */
	public Boolean isValidUser(String account) {
		Boolean b = true;
		// The length check reads the account field itself, not the parameter; the field needs at
		// least ten characters.
		if (account_id.length() < 10) {
			account_id.requestFocus();
			account_id.setError("总户号不足10位，请补全");
			return false;
		} else if (!isValidY(yval.getText().toString()) || !isValidM(mval.getText().toString())) {
			return false;
		} else if (getTxtVCurrentTime() > getCurrentTimeYM()) {
			Toast.makeText(this, "查询时间不能超过当前年月", Toast.LENGTH_SHORT).show();
			return false;
		}
		return b;
	}

	/**
	 * Checks only the length, which must be at least two characters: "5" fails and "05" passes.
	 * The range is kept by the text watcher and the steppers.
	 */
	public Boolean isValidM(String mval) {
		Boolean b = true;
		if (mval.length() < 2) {
			Toast.makeText(this, "月份必填", Toast.LENGTH_SHORT).show();
			return false;
		}
		return b;
	}
	/**
	 * Requires at least four characters; the content itself is not checked.
	 */
	public Boolean isValidY(String yval) {
		Boolean b = true;
		if (yval.length() < 4) {
			Toast.makeText(this, "年份必填", Toast.LENGTH_SHORT).show();
			return false;
		}
		return b;
	}

	public boolean isValidUserPwd(String account, String password) {
		boolean b = true;
		if (account.length() == 0) {
			account_id.requestFocus();
			account_id.setError("用户名不能为空");
			return false;
		}
		// The password check reads the pwd field rather than the password argument.
		if (pwd.length() == 0) {
			pwd.requestFocus();
			pwd.setError("密码不能为空");
			return false;
		}
		return b;
	}

	/**
	 * Builds the current year and month as a YYYYMM integer, the same form that getTxtVCurrentTime
	 * builds from the fields.
	 */
	public int getCurrentTimeYM() {
		Calendar cDate = Calendar.getInstance();
		StringBuilder ym;
		String year = String.valueOf(cDate.get(Calendar.YEAR));
		String month = getMonth(cDate.get(Calendar.MONTH));
		ym = new StringBuilder(year).append(month);
		return Integer.parseInt(ym.toString());
	}

	/**
	 * Joins the two field texts and parses them. Callers check the lengths first, and non-digit
	 * text would throw NumberFormatException.
	 */
	public int getTxtVCurrentTime() {
		StringBuilder ym;
		String year = yval.getText().toString();
		String month = mval.getText().toString();
		ym = new StringBuilder(year).append(month);
		return Integer.parseInt(ym.toString());

	}

	@Override
	public void onClick(View v) {
		// Picks the year field for the two year buttons and the month field for the others, and
		// ignores the press when that field is empty.
		if ((v.getId() == R.id.yadd_id || v.getId() == R.id.yredu ? yval : mval).length() == 0) {
			return; // 年份或月份为空时不能加减
		}
		switch (v.getId()) {
		case R.id.yadd_id:
			yval.setText(String.valueOf(getNextYear(Integer.parseInt(yval
					.getText().toString()), true)));
			break;
		case R.id.yredu:
			yval.setText(String.valueOf(getNextYear(Integer.parseInt(yval
					.getText().toString()), false)));
			break;
		case R.id.madd_id:
			// getNextMonth wraps: 12 up gives "01" and 1 down gives "12". The year does not change
			// on a wrap.
			mval.setText(getNextMonth(
					Integer.parseInt(mval.getText().toString()), true));
			break;
		case R.id.mredu:
			mval.setText(getNextMonth(
					Integer.parseInt(mval.getText().toString()), false));
			break;
		default:
			break;

		}

	}

	/**
	 * Only records in doInt which stepper was pressed, for run() to use, and returns true so the
	 * event counts as handled.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.yadd_id:
			doInt = 1;
			break;
		case R.id.yredu:
			doInt = 2;
			break;
		case R.id.madd_id:
			doInt = 3;
			break;
		case R.id.mredu:
			doInt = 4;
			break;

		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		System.out.println("onTouch=" + action);
		// A press on a stepper schedules the first repeat 200 ms later. Releasing or cancelling
		// removes it, so a short tap steps only once.
		if (action == MotionEvent.ACTION_DOWN && (v.getId() == R.id.yadd_id || v.getId() == R.id.yredu
				|| v.getId() == R.id.madd_id || v.getId() == R.id.mredu)) {
			handler.postDelayed(this, 200);
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			handler.removeCallbacks(this);
		}
		// onLongClick must run before onClick so that doInt names this button before any queued
		// run() fires; onClick then performs the immediate step.
		if (action == MotionEvent.ACTION_DOWN) {
			onLongClick(v);
			onClick(v);

		}
		return true;
	}

	/**
	 * Here month is one-based, while getMonth expects a zero-based value. Going up therefore
	 * passes month itself and going down passes month - 2: 5 up gives getMonth(5) = "06", and 5
	 * down gives getMonth(3) = "04".
	 */
	public String getNextMonth(int month, boolean flag) {
		return flag ? month == 12 ? "01" : getMonth(month) : month == 1 ? "12"
				: getMonth(month - 2);

	}

	private int getNextYear(int year, boolean flag) {
		int nextYear = 0;
		if (flag) {
			nextYear = year + 1;
		} else {
			nextYear = year - 1;
		}
		return nextYear;
	}

	/**
	 * 长按"+" "-"按钮
	 */
	@Override
	public void run() {
		// doInt 1 and 2 step the year, and 3 and 4 step the month. When the target field is empty
		// the method returns before re-posting, which ends the repeat.
		if ((doInt <= 2 ? yval : mval).length() == 0) {
			return; // 年份或月份为空时不能加减
		}
		switch (doInt) {
		case 1:
			yval.setText(String.valueOf(getNextYear(
					Integer.parseInt(yval.getText().toString()), true)));
			break;
		case 2:
			yval.setText(String.valueOf(getNextYear(
					Integer.parseInt(yval.getText().toString()), false)));
			break;
		case 3:
			mval.setText(getNextMonth(
					Integer.parseInt(mval.getText().toString()), true));
			break;
		case 4:
			mval.setText(getNextMonth(
					Integer.parseInt(mval.getText().toString()), false));
			break;
		}
		// Re-posting itself keeps the step repeating every 200 ms until onTouch removes the
		// callback on release, or onDestroy does.
		handler.postDelayed(this, 200);

	}

	/**
	 * 从数据库读取已保存的账号
	 */
	private void prepare() {
		// Only rows of type "1" are loaded, and a row whose account repeats replaces the earlier
		// entry in the map.
		list = new HashMap<String, String>();
		ImagedbUtil db = new ImagedbUtil(this);

		db.open();
		Cursor cursor = db.getCursor(db.getKEY(), db.getACCOUNTS(),
				db.getPASSWORD(), db.getTYPE());
		int accountsindex = cursor.getColumnIndexOrThrow(db.getACCOUNTS());
		int passindex = cursor.getColumnIndexOrThrow(db.getPASSWORD());
		int typeindex = cursor.getColumnIndexOrThrow(db.getTYPE());

		if (cursor.getCount() > 0) {
			do {
				String accounts = cursor.getString(accountsindex);
				String pass = cursor.getString(passindex);
				String type = cursor.getString(typeindex);
				if ("1".equals(type)) {
					list.put(accounts, pass);
				}
			} while (cursor.moveToNext());

		}
		safeReleaseCursor(cursor);
		safeReleaseDatabase(db);
	}

	/**
	 * 释放数据库游标
	 */
	private void safeReleaseCursor(Cursor cursor) {
		cursor.close();
	}

	/**
	 * 关闭数据库
	 */
	private void safeReleaseDatabase(ImagedbUtil db) {
		db.close();
	}

	/**
	 * 管理员账号查询
	 */
	private void adminAccount() {
		// Runs the same validation as the query button before showing dialog 5 and starting the
		// login call.
		if (isValidUserPwd(account_id.getText().toString(), pwd.getText()
				.toString())
				&& isValidUser(account_id.getText().toString())) {

			showDialog(5);

			// The web service call runs on its own thread, and all UI work is posted back to the
			// main looper.
			new Thread(new Runnable() {

				@Override
				public void run() {
					String userNo = account_id.getText().toString();
					String pass = pwd.getText().toString();
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("userNo", userNo);
					// The password is sent Base64-encoded from its bytes in the platform default
					// charset, and flag "1" is sent with every login.
					params.put("pwd", Base64.encode(pass.getBytes()));
					params.put("flag", "1");
					JsonParams = new JSONObject(params).toString();

					handlerService = new HandlerService("https://service.example/DLSH_ADM/services/outsideWS",
							JsonParams, "login", "http://webservice.service.system.dlsh.example",
							"jsonString", true);

					loginreturn = handlerService.getJson();
					// A null reply, "{}" and "anyType{}" all count as no answer and are reported
					// as a wrong account or password.
					if (loginreturn != null && !"{}".equals(loginreturn)
							&& !"anyType{}".equals(loginreturn)) {
						new Handler(Looper.getMainLooper())
								.post(new Runnable() {

									@Override
									public void run() {
										try {
											// A reply without an errorcode key throws
											// JSONException, which is only printed; the dialog is
											// still removed after the try block.
											String errorcode = new JSONObject(
													loginreturn)
													.getString("errorcode");
											new Handler(Looper.getMainLooper())
													.post(new Runnable() {

														@Override
														public void run() {
															removeDialog(5);
														}
													});

											// Only errorcode "0" counts as success. The account is
											// then saved as the query button saves it, and the
											// administrator screen opens.
											if ("0".equals(errorcode)) {
												flagAdmin = true;
												saveAccount();
												intentFunction();
											} else {
												Toast.makeText(
														PowerInquiryActivity.this,
														"账号或密码错误", Toast.LENGTH_SHORT).show();
											}

										} catch (JSONException e) {
											e.printStackTrace();
										}

										removeDialog(5);
									}

								});

					} else {
						new Handler(Looper.getMainLooper())
								.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(5);
										Toast.makeText(
												PowerInquiryActivity.this,
												"账号或密码错误", Toast.LENGTH_SHORT).show();
										flagAdmin = false;
									}

								});
					}
				}
			}).start();
		}

	}

	/**
	 * 页面跳转 ====管理员账户功能
	 */
	private void intentFunction() {
		// The query button sends one ym string, but this screen receives year and month as
		// separate extras, along with the account and password.
		Intent intent = new Intent(PowerInquiryActivity.this,
				QueryInfoOnlineActivity.class);
		intent.putExtra("year", yval.getText().toString());
		intent.putExtra("month", mval.getText().toString());
		intent.putExtra("account_id", account_id.getText().toString());
		intent.putExtra("pwd", pwd.getText().toString());
		startActivity(intent);
	}
	/**
	 * Writes the current account as the query button does: it updates the matching row or creates
	 * one of type "1", stores the password only when remember is checked, then mirrors the change
	 * in list.
	 */
	private void saveAccount() {

		String account = account_id.getText().toString();
		String pass = pwd.getText().toString();
		ImagedbUtil db = new ImagedbUtil(this);
		db.open();
		Cursor cursor = db.getCursorArgs(new String[] { db.getKEY() },
				new String[] { account });
		int keyindex = cursor.getColumnIndexOrThrow(db.getKEY());
		if (is_rember_name_pwd.isChecked()) {
			if (cursor.getCount() > 0) {
				int id = cursor.getInt(keyindex);
				safeReleaseCursor(cursor);

					db.update(id, pass);

				safeReleaseDatabase(db);
			} else {
				safeReleaseCursor(cursor);
					db.create(account, pass, "1");
				safeReleaseDatabase(db);
			}
			list.put(account, pass);
		} else {
			if (cursor.getCount() > 0) {
				int id = cursor.getInt(keyindex);
				safeReleaseCursor(cursor);
					db.update(id, "");
				safeReleaseDatabase(db);
			} else {
				safeReleaseCursor(cursor);
					db.create(account, "", "1");
				safeReleaseDatabase(db);
			}
			list.put(account, "");
		}
	}
	/**
	 * Lists the saved accounts from the account snapshot taken in the constructor; touching a row
	 * fills in the account and its saved password.
	 */
	class myAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public myAdapter() {
			mInflater = LayoutInflater.from(PowerInquiryActivity.this);
			account = list.keySet().toArray();
		}

		@Override
		public int getCount() {
			return account.length;
		}

		@Override
		public Object getItem(int position) {
			// Rows are read from account by position, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder vh = null;
			// Rows are recycled through the Holder tag, and the touch listener is replaced on
			// every bind so it always refers to the current position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.popup, null);
				vh = new Holder();
				vh.view = (TextView) convertView.findViewById(R.id.mQQ);
				convertView.setTag(vh);
			} else {
				vh = (Holder) convertView.getTag();
			}
			if (vh != null) {
				// Both the row and its text view get the position as their id.
				convertView.setId(position);
				vh.setId(position);
				vh.view.setText(account[position].toString());
				vh.view.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Any touch event on the row, not only a release, selects it, and
						// returning true consumes the event.
						pop.dismiss();
						account_id.setText(account[position].toString());
						pwd.setText(list.get(account[position]));
						return true;
					}
				});
			}
			return convertView;
		}

		/**
		 * Caches the row's text view so that a recycled row skips findViewById.
		 */
		class Holder {
			TextView view;

			void setId(int position) {
				view.setId(position);
			}
		}

	}

}
