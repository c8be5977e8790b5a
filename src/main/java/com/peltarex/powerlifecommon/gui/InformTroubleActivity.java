/*
 * Submits a fault-repair report. onCreate reads the consumer number and name stored under
 * "SET_INFO", fills the form with today's date and starts MyThread, which probes the service every
 * 30 seconds while isLoopOver is true. The submit button validates the form, shows dialog 6 and
 * runs informTrouble on a new thread. That thread posts its outcome to the main thread as toasts
 * and always closes the dialog at the end. isLoopOver is shared by MyThread, by mHandler, which
 * clears it on a failed probe, and by onDestroy.
 */
package com.peltarex.powerlifecommon.gui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class InformTroubleActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageView back_id;
	private Button bt_refer,bt_rewrite;
	private Calendar today;
	private TextView username,usernum;
	private EditText linkman,phone,time,address,troubleinfo;
	private String getlinkman,gettime,getphone,getaddress,gettroubleinfo,user_num,user_name,date;
	
	private static final String URL = "https://service.example/DLSH_ADM/services/outsideWS";
	/**
	 * Sent unchanged as "busiTypeCode" in every report.
	 */
	private String busiTypeCode ="故障报修";
	private String jsonString;
	private static final int runTimes=3;//网络请求查询次数
	private static final int sleepTime = 30000;//网络请阻塞时间   毫秒
	private int isQueryNetOk = 1;//记录当前查询执行由变量
	/**
	 * Volatile because MyThread reads it while mHandler and onDestroy write it on the main thread.
	 */
	private volatile boolean isLoopOver = true;//线程是否继续循环(查询网络)
	private MyThread t;//查询网络的线程
	private  SharedPreferences sp;
	public SharedPreferences setInfo;  //获得 sharedpref里面  登陆的 俩个属性
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.informtrouble);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.informtrouble_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.informtrouble_red);
		}
		setInfo = getSharedPreferences("SET_INFO", Context.MODE_PRIVATE);
		// Both fall back to empty strings when nothing is stored; user_num is also sent as
		// "consNo".
		user_num = setInfo.getString("CONSNO", "");
		user_name = setInfo.getString("CONSNAME", "");
		
		initView();
		
		// Probing starts as soon as the screen opens, before any submit.
		t = new MyThread();
		t.start();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// MyThread sees the cleared flag only after its current sleep, which can last up to 30
		// seconds.
		isLoopOver = false;//离开页面后停止查询网络
	}
	private void initView(){
		Calendar c = Calendar.getInstance();
		usernum = (TextView) this.findViewById(R.id.usernum);
		username = (TextView) this.findViewById(R.id.username);
		usernum.setText(user_num);
		username.setText(user_name);
		linkman = (EditText) this.findViewById(R.id.linkman);
		phone = (EditText) this.findViewById(R.id.phone);
		time = (EditText) this.findViewById(R.id.time);
		// TYPE_NULL keeps the soft keyboard away, so the date changes only through the picker
		// opened on click.
		time.setInputType(InputType.TYPE_NULL);
		// Calendar.MONTH is zero-based, hence the +1: a MONTH of 2 shows as 3, with no zero
		// padding.
		time.setText(c.get(Calendar.YEAR) + "-"
												+ (c.get(Calendar.MONTH)+1) + "-" + c.get(Calendar.DAY_OF_MONTH));
		time.setOnClickListener(this);
		address = (EditText) this.findViewById(R.id.address);
		troubleinfo = (EditText) this.findViewById(R.id.troubleinfo);
		
		back_id = (ImageView)this.findViewById(R.id.back_id);
		back_id.setOnClickListener(this);
		bt_refer = (Button)this.findViewById(R.id.bt_refer);
		bt_refer.setOnClickListener(this);
		bt_rewrite = (Button) this.findViewById(R.id.bt_rewrite);
		bt_rewrite.setOnClickListener(this);
	}	
	private boolean isHttpConnectGo ( ) {
		// Blocking call; on any status other than 200 it also sends NO_HTTP_ALIVE to mHandler, so
		// callers run it on a worker thread.
		if(HttpConnectResponse.HttpIsAlive(URL + "?wsdl") == 200){
			return true; 
		}else{
			mHandler.sendMessage(mHandler.obtainMessage(Constants.NO_HTTP_ALIVE));
			return false; }
	}
	/**
	 * 报修
	 */
	private void informTrouble(){
		JSONObject paremsJson = new JSONObject();
		try {
			paremsJson.put("busiTypeCode", busiTypeCode);
			paremsJson.put("consNo", user_num);
			paremsJson.put("faultAddress", getaddress);
			paremsJson.put("linkPhone", getphone);
			paremsJson.put("faultDesc", gettroubleinfo);
			paremsJson.put("linkMan", getlinkman);
			paremsJson.put("faultDate", gettime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String parems = paremsJson.toString();
		Log.d("Troubleparems", parems);
		// Synchronous call to the "bugRepairs" operation, carrying the form as one JSON string.
		handlerService = new HandlerService(URL, parems, "bugRepairs", "http://webservice.service.system.dlsh.syit.com", "jsonString", true);
		jsonString = handlerService.getJson();
		Log.d("TroublejsonString", String.valueOf(jsonString));
		// A null, empty or "anyType{}" body means the service returned nothing usable.
		if(jsonString == null || "".equals(jsonString) || "anyType{}".equals(jsonString)){
			new Handler(getMainLooper()).post(new Runnable() { @Override
					public void run() { Toast.makeText(InformTroubleActivity.this, "报修失败请稍后重试......", Toast.LENGTH_SHORT).show(); } });
		}else{
			try {
				json = new JSONObject(jsonString);
				String errorcode = json.getString("errorcode");
				if (errorcode.equals("0")) {
					new Handler(getMainLooper()).post(new Runnable() { @Override
							public void run() { Toast.makeText(InformTroubleActivity.this, "报修成功......", Toast.LENGTH_SHORT).show(); } });
				} else {
					// Non-zero codes go to checkErrorcode; a JSONException is only logged, so that
					// path shows no toast.
					checkErrorcode(errorcode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Posted whatever the outcome, so progress dialog 6 always closes.
		new Handler(getMainLooper()).post(new Runnable() { @Override
				public void run() { removeDialog(6); } });
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.time:
			// Taken at click time; the listener compares the picked date against this instant.
			today = Calendar.getInstance();
			DatePickerDialog datePickerDialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year,
								int monthOfYear, int dayOfMonth) {
							// Cloned so that today is not changed; set() replaces only year, month
							// and day, so picking the current day gives a calendar equal to today,
							// which is not after it and is accepted.
							Calendar checkDate = (Calendar) today.clone();
							checkDate.set(year, monthOfYear, dayOfMonth);
							// Past dates and the current day are written into the field.
							if (!checkDate.after(today)) { // 选择日期不晚于当前日期
								date = year + "-" + (monthOfYear + 1)
																			 + "-" + dayOfMonth;
								time.setText(checkDate.get(Calendar.YEAR)
																						+ "-" + (checkDate.get(Calendar.MONTH) + 1)
																						+ "-" + checkDate.get(Calendar.DAY_OF_MONTH));
							} else if (!checkDate.equals(today)) { // 选择日期晚于当前日期
								if (checkDate.equals(today)) {
									isHttpConnectGo();
								} else {
									Toast.makeText(InformTroubleActivity.this, "日期不能超过当天", Toast.LENGTH_SHORT).show();
								}
							} } }, today.get(Calendar.YEAR),
							today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.show();
			break;
		case R.id.back_id:
			finish();
			break;
		case R.id.bt_refer:
			// The fields are read and trimmed here because checkMessage only checks their lengths.
			getlinkman = linkman.getText().toString().trim();
			gettime = time.getText().toString().trim();
			getphone = phone.getText().toString().trim();
			getaddress = address.getText().toString().trim();
			gettroubleinfo = troubleinfo.getText().toString().trim();
			// The date is not part of the check.
			if(checkMessage()){
				showDialog(6);
				new Thread(new Runnable() { @Override
						public void run() { informTrouble(); } }).start();
			}
			break;
		case R.id.bt_rewrite:
			rewrite();
			break;
		default:
			break;
		}
	}
	/**
	 * 重写
	 */
	private void rewrite(){
		// The date field is left as it is.
		linkman.setText("");
		phone.setText("");
		address.setText("");
		troubleinfo.setText("");
	}
	/**
	 * 判断用户输入是否符合要求
	 */
	private Boolean checkMessage(){
		Boolean flag = true;
		// The first empty field gets the error marker and the rest are skipped.
		if(getlinkman.length() == 0){
			linkman.setError("不能为空");
			flag = false;
		}else if(getphone.length() == 0){
			phone.setError("不能为空");
			flag = false;
		}else if(getaddress.length() == 0){
			address.setError("不能为空");
			flag = false;
		}else if(gettroubleinfo.length() == 0){
			troubleinfo.setError("不能为空");
			flag = false;
		}else{
			flag = true;
		}
		return flag;
	}
	/**
	 * Created while the activity is constructed on the UI thread, so messages sent from MyThread
	 * are handled on the main thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) { 
			switch (msg.what) {
			case Constants.NO_HTTP_ALIVE://外网连接异常
				// A single failed probe clears the flag, so MyThread ends after its current sleep.
				isLoopOver = false;
				removeDialog(3);
				if(!checkNetworkInfo()){
					onCreateAlertDialog().show();
				}else{
					Toast.makeText(InformTroubleActivity.this, "网络异常......", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;   }
			}
	};
	/**
	 * 自动查询网络的类
	 */
	public class MyThread extends Thread{
		@Override
		public void run() {
			// Each pass probes once and then sleeps 30 seconds; failures raise isQueryNetOk, and
			// once it exceeds runTimes the flag is cleared and the loop exits after that sleep.
			while(isLoopOver){
				if(isQueryNetOk>runTimes){
					isLoopOver=false;	
				}else{
					if(!isHttpConnectGo()){
						isQueryNetOk++; }	}	
				try {
					sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace(); } }
		}		 }

}
