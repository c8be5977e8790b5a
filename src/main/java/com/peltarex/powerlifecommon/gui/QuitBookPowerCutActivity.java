/*
 * Shows a customer's number, name and email from the launching intent and sends a cancellation to
 * the outsideWS service's "quitPowerCut" operation. initView fills the views and wires the quit
 * button, which shows dialog 7, sends a parameter string with mobileSub fixed to 'off' and
 * emailSub fixed to 'on' from a worker thread, and posts the reply to the main looper. Errorcode
 * "0" closes the screen, an empty reply returns to PowerCutInfoActivity, and other codes go to
 * checkErrorcode. MyThread and isHttpConnectGo form a periodic WSDL probe, with mHandler reacting
 * to a failed probe by clearing isLoopOver.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退订停电通知activity
 * */
public class QuitBookPowerCutActivity extends BaseActivity {
	private Button quit;
	private ImageView back;
	private TextView usernum;
	private TextView username;
	private TextView emailadress;
	private String user_num;
	private String user_name;
	private String email_address;
	private String id;
	private MyThread t;
	private int isQueryNetOk = 1;
	/**
	 * Shared between MyThread, which loops while it is true, and mHandler, which clears it after a
	 * failed probe.
	 */
	boolean isLoopOver = true;
	public static final String URL = "https://powerservice.example/DLSH_ADM/services/outsideWS";
	private static final int sleepTime = 30000;// 主程序睡眠的时间
	private static final int runTimes = 3;// 主程序执行循环的次数
	private SharedPreferences sp;// 设置背景
	
