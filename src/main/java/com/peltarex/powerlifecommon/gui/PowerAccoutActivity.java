/*
 * Lets the account holder subscribe to bill notices by SMS, email or both. onCreate picks a layout
 * from the saved skin, reads the account number and name from SET_INFO, and wires checkbox
 * listeners that swap which inputs are visible: emailadress is used when both boxes are ticked,
 * emailadress1 when only email is. Pressing sure validates the inputs, sets the on/off flags and
 * shows a confirmation dialog. Confirming shows dialog 6 and calls sendDate, which calls the web
 * service on a worker thread and posts result handling back to the main thread. onClick leaves
 * email_address, phone_num, mobileSub and emailSub in fields, and sendDate reads them later, along
 * with sendtime from the spinner.
 */
package com.peltarex.powerlifecommon.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.webservice.HandlerService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerAccoutActivity extends BaseActivity implements View.OnClickListener{
	
	private static final String URL="https://power-service.example/DLSH_ADM/services/outsideWS"; 
	private static final int runTimes = 3;
	private static final int sleepTime = 30000;
	/**
	 * Cleared when back or home is pressed.
	 */
	boolean isLoopOver = true;
	public String parems="";
	private JSONObject json;
	private int isQueryNetOk=1;
	private ImageView back;
	private TextView usernum;
	private TextView username;
	private TextView phonenum_text;
	private TextView emailadress_text;
	private TextView emailadress_text1;
	private CheckBox message;//短信按钮
	private CheckBox email;//邮箱按钮
	private EditText phonenum;//电话输入框
	private EditText emailadress;	//邮箱地址输入框
	private EditText emailadress1;	//邮箱地址输入框  只有选择单个选项框才显示
	private Button sure;//确定按钮
	private Button reset;//重置按钮
	private String user_num;
	private String user_name;
	private String email_address;
	private String phone_num;
	private SharedPreferences sp;
	private Spinner time;
	private TextView time_text;
	public SharedPreferences setInfo;
	private HandlerService handlerService;
	private String sendtime;
	/**
	 * Mirrors the checkbox state, updated by its change listener.
	 */
	private boolean email_flage = false;//邮箱是否选中
	private boolean message_flage = false;//短信是否选中
	/**
	 * True when SMS is unticked or its number is filled; together with email_notify it gates the
	 * confirmation dialog.
	 */
	private boolean message_notify = false;//短信项校验
	private boolean email_notify = false;

	/**
	 * True once at least one ticked channel had valid input on the current press.
	 */
	private boolean flage = false;
	/**
	 * Spinner labels; the adapter uses the same order, so a spinner position indexes this array
	 * directly.
	 */
	String[] data={"上午","下午","傍晚","深夜","黎明"};
	private String jsonString="";
	/**
	 * Maps each label to the hour range sent as subscriptTime, filled in initView.
	 */
	Map<String, String> map = new HashMap<String,String>();
	/**
	 * Sent as mobileSub/emailSub; reset to off on every sure press.
	 */
	private String mobileSub="off";
	private String emailSub="off";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//更换界面样式
		sp = getSharedPreferences("skin", Context.MODE_PRIVATE);
		// Falls back to green when no skin was saved.
		String skin = sp.getString("skin_use", "green");
		if("green".equals(skin))
			setContentView(R.layout.bookpoweraccount);
		else if("blue".equals(skin))
			setContentView(R.layout.bookpoweraccount_blue);
		else if("red".equals(skin))
			setContentView(R.layout.bookpoweraccount_red);
		setInfo = getSharedPreferences("SET_INFO", Context.MODE_PRIVATE);
		// Empty string when the values were never stored.
		user_num = setInfo.getString("CONSNO","");
		user_name = setInfo.getString("CONSNAME","");
		Log.d("user_num:user_name", user_num + ":" + user_name);
		//布局
		initView();
		//短信按钮勾选事件
		message.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				message_flage = message.isChecked();
				// Writes the last submitted number back into the field, then clears it, so the
				// next toggle empties the field (null initially, shown as empty).
				phonenum.setText(phone_num);
				phone_num="";
				// Both email texts are read before visibility changes so the address can move to
				// whichever field becomes visible.
				String emailWithMessage=emailadress.getText().toString().trim();
				String emailOnly=emailadress1.getText().toString().trim();
				
				if(message.isChecked())
				{
					phonenum_text.setVisibility(View.VISIBLE);
					phonenum.setVisibility(View.VISIBLE);
					time.setVisibility(View.VISIBLE);
					time_text.setVisibility(View.VISIBLE);
					emailadress_text1.setVisibility(View.INVISIBLE);//单独邮箱输入框
					emailadress1.setVisibility(View.INVISIBLE);
					
					if(email.isChecked())
					{//同时选中 显示同时选中时的邮箱输入框
						emailadress_text.setVisibility(View.VISIBLE);
						emailadress.setVisibility(View.VISIBLE);
						// SMS ticked while email already ticked: carry the email-only text into
						// the combined field.
						emailadress.setText(emailOnly);
					}
				}else{
					if(email.isChecked()){
						//单独邮箱显示出来
						emailadress_text1.setVisibility(View.VISIBLE);
						emailadress1.setVisibility(View.VISIBLE);
						// SMS unticked with email still ticked: carry the combined text back into
						// the email-only field.
						emailadress1.setText(emailWithMessage);
						//隐藏同时选中时的邮箱输入框
						emailadress_text.setVisibility(View.INVISIBLE);
						emailadress.setVisibility(View.INVISIBLE);
					}
					phonenum_text.setVisibility(View.INVISIBLE);
					phonenum.setVisibility(View.INVISIBLE);
					time.setVisibility(View.INVISIBLE);
					time_text.setVisibility(View.INVISIBLE);
				}
			}
		});
		//邮箱按钮勾选事件
		email.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				email_flage = email.isChecked();
				// Same restore-then-clear pattern as the phone number, applied to both email
				// fields.
				emailadress1.setText(email_address);
				emailadress.setText(email_address);
				email_address = "";
				//如果邮箱按钮被点击
				if(email.isChecked()){
					//勾选单个被选中
					if(!message.isChecked()){
						emailadress_text1.setVisibility(View.VISIBLE);
						emailadress1.setVisibility(View.VISIBLE);
						emailadress_text.setVisibility(View.INVISIBLE);
						emailadress.setVisibility(View.INVISIBLE);
					}
					else{	//短信和邮箱都被选中
						emailadress_text.setVisibility(View.VISIBLE);
						emailadress.setVisibility(View.VISIBLE);
					}
				}else{//邮箱按钮未被勾选的时候都不显示
					emailadress_text1.setVisibility(View.INVISIBLE);
					emailadress1.setVisibility(View.INVISIBLE);
					emailadress_text.setVisibility(View.INVISIBLE);
					emailadress.setVisibility(View.INVISIBLE);
				}
			}
		});
		//发送时间点击事件
		time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id)
			{
				// Position matches the adapter order, so it maps straight to a label and then to
				// an hour range.
				sendtime=data[position];
			}
			public void onNothingSelected(AdapterView<?> parent)
			{
				sendtime=data[0];
			}
			
		});
	}
	//初始化布局及数据
	private void initView()
	{
		//将零点划分5个时间段 上午 下午 傍晚 深夜 黎明
		map.put(data[0], "11-14");
		map.put(data[1], "14-18");
		map.put(data[2], "18-22");
		map.put(data[3], "22-03");
		map.put(data[4], "03-07");
		//初始化布局
		usernum=(TextView) findViewById(R.id.usernum);
		usernum.setText(user_num);
		username=(TextView)findViewById(R.id.username);
		username.setText(user_name);
		phonenum_text=(TextView)findViewById(R.id.phonenum_text);
		emailadress_text=(TextView)findViewById(R.id.emailadress_text);
		emailadress_text1=(TextView)findViewById(R.id.emailadress_text1);
		message=(CheckBox)findViewById(R.id.message);
		email=(CheckBox)findViewById(R.id.email);
		phonenum=(EditText)findViewById(R.id.phonenum);
		emailadress=(EditText)findViewById(R.id.emailadress);
		emailadress1=(EditText)findViewById(R.id.emailadress1);
		sure=(Button)findViewById(R.id.sure);
		sure.setOnClickListener(this);
		reset=(Button)findViewById(R.id.reset);
		reset.setOnClickListener(this);
		back=(ImageView)findViewById(R.id.back_id);
		back.setOnClickListener(this);
		time_text=(TextView)findViewById(R.id.time_text);
		time=(Spinner) findViewById(R.id.time);
		//发送时间下拉框
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		time.setAdapter(adapter);
	}


	public void onClick(View v)
	{
		switch(v.getId())
		{
			//返回
			case R.id.back_id:
				finish();
				break;
			//确定
			case R.id.sure:
			{
				String bookfuction = "";
				String bookway = "";
				// Reset per press so a previous submission's state can't carry over.
				flage = false; mobileSub = "off"; emailSub = "off";
				// The combined field holds the address only when both boxes are ticked; otherwise
				// the email-only field does.
				if(email.isChecked()&&message.isChecked()){//短信和邮箱都被选中的时候
					 email_address = emailadress.getText().toString().trim();
				}else{
					 email_address = emailadress1.getText().toString().trim();
				}
				phone_num = phonenum.getText().toString().trim();
				// Only warns; flage stays false, so no dialog is shown.
				if(!email_flage&&!message_flage){
					Toast.makeText(PowerAccoutActivity.this, "请选择订阅方式......",Toast.LENGTH_SHORT).show();
				}
				if(message_flage){
					if("".equals(phone_num)){
						message_notify = false;
						Toast.makeText(PowerAccoutActivity.this, "请输入手机号码......",Toast.LENGTH_SHORT).show();
					}else{
						flage=true;
						//短信标记
						message_notify=true;
						mobileSub="on";
						
						bookfuction = bookfuction+"短信";
						bookway = bookway+"\n订阅手机号码："+phonenum.getText().toString().trim();
						if(email_flage){
							bookfuction=bookfuction+" 、";
						}
					}
				}else{
					// An unticked channel counts as satisfied. Example: SMS ticked with a number,
					// email ticked but empty gives flage true, message_notify true, email_notify
					// false, so only the email warning appears.
					message_notify = true;
				}
				
				if(email_flage){
					if("".equals(email_address)){
						email_notify = false;
						Toast.makeText(PowerAccoutActivity.this, "请输入邮件地址......",Toast.LENGTH_SHORT).show();
					}else{
						flage=true;
						//邮件标记被选中
						email_notify=true;
						emailSub = "on";
						
						bookfuction=bookfuction+"邮件";
						bookway=bookway+"\n订阅邮件地址："+email_address;
					}
				}else{
					email_notify = true;
				}
				
				if(flage&&email_notify&&message_notify){
					// The time is only shown when SMS is chosen.
					if(message_flage)
						bookway=bookway+"\n您选择的发送时间为："+sendtime;
					//提示框	显示用户编号姓名等  再确定
					new AlertDialog.Builder(PowerAccoutActivity.this)
						 .setMessage("订阅审核,您信息如下：\n"+"用户编号："+usernum.getText().toString()+"\n"+
							 "用户姓名："+username.getText().toString()+"\n"+"订阅方式："+bookfuction+bookway)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialoginterface,int i)
								{//弹出进度条
									// Dialog id 6 is removed by the last runnable that sendDate
									// posts.
									showDialog(6);
									sendDate();
								}
								
							})
							.setNegativeButton("取消", null)
							.show();
				}
				
			}break;
			//重置
			case R.id.reset:
				emailadress.setText("");
				emailadress1.setText("");
				phonenum.setText("");
				break;
		}
	}
	/**
	 * Reads the values onClick stored in fields, so it must run after a sure press.
	 */
	private void sendDate(){
		try {
			JSONObject paramJson = new JSONObject();
			paramJson.put("consNo", String.valueOf(user_num));
			paramJson.put("email", String.valueOf(email_address));
			paramJson.put("mobile", String.valueOf(phone_num));
			paramJson.put("emailSub", String.valueOf(emailSub));
			paramJson.put("mobileSub", String.valueOf(mobileSub));
			// If sendtime has no entry in map, String.valueOf turns the null lookup into the text
			// null.
			paramJson.put("subscriptTime", String.valueOf(map.get(sendtime)));
			parems = paramJson.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("====parems====", parems);
		// The service call runs off the main thread; everything touching views is posted back to
		// the main looper.
		new Thread(new Runnable(){
			
			public void run()
			{
		jsonString = getJsonString("changeBillSubscribe", parems);
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			
			public void run()
			{
		// A null, empty or anyType{} reply is treated as failure without parsing.
		if(jsonString==null || "".equals(jsonString) || "anyType{}".equals(jsonString))
			Toast.makeText(PowerAccoutActivity.this, "订阅失败请稍后重试......",Toast.LENGTH_SHORT).show();
		else{
			try {
				json = new JSONObject(jsonString);
				String errorcode = json.getString("errorcode");
				// errorcode 0 means success and closes the screen; other codes go to
				// checkErrorcode.
				if(errorcode.equals("0")){
					Toast.makeText(PowerAccoutActivity.this, "订阅成功......",Toast.LENGTH_SHORT).show();
					finish();
				}else{
					checkErrorcode(errorcode);
				}
			} catch (JSONException e) {
				// A reply that is not JSON, or lacks errorcode, gets the same failure toast.
				e.printStackTrace();
				Toast.makeText(PowerAccoutActivity.this, "订阅失败请稍后重试......",Toast.LENGTH_SHORT).show();
			}
		}
			}
		});
		//隐藏进度条
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			
			public void run()
			{
				removeDialog(6);
			}
		});
			}
		}).start();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		
		// Back and home both close the screen and consume the key; other keys return false.
		if(keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_HOME)
		{
			finish();
			isLoopOver=false;//返回键关闭线程
			return true;
		}
		else
			return false;
	}
	/**
	 * Builds a new HandlerService per call and stores the reply in jsonString as well as returning
	 * it; called from the worker thread.
	 */
	public String getJsonString(String method,String parems){
		handlerService = new HandlerService(URL, parems, method, "http://webservice.service.system.dlsh.vendor.example", "jsonString", true);
		jsonString = handlerService.getJson();
		return jsonString;
	}
}
