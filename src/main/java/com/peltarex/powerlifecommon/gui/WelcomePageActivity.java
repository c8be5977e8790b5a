/*
 * First-launch guide screen. initData reads login_welcome from SET_INFO: when it is already true,
 * it opens WelcomeActivity and finishes; in every case it then stores true so that later launches
 * skip the guide. initView gives HomeLayout the handler, and when HomeLayout sends GUIDE_END the
 * handler opens WelcomeActivity and finishes.
 */
package com.peltarex.powerlifecommon.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Timer;

public class WelcomePageActivity extends Activity implements View.OnClickListener {

	private RelativeLayout welcomeLayout;
	private HomeLayout homeLayout;
	private Timer timer;
	private boolean flag = true;
	private SharedPreferences setInfo;
	private LinearLayout welcomeUserLayout;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HomeLayout.GUIDE_END:
				Intent intent = new Intent(WelcomePageActivity.this, WelcomeActivity.class);
				startActivity(intent);
				finish();
				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_page_view);

		initData();
		initView();
	}

	private void initData() {
		// Configure.init runs before the preference check, so it happens on every launch.
		Configure.init(this);
		setInfo = getSharedPreferences("SET_INFO", MODE_PRIVATE);
		// 将其设置为true，下次在进入时，将不会再出现滑动页
		boolean isWelcome = setInfo.getBoolean("login_welcome", false);
		// finish only marks the activity to close; onCreate still goes on to initView afterwards.
		if (isWelcome) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
			finish();
		}
		// commit writes synchronously, so the flag is saved before the guide is shown.
		setInfo.edit().putBoolean("login_welcome", true).commit();
	}

	private void autoJumpToMainActivity() {
	}

	private void initView() {
		welcomeLayout = (RelativeLayout) findViewById(R.id.welcome_layout);

		homeLayout = (HomeLayout) findViewById(R.id.home_layout);
		// HomeLayout uses this handler to send GUIDE_END once the guide ends, which triggers the
		// move to WelcomeActivity.
		homeLayout.setHandler(mHandler);
		welcomeUserLayout = (LinearLayout) homeLayout.findViewById(R.id.welcome_use_layout);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}

}
