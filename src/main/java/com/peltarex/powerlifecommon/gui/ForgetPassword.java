/*
 * Recovers a registered password. onClick uses checkMessage to require three non-empty inputs,
 * shows dialog 7, then a worker thread checks that the web service answers with status 200. If it
 * does, a second thread sends the login id, the consumer number and the Base64-encoded password to
 * the "findPWD" operation. The outcome returns to the UI through Handlers that post to the main
 * looper, ending in an alert that shows the returned password or in a failure toast. The trimmed
 * inputs and the returned password sit in fields shared by the click handler, both threads and the
 * posted runnables, so checkMessage must fill them before any thread starts.
 */
package com.peltarex.powerlifecommon.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class ForgetPassword extends BaseActivity implements View.OnClickListener{
	
	private SharedPreferences sp;
	private Button bt_refer,bt_rewrite;
	private EditText et_loginaccount,et_usernumber,et_password;
	
	/**
	 * checkMessage fills the first three on the UI thread before the worker starts;
	 * registeredPassword is written by the worker and read later by the runnable it posts to the
	 * main thread.
	 */
	private String loginaccount,usernumber,password,registeredPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "skin_use" preference, defaulting to "green", picks one of three layout variants;
		// initView runs afterwards so findViewById searches the chosen layout.
		sp = getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.forgetpassword_view);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.forgetpassword_view_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.forgetpassword_view_red);
		}
		initView();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_refer:
			// Nothing is sent unless all three trimmed fields are non-empty.
			if (checkMessage()) {
				showDialog(7);
				new Thread(new Runnable() {
					@Override
					public void run() {
				// This network probe blocks, so it runs off the UI thread; only a 200 status leads
				// on to the request, and any other status goes to the network-error branch below.
				if(HttpConnectResponse.HttpIsAlive("https://service.example/DLSH_ADM/services/outsideWS?wsdl") == 200){
					new Thread(new Runnable() {
						@Override
						public void run() {
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("loginId",loginaccount);
								jsonObject.put("consNo",usernumber);
								// The trimmed password is turned into bytes in the platform
								// default encoding and sent Base64-encoded.
								jsonObject.put("pwd",Base64.encode((password.getBytes())));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							handlerService = new HandlerService("https://service.example/DLSH_ADM/services/outsideWS", jsonObject.toString(), "findPWD", 
											"http://webservice.service.system.dlsh.syit.com", "jsonString", true);
							
							String json = handlerService.getJson();
							// A null body, an empty JSON object or the text "anyType{}" all count
							// as failure and end in the toast of the else branch.
							if(json != null && !"{}".equals(json) && !"anyType{}".equals(json)){
								try {
									JSONObject jsonObj = new JSONObject(json);
									String errorcode = jsonObj.getString("errorcode");
									if("0".equals(errorcode)){
										JSONObject resultset = jsonObj.getJSONObject("resultset");
										// Only errorcode "0" carries a "resultset" object, and its
										// "pwd" value is what the user is shown.
										registeredPassword = resultset .getString("pwd");
										removeDialog(7);
										// Dialogs must be built on the main thread, so the alert
										// is posted to the main looper; its OK button only closes
										// it.
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												new AlertDialog.Builder(ForgetPassword.this).setTitle("提示信息")
												.setMessage("您好！您的注册密码为：" + registeredPassword + ",请妥善保管好您的密码。")
												.setPositiveButton("确定", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int whichButton) { }
												}).show();
											} });
									}else{
										// A non-zero error code is handed to checkErrorcode after
										// the progress dialog is dismissed.
										removeDialog(7);
										checkErrorcode(errorcode);
									}
								} catch (JSONException e) {
									// A body that cannot be parsed, or that lacks "errorcode" or
									// "resultset", throws here and ends in the same failure toast.
									e.printStackTrace();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											removeDialog(7);
											Toast.makeText(ForgetPassword.this, "修改失败", Toast.LENGTH_SHORT).show(); }
									});
								}
							}else{
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										removeDialog(7);
										Toast.makeText(ForgetPassword.this, "修改失败", Toast.LENGTH_SHORT).show(); }
								});
							} } }).start();
				}else{
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
					removeDialog(7);
					// When checkNetworkInfo returns false the base activity's alert is shown;
					// otherwise a network-error toast appears.
					if(!checkNetworkInfo()){
						onCreateAlertDialog().show();
					}else{
						Toast.makeText(ForgetPassword.this, "网络异常......", Toast.LENGTH_SHORT).show(); } } });
				} } }).start(); }
			break;
		// Clears all three inputs without contacting the service.
		case R.id.bt_rewrite:
			et_loginaccount.setText("");
			et_usernumber.setText("");
			et_password.setText("");
			break; }
	}
	/**
	 * 初始化控件
	 */
	private void initView() {
		bt_refer = (Button)findViewById(R.id.bt_refer); 
		bt_rewrite = (Button)findViewById(R.id.bt_rewrite);
		et_loginaccount = (EditText)findViewById(R.id.et_loginaccount);
		et_usernumber = (EditText)findViewById(R.id.et_usernumber); 
		et_password = (EditText)findViewById(R.id.et_password); 
		bt_refer.setOnClickListener(this);
		bt_rewrite.setOnClickListener(this); 
	}
	/**
	 * 判断用户输入是否符合要求
	 */
	private Boolean checkMessage(){
		Boolean flag = true;
		loginaccount = et_loginaccount.getText().toString().trim();
		usernumber = et_usernumber.getText().toString().trim();
		password = et_password.getText().toString().trim(); 
		// Checks run in field order and stop at the first empty one, so each click marks at most
		// one field with an error.
		if(loginaccount.length() == 0){
			et_loginaccount.setError("不能为空");
			flag = false;
		}else if(usernumber.length() == 0){
			et_usernumber.setError("不能为空");
			flag = false;
		}else if(password.length() == 0){
			et_password.setError("不能为空");
			flag = false;
		}else{
			flag = true;
		}
		return flag;
	}
}
