/*
 * Shows the registration terms from a bundled HTML resource and routes the user on: agreeing opens
 * RegisterMessage, while declining, the back icon or the back key closes the screen.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

public class Register extends BaseActivity implements View.OnClickListener {

	private WebView et_clause;
	private Button bt_agree;
	private Button bt_notagree;
	private ImageView back_id;
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout follows the "skin_use" preference, defaulting to green; any other value sets
		// no layout.
		sp = getSharedPreferences("skin", MODE_PRIVATE);
		String skin=sp.getString("skin_use", "green");
		if("green".equals(skin)){
			setContentView(R.layout.register_view);
		}else if("blue".equals(skin)) {
			setContentView(R.layout.register_view_blue);
		}else if("red".equals(skin)) {
			setContentView(R.layout.register_view_red);
		}
		initView();
	}
	private void initView(){
		bt_agree=(Button)findViewById(R.id.bt_agree);
		bt_notagree=(Button)findViewById(R.id.bt_notagree);
		back_id=(ImageView)findViewById(R.id.back_id);
		et_clause=(WebView)findViewById(R.id.et_clause);
		back_id.setOnClickListener(this);
		bt_agree.setOnClickListener(this);
		bt_notagree.setOnClickListener(this);
		// A transparent background lets the skinned layout show behind the terms page.
		et_clause.setBackgroundColor(Color.TRANSPARENT);//透明背景
		et_clause.getSettings().setDefaultTextEncodingName("utf-8");
		// The android_res scheme loads res/raw/agree.html from the app's own resources, decoded as
		// UTF-8 per the setting above.
		et_clause.loadUrl("file:///android_res/raw/agree.html");
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_id:
			finish();
			break;
		case R.id.bt_agree:
			// Finishing after starting RegisterMessage keeps the terms screen off the back stack,
			// so back from the next screen does not return here.
			startActivity(new Intent(this,RegisterMessage.class));
			finish();
			break;
		case R.id.bt_notagree:
			finish();
			break;
		}
	}

}
