/*
 * Shows the bundled help page: it picks a layout from the "skin_use" preference, then loads the
 * raw help.html resource into the WebView with UTF-8 as the default text encoding.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends BaseActivity {
	
	private SharedPreferences sp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	sp = getSharedPreferences("skin", Context.MODE_PRIVATE);
	String skin = sp.getString("skin_use", "green");
	if ("green".equals(skin)) {
		setContentView(R.layout.help_view);
	} else if ("blue".equals(skin)) {
		setContentView(R.layout.help_view_blue);
	} else if ("red".equals(skin)) {
		setContentView(R.layout.help_view_red);
	}
	
	WebView wv = (WebView) findViewById(R.id.help);
	//默认的编码为 utf-8
	wv.getSettings().setDefaultTextEncodingName("utf-8");
	// The android_res scheme makes the WebView read res/raw/help.html from the app package.
	wv.loadUrl("file:///android_res/raw/help.html");
	wv.setBackgroundColor(Color.TRANSPARENT);  //透明背景
	}
}
