/*
 * Shows one service branch passed in by the caller and lets the user dial its phone or open its
 * location in a web map. onCreate chooses the layout from the "skin" preference, binds the views
 * in initView, then reads the "Branch" string list. Entries 0 to 4 of that list are the name,
 * address, phone number and the two map values X and Y. The phone button goes through callPhone,
 * the map button opens a maps URL built from X and Y, and the back button or the Back and Home
 * keys close the screen.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/** 营业网点详细信息界面 sp:存储皮肤格式 Branch:存储传递过来的营业网点信息 back：返回上一级界面
 * ib_phone:拨打营业网点详细信息中的固定电话 ib_map:在地图中查看营业网点地址
 * branchName：营业厅名称 branchPhone:营业厅电话，便于保存固定号码，单独为一项值 branchAddress:营业厅地址
 * phoneNumber:存放固定号码，便于在拨打电话里使用
 * 
 */
public class BranchInfoActivity extends BaseActivity {
	private SharedPreferences sp;// 设置皮肤
	private ArrayList<String> Branch;// 传递营业网点信息
	private ImageView back;
	private ImageButton ib_phone, ib_map;
	private TextView branchName, branchPhone, branchAddress;
	private String phoneNumber;
	private String X;
	private String Y;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = this.getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.branch_info);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.branch_info_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.branch_info_red);
		}
		activityList.add(this);
		initView();

		// The "Branch" extra must hold at least five entries; fewer throw
		// IndexOutOfBoundsException, and a missing extra gives a NullPointerException on the next
		// line.
		Branch = getIntent().getStringArrayListExtra("Branch");
		phoneNumber = Branch.get(2);// 获得电话号码
		branchName.setText(Branch.get(0));
		branchPhone.setText("电话：" + phoneNumber);
		branchAddress.setText(Branch.get(1));
		X = Branch.get(3);
		Y = Branch.get(4);
		// These listeners replace the ones initView set, with the same actions.
		ib_phone.setOnClickListener(new View.OnClickListener() {
			// 拨打电话
			public void onClick(View v) {
				callPhone(BranchInfoActivity.this, phoneNumber);
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			// 返回到营业网点
			public void onClick(View v) {
				BranchInfoActivity.this.finish();
			}
		});
		ib_map.setOnClickListener(new View.OnClickListener() {
			// 地图查看地址
			public void onClick(View v) {
				// X and Y go into the q parameter joined by a comma; X 30.2 and Y 120.1 give
				// q=30.2,120.1.
				Uri uri = Uri
						.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
								+ X + "," + Y);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

	}

	//拨打电话实现函数
	public void callPhone(Context context, String phone) {
		// A blank or all-space number shows a toast instead; ACTION_CALL places the call at once
		// and needs the CALL_PHONE permission.
		if (phone.trim().length() > 0) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + phone));
			context.startActivity(intent);
		} else {
			Toast.makeText(context, "号码为空，不能拨打！", Toast.LENGTH_SHORT).show();
		}

	}
	//初始化View并增加监听函数
	private void initView() {
		back = (ImageView) findViewById(R.id.back);
		ib_phone = (ImageButton) findViewById(R.id.ib_phone);
		ib_map = (ImageButton) findViewById(R.id.ib_map);
		branchName = (TextView) findViewById(R.id.branchName);
		branchPhone = (TextView) findViewById(R.id.branchPhone);
		branchAddress = (TextView) findViewById(R.id.branchAddress);

		ib_phone.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				callPhone(BranchInfoActivity.this, phoneNumber);
			}
		});
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				BranchInfoActivity.this.finish();
			}
		});
		ib_map.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Uri uri = Uri
						.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
								+ X + "," + Y);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
	}

	// 用户点击返回键或Home键时关闭当前界面
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home both finish the screen and report the key as handled; any other key
		// returns false so the system handles it.
		boolean handle_state = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			handle_state = true;
			break;
		case KeyEvent.KEYCODE_HOME:
			this.finish();
			handle_state = true;
			break;
		}
		return handle_state;
	}

}
