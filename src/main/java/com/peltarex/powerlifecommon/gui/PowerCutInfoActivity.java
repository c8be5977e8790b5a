/*
 * Shows a form for subscribing to power-cut notices by email. The customer number and name come
 * from the "SET_INFO" preferences, and the city and area come from two linked spinners filled by
 * CityAndArea. While the screen is open, a background thread checks that the web service's WSDL
 * answers with HTTP 200; on failure it posts to mHandler, which stops the checks and warns the
 * user. Confirming the form sends customer number, email and area id as JSON on a worker thread,
 * then handles the reply on the main looper. The volatile isLoopOver flag is cleared on the UI
 * thread and read by the checker thread.
 */
package com.peltarex.powerlifecommon.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.bean.City;
import com.peltarex.android.util.CityAndArea;
import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerCutInfoActivity extends BaseActivity implements View.OnClickListener {
	private static final String URL="https://service.example/DLSH_ADM/services/outsideWS";
	/**
	 * isQueryNetOk starts at 1 and grows by one per failed check, so the loop would stop once it
	 * passes 3; in practice the first failure also posts NO_HTTP_ALIVE, whose handler clears
	 * isLoopOver.
	 */
	private static final int runTimes=3;
	/**
	 * Pause between checks in milliseconds, i.e. 30 seconds.
	 */
	private static final int sleepTime=30000;
	volatile boolean isLoopOver=true;
	public HashMap<String, String> list;
	
	public Button sure;
	public Button reset;
	private Spinner citySp;
	private Spinner areaSp;
	private String city_name;
	private String area_name;
	private String cityId;
	private String areaId;
	private TextView usernum;
	private TextView username;
	private String bookway;
	private EditText emailadress;
	private TextView bookfuction;
	public SharedPreferences setInfo;
	private String user_num;
	private String user_name;
	private String email_address;
	public String parems="";
	private HandlerService handlerService;
	private JSONObject json;
	private SharedPreferences sp;
	private ImageView back;
	private MyThread t;
	/**
	 * Counts failed service checks, starting at 1.
	 */
	private int isQueryNetOk=1;
	private Bundle bundle;
	private CityAndArea cityAndArea;
	private City city=null;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("skin",MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		// Any other stored skin value sets no layout here.
		if ("green".equals(skin)) {
			setContentView(R.layout.bookpowercutinfo);
		}else if ("blue".equals(skin)) {
			setContentView(R.layout.bookpowercutinfo_blue);
		}else if ("red".equals(skin)) {
			setContentView(R.layout.bookpowercutinfo_red);
		}
		setInfo=getSharedPreferences("SET_INFO", MODE_PRIVATE);
		user_num=setInfo.getString("CONSNO", "");
		user_name=setInfo.getString("CONSNAME", "");
		
		// init must run before CityAndArea is built, because it looks up the spinners passed in
		// and sets the default city that initSpinner reads.
		init();
		cityAndArea = new CityAndArea(this, citySp, areaSp);
		initSpinner(city);
		
		citySp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {//用来设置citySp的监听事件
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int postion,
					long id) {
				// Picking a city reloads the area list under the key "city" plus its code, e.g.
				// code 320100 gives "city320100".
				city = cityAndArea.getCityList().get(postion);
				String code = "city"+city.getCode();
				city_name = city.getName();
				cityAndArea.initArea(code,context);
				cityId = String.valueOf(city.getId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		areaSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {//用来设置areaSp的监听事件
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int postion,
					long id) {
				// The city field is reused for the chosen area, so after this it holds an area,
				// not a city.
				city = cityAndArea.getAreaList().get(postion);
				area_name = city.getName();
				areaId = String.valueOf(city.getId());
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
	}
	private void init() {
		bundle = new Bundle();
        city = new City("320100","南京市","32401");//默认南京的
        
		context=this;
		usernum=(TextView) findViewById(R.id.usernum);
		usernum.setText(user_num);
		username=(TextView) findViewById(R.id.username);
		username.setText(user_name);
		bookfuction=(TextView) findViewById(R.id.bookfuction);
		emailadress=(EditText) findViewById(R.id.emailadress);
		
		citySp = (Spinner) findViewById(R.id.powercutCityId);
		areaSp = (Spinner) findViewById(R.id.powercutAreaId);
		
		sure=(Button) findViewById(R.id.sure);
		sure.setOnClickListener(this);
		reset=(Button) findViewById(R.id.reset);
		reset.setOnClickListener(this);
		back=(ImageView) findViewById(R.id.back_id);
		back.setOnClickListener(this);
		
		// The checker starts at once and repeats until isLoopOver is cleared.
		t = new MyThread();//首先启动这个进程去连接网络
		t.start();
		
	}
	
	private void initSpinner(City city) {//用来初始化citySp
		String code = "city"+city.getCode();
		cityAndArea.initArea(code,context);
		cityId = String.valueOf(city.getId());
		// If no city id matches, j stays 0 and the first city is selected.
		int j = 0;
		for (int i = 0; i < cityAndArea.getCityList().size(); i++) {
			if (cityAndArea.getCityList().get(i).getId().equals(city.getId())) {
				j = i;
				break;
			}
		}
		Log.v("free.lang", "j:============" + j);
		
		citySp.setSelection(j);
		// areaId is preset from the first area so a request can be sent before the area listener
		// fires; this needs a non-empty area list.
		City areaCity = cityAndArea.getAreaList().get(0);
		areaId = String.valueOf(areaCity.getId());
	}
	
	public class MyThread extends Thread
	{
		@Override
		public void run()
		{
			while(isLoopOver)
			{
				// Past the allowed attempts the loop ends; otherwise a failed check bumps the
				// counter.
				if(isQueryNetOk>runTimes)
				{
					isLoopOver=false;
				}
				else
				{
					if(!isHttpConnectGo())
					{
						isQueryNetOk++;
					}
					
				}
				
                try 
                {
                   // The sleep follows every pass, so the thread can outlive a cleared flag by up
                   // to 30 seconds.
                   sleep(sleepTime);
                } 
                catch (InterruptedException e) {
                   e.printStackTrace();
                }
			}
		}
	}
	private boolean isHttpConnectGo()
	{
		boolean flag=true;
		String request=URL+"?wsdl";
		// Only status 200 counts as reachable; any other code reports failure to the UI thread.
		if (HttpConnectResponse.HttpIsAlive(request) == 200){}
		else
		{
			mHandler.sendMessage(mHandler.obtainMessage(Constants.NO_HTTP_ALIVE));
			flag=false;
		}
		return flag;
	}
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_id:
			finish();
			break;
		case R.id.sure:
			email_address=emailadress.getText().toString().trim();
			bookway=bookfuction.getText().toString();
			// A blank email after trimming only shows a toast and sends nothing.
			if(!"".equals(email_address)){//输入了邮件地址
			new AlertDialog.Builder(this).setMessage("订阅审核,您信息如下："+"\n用户编号："+user_num+"\n用户姓名："+user_name+"\n订阅方式："+bookway+"\n订阅邮件地址："+
			email_address+"\n地区名称："+city_name+"\n区县："+area_name).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				// The progress dialog opens before the worker starts and is removed by the second
				// post in sendDate.
				showDialog(6);
				sendDate();
				}
			}).setNegativeButton("取消", null).show();
		}else{
			Toast.makeText(this, "请输入邮件地址.....", Toast.LENGTH_SHORT).show();
		}
			break;
		case R.id.reset:
			 //重新输入
			emailadress.setText("");
			break;
		}	
	 }
	private void sendDate() {//发送订阅邮件地址的信息
		JSONObject request = new JSONObject();
		try {
			request.put("consNo", user_num);
			request.put("email", email_address);
			request.put("area", areaId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		parems = request.toString();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
		// The remote call runs on the worker thread; its result is posted to the main looper
		// because Toasts and finish belong on the UI thread.
		handlerService=new HandlerService(URL, parems, "powerCutSubscribe", "http://webservice.service.system.dlsh.example", "jsonString",true);
	 	final String remote_info = handlerService.getJson();
	 	new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
	 	// A null or empty reply counts as failure, as does a reply that fails to parse.
	 	if(remote_info==null||"".equals(remote_info))
    	{
    		Toast.makeText(PowerCutInfoActivity.this, "订阅失败请稍后重试......", Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
    		try {
				json=new JSONObject(remote_info);
				String errorcode=json.getString("errorcode");
				// Only errorcode "0" means success and closes the screen; any other code goes to
				// checkErrorcode.
				if("0".equals(errorcode)){
					Toast.makeText(PowerCutInfoActivity.this, "订阅成功......", Toast.LENGTH_SHORT).show();
					finish();
				}else{
					checkErrorcode(errorcode);
				}
				} 
    		catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(PowerCutInfoActivity.this, "订阅失败请稍后重试......", Toast.LENGTH_SHORT).show();
			}
    	}
			}});
    	// Posted after the result handler to the same looper, so the dialog closes after the reply
    	// is handled.
    	new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				removeDialog(6);
			}});	
			}
		}).start();
	}
	@Override
	protected void onDestroy() {
		// Stops the checker loop, which exits after its current sleep.
		isLoopOver=false;
		super.onDestroy();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or Home finishes the screen and stops the checker; other keys return false, so the
		// key is reported unhandled.
		if(keyCode == KeyEvent.KEYCODE_BACK||keyCode == KeyEvent.KEYCODE_HOME)
		{
			 finish();
			 isLoopOver=false;
			 return true;
		}
		return false;
	}
	
	/**
	 * Makes the same service call as sendDate for any method name and returns the raw JSON reply
	 * synchronously to the caller.
	 */
	public String getJsonString(String method,String parems){
    	handlerService=new HandlerService(URL, parems, method, "http://webservice.service.system.dlsh.example", "jsonString",true);
    	return handlerService.getJson();
    }
	/**
	 * Created with no Looper argument, so it binds to the thread that builds the activity, and
	 * messages from the checker thread run there.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case Constants.NO_HTTP_ALIVE:
				isLoopOver=false;
			    removeDialog(3);
			    // Once the activity is finishing, no dialog or toast is shown.
			    if(isFinishing())
			    {
			    	break;
			    }
			    // With no network connection the dialog from onCreateAlertDialog opens; with a
			    // connection but no service response, a short toast appears instead.
			    if(!checkNetworkInfo())
			    {
			    	onCreateAlertDialog().show();
			    }else
			    {
			    	 Toast.makeText(PowerCutInfoActivity.this, "网络异常......", Toast.LENGTH_SHORT).show();
			    }
			}
		}
	};
}
