/*
 * Shows the saved customer's top-up records from the same month last year through the current
 * month. onCreate shows progress dialog 3, and queryList builds a JSON request from CONSNO and the
 * month range, then starts MyThread. MyThread checks the service address and posts to mHandler; on
 * success showJsonData fetches on a worker thread and posts the reply to the main looper, where
 * jsonPar refills listItem and sets a new MyAdapter. Back, home and onDestroy clear the volatile
 * isLoopOver flag so the polling thread stops.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.util.TimeUtil;
import com.peltarex.android.webservice.HandlerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeRecordActivity extends BaseActivity {
	private ListView listView;
	private List<Map<String, String>> listItem = new ArrayList<Map<String, String>>();
	// 多线程定义
	// 循环查询标识
	volatile boolean isLoopOver = true;
	// 网页查询时正常标识等
	private int isQueryNetOk = 1;
	/**
	 * With isQueryNetOk starting at 1 and runTimes 1, one failed check raises the count to 2 and
	 * the next pass ends polling; successful checks never raise it.
	 */
	private static final int sleepTime = 30000;
	private static final int runTimes = 1;
	/**
	 * Built once by queryList and reused by every reload.
	 */
	private String paramStr = "";
	private String startDate = "";
	private String stopDate = "";
	private ImageView back;
	/**
	 * 100 loads the charge list on a worker thread and shows it on the main thread; 101 ends
	 * polling, removes the dialog and reports the network state.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case Constants.REQUEST_DATA:
				showJsonData();
				break;
			case Constants.NO_HTTP_ALIVE:
				isLoopOver = false;
				removeDialog(3);
				if (!checkNetworkInfo()) // 如果网络不给力
				{
					onCreateAlertDialog().show();
				} else {
					Toast.makeText(ChargeRecordActivity.this, "网络异常......", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
		}
	};
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("skin", MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.chargerecord_list);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.chargerecord_list_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.chargerecord_list_red);
		}
		// The dialog is shown before the query starts; each reply path in showJsonData and jsonPar
		// removes it.
		showDialog(3);
		initView();
		queryList();
	}

	private void queryList() {
		try {
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, hence month + 1: in March it is 2, so both dates use
			// 3, the start date in the previous year.
			int month = c.get(Calendar.MONTH);
			startDate = String.valueOf(year - 1)
					+ TimeUtil.switchMonth(month + 1);
			stopDate = String.valueOf(year) + TimeUtil.switchMonth(month + 1);
			// CONSNO falls back to an empty string, and the request is still sent with it.
			String consNo = getSharedPreferences("SET_INFO", MODE_PRIVATE)
					.getString("CONSNO", "");
			JSONObject json = new JSONObject();
			json.put("startDate", startDate);
			json.put("stopDate", stopDate);
			json.put("consNo", consNo);
			paramStr = json.toString();
			// Any exception while building the request is swallowed, and then no thread starts.
			new MyThread().start();
		} catch (Exception e) {
		}
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.chargerecordlistview);
		back = (ImageView) findViewById(R.id.index_id);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private boolean isHttpConnectGo() {
		boolean isConnect = false;
		// 真正的网页地址
		String urlStr = "https://service.example/DLSH_ADM/services/outsideWS?wsdl";
		if (HttpConnectResponse.HttpIsAlive(urlStr) == 200)// 网页存活
		{
			mHandler.sendMessage(mHandler.obtainMessage(Constants.REQUEST_DATA));
			isConnect = true;
		} else // 不存活
		{
			mHandler.sendMessage(mHandler.obtainMessage(Constants.NO_HTTP_ALIVE));
			isConnect = false;
		}
		return isConnect;
	}

	/**
	 * showJsonData does not clear isLoopOver, so after a success MyThread checks again every 30 s
	 * and reloads the list until back, home or closing the screen stops it.
	 */
	private void showJsonData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
		// The request runs off the main thread; the reply is posted to the main looper because
		// jsonPar changes views.
		handlerService = new HandlerService(
				"https://service.example/DLSH_ADM/services/outsideWS", paramStr, "getFullAccount",
				"http://webservice.service.system.example", "jsonString", true);
		final String jsonString = handlerService.getJson();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
		// null, "{}" and "anyType{}" mean no records and show the no-records toast.
		if (jsonString != null && !"{}".equals(jsonString)
				&& !"anyType{}".equals(jsonString)) {
			jsonPar(jsonString);
			removeDialog(3);
		} else {
			removeDialog(3);
			Toast.makeText(ChargeRecordActivity.this, "暂时没有缴费记录",
					Toast.LENGTH_SHORT).show();
		}
			}
		});
			}
		}).start();
	}

	private void jsonPar(String str) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(str);
			// The key here is lowercase "resultset"; each entry needs topupDate, topupChannel and
			// topupAmt, otherwise JSONException is thrown.
			JSONArray result = obj.getJSONArray("resultset");
			// listItem is cleared and refilled in place, and each reload wraps the same list in a
			// new MyAdapter.
			listItem.clear();
			for (int i = 0; i < result.length(); i++) {
				JSONObject jsonObj = (JSONObject) result.get(i);
				String topupDate = jsonObj.get("topupDate").toString();
				String topupChannel = jsonObj.get("topupChannel").toString();
				String topupAmt = jsonObj.get("topupAmt").toString();
				Map<String, String> map = new HashMap<String, String>();
				map.put("date", topupDate);
				map.put("type", topupChannel);
				map.put("money", topupAmt);
				listItem.add(map);
			}
			removeDialog(3);
			MyAdapter myAdapter = new MyAdapter(listItem,
					ChargeRecordActivity.this);
			listView.setAdapter(myAdapter);
			myAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			// listItem may already be cleared or part filled: tell the adapter on screen.
			if (listView.getAdapter() != null) {
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
			removeDialog(3);
			Toast.makeText(this, "暂时未查询到您所需要的信息", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds the activity's list itself, not a copy, so notifyDataSetChanged in the catch block
	 * shows a cleared or partly filled list.
	 */
	class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<Map<String, String>> listItem;

		public MyAdapter(List<Map<String, String>> listItem, Context c) {
			context = c;
			inflater = LayoutInflater.from(c);
			this.listItem = listItem;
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
			View view = inflater.inflate(R.layout.chargerecord_info, null);
			TextView date = (TextView) view.findViewById(R.id.charge_date);
			TextView type = (TextView) view.findViewById(R.id.charge_type);
			TextView money = (TextView) view.findViewById(R.id.charge_money);
			date.setText(listItem.get(position).get("date"));
			type.setText(listItem.get(position).get("type"));
			money.setText(listItem.get(position).get("money"));
			// Even positions get item3 and odd positions item4.
			if ((position + 1) % 2 == 1) {
				view.setBackgroundResource(R.drawable.item3);
			} else {
				view.setBackgroundResource(R.drawable.item4);
			}
			return view;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only back and home are consumed here; any other key returns false.
		boolean result = false;
		switch (keyCode) { 
		case KeyEvent.KEYCODE_BACK:
			isLoopOver = false;
			finish();
			result = true;
			break;
		case KeyEvent.KEYCODE_HOME:
			isLoopOver = false;
			finish();
			result = true;
			break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag before super stops MyThread at its next wake-up, which can be up to 30
		// s later while it sleeps.
		isLoopOver = false;
		super.onDestroy();
	}
		//网络查询建立多线程
		public class MyThread extends Thread
		{
			public void run()
			{
				// While the service keeps answering 200, each pass posts another load; a failed
				// check posts NO_HTTP_ALIVE, which clears isLoopOver itself.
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
