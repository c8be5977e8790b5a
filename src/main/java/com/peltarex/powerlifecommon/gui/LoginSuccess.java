/*
 * Shows a menu after login as a GridView whose items depend on the "ACCOUNT_TYPE" value in
 * "SET_INFO". initView picks the label and icon arrays, and fillLayout turns them into
 * SimpleAdapter rows. The item listener reads the same account type to map clicks to other
 * screens, so the arrays and the click positions must stay in the same order. initView must run
 * before fillLayout, which reads the arrays.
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

import java.util.ArrayList;
import java.util.HashMap;

public class LoginSuccess extends BaseActivity implements View.OnClickListener {
	
	private TextView appname;
	private ImageView back_id;
	
	private SharedPreferences sp;
	private SharedPreferences setInfo;  //获得 sharedpref里面  登陆的 账号类型
	private GridView gv;
	
	private SimpleAdapter adapter = null;
	
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private int[] image = null;
	private Context context;
	private String[] text = null;  // 菜单的 文字数组
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.queryinfo);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.queryinfo_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.queryinfo_red);
		}
		setInfo = getSharedPreferences("SET_INFO", Context.MODE_PRIVATE);
		
		initView();
		
		fillLayout();
		// item  响应事件
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Type "0" has a single item, so any click opens CorrectPassword and closes this
				// screen.
				if("0".equals(setInfo.getString("ACCOUNT_TYPE", "0"))){
					startActivity(new Intent(LoginSuccess.this, CorrectPassword.class));
					LoginSuccess.this.finish();
				}else if("1".equals(setInfo.getString("ACCOUNT_TYPE", "0"))){
					// Positions follow the order of text set in initView: 0 opens MainTainMessage
					// and 1 opens CorrectPassword, and both keep this screen open.
					switch (position) {  //根据位置添加事件
					case 0:
						//账号信息维护
						startActivity(new Intent(LoginSuccess.this, MainTainMessage.class));
						break;
					case 1:
						//查询密码修改
						startActivity(new Intent(LoginSuccess.this, CorrectPassword.class));
						break;
					default:
						break;
					} } } });
	}
	private void initView() {
		appname = (TextView) findViewById(R.id.queryinfo_id);
		appname.setText("我的空间");
		back_id = (ImageView)findViewById(R.id.back_id);
		back_id.setOnClickListener(this);
		gv = (GridView) this.findViewById(R.id.gv);
		context = LoginSuccess.this;
		// A missing type reads as "0"; values other than "0" or "1" leave text and image null.
		if("0".equals(setInfo.getString("ACCOUNT_TYPE", "0"))){
			text = new String[] {"查询密码修改"};
			image = new int[] {R.drawable.correctpassword};
		}else if("1".equals(setInfo.getString("ACCOUNT_TYPE", "0"))){
			text = new String[] {"账号信息维护", "查询密码修改"};
			image = new int[] {R.drawable.maintainmessage,R.drawable.correctpassword};
		} 
	}
	/**
	 * 填充 GridView   的 menuImage和 menuText的值
	 */
	private void fillLayout() {
		// text and image have matching lengths, so one index serves both; each row is a map keyed
		// "image" and "text".
		int size = text.length;//一共的条目个数
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> itemMap = new HashMap<String, Object>();
			itemMap.put("image", image[i]);
			itemMap.put("text", text[i]);
			data.add(itemMap);
		}
		// The two keys map in order onto menuImage_id and menuText_id in the main_item layout.
		adapter = new SimpleAdapter(context, data, R.layout.main_item,new String[] { "image", "text" },
				new int[] { R.id.menuImage_id, R.id.menuText_id });
		gv.setAdapter(adapter);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			finish();
			break;
		default:
			break;
		}
	}
}
