/*
 * Shows a two-entry message-subscription menu and, on a tap, asks a web service about the stored
 * account before opening the matching screen. onCreate picks the layout from the "skin" preference
 * and reads the account number and name from SET_INFO. initView then finds the views and loads the
 * labels, and fillLayout binds them to the grid; fillLayout must follow initView because it reads
 * text and gv. Each grid tap starts a worker thread that calls the web service through
 * handlerService. From that thread it starts the next activity, with fields from the reply in the
 * intent extras.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.peltarex.android.webservice.HandlerService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信息订阅
 */
public class BookInfoActivity extends BaseActivity {
	private ImageView back;
	private TextView appname;
	private GridView gv;
	private Context context;
	private SimpleAdapter adapter = null;
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	/**
	 * Icons are paired with labels by index in fillLayout, so image must hold at least as many
	 * entries as text; both hold two.
	 */
	private int image[] = { R.drawable.powercutinfo,R.drawable.subscribeandunsubscribe };
	private String[] text = null;
	/**
	 * Read once in onCreate; a missing preference leaves an empty string, which is still sent to
	 * the web service as consNo.
	 */
	private String user_name, user_num;
	private SharedPreferences sp;// 设置皮肤
	public SharedPreferences setInfo;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = this.getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.queryinfo);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.queryinfo_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.queryinfo_red);
		}
		
		//读取用户名和用户号
		setInfo = getSharedPreferences("SET_INFO", Context.MODE_PRIVATE);
		user_num = setInfo.getString("CONSNO", "");
		user_name = setInfo.getString("CONSNAME", "");
 
		// initView must run before fillLayout and before the listeners below, since they use the
		// gv, back and text it assigns.
		initView();
		fillLayout();
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookInfoActivity.this.finish();
			}
		});
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, final int position, long id) {
				// Positions follow the order of text and image: 0 is power-cut info, 1 is
				// subscription. The queries run on a worker thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
				switch (position) {
				case 0://停电信息预约与退订
					eletricityinfoFunction();
					break;
				case 1:
					queryaccoutFunction();
					break;
				}
					}
				}).start();
			}

			// Queries queryChangeBill for the stored account number and opens
			// SubscribeAndUnsubscribe only when errorcode is "0". An empty resultset opens it with
			// alloff true and both channels "off". No reply, any other errorcode or a JSON error
			// opens nothing.
			private void queryaccoutFunction() {
				// The request body names the account as consNo; for user_num 123 it is
				// {'consNo':'123'}.
				final String	param="{'consNo':'"+user_num+"'}";
				String actionName="queryChangeBill";
				String nameSpace="http://webservice.example";
				String returnTag="jsonString";
				handlerService = new HandlerService("https://webservice.example/services/outsideWS", param, actionName, nameSpace, returnTag, true);
				String jsonString = handlerService.getJson();
				JSONObject jsonObject = null;
				String errorcode = null;
				try {
					// String.valueOf turns a null reply into the text "null", which JSONObject
					// rejects with a JSONException, so a missing reply ends in the catch below.
					jsonObject = new JSONObject(String.valueOf(jsonString));
					errorcode = jsonObject.getString("errorcode");
					if ("0".equals(errorcode)) {
						// getString returns an object value as its JSON text, so only a blank
						// resultset counts as having no subscription record.
						String resultset = jsonObject.getString("resultset").trim();
						Intent intent=new Intent(BookInfoActivity.this,SubscribeAndUnsubscribe.class);
						if (!"".equals(resultset)) {
							JSONObject jsonObject1 = jsonObject.getJSONObject("resultset");
							String mobilesub = jsonObject1.getString("mobileSub");
							String emailsub = jsonObject1.getString("emailSub");
							Bundle bundle = new Bundle(); 
							bundle.putString("consNo", user_num);
							bundle.putString("mobilesub", mobilesub);
							bundle.putString("emailsub", emailsub);
							// alloff false tells SubscribeAndUnsubscribe that a subscription
							// record exists; the blank branch below sets it true.
							bundle.putBoolean("alloff", false);
							// Contact details are copied only for channels marked "on"; if such a
							// channel lacks mobile, mid, subscriptTime, email or id, getString
							// throws before startActivity and no screen opens.
							if ("on".equals(mobilesub)) {
								bundle.putString("mobile", jsonObject1.getString("mobile"));
								bundle.putString("mid", jsonObject1.getString("mid"));
								bundle.putString("subscriptTime", jsonObject1.getString("subscriptTime"));
							}
							if ("on".equals(emailsub)) {
								bundle.putString("email", jsonObject1.getString("email"));
								bundle.putString("id", jsonObject1.getString("id"));
							}
							bundle.putString("consName",  user_name);
							intent.putExtras(bundle);
							startActivity(intent);
						}else {
							Bundle bundle = new Bundle(); 
							bundle.putBoolean("alloff", true);
							bundle.putString("mobilesub", "off");
							bundle.putString("emailsub", "off");
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			private boolean check1() {
				final String	param="{'consNo':'"+user_num+"'}";
				String actionName="queryChangeBill";
				String nameSpace="http://webservice.example";
				String returnTag="jsonString";
				handlerService = new HandlerService("https://webservice.example/services/outsideWS", param, actionName, nameSpace, returnTag, true);
				String jsonString = handlerService.getJson();
				JSONObject jsonObject = null;
				String errorcode = null;
				try {
					jsonObject = new JSONObject(String.valueOf(jsonString));
					errorcode = jsonObject.getString("errorcode");
					if ("0".equals(errorcode)) {
						String resultset = jsonObject.getString("resultset").trim();
						Intent intent=new Intent(BookInfoActivity.this,SubscribeAndUnsubscribe.class);
						if (!"".equals(resultset)) {
							JSONObject jsonObject1 = jsonObject.getJSONObject("resultset");
							String mobilesub = jsonObject1.getString("mobileSub");
							String emailsub = jsonObject1.getString("emailSub");
							Bundle bundle = new Bundle(); 
							bundle.putString("consNo", user_num);
							bundle.putString("mobilesub", mobilesub);
							bundle.putString("emailsub", emailsub);
							if ("on".equals(mobilesub)) {
								bundle.putString("mobile", jsonObject1.getString("mobile"));
								bundle.putString("mid", jsonObject1.getString("mid"));
								bundle.putString("subscriptTime", jsonObject1.getString("subscriptTime"));
							}
							if ("on".equals(emailsub)) {
								bundle.putString("email", jsonObject1.getString("email"));
								bundle.putString("id", jsonObject1.getString("id"));
							}
							bundle.putString("consName",  user_name);
							intent.putExtras(bundle);
							startActivity(intent);
							return true;
						}
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
			}

			private void eletricityinfoFunction() {
				// 已订阅时check2会跳转到退订界面，否则进入停电信息界面
				if (!check2()) {
					 Intent intent=new Intent(BookInfoActivity.this,PowerCutInfoActivity.class);
					 startActivity(intent);
				}

			}

		});
	}
	/**
	 * Returns true only after opening QuitBookPowerCutActivity for an existing subscription. No
	 * reply, a non-"0" errorcode, an empty resultset or a JSON error returns false, and the caller
	 * then opens PowerCutInfoActivity.
	 */
	private boolean check2() {
		// Same request shape as queryaccoutFunction, but the queryPowerCut action is asked for the
		// power-cut subscription of user_num.
		final String	param="{'consNo':'"+user_num+"'}";
		String actionName="queryPowerCut";
		String nameSpace="http://webservice.example";
		String returnTag="jsonString";
		handlerService = new HandlerService("https://webservice.example/services/outsideWS", param, actionName, nameSpace, returnTag, true);
		String jsonString = handlerService.getJson();
		// Logs the raw reply, or "null" when none came back, before parsing.
		Log.d("====powercutJsonStringqery====", String.valueOf(jsonString));
		JSONObject jsonObject = null;
		String errorcode = null;
		try {
			jsonObject = new JSONObject(String.valueOf(jsonString));
			errorcode = jsonObject.getString("errorcode");
			if ("0".equals(errorcode)) {
				String resultset = jsonObject.getString("resultset").trim();
				Log.d("=result====", resultset);
				// A non-blank resultset means a subscription exists; its email and id go to the
				// unsubscribe screen, and a missing key throws before startActivity, so the method
				// returns false.
				if (!"".equals(resultset)) {
					JSONObject jsonObject1 = jsonObject.getJSONObject("resultset");
					Intent intent=new Intent(BookInfoActivity.this,QuitBookPowerCutActivity.class);
					Bundle bundle = new Bundle(); 
					bundle.putString("consNo", user_num);
					bundle.putString("email", jsonObject1.getString("email"));
					bundle.putString("consName",  user_name);
					bundle.putString("id", jsonObject1.getString("id"));
					intent.putExtras(bundle);
					startActivity(intent);
					
					
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Binds the header, back button and grid and loads the two labels from string resources; their
	 * order fixes which grid position runs which query.
	 */
	private void initView() {
		appname = (TextView) findViewById(R.id.queryinfo_id);
		appname.setText("信息订阅");// 设置顶部标题为信息订阅

		back = (ImageView) findViewById(R.id.back_id);
		gv = (GridView) findViewById(R.id.gv);
		context = BookInfoActivity.this;
		text = new String[] { getResources().getString(R.string.eletricityinfo),
				getResources().getString(R.string.account)};
	}

	/**
	 * Builds one map per label with keys "image" and "text", which SimpleAdapter places into
	 * menuImage_id and menuText_id of each main_item cell; for i = 1 the cell shows image[1] with
	 * text[1].
	 */
	private void fillLayout() {
		int size = text.length;
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", image[i]);
			map.put("text", text[i]);
			data.add(map);
		}
		adapter = new SimpleAdapter(context, data, R.layout.main_item,
				new String[] { "image", "text" }, new int[] { R.id.menuImage_id, R.id.menuText_id });
		gv.setAdapter(adapter);
	}
	
}
