/*
 * Shows a disclaimer until the user accepts it once. The boolean isAgreed in the deviceInfo
 * preferences decides the path. When it is set, the activity forwards straight to WelcomeActivity
 * and finishes. Otherwise it shows the skin-specific disclaimer with accept and decline buttons.
 * Accept stores the flag through registerInfo and then opens WelcomeActivity. Decline only
 * finishes, so the disclaimer appears again on the next launch.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * 首次登陆声明弹出窗口
 */
public class ResponsibilityDeclarationActivity extends BaseActivity{
	
	private Button acceptBtn;
	private Button noacceptBtn;
	private SharedPreferences sp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Joining activityList lets SkinActivity finish this screen along with the others when the
		// skin changes.
		activityList.add(this);
		SharedPreferences prefs = getSharedPreferences("deviceInfo", MODE_PRIVATE);
		Boolean isAgreed = prefs.getBoolean("isAgreed", false);
		if (!isAgreed) {   // 点击同意后即注册信息，不再出现
			sp = getSharedPreferences("skin", MODE_PRIVATE);
	        String skin = sp.getString("skin_use","green");
	        if ("green".equals(skin)) {
	        	setContentView(R.layout.disclaimer);
			}else if ("blue".equals(skin)){
				setContentView(R.layout.disclaimer_blue);
			}else if ("red".equals(skin)) {
				setContentView(R.layout.disclaimer_red);
			}
			
			acceptBtn = (Button) findViewById(R.id.accept);
			acceptBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The flag is stored before navigating, so later launches take the else branch
					// and skip the disclaimer.
					registerInfo();
					Intent myIntent = new Intent(ResponsibilityDeclarationActivity.this,WelcomeActivity.class);
					startActivity(myIntent);
					finish();
				}
			});
			
			noacceptBtn = (Button) findViewById(R.id.noaccept);
			noacceptBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}else {
			Intent myIntent = new Intent();
			myIntent.setClass(this, WelcomeActivity.class);
			startActivity(myIntent);
			finish();
		}
	}

	public void registerInfo(){
		SharedPreferences prefs = getSharedPreferences("deviceInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isAgreed", true);
		// commit writes synchronously, so the flag is on disk before WelcomeActivity starts.
		editor.commit();
		
	}
}
