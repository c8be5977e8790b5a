/*
 * Builds a one-entry menu grid under a fixed title and opens PayCardActivity when that entry is
 * tapped. initView finds the views and fills the text array. fillLayout then pairs each label with
 * the drawable at the same index and binds them to the grid through a SimpleAdapter, so the two
 * calls must run in that order.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.peltarex.powerlifecommon.gui.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PayPacketActivity extends BaseActivity {

	private GridView gv;

	private Context context;

	private SimpleAdapter adapter = null;

	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

	/**
	 * Parallel to text: entry i of each array forms grid cell i, so this array needs at least as
	 * many entries as text.
	 */
	private int[] image = new int[] { R.drawable.querypowercost};

	private String[] text = null;
	
	private TextView appname;

	private ImageView back;

	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = this.getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.queryinfo);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.queryinfo_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.queryinfo_red);
		}
		initView();
		fillLayout();
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PayPacketActivity.this.finish();
			}
		});
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Only position 0 has an action. A tap on any other position does nothing.
				switch (arg2) {
				case 0:
					paypacketFuction();
					break;
				}
			}

			private void paypacketFuction() {
				Intent intent = new Intent(PayPacketActivity.this,
						PayCardActivity.class);
				startActivity(intent);
			}
		});
	}

	private void initView() {
		appname = (TextView) findViewById(R.id.queryinfo_id);
		appname.setText("缴费充值");
		back = (ImageView) findViewById(R.id.back_id);
		gv = (GridView) findViewById(R.id.gv);
		context = this;
		text = new String[] { "充值卡充值"};
	}

	private void fillLayout() {
		int length = text.length;
		for (int i = 0; i < length; i++) {
			HashMap<String, Object> hashmap = new HashMap<String, Object>();
			hashmap.put("image", image[i]);
			hashmap.put("text", text[i]);
			data.add(hashmap);
		}
		// The key arrays map each cell's image to menuImage_id and its label to menuText_id in the
		// main_item row layout.
		adapter = new SimpleAdapter(context, data, R.layout.main_item,
				new String[] { "image", "text" }, new int[] {
						R.id.menuImage_id, R.id.menuText_id });
		gv.setAdapter(adapter);
	}
}
