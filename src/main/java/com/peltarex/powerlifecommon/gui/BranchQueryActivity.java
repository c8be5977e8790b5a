/*
 * Lets the user pick a city from a resource array, optionally type a region, and lists the
 * branches a web service returns for them; tapping a row opens BranchInfoActivity with that
 * branch's details. On start, a city id saved under CITY_ID builds the request and starts
 * MyThread, which checks the service address and posts to mHandler; mHandler then runs
 * showJsonData on a worker thread. City picks and searches call showJsonData on new threads
 * directly, without the liveness check. showJsonData passes the reply to jsonPar, which builds
 * rows off the main thread and swaps them into listItem and a new MyAdapter on the main looper.
 */
package com.peltarex.powerlifecommon.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.bean.City;
import com.peltarex.android.util.CityAndArea;
import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchQueryActivity extends BaseActivity {
	private ListView listView;
	private ArrayList<String> Branch;
	private String BranchString;
	private String JsonParams;
	private Button chose_city;
	private ImageButton ib_search;
	private EditText tv_city;
	public Dialog dialog;
	private SharedPreferences sp;
	private CityAndArea cityAndArea;
	private City city = null;
	private String region = "";
	private String city_id;
	public SharedPreferences setInfo;
	public ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private Context context;
	private ArrayList<City> citys = new ArrayList<City>();
	// 多线程定义
	// 循环查询标识
	boolean isLoopOver = true;
	// 网页查询时正常标识等
	private int isQueryNetOk = 1;
	/**
	 * Milliseconds MyThread sleeps between passes (30 s).
	 */
	private static final int sleepTime = 30000;
	/**
	 * With isQueryNetOk starting at 1 and runTimes 1, one failed check raises the count to 2 and
	 * the next pass ends the loop.
	 */
	private static final int runTimes = 1;
	/**
	 * Message 100 runs showJsonData on a new worker thread; 101 means the server
	 * check failed, so it ends the polling loop, drops the progress dialog and shows an alert or a
	 * toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case Constants.REQUEST_DATA:
				new Thread(new Runnable() {
					public void run() {
						showJsonData();
					}
				}).start();
				break;
			case Constants.NO_HTTP_ALIVE:
				isLoopOver = false;
				removeDialog(3);
				if (!checkNetworkInfo()) // 如果网络不给力
				{
					onCreateAlertDialog().show();
				} else {
					Toast.makeText(BranchQueryActivity.this, "网络异常......", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stored skin picks one of three layouts; any other value sets no layout at all.
		sp = getSharedPreferences("skin", MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.querybusinesshall);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.querybusinesshall_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.querybusinesshall_red);
		}
		
		initView();
		// 城市分割字符串
		parseXML(getResources().getStringArray(R.array.cities));
		setInfo = getSharedPreferences("SET_INFO", MODE_PRIVATE);
		// An empty id means no city was saved, so nothing loads until the user picks one.
		city_id = setInfo.getString("CITY_ID", "");
		if (!"".equals(city_id)) {
			// Each entry matching the saved id shows the progress dialog and starts a MyThread;
			// the region is empty, so the request covers the whole city.
			for (int i = 0; i < citys.size(); i++) {
				if (citys.get(i).getId().equals(city_id)) {
					showDialog(3);
					city = citys.get(i);
					chose_city.setText(city.getName());
					JsonParams = "{'city':'" + city.getId() + "','region':''}";
					new MyThread().start();
				}
			}
		}
		activityList.add(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(BranchQueryActivity.this,
						BranchInfoActivity.class);
				// The extra "Branch" carries values only by position: name, address, phone, X, Y.
				Branch = new ArrayList<String>();
				// arg2 indexes listItem, while MyAdapter shows its own copy; the two stay aligned
				// because jsonPar replaces listItem and the adapter in the same main-thread
				// runnable.
				Branch.add((String) listItem.get(arg2).get("branchName"));
				Branch.add((String) listItem.get(arg2).get("branchAddress"));
				Branch.add((String) listItem.get(arg2).get("branchPhone"));
				Branch.add((String) listItem.get(arg2).get("X"));
				Branch.add((String) listItem.get(arg2).get("Y"));
				intent.putStringArrayListExtra("Branch", Branch);
				startActivity(intent);
			}
		});
		chose_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog = new AlertDialog.Builder(BranchQueryActivity.this)
						.setTitle("城市")
						.setItems(R.array.city_names,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Choosing a city resets region to empty, queries the
										// whole city at once, then saves the id so the next
										// onCreate reloads it.
										showDialog(3);
										city = citys.get(which);
										chose_city.setText(city.getName());
										region = "";
										JsonParams = "{'city':'"
												+ city.getId()
												+ "','region':'"
												+ region + "'}";
										new Thread(new Runnable() {
											public void run() {
												showJsonData();
											}
										}).start();
										setInfo.edit()
												.putString("CITY_ID",
														city.getId()).commit();
									}
								}).show();
			}
		});
		
		ib_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Searching needs a chosen city and a non-empty trimmed region; an empty region
				// marks the field with an error and sends no request.
				region = tv_city.getText().toString().trim();
				if (city == null) {
					Toast.makeText(BranchQueryActivity.this, "请选择城市",
							Toast.LENGTH_SHORT).show();
				} else if (region.length() != 0) {
					showDialog(3);
					// 用户输入需转义后再拼入请求参数
					JsonParams = "{'city':'" + city.getId() + "','region':"
							+ JSONObject.quote(region) + "}";
					new Thread(new Runnable() {
						public void run() {
							showJsonData();
						}
					}).start();
					setInfo.edit().putString("CITY_ID", city.getId()).commit();
				} else {
					tv_city.setError("不能为空");
				}
			}
		});
	}
	
	// 判断是否能与服务器连通
		private boolean isHttpConnectGo()
		{
			// Only status 200 counts as alive. Either way a message goes to mHandler, so loading
			// or failure handling continues on the main thread; the return value only drives
			// MyThread's retry count.
			boolean isConnect = false;
			// 真正的网页地址
			String urlStr = "https://service.example/DLSH_ADM/services/outsideWS?wsdl";
			if (HttpConnectResponse.HttpIsAlive(urlStr) == 200)// 网页存活
			{
				// 按功能查询
				mHandler.sendMessage(mHandler.obtainMessage(Constants.REQUEST_DATA));
				isConnect = true;
			}
			else  // 不存活
			{
				mHandler.sendMessage(mHandler.obtainMessage(Constants.NO_HTTP_ALIVE));
				isConnect = false;
			}
			return isConnect;
		}

	private void initView() {
		listView = (ListView) findViewById(R.id.lv_Branch);
		chose_city = (Button) findViewById(R.id.chose_city);
		ib_search = (ImageButton) findViewById(R.id.ib_search);
		tv_city = (EditText) findViewById(R.id.tv_city);
		context = this;
	}

	private void parseXML(String[] str) {
		// Emptying citys first keeps repeated calls from duplicating entries.
		citys.removeAll(citys);
		for (String s : str) {
			// Each entry is split on '@' and all pieces go to the City constructor.
			String[] parts = s.split("@");
			citys.add(new City(parts));
		}
	}

	private void showJsonData() {
		// Runs on a worker thread and uses whatever JsonParams was last written by onCreate, a
		// city pick or a search.
		handlerService = new HandlerService(
				"https://service.example/DLSH_ADM/services/outsideWS", JsonParams, "area",
				"http://webservice.service.system.example", "jsonString", true);
		BranchString = handlerService.getJson();
		// null, "{}" and "anyType{}" all count as no data and give the no-branches toast; other
		// text goes to jsonPar, which reports malformed replies itself.
		if (BranchString != null && !"{}".equals(BranchString)
				&& !"anyType{}".equals(BranchString)) {
			jsonPar(BranchString);
			removeDialog(3);
		} else {
			removeDialog(3);
			// Toast等必须在主线程中运行
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(BranchQueryActivity.this, "暂时没有供电营业厅网点分布",
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Clearing the flag after any reply stops MyThread at its next wake-up, so the onCreate
		// path loads once.
		isLoopOver = false;
	}

	private void jsonPar(String jsonTxt) {
		JSONObject obj = null;
		String branchName, branchPhone, branchAddress, X, Y;
		try {
			// The reply must be an object with a "resultSet" array whose entries each carry name,
			// phone, address, x and y; one missing key throws JSONException, leaves listItem
			// unchanged and shows the retry toast.
			obj = new JSONObject(jsonTxt);
			JSONArray result = obj.getJSONArray("resultSet");
			final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < result.length(); i++) {
				JSONObject jsonObj = (JSONObject) result.get(i);
				// toString turns every value into text, e.g. a numeric x of 121.5 becomes "121.5",
				// which the click listener later casts to String.
				branchName = jsonObj.get("name").toString();
				branchPhone = jsonObj.get("phone").toString();
				branchAddress = jsonObj.get("address").toString();
				X = jsonObj.get("x").toString();
				Y = jsonObj.get("y").toString();
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("branchName", branchName);
				map.put("branchAddress", branchAddress);
				map.put("branchPhone", branchPhone);
				map.put("X", X);
				map.put("Y", Y);
				rows.add(map);
			}
			removeDialog(3);
			// jsonPar can run on a worker thread, so the rows and the adapter are set through the main
			// looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listItem.clear();
					listItem.addAll(rows);
					MyAdapter myAdapter = new MyAdapter(listItem,
							BranchQueryActivity.this);
					listView.setAdapter(myAdapter);
					myAdapter.notifyDataSetChanged();
				}
			});

		} catch (JSONException e1) {
			removeDialog(3);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(BranchQueryActivity.this, "无法获取数据,请稍候重试......",
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Copies the rows when built, so later changes to the outer listItem show only after a new
	 * adapter is set; getItem returns the position, not the row.
	 */
	class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

		public MyAdapter(ArrayList<HashMap<String, Object>> listItem, Context c) {
			context = c;
			inflater = LayoutInflater.from(c);
			this.listItem.addAll(listItem);
		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.branch_list_info, null);
			TextView branchName = (TextView) view
					.findViewById(R.id.branchName);
			TextView branchAddress = (TextView) view
					.findViewById(R.id.branchAddress);
			Log.v("branch.list", "==position:===" + position);
			Log.v("branch.list", "==listItem.size()===" + listItem.size());
			branchName.setText(listItem.get(position).get("branchName")
					.toString());
			branchAddress.setText(listItem.get(position).get("branchAddress")
					.toString());
			// (position + 1) % 2 == 1 holds for even positions: position 0 gets item1, position 1
			// gets item2, giving alternating stripes.
			if ((position + 1) % 2 == 1) {
				view.setBackgroundResource(R.drawable.item1);
			} else {
				view.setBackgroundResource(R.drawable.item2);
			}
			return view;
		}
	}
	//网络查询建立多线程
	public class MyThread extends Thread
	{
		public void run()
		{
			// Each pass checks the service while isQueryNetOk is at most runTimes, then sleeps 30
			// s. Both outcomes usually end the loop anyway: showJsonData clears isLoopOver after a
			// reply, and NO_HTTP_ALIVE clears it in mHandler.
			while(isLoopOver)
			{
				if(isQueryNetOk > runTimes)
				{
					isLoopOver = false;				
				}
				else             // 网络状况并未得到证实
				{
					if(!isHttpConnectGo())   // 不通条件成立
					{
						isQueryNetOk = isQueryNetOk + 1;   // 自增
					}
				}
				try
				{
					sleep(sleepTime);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
