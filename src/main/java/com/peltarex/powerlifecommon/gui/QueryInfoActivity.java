/*
 * Shows a skinned two-item menu grid that opens either the payment record screen or the charge
 * record screen. onCreate sets the layout, then initView finds the views and loads the two labels.
 * fillLayout pairs each label with an icon as adapter rows, and the listeners handle back and item
 * clicks. initView must run before fillLayout, because fillLayout reads text.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class QueryInfoActivity extends BaseActivity {

	private GridView gv;
	private SimpleAdapter adapter = null;
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private Context context;
	/**
	 * Icons are matched to text by index, so this array needs at least as many entries as text.
	 */
	private int[] image = { R.drawable.paymoneyrecord,
			R.drawable.chargerecord};
	private String[] text = null;
	private ImageView back;
	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sp = getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if("green".equals(skin)){
			setContentView(R.layout.queryinfo);
		}else if("blue".equals(skin)){
			setContentView(R.layout.queryinfo_blue);
		}else if("red".equals(skin)){
			setContentView(R.layout.queryinfo_red);
		}
		
		initView();
		
		activityList.add(this);
		
		fillLayout();
		
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, long arg3) {
				// Positions follow the order of fillLayout's rows: 0 is the payment record and 1
				// is the charge record.
				switch (position) {
				case 0:
					querycostFunction();
					break;
				case 1:
					queryChargeFunction();
					break;
				default:
					break;
				}
			}

			private void querycostFunction() {
				Intent intent = new Intent(QueryInfoActivity.this,PayMoneyRecordActivity.class);
				startActivity(intent);
			}
			
			private void queryChargeFunction() {
				Intent intent = new Intent(QueryInfoActivity.this,ChargeRecordActivity.class);
				startActivity(intent);
			}
		});
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.back_id);
		gv = (GridView) findViewById(R.id.gv);
		context = this;
		text = new String[]{getResources().getString(R.string.querymoney),
				getResources().getString(R.string.querycharge)};
	}

	private void fillLayout() {
		// Row count comes from the label array, so adding a label also needs a matching icon in
		// image.
		int size = text.length;
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", image[i]);
			map.put("text", text[i]);
			data.add(map);
		}
		// Each row map's image and text keys are bound to menuImage_id and menuText_id in
		// main_item, in that order.
		adapter = new SimpleAdapter(context, data,
				R.layout.main_item, new String[] { "image", "text" },
				new int[] { R.id.menuImage_id, R.id.menuText_id });
		gv.setAdapter(adapter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		// Back or home finishes this activity and reports the key as handled.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
			finish();
			returnValue = true;
		}
		return returnValue;
	}
}
