/*
 * Shows a skinned static screen whose only handled action is the back image, which closes the
 * activity.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class QueryHistoryCost extends BaseActivity implements View.OnClickListener{

	private ImageView back_id;

	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout follows the stored skin_use value, green by default. initView must run after
		// setContentView so that back_id can be found.
		sp = getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if("green".equals(skin)){
			setContentView(R.layout.queryhistorycost_view);
		}else if("blue".equals(skin)){
			setContentView(R.layout.queryhistorycost_view_blue);
		}else if("red".equals(skin)){
			setContentView(R.layout.queryhistorycost_view_red);
		}
		
		initView();
	}
	
	private void initView() {
		back_id = (ImageView) findViewById(R.id.back_id);
		back_id.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the back image is registered with this listener; other ids fall through to default.
		case R.id.back_id:
			finish();
			break;

		default:
			break;
		}
	}
}
