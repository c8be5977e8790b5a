/*
 * Collects registration details from a form whose layout depends on the stored skin, validates
 * them, and submits them to a remote web service. When the submit button is pressed, checkMessage
 * copies the trimmed text of every field into String fields. Only if that check passes does
 * onClick show dialog 7 and start a worker thread that probes the service. If the probe succeeds,
 * a second thread builds a single-quoted JSON string from those fields and sends it through
 * HandlerService. Every outcome is posted back to the main looper to remove the dialog and report
 * by toast. The reset button empties all nine fields.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class RegisterMessage extends BaseActivity implements View.OnClickListener {

	/**
	 * Rebuilt from scratch by the inner worker thread on each submission, so nothing from an
	 * earlier attempt carries over.
	 */
	private StringBuffer JsonParams;
	private ImageView back_id;
	/** 重填 */
	private Button bt_rewrite;
	/** 提交 */
	private Button bt_refer;

	private EditText et_login_account;
	private EditText et_password1;

	private EditText et_password2;
	private EditText et_user_number;
	private EditText et_password3;

	private EditText et_real_name;
	private EditText et_phone_number;
	/**
	 * These values are written by checkMessage on the main thread and only read later by the
	 * worker threads, so checkMessage must run before the threads start.
	 */
	private String login_account;
	private String password1;
	private String password2;
	private String user_number;
	private String password3;
	private String real_name;
	private String phone_number;
	private String email;
	private String address;
	private EditText et_email;
	private EditText et_address;
	
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the values green, blue and red select a layout. When nothing is stored, the default
		// green applies.
		sp = getSharedPreferences("skin", MODE_PRIVATE);
        String skin = sp.getString("skin_use","green");
        if ("green".equals(skin)) {
        	setContentView(R.layout.registermessage_view);
		}else if ("blue".equals(skin)){
			setContentView(R.layout.registermessage_view_blue);
		}else if ("red".equals(skin)) {
			setContentView(R.layout.registermessage_view_red);
		}
		// Must follow setContentView, because initView looks up views in the layout that was just
		// set.
		initView();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			finish();
			break;
		case R.id.bt_refer: {
			// Besides validating, this call refreshes the string fields that the request below is
			// built from.
			if (checkMessage()) {
				showDialog(7);
				new Thread(new Runnable() {

					@Override
					public void run() {
				// Only status 200 leads to the request. Any other value goes to the network-error
				// branch at the end.
				int netState = HttpConnectResponse.HttpIsAlive("https://95598.js.sgcc.com.cn/DLSH_ADM/services/outsideWS?wsdl");
				if (netState == 200) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							JsonParams = new StringBuffer();
							// Text fields go through escape, so a quote in user input cannot end
							// its single-quoted value. For example, an account a'b is sent as
							// 'loginId':'a\'b'. Passwords are Base64-encoded instead, and the
							// standard Base64 alphabet contains no quote or backslash.
							JsonParams.append("{'loginId':'")
									.append(escape(login_account))
									.append("','pwd':'")
									.append(Base64.encode(password1.getBytes()))
									.append("','consNo':'")
									.append(escape(user_number))
									.append("','loginName':'")
									.append(escape(real_name))
									.append("','bindPhone':'")
									.append(escape(phone_number))
									.append("','bindEmail':'")
									.append(escape(email))
									.append("','address':'")
									.append(escape(address))
									.append("','conspwd':'")
									.append(Base64.encode(password3.getBytes()))
									.append("'}");
							// The JSON string built above is passed in here, and getJson then
							// supplies the reply text that the checks below parse.
							handlerService = new HandlerService(
									"https://95598.js.sgcc.com.cn/DLSH_ADM/services/outsideWS", JsonParams.toString(),
									"register",
									"http://webservice.service.system.dlsh.syit.com", "jsonString",true);
							final String json = handlerService.getJson();
							// A null reply, "{}" and "anyType{}" are all treated as no answer and
							// end in the failure toast.
							if (json != null && !"{}".equals(json)	&& !"anyType{}".equals(json)) {
								try {
									JSONObject jo = new JSONObject(json);
									// If the key errorcode is missing, getString throws
									// JSONException, so that case also reaches the failure toast
									// in the catch block.
									final String errorcode = jo.getString("errorcode");
									// Only the code "0" counts as success. Any other code
									// dismisses the dialog without a toast and passes the code on.
									if ("0".equals(errorcode)) {
										new Handler(Looper.getMainLooper()).post(new Runnable() {

											@Override
											public void run() {
												removeDialog(7);
												Toast.makeText(RegisterMessage.this, "注册成功",Toast.LENGTH_SHORT).show();
											}
										});
									} else {
										new Handler(Looper.getMainLooper()).post(new Runnable() {

											@Override
											public void run() {
												removeDialog(7);
											}
										});
										// The non-zero code is handed to checkErrorcode from this
										// worker thread, while the dismissal has only been queued
										// on the main looper.
										checkErrorcode(errorcode);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									new Handler(Looper.getMainLooper()).post(new Runnable() {

										@Override
										public void run() {
											removeDialog(7);
											Toast.makeText(RegisterMessage.this, "注册失败", Toast.LENGTH_SHORT).show();
										}
									});
								}
							} else {
								new Handler(Looper.getMainLooper()).post(new Runnable() {

									@Override
									public void run() {
										removeDialog(7);
										Toast.makeText(RegisterMessage.this, "注册失败", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				} else {
					// UI work is posted to the main looper because this branch runs on the first
					// worker thread. checkNetworkInfo then decides whether an alert dialog or a
					// plain toast is shown.
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
					removeDialog(7);
					if (!checkNetworkInfo()) {
						onCreateAlertDialog().show();
					} else {
						Toast.makeText(RegisterMessage.this, "网络异常......", Toast.LENGTH_SHORT).show();
					}
						}
					});
				}
					}
				}).start();
			}
		}
			break;
		case R.id.bt_rewrite:
			et_login_account.setText("");
			et_password1.setText("");
			et_password2.setText("");

			et_user_number.setText("");
			et_password3.setText("");
			et_real_name.setText("");
			et_phone_number.setText("");
			et_email.setText("");
			et_address.setText("");
			break;
		}
	}

	private void initView() {
		back_id = (ImageView) findViewById(R.id.back_id);
		bt_refer = (Button) findViewById(R.id.bt_refer);
		et_login_account = (EditText) findViewById(R.id.et_login_account);
		et_password1 = (EditText) findViewById(R.id.et_password1);
		et_password2 = (EditText) findViewById(R.id.et_password2);
		et_user_number = (EditText) findViewById(R.id.et_user_number);
		et_password3 = (EditText) findViewById(R.id.et_password3);
		et_real_name = (EditText) findViewById(R.id.et_real_name);
		et_phone_number = (EditText) findViewById(R.id.et_phone_number);
		et_email = (EditText) findViewById(R.id.et_email);
		et_address = (EditText) findViewById(R.id.et_address);
		bt_rewrite = (Button) findViewById(R.id.bt_rewrite);
		bt_rewrite.setOnClickListener(this);
		bt_refer.setOnClickListener(this);
		back_id.setOnClickListener(this);
	}

	/**
	 * Checks run in a fixed order, and only the first failing field gets an error marker. For
	 * example, an empty account with mismatched passwords flags just the account field. The method
	 * returns true only when all nine fields are non-empty and both passwords match.
	 * Whitespace-only input counts as empty because of trim.
	 */
	private Boolean checkMessage() {
		Boolean isTrue = true;
		login_account = et_login_account.getText().toString().trim();
		password1 = et_password1.getText().toString().trim();
		password2 = et_password2.getText().toString().trim();
		user_number = et_user_number.getText().toString().trim();
		password3 = et_password3.getText().toString().trim();
		real_name = et_real_name.getText().toString().trim();
		phone_number = et_phone_number.getText().toString().trim();
		email = et_email.getText().toString().trim();
		address = et_address.getText().toString().trim();

		if (login_account.length() == 0) {
			et_login_account.setError("不能为空");
			isTrue = false;
		} else if (password1.length() == 0) {
			et_password1.setError("不能为空");
			isTrue = false;
		} else if (password2.length() == 0) {
			et_password2.setError("不能为空");
			isTrue = false;
		} else if (user_number.length() == 0) {
			et_user_number.setError("不能为空");
			isTrue = false;
		} else if (password3.length() == 0) {
			et_password3.setError("不能为空");
			isTrue = false;
		} else if (real_name.length() == 0) {
			et_real_name.setError("不能为空");
			isTrue = false;
		} else if (phone_number.length() == 0) {
			et_phone_number.setError("不能为空");
			isTrue = false;
		} else if (email.length() == 0) {
			et_email.setError("不能为空");
			isTrue = false;
		} else if (address.length() == 0) {
			et_address.setError("不能为空");
			isTrue = false;
		} 
		else if (!password1.equals(password2)) {
			et_password2.setError("密码不一致");
			isTrue = false;
		}
		return isTrue;
	}

	// 转义单引号字符串中的反斜杠和单引号
	private static String escape(String value) {
		// Backslashes must be doubled before quotes are escaped. Reversed, a' would become a\' and
		// then a\\', leaving the quote unescaped. In this order, a\b becomes a\\b and it's becomes
		// it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

}
