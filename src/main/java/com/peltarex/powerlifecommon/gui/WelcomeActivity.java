/*
 * Splash screen. onCreate starts a background activeInfo request that saves a notice id and name
 * into SET_INFO when the service answers. If isAgreed in deviceInfo is not set, it opens
 * ResponsibilityDeclarationActivity instead. Otherwise it shows the skin layout and MyThread waits
 * five seconds before messaging mHandler, which opens MainActivity. A tap, a touch or the back key
 * clears flag, so the timer does not send again.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {

	/**
	 * Volatile because MyThread reads it while the main thread clears it.
	 */
	private volatile boolean flag = true;
	ViewGroup vg;
	private SharedPreferences sp;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A tap and the timer can both send a message; whichever arrives second finds the
			// activity finishing and returns, so MainActivity opens once.
			if (isFinishing()) {// 已跳转或已退出，不再重复打开主界面
				return;
			}
			Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		show_bottom_notice = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on its own thread because HandlerService and the HTTP check block on
					// the network; it starts before the agreement check, so it runs on both paths.
					handlerService = new HandlerService("https://power-service.example/DLSH_ADM/services/outsideWS", "{a:1}", "activeInfo", "http://webservice.service.system.dlsh.syit.com", "jsonString",true);
					String json = handlerService.getJson();
					// Parsing happens only when the WSDL address answers HTTP 200 and the reply is
					// neither null, "{}" nor "anyType{}"; a reply without resultSet, id or name
					// throws JSONException, so nothing is saved.
					if (200 == HttpConnectResponse.HttpIsAlive("https://power-service.example/DLSH_ADM/services/outsideWS?wsdl") && json != null && !("{}").equals(json) && !("anyType{}").equals(json)) {
						JSONObject jSObj = new JSONObject(json);
						JSONObject resultSet = jSObj.getJSONObject("resultSet");
						String notice_id = resultSet.getString("id");
						String notice_name = resultSet.getString("name");
						
						setInfo = getSharedPreferences("SET_INFO", Context.MODE_PRIVATE);
						
						setInfo.edit().putString("NOTICE_NAME", notice_name).putString("NOTICE_ID", notice_id).commit();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}).start();
		
		super.onCreate(savedInstanceState);
		BaseActivity.activityList.add(this);
		
		SharedPreferences preferences = getSharedPreferences("deviceInfo",Context.MODE_PRIVATE);
		Boolean isAgreed = preferences.getBoolean("isAgreed", false);
		// Without agreement the declaration screen replaces this one, and neither the layout nor
		// the timer is set up.
		if (!isAgreed){
			Intent myIntent = new Intent();
			myIntent.setClass(this, ResponsibilityDeclarationActivity.class); 
			startActivity(myIntent);
			finish();
		}else{

			sp = getSharedPreferences("skin", Context.MODE_PRIVATE);
			String skin = sp.getString("skin_use", "green");
			if("green".equals(skin)){//green
				setContentView(R.layout.welcome);
			}else if("blue".equals(skin)){//blue
				setContentView(R.layout.welcome_blue);
			}else if("red".equals(skin)){//red
				setContentView(R.layout.welcome_red);
			}

			vg = (ViewGroup) findViewById(R.id.background_id);
			vg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The message is sent before flag is cleared; the isFinishing guard in
					// mHandler covers a timer message already on its way.
					mHandler.sendEmptyMessage(0);
					flag = false;
				}
			});

			if("green".equals(skin)){//green
				setContentView(R.layout.welcome);
			}else if("blue".equals(skin)){//blue
				setContentView(R.layout.welcome_blue);
			}else if("red".equals(skin)){//red
				setContentView(R.layout.welcome_red);
			}
			new MyThread().start();// 线程启动
		
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mHandler.sendEmptyMessage(0);
			flag = false;
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		flag = false;
	}

	class MyThread extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(5000);
				// flag is checked only after the sleep, so a tap or back press during the five
				// seconds stops the timed jump.
				if (flag) {
					mHandler.sendEmptyMessage(0);
					flag = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
