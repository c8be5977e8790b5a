/*
 * Shows one month's electricity bill for an account, fetched from a web service, and lets the user
 * page back and forward by month. onCreate reads account_id, password and a yyyyMM month from the
 * intent extras, builds the request string parems, and starts MyThread, which probes the service.
 * Each probe posts REQUEST_DATA or NO_HTTP_ALIVE to mHandler on the main thread. REQUEST_DATA runs
 * showJsonData, which fetches on a worker thread, posts the UI update back to the main looper, and
 * then clears isLoopOver to stop polling. The arrow images move the shared calendar by one month,
 * rebuild ym and parems, and probe once more.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import java.util.Calendar;

import org.json.JSONObject;

public class PowerSearchResultActivity extends BaseActivity {

	/**
	 * Pause between probes in MyThread: 30 * 1000 ms, that is 30 seconds.
	 */
	private static final int sleepTime = 30*1000;
	private static final String URL="https://95598.js.sgcc.com.cn/DLSH_ADM/services/outsideWS";
	private String PowerSearchResultString;
	private HandlerService handlerService;
	private SharedPreferences sp;
	private JSONObject json;
	/**
	 * Probe counter that starts at 1. MyThread stops once it exceeds runTimes, so failures at 1, 2
	 * and 3 raise it to 4 and the next pass ends the loop.
	 */
	private int isQueryNetOk = 1;
	private static final int runTimes = 3;
	private ImageView prePage;
	private ImageView index_iv;
	/**
	 * Month being shown, kept on day 1 so that adding or subtracting a month never clips the day.
	 * It is shared by onCreate and both arrow listeners.
	 */
	private Calendar calendar;
	/**
	 * Requested month as six digits yyyyMM, for example 201403. showJsonData slices it with
	 * substring(0,4) and substring(4,6) to build its messages.
	 */
	String ym;
	private ImageView back_id;
	private String account_id;
	private RelativeLayout rl1;
	private TextView you_id,nowMonth;
	/**
	 * Loop flag for MyThread. It is volatile because the main thread clears it while the polling
	 * thread reads it.
	 */
	volatile boolean isLoopOver = true;
	private TextView userName,nowPeak,nowLow,preMonth,prePeak,preLow,powerSum,PeakSum,LowSum,PeakPrice,LowPrice,totalFee,PeakFee,
	LowFee,TotalMoney,notice;
	private String password;
	
	/**
	 * Bound to the thread that creates the activity, so probe results sent from background threads
	 * become UI work here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.REQUEST_DATA :
				showJsonData();
				break;
			case Constants.NO_HTTP_ALIVE:
				// After a failed probe, polling ends once MyThread's current sleep finishes. The
				// dialog is then removed, and the user sees either the alert from
				// onCreateAlertDialog, when checkNetworkInfo reports false, or a network-error
				// toast.
				isLoopOver = false;
				removeDialog(3);
				if(!checkNetworkInfo()){
					onCreateAlertDialog().show();
				}else{
					Toast.makeText(PowerSearchResultActivity.this, "网络异常......", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The skin is stored under skin_use and defaults to green; only the three known values
		// select a layout.
		sp = getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if("green".equals(skin)){
			setContentView(R.layout.powersearchresult_view);
		}else if("blue".equals(skin)){
			setContentView(R.layout.powersearchresult_view_blue);
		}else if("red".equals(skin)){
			setContentView(R.layout.powersearchresult_view_red);
		}
		
		activityList.add(this);
		initView();
		// Dialog 3 stays up until showJsonData or the failure branch of mHandler removes it.
		showDialog(3);
		t = new MyThread();
		t.start();
		Bundle bundle = getIntent().getExtras();
		account_id = bundle.getString("account_id");
		password = bundle.getString("password");
		ym = bundle.getString("ym");
		calendar = Calendar.getInstance();
		// Parses yyyyMM. For 201403 this sets year 2014, month index 2 (Calendar months start at
		// 0) and day 1.
		calendar.set(Integer.parseInt(ym.substring(0,4)), Integer.parseInt(ym.substring(4,6))-1, 1);
		Log.v("PowerSearchResultActivity","===================="+calendar.get(Calendar.YEAR)+" "+(calendar.get(Calendar.MONTH)+1)+" "+calendar.get(Calendar.DAY_OF_MONTH));
		// Request body in single-quoted JSON form. escape guards backslashes and quotes in the
		// password, so they cannot end the pwd value early.
		parems = "{'pwd':'"+escape(password)+"','userName':'"+account_id+"','date':'"+ym+"'}";
		initListener();
	}
	
	
	private void initListener() {
		back_id.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		prePage.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showDialog(3);
				// Calendar rolls the year over, so going back from January 2014 gives December
				// 2013.
				calendar.add(Calendar.MONTH, -1);
				ym = Integer.toString((calendar.get(Calendar.YEAR)));
					// Zero-pads single-digit months: February 2014 gives "2014" + "02" = 201402.
					// Two-digit months are appended as they are.
					if(String.valueOf((calendar.get(Calendar.MONTH) + 1)).length()==1){
						ym += "0"+(calendar.get(Calendar.MONTH) + 1);
					}else if(String.valueOf((calendar.get(Calendar.MONTH) + 1)).length()==2){
						ym += (calendar.get(Calendar.MONTH) + 1);
					}
				parems = "{'pwd':'"+escape(password)+"','userName':'"+account_id+"','date':'"+ym+"'}";
				// The probe does network I/O, so it runs off the main thread; its result reaches
				// mHandler as a message.
				new Thread(new Runnable() {
					public void run() {
						isHttpConnectGo();
					}
				}).start();
				Log.v("PowerSearchResultActivity", "date:===============" + ym );
			}
		});
		index_iv.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showDialog(3);
				// Moves forward one month, so December 2013 becomes January 2014. ym and parems
				// are then rebuilt the same way as for the previous-month arrow.
				calendar.add(Calendar.MONTH, 1);
				ym = Integer.toString((calendar.get(Calendar.YEAR)));
					if(String.valueOf((calendar.get(Calendar.MONTH) + 1)).length()==1){
						ym += "0"+(calendar.get(Calendar.MONTH) + 1);
					}else if(String.valueOf((calendar.get(Calendar.MONTH) + 1)).length()==2){
						ym += (calendar.get(Calendar.MONTH) + 1);
					}
				parems = "{'pwd':'"+escape(password)+"','userName':'"+account_id+"','date':'"+ym+"'}";
				new Thread(new Runnable() {
					public void run() {
						isHttpConnectGo();
					}
				}).start();
				Log.v("PowerSearchResultActivity", "date:===============" + ym );
			}
		});
	}
	
	
	/**
	 * Probes the service endpoint and counts only HTTP 200 as reachable. Either way it posts
	 * exactly one message to mHandler, and MyThread uses the returned flag to count failures.
	 */
	private boolean isHttpConnectGo() {
		boolean isOk = true;
		if(HttpConnectResponse.HttpIsAlive("https://95598.js.sgcc.com.cn/DLSH_ADM/services/outsideWS?wsdl") == 200){
			isOk = true;
			mHandler.sendMessage(mHandler.obtainMessage(Constants.REQUEST_DATA));
		}else{
			isOk = false;
			mHandler.sendMessage(mHandler.obtainMessage(Constants.NO_HTTP_ALIVE));
		}
		return isOk;
	}
	/**
	 * Request string read by showJsonData. It is rebuilt in onCreate and by each arrow click
	 * before the next probe.
	 */
	private String parems = null;
	private void showJsonData() {
		new Thread(new Runnable() {
			public void run() {
		// The network call runs on a worker thread. Its result is kept in a field so that the
		// runnable posted to the main thread can read it.
		handlerService = new HandlerService(URL, parems, "powerCost",
				"http://webservice.service.system.dlsh.syit.com","jsonString",true);
		PowerSearchResultString = handlerService.getJson();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
		// A null result means no data came back: the dialog is removed and a retry-later toast is
		// shown.
		if(PowerSearchResultString ==null){
			removeDialog(3);
			Toast.makeText(PowerSearchResultActivity.this, "无法获取数据,请稍候重试......", Toast.LENGTH_SHORT).show();
		}else{
			try {
				// An empty object means no bill for that month. The rl1 block is hidden, and
				// notice says that bills are issued in alternate months after the 10th, naming the
				// year and month taken from ym.
				if("{}".equals(PowerSearchResultString)){
					rl1.setVisibility(View.GONE);
					notice.setVisibility(View.VISIBLE);
					removeDialog(3);
					notice.setText("尊敬的客户：                                                                       电费账单分单双月，每月10日之后出账单，您"+Integer.parseInt(ym.substring(0,4))+"年"+Integer.parseInt(ym.substring(4,6))+"月无电费账单");
				}else if("1".equals(PowerSearchResultString)){
					removeDialog(3);
					Toast.makeText(PowerSearchResultActivity.this, "用户名或密码错误......", Toast.LENGTH_SHORT).show();
				}else{
				// Any missing key makes getString throw, and the catch below turns that into the
				// retry toast. Fields already set before the throw keep their new values.
				json = new JSONObject(PowerSearchResultString);
				userName.setText(json.getString("userName")+"客户");
				nowPeak.setText(json.getString("nowPeak"));
				preMonth.setText(json.getString("preMonth"));
				prePeak.setText(json.getString("prePeak"));
				powerSum.setText(json.getString("powerSum"));
				PeakSum.setText(json.getString("PeakSum"));
				PeakPrice.setText(json.getString("PeakPrice"));
				totalFee.setText(json.getString("totalFee"));
				PeakFee.setText(json.getString("PeakFee"));
				notice.setVisibility(View.GONE);
				rl1.setVisibility(View.VISIBLE);
				you_id.setText("您"+Integer.parseInt(ym.substring(0,4))+"年"+Integer.parseInt(ym.substring(4,6))+"月"+"应缴电费为"+json.getString("TotalMoney")+"元,电量");
				nowLow.setText(json.getString("nowLow"));
				preLow.setText(json.getString("preLow"));
				LowSum.setText(json.getString("LowSum"));
				LowPrice.setText(json.getString("LowPrice"));
				LowFee.setText(json.getString("LowFee"));
				nowMonth.setText(json.getString("nowMonth"));
				}
			} catch (Exception e) {
				removeDialog(3);
				Toast.makeText(PowerSearchResultActivity.this, "无法获取数据,请稍候重试......", Toast.LENGTH_SHORT).show();
			}
			removeDialog(3);
		}
		// Clearing the flag after every outcome stops MyThread's polling once a fetch has been
		// attempted.
		isLoopOver = false;
			}
		});
			}
		}).start();
	}

	
	private void initView() {
		prePage =(ImageView) findViewById(R.id.prePage) ;
		index_iv =(ImageView) findViewById(R.id.index_id) ;
		userName = (TextView)findViewById(R.id.userName_id);
		nowPeak = (TextView)findViewById(R.id.nowPeak);
		nowLow = (TextView)findViewById(R.id.nowLow);
		preMonth = (TextView)findViewById(R.id.preMonth);
		prePeak = (TextView)findViewById(R.id.prePeak);
		preLow = (TextView)findViewById(R.id.preLow);
		powerSum = (TextView)findViewById(R.id.powerSum);
		PeakSum = (TextView)findViewById(R.id.PeakSum);
		LowSum = (TextView)findViewById(R.id.LowSum);
		PeakPrice = (TextView)findViewById(R.id.PeakPrice);
		LowPrice = (TextView)findViewById(R.id.LowPrice);
		totalFee = (TextView)findViewById(R.id.totalFee);
		PeakFee = (TextView)findViewById(R.id.PeakFee);
		LowFee = (TextView)findViewById(R.id.LowFee);
		you_id = (TextView)findViewById(R.id.you_id);
		nowMonth = (TextView)findViewById(R.id.nowMonth);
		rl1 = (RelativeLayout) findViewById(R.id.rl1);
		notice = (TextView) findViewById(R.id.notice);
		back_id = (ImageView) findViewById(R.id.back_id);
	}
	
	
	private MyThread t;

	int i = 1;
	// Polls the service until data arrives or the retry limit is exceeded
	public class MyThread extends Thread {
		public void run() {
			// Each pass probes, counts a failure, then sleeps. A successful probe leaves the
			// counter alone and relies on showJsonData to clear isLoopOver.
			while (isLoopOver) {
				if (isQueryNetOk > runTimes) {
					isLoopOver = false;
				} else if (!isHttpConnectGo()) {
					isQueryNetOk++;
				}

				try {
					sleep(sleepTime);
				} catch (InterruptedException e) {
					// An interrupted sleep is only logged; the loop goes on while isLoopOver is
					// true.
					Log.e("", e.getMessage());
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		// Back or home finishes the activity and stops polling. Returning true marks the key as
		// handled; every other key returns false.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
			isLoopOver = false;
			finish();
			returnValue = true;
		}
		return returnValue;
	}

	// 转义单引号字符串中的反斜杠和单引号
	private static String escape(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
