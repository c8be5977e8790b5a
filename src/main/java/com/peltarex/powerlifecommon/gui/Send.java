/*
 * Prefills and sends a text message to the fixed number held in ReceiverNumber. onCreate reads
 * three extras, builds contentV and shows it in the text box. The confirm button sends contentV
 * through SmsManager. queryShow scans messages obtained from SMSReceiver and returns the body of a
 * matching sender.
 */
package com.peltarex.powerlifecommon.gui;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Send extends BaseActivity {
	
	private static final int ReceiverNumber = 95598;
	private EditText content;
	private String contentV;
	private Button confirmBtn;
	private Button backBtn;
	private Bundle bundle;
	private SharedPreferences sp;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// This first layout stays in place when the stored skin is none of the three known values.
		// Otherwise it is replaced below.
		setContentView(R.layout.sendform);
		sp = getSharedPreferences("skin", MODE_PRIVATE);
        String skin = sp.getString("skin_use","green");
        if ("green".equals(skin)) {
        	setContentView(R.layout.sendform);
		}else if ("blue".equals(skin)){
			setContentView(R.layout.sendform_blue);
		}else if ("red".equals(skin)) {
			setContentView(R.layout.sendform_red);
		}
		
		activityList.add(this);
		initView();
		
		
		// The extras supply account_id, password and ym. A missing key yields null, which the
		// concatenation writes as "null". For example, A1, Y and P produce DFCX#A1#Y#P.
		bundle = getIntent().getExtras();
		String account_id = bundle.getString("account_id");
		String pwd = bundle.getString("password");
		String ym = bundle.getString("ym");
		contentV = "DFCX#" + account_id + "#" + ym + "#" + pwd;
		// The button sends contentV, not the box's current text, so edits made in the box are not
		// what gets sent.
		content.setText(contentV);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(Send.this, "短信发送中......", Toast.LENGTH_SHORT).show();
		        SmsManager smsManager = SmsManager.getDefault();
		        // An empty intent serves as the sent callback. The second toast appears as soon as
		        // sendTextMessage returns, not when that callback fires.
		        PendingIntent mPI = PendingIntent.getBroadcast(Send.this, 0, new Intent(),
		                0);
		        // Prepending "" turns the int constant into the destination string.
		        smsManager.sendTextMessage("" + ReceiverNumber, null, contentV, mPI, null);
		        Toast.makeText(Send.this, "短信发送成功", Toast.LENGTH_SHORT).show();
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home both finish this screen and consume the event. Every other key returns
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
			return true;
		} else {
			return false;
		}
	}
	public void initView(){
		content = (EditText) findViewById(R.id.content);
		confirmBtn = (Button) findViewById(R.id.ok);
		backBtn = (Button) findViewById(R.id.back);
	}
	/**
	 * Later matches overwrite earlier ones, so the last matching message wins. The result is null
	 * when none match.
	 */
	public String queryShow(){
		String message = null;
		SMSReceiver smsReceiver = new SMSReceiver();
		SmsMessage[] smsMessages = smsReceiver.SmsMessageShow();
		for(SmsMessage sm:smsMessages){
			String ms = sm.getOriginatingAddress();
			if("95598".equals(ms)){
				message = sm.getDisplayMessageBody();
			}
		}
		Log.i("message",String.valueOf(message));
		return message;
	}
}
