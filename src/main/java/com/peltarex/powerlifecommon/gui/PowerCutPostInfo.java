/*
 * Shows the details of one power-cut notice passed in the intent. onCreate picks a skin layout,
 * looks up the text views, and fills each one with a labelled field from the PowerFailurePostBean
 * extra. The back arrow, the back key and the home key all just finish the screen.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltarex.android.bean.PowerFailurePostBean;

public class PowerCutPostInfo extends BaseActivity {
	
	private PowerFailurePostBean powerBean;
	private TextView tv_powercut_xzqy;
	private TextView powerCutScope;
	private TextView PowerCutStart;
	private TextView PowerCutEnd;
	private TextView PowerCutType;
	private TextView PowerCutLine;
	private TextView PowerCutReason;
	private ImageView prePage;
	private SharedPreferences sp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Chooses among three layout variants by the "skin_use" preference, defaulting to green;
		// initView expects all of them to share the same view ids.
		sp = getSharedPreferences("skin",MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if("green".equals(skin)){
			setContentView(R.layout.power_cut_post_info);
		}else if("blue".equals(skin)){
			setContentView(R.layout.power_cut_post_info_blue);
		}else if("red".equals(skin)){
			setContentView(R.layout.power_cut_post_info_red);
		}
		
		activityList.add(this);
		initView();
		// Needs the launching intent to carry extras with a serialized bean under the key
		// "PowerCut"; without them this line throws.
		powerBean = (PowerFailurePostBean) getIntent().getExtras().getSerializable("PowerCut");
		System.out.println("停电范围："+powerBean.getScope());
		tv_powercut_xzqy.setText("停电区域："+powerBean.getPoweroffArea());
		powerCutScope.setText("停电范围："+powerBean.getScope());
		PowerCutStart.setText("停电开始时间："+powerBean.getBeginData());
		PowerCutEnd.setText("停电结束时间："+powerBean.getEndData());
		PowerCutLine.setText("停电线路："+powerBean.getPowerFailure_Line());
		PowerCutReason.setText("停电原因："+powerBean.getPoweroffReason());
		
		prePage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}
	
	private void initView() {
		tv_powercut_xzqy = (TextView) findViewById(R.id.tv_powercut_xzqy);
		powerCutScope = (TextView) findViewById(R.id.powerCutScope);
		PowerCutStart = (TextView) findViewById(R.id.PowerCutStart);
		PowerCutEnd = (TextView) findViewById(R.id.PowerCutEnd);
		PowerCutType = (TextView) findViewById(R.id.PowerCutType);
		PowerCutLine = (TextView) findViewById(R.id.PowerCutLine);
		PowerCutReason = (TextView) findViewById(R.id.PowerCutReason);
		
		prePage = (ImageView) findViewById(R.id.prePage);
	}
	/**
	 * Back and home both finish the screen and consume the event; every other key returns false
	 * without calling the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
			return true;
		}
		return false;
	}
}
