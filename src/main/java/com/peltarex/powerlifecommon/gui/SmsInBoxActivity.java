/*
 * Lists the bodies of inbox messages whose sender address equals fromAddress. fillData queries the
 * SMS inbox provider with that address as a bound selection argument and hands the cursor to the
 * activity to manage. It then binds the body column to the row text view through
 * SimpleCursorAdapter. The back icon and the Back or Home keys all finish the screen.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class SmsInBoxActivity extends BaseActivity {

	private static final String fromAddress = "95598";
	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	private ListView lv;
	private ListAdapter adapter = null;//短信列表适配器
	private ImageView prePage;
	private SharedPreferences sp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("skin", MODE_PRIVATE);
        String skin = sp.getString("skin_use","green");
        if ("green".equals(skin)) {
        	setContentView(R.layout.smsinbox);
		}else if ("blue".equals(skin)){
			setContentView(R.layout.smsinbox_blue);
		}else if ("red".equals(skin)) {
			setContentView(R.layout.smsinbox_red);
		}
		
		activityList.add(this);
		initView();
		fillData();
		prePage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		lv = (ListView) findViewById(R.id.mess_lv_id);
		prePage = (ImageView) findViewById(R.id.prePage);
	}

	private void fillData() {
		String selection = "address=?";
		// The address must equal fromAddress exactly, so a sender stored in any other format is
		// not listed.
		String [] selectionArgs = {fromAddress};
		Cursor c = getContentResolver().query(SMS_INBOX,null,selection,selectionArgs,null);  
		// The activity now manages the cursor, which is closed when the activity is destroyed.
		startManagingCursor(c);
		String [] columns = {"body"};
		int [] names = {R.id.mess_tv_id};
		// CursorAdapter needs an _id column. Passing a null projection to the query returns all
		// columns, including _id.
		adapter  = new SimpleCursorAdapter(this,R.layout.smsitem, c, columns, names);
		//关联到listview
		lv.setAdapter(adapter);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home both finish the screen and consume the event. Other keys are left
		// unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
			return true;
		} else {
			return false;
		}
	}
}
