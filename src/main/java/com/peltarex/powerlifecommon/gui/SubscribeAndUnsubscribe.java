/*
 * Lets the customer whose number and name are stored in SET_INFO subscribe to or unsubscribe from
 * notices by text message or by email, one channel per tab. onCreate picks a skin layout, then
 * initView binds the widgets and builds the tabs and send-time spinner, initData fills the panels
 * from the launching Intent's extras, and initListenner wires the buttons; initData and
 * initListenner rely on views that initView has already bound. A confirm button validates its
 * input and calls sendDate, and an unsubscribe button calls quit. Both build a single-quoted JSON
 * string, call the web service on a new thread, and post the result handling back to the main
 * looper.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.webservice.HandlerService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeAndUnsubscribe extends BaseActivity {

	/**
	 * Endpoint for both calls: quit builds its HandlerService with it directly, and sendDate
	 * reaches it through getJsonString.
	 */
	public static final String URL = "https://power-service.example/DLSH_ADM/services/outsideWS";
	
	private Bundle bundle;
	private TabHost tabHost;
	private EditText et_line, et_email;
	private Button bt_sure_line, bt_quit_line, bt_reset_line, bt_sure_email, bt_quit_email,
			bt_reset_email;
	private TextView tv_username_line, tv_username_line_q, tv_username_email, tv_username_email_q,
			tv_usernum_line, tv_usernum_line_q, tv_usernum_email, tv_usernum_email_q,
			tv_phonenum_line_q, tv_phonenum_email_q;

	private RelativeLayout RelativeLayout1, RelativeLayout2, RelativeLayout3,
			RelativeLayout4;

	private ImageView back;

	
	private Spinner time;

	/**
	 * Number and name come from SET_INFO; email_address and phone_num come from the extras and are
	 * sent only by quit.
	 */
	private String user_num = "";
	private String user_name = "";
	private String email_address = "";
	private String phone_num = "";

	/**
	 * Sent as emailSub and mobileSub; the click handlers set them before each request.
	 */
	private String emailSub = "off";
	private String mobileSub = "off";
	/**
	 * Current state of each channel as read from the extras; "on" shows that channel's unsubscribe
	 * panel instead of its subscribe form.
	 */
	private String emailSub_value = "";
	private String mobileSub_value = "";
	private String sendTime_value = "";

	/**
	 * sendTime holds the selected spinner label; line and email hold the trimmed inputs saved by
	 * the check methods and read by sendDate; id and mid come from the extras and are sent only by
	 * quit.
	 */
	private String sendTime = "";
	private String line = "";
	private String email = "";
	private String id = "";
	private String mid = "";

	private SharedPreferences sp;
	
	public SharedPreferences setInfo;

	/**
	 * Spinner labels in display order; initView maps each one to an hour range, and sendDate sends
	 * the range rather than the label.
	 */
	private String data[] = new String[] { "上午", "下午", "傍晚", "深夜", "黎明" };
	
	private String jsonString = "";
	
	private Map<String, String> map = new HashMap<String, String>();
	
	private static final int sleepTime = 30000;
	private static final int runTimes = 3;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The stored skin chooses among three versions of the layout, with green as the default
		// when nothing is stored.
		sp = getSharedPreferences("skin", MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if("green".equals(skin)){//green
			setContentView(R.layout.subscribeandunsubscribe_view);
		}else if("blue".equals(skin)){//blue
			setContentView(R.layout.subscribeandunsubscribe_view_blue);
		}else if("red".equals(skin)){//red
			setContentView(R.layout.subscribeandunsubscribe_view_red);
		}
		
		initView();
		initData();
		initListenner();
	}

	private void initData() {
		bundle = getIntent().getExtras();
		// When offall is true, no panel is made visible here and the user name and number stay
		// empty strings; an absent offall reads as false.
		if(!bundle.getBoolean("offall")){
			setInfo = getSharedPreferences("SET_INFO", MODE_PRIVATE);
			user_num = setInfo.getString("CONSNO", "");
			user_name = setInfo.getString("CONSNAME", "");
			mobileSub_value = bundle.getString("mobilesub");
			emailSub_value = bundle.getString("emailsub");
			
			// Exactly one of two panels is shown for each channel: panel 2, with the phone from
			// the extras, when mobilesub is "on", otherwise panel 1 with the entry form; email
			// uses panels 4 and 3 in the same way.
			if ("on".equals(mobileSub_value)) {
				phone_num = bundle.getString("mobile");
				mid = bundle.getString("mid");
				sendTime_value = bundle.getString("subscriptTime");
				RelativeLayout2.setVisibility(View.VISIBLE);
				tv_phonenum_line_q.setText(phone_num);
			} else {
				RelativeLayout1.setVisibility(View.VISIBLE);
			}

			if ("on".equals(emailSub_value)) {
				email_address = bundle.getString("email");
				id = bundle.getString("id");
				RelativeLayout4.setVisibility(View.VISIBLE);
				tv_phonenum_email_q.setText(email_address);
			} else {
				RelativeLayout3.setVisibility(View.VISIBLE);
			}
		}
		// All eight labels get the same name and number, so whichever panel is visible shows them.
		tv_username_line.setText(user_name);
		tv_username_line_q.setText(user_name);
		tv_username_email.setText(user_name);
		tv_username_email_q.setText(user_name);
		tv_usernum_line.setText(user_num);
		tv_usernum_line_q.setText(user_num);
		tv_usernum_email.setText(user_num);
		tv_usernum_email_q.setText(user_num);

	}

	public void initView() {//TabHost
		tabHost = (TabHost) findViewById(R.id.TabHost01);
		tabHost.setup();
		tabHost.addTab(tabHost
				.newTabSpec("tab_1")
				.setContent(R.id.LinearLayout1)
				.setIndicator("        短信"
						, null));
		tabHost.addTab(tabHost
				.newTabSpec("tab_2")
				.setContent(R.id.LinearLayout2)
				.setIndicator("        邮件"
						, null));
		tabHost.setCurrentTab(0);
		TabWidget tabWidget = tabHost.getTabWidget();
		
		// The tab style is chosen by screen height in pixels. For example, a height of 1280 gets
		// 80-pixel tabs with 20sp titles, while any other height, including 800, falls through
		// default into the 800 case and gets 60-pixel tabs.
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		switch (screenHeight) {
		default:
		case 800:
			// The background is set on the whole widget inside the loop, so it is applied once per
			// tab with the same result.
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				// 设置背景色
				 tabWidget.setBackgroundColor(Color.WHITE);
				 //设置tab高度
				 tabWidget.getChildAt(i).getLayoutParams().height = 60;
				 TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);  
				 // New layout params replace the title's own, so the margins position the text
				 // within each tab.
				 RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				 rlp.topMargin = 5;
				 rlp.leftMargin = 78;
				 tv.setLayoutParams(rlp);
				 tv.setTextColor(Color.WHITE);
			}
			break;
		case 1280:
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				// 设置背景色
				 tabWidget.setBackgroundColor(Color.WHITE);
				 //设置tab高度
				 tabWidget.getChildAt(i).getLayoutParams().height = 80;
				 //设置tabtitle 文字大小
				 TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);  
				 tv.setTextSize(20); 
				 RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				 rlp.topMargin = 0;
				 rlp.leftMargin = 60;
				 tv.setLayoutParams(rlp);
				 tv.setTextColor(Color.WHITE);
			}
			break;
		}
		
		
		 tv_username_line = (TextView) findViewById(R.id.tv_username_line);
		 tv_username_line_q = (TextView) findViewById(R.id.tv_username_line_q);
		  tv_username_email = (TextView) findViewById(R.id.tv_username_email);
		  tv_username_email_q = (TextView) findViewById(R.id.tv_username_email_q);
		  tv_usernum_line = (TextView) findViewById(R.id.tv_usernum_line);
		  tv_usernum_line_q = (TextView) findViewById(R.id.tv_usernum_line_q);
		  tv_usernum_email = (TextView) findViewById(R.id.tv_usernum_email);
		  tv_usernum_email_q = (TextView) findViewById(R.id.tv_usernum_email_q);
		  tv_phonenum_line_q = (TextView) findViewById(R.id.tv_phonenum_line_q);
		  tv_phonenum_email_q = (TextView) findViewById(R.id.tv_phonenum_email_q);

		  bt_quit_line = (Button) findViewById(R.id.bt_quit_line);
		  bt_quit_email = (Button) findViewById(R.id.bt_quit_email);
		  bt_sure_line = (Button) findViewById(R.id.bt_sure_line);
		  bt_reset_line = (Button) findViewById(R.id.bt_reset_line);
		  bt_sure_email = (Button) findViewById(R.id.bt_sure_email);
		  bt_reset_email = (Button) findViewById(R.id.bt_reset_email);

		  RelativeLayout1 = (RelativeLayout) findViewById(R.id.RelativeLayout1);
		  RelativeLayout2 = (RelativeLayout) findViewById(R.id.RelativeLayout2);
		  RelativeLayout3 = (RelativeLayout) findViewById(R.id.RelativeLayout3);
		  RelativeLayout4 = (RelativeLayout) findViewById(R.id.RelativeLayout4);
		  et_line = (EditText) findViewById(R.id.et_line);
		  et_email = (EditText) findViewById(R.id.et_email);
		  back = (ImageView) findViewById(R.id.back_id);//返回

		time = (Spinner) findViewById(R.id.sp_time_line);
		//将可选内容与ArrayAdapter连接起来
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, data);
		//设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Example: picking the second label makes sendDate send 14-18 as subscriptTime.
		map.put(data[0], "11-14");
		map.put(data[1], "14-18");
		map.put(data[2], "18-22");
		map.put(data[3], "22-03");
		map.put(data[4], "03-07");
		//将adapter 添加到spinner中
		time.setAdapter(adapter);
		//添加Spinner事件监听
		/*
		 * 需要实现OnItemSelectedListener接口的两个方法：
		 * onItemSelected:当选中某一项时触发此方法；
		 * parent：此时的AdapterView；view：显示的View；position：选中项的位置；rowId：选中项的ID；
		 * onNothingSelected:未选中任何项时触发此方法。
		 */
		time.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long rowId) {
				// The label is stored, not the range; sendDate looks the range up in map.
				sendTime = data[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// When nothing is selected, this falls back to the first label, so the lookup
				// still finds a range.
				sendTime = data[0];

			}
		});

	}

	private void initListenner() {
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bt_sure_line.setOnClickListener(new OnClickListener() {//确定
			@Override
			public void onClick(View v) {
				// checkLineMessage saves the trimmed number into line before sendDate reads it;
				// the flags mark only the text-message channel as subscribed.
				if(checkLineMessage()){
					showDialog(6);
					mobileSub = "on";
					emailSub = "off";
					sendDate();
				}
			}
		});
		bt_sure_email.setOnClickListener(new OnClickListener() {//确定
			@Override
			public void onClick(View v) {
				if(checkEmailMessage()){
					showDialog(6);
					mobileSub = "off";
					emailSub = "on";
					sendDate();
				}
			}
		});
		bt_quit_line.setOnClickListener(new OnClickListener() {//退订

			@Override
			public void onClick(View v) {
				// Only mobileSub is set here, so emailSub keeps whatever value the last handler
				// left, which is "off" at start.
				mobileSub = "on";
				quit();
			}
		});
		bt_quit_email.setOnClickListener(new OnClickListener() {//退订

			@Override
			public void onClick(View v) {
				emailSub = "on";
				quit();
			}
		});
		bt_reset_line.setOnClickListener(new OnClickListener() {//重置

			@Override
			public void onClick(View v) {
				et_line.setText("");
			}
		});
		bt_reset_email.setOnClickListener(new OnClickListener() {//重置

			@Override
			public void onClick(View v) {
				et_email.setText("");// 邮箱
			}
		});
	}
	/**
	 * Sends the stored subscription details to quitChangeBill, including the time range and the id
	 * and mid from the extras; only the email and mobile values go through escape before being put
	 * between single quotes.
	 */
	private void quit() {
		showDialog(7);
		parems = "{'consNo':'" + user_num + "','email':'" + escape(email_address)
				+ "','mobile':'" + escape(phone_num) + "','emailSub':'" + emailSub
				+ "','mobileSub':'" + mobileSub + "','subscriptTime':'" + sendTime_value
				+ "','id':'" + id + "','mid':'" + mid + "'}";
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		handlerService = new HandlerService(URL,
				parems, "quitChangeBill",
				"http://webservice.service.system.dlsh.syit.com", "jsonString",
				true);
		// getJson makes the network call on this worker thread; the result goes into a final local
		// so that the posted Runnable can read it on the main thread.
		final String jsonString = handlerService.getJson();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
		Log.d("quitbookaccount==jsonString", String.valueOf(jsonString));
		// Null, "{}" and "anyType{}" all count as no answer and go to quitfail, which removes
		// dialog 7, shows a failure toast, opens PowerAccoutActivity and finishes.
		if (jsonString != null && !("{}").equals(jsonString)
				&& !("anyType{}").equals(jsonString)) {
			JSONObject json;
			try {
				json = new JSONObject(jsonString);
				// getString throws JSONException if errorcode is missing, which leads to the
				// failure toast below; any code other than "0" goes to checkErrorcode.
				String errorcode = json.getString("errorcode");
				if (errorcode.equals("0")) {
					Toast.makeText(SubscribeAndUnsubscribe.this, "退订成功......", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					checkErrorcode(errorcode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(SubscribeAndUnsubscribe.this, "退订失败,请稍候再试......", Toast.LENGTH_SHORT).show();
			}
			// This already runs on the main looper, so the removal is queued behind the current
			// message; it runs on both the success path and the JSON error path.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(7);
					
				}
			});
		} else {
			quitfail();
		}
			}
		});
			}
		}).start();
		
	}

	/**
	 * subscriptTime is map.get(sendTime), so the chosen label is sent as its hour range. The email
	 * and mobile values are the trimmed inputs, escaped for the single quotes.
	 */
	private void sendDate() {
		parems = "{'consNo':'" + user_num
				+ "','email':'" + escape(email)
				+ "','mobile':'" + escape(line) + "','emailSub':'" + emailSub
				+ "','mobileSub':'" + mobileSub + "','subscriptTime':'" +map.get(sendTime)+ "'}";
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		// getJsonString blocks on the network and also stores the answer in the jsonString field,
		// which the posted Runnable reads.
		jsonString = getJsonString("changeBillSubscribe", parems);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
		// On every failure this shows a toast and keeps the activity open, unlike quit, which
		// leaves for PowerAccoutActivity when there is no answer.
		if (jsonString != null && !("{}").equals(jsonString)
				&& !("anyType{}").equals(jsonString)) {
			try {
				json = new JSONObject(jsonString);
				String errorcode = json.getString("errorcode");
				if (errorcode.equals("0")) {
					Toast.makeText(SubscribeAndUnsubscribe.this, "订阅成功......", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					checkErrorcode(errorcode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(SubscribeAndUnsubscribe.this, "订阅失败请稍后重试......", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(SubscribeAndUnsubscribe.this, "订阅失败请稍后重试......", Toast.LENGTH_SHORT).show();
		}
			}
		});
		// Posted from the same worker thread after the result handler, so the main looper runs
		// this second and dialog 6 is removed only once the response has been handled, whatever
		// the outcome.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				removeDialog(6);
				
			}
		});
			}
		}).start();
	}

	private Boolean checkLineMessage() {
		// Only emptiness is checked after trimming; any non-empty text passes and is kept in line
		// for sendDate.
		line = et_line.getText().toString().trim();// 手机号
		if (line.length() == 0) {
			et_line.setError("不能为空");
			return false;
		}
		return true;
	}
	
	private Boolean checkEmailMessage() {
		
		// Same rule as for the phone number: the trimmed text is kept in email and passes whenever
		// it is non-empty.
		email = et_email.getText().toString().trim();// 邮箱
		if (email.length() == 0) {
			et_email.setError("不能为空");
			return false;
		}
		return true;
	}

	// 转义单引号字符串中的反斜杠和单引号
	private static String escape(String value) {
		// Backslashes are doubled first so that the backslashes added for quotes are not doubled
		// again; for example a'b\c becomes a\'b\\c.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	// 使用webservice
	public String getJsonString(String method, String parems) {
		// Blocking network call, so callers must run it off the main thread; it replaces the
		// shared handlerService and jsonString values on each call.
		handlerService = new HandlerService(
				URL, parems, method,
				"http://webservice.service.system.dlsh.syit.com", "jsonString",
				true);
		return jsonString = handlerService.getJson();
	}
	
	public void quitfail() {
		
		// Posting to the main looper lets this be called from any thread, because the dialog, the
		// toast and the navigation all need the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				removeDialog(7);
				Toast.makeText(SubscribeAndUnsubscribe.this, "退订失败,请稍候再试......", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(SubscribeAndUnsubscribe.this, PowerAccoutActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