	 /**
	  * Handles a failed probe on the main thread; it removes dialog 7, the same dialog the quit
	  * request shows, then either toasts or shows the alert dialog depending on
	  * checkNetworkInfo().
	  */
	 private Handler mHandler = new Handler() {
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case Constants.NO_HTTP_ALIVE:
	                	isLoopOver = false;
	                	removeDialog(7);
	                	if (checkNetworkInfo()) {
	                		Toast.makeText(QuitBookPowerCutActivity.this, "网络异常......", Toast.LENGTH_SHORT).show();
	                	}else{
	                		onCreateAlertDialog().show();
	                	}
	                     break;
	               
	            }
	        }
	    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The green layout is set first, so a skin value other than green, blue or red keeps it;
		// the calls below replace it for the known skins.
		setContentView(R.layout.quitbookpowercut);
		sp = getSharedPreferences("skin", MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.quitbookpowercut);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.quitbookpowercut_blue);
		}else if("red".equals(skin)){
			setContentView(R.layout.quitbookpowercut_red);
		}
		initView();
	}
	public void initView(){
	        // Requires extras carrying consNo, consName, email and id; getExtras() returns null
	        // when the intent has none.
	        Bundle bundle=this.getIntent().getExtras();
	        user_num=bundle.getString("consNo");
	        user_name=bundle.getString("consName");
	        email_address=bundle.getString("email");
	        id=bundle.getString("id");
	        usernum = (TextView) this.findViewById(R.id.usernum);
	        usernum.setText(user_num);
	        
	        username = (TextView) this.findViewById(R.id.username);
	        username.setText(user_name);
	        
	        emailadress = (TextView) this.findViewById(R.id.emailadress);
	        emailadress.setText(email_address);
	        back=(ImageView)this.findViewById(R.id.back_id);
	        back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					QuitBookPowerCutActivity.this.finish();
				}
			});
	        
	        
	        quit=(Button)this.findViewById(R.id.quit);
	        quit.setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {
                // The dialog appears before the parameters are built; only the customer fields and
                // id come from the intent, each escaped by escapeJsonValue, with a null value
                // ending up as the text 'null'.
                showDialog(7);
	        	/*{'consNo':'查询的用户号','email':'邮箱地址','mobileSub':'订阅手机状态','emailSub':'订阅邮箱状态','id':'管理ID'}*/
				parems="{'consNo':'"+escapeJsonValue(user_num)+"','email':'"+escapeJsonValue(email_address)+"','mobileSub':'off','emailSub':'on','id':'"+escapeJsonValue(id)+"'}";
				// Network I/O runs on a new thread; the reply handling and the dialog removal are
				// both posted to the main looper in that order, so removeDialog(7) runs after the
				// reply block.
				new Thread(new Runnable() {
					@Override
					public void run() {
	        	// Calls "quitPowerCut" with the parameters under the name "jsonString"; getJson()
	        	// returns the raw reply text.
	        	handlerService = new HandlerService(URL, parems, "quitPowerCut",
						"http://webservice.service.system.dlsh.example", "jsonString", true);
						final String jsonString = handlerService.getJson();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
						Log.d("quitbookcut=====jsonString", String.valueOf(jsonString));
						// A null or empty reply shows the failure toast, opens
						// PowerCutInfoActivity and closes this screen.
						if(jsonString==null||"".equals(jsonString)){
							Toast.makeText(QuitBookPowerCutActivity.this,
									"退订失败,请稍候再试!!", Toast.LENGTH_SHORT).show();
							Intent intent=new Intent(QuitBookPowerCutActivity.this,PowerCutInfoActivity.class);
							startActivity(intent);
							QuitBookPowerCutActivity.this.finish();
						} else {
							try {
								JSONObject fJson = new JSONObject(jsonString);
								String errorcode = fJson.getString("errorcode");
								// Only errorcode "0" is success. A missing key or bad JSON shows the
								// failure toast.
								if ("0".equals(errorcode)) {
									Toast.makeText(QuitBookPowerCutActivity.this,
											"退订成功......", Toast.LENGTH_SHORT).show();
									QuitBookPowerCutActivity.this.finish();
								} else {
									// Non-zero codes go to checkErrorcode and the screen stays
									// open.
									checkErrorcode(errorcode);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(QuitBookPowerCutActivity.this,
										"退订失败,请稍候再试!!", Toast.LENGTH_SHORT).show();
							}
						}
							}
						});
				// Posted on every path, including after finish(), because the worker thread queues
				// it regardless of the reply.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
	    	    	   @Override  
	    	           public void run() {  
	    	    		  removeDialog(7);
	    	      }});	        	
					}
				}).start();
	        }
	        });
	 }     	          	     

	/**
	 * Backslashes are doubled before quotes and line breaks are escaped so the added escapes are
	 * not escaped twice; for example it'"s becomes it\'\"s. Null passes through unchanged.
	 */
	private static String escapeJsonValue(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	// 判断网络的状态
	private boolean isHttpConnectGo() {
		boolean isNetWorkAvailable = false;
		// Only HTTP 200 from the WSDL address counts as reachable; any other status posts
		// NO_HTTP_ALIVE to mHandler.
		String testUrl = URL + "?wsdl";
		int result = HttpConnectResponse.HttpIsAlive(testUrl);
		Log.d("HttpIsAlive===", String.valueOf(result));
		if (result == 200) {
			isNetWorkAvailable = true;
		}else{
			mHandler.sendMessage(mHandler.obtainMessage(Constants.NO_HTTP_ALIVE));
		}
		return isNetWorkAvailable;
	}

	// 主动查询服务器网络状态
	public class MyThread extends Thread {
	    @Override
	    public void run() {
	    	//开启循环不停的判断网络状况与服务器之间的时间间隔
	    	while(isLoopOver){
	    		// While probes succeed the counter stays at 1 and probing repeats every 30
	    		// seconds; a failed probe increments it and also clears isLoopOver through
	    		// mHandler.
	    		if (isQueryNetOk > runTimes) {// 超过3次则退出即不进行网络状态判断
					isLoopOver = false;
				}else {
					if (!isHttpConnectGo()) {
						isQueryNetOk++;
					}
				}
	    		try {
					// An interrupt is only logged; the flag alone decides when the loop ends.
					sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    }
	}
}
