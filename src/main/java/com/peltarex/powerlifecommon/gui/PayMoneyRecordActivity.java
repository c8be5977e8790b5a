/*
 * Shows payment records for the consumer number stored in the SET_INFO preferences, from the same
 * month one year earlier up to the current month, and opens a detail screen for a tapped record.
 * onCreate builds the JSON request into paramStr and starts MyThread, which probes the service
 * every 30 seconds and reports each result to mHandler on the main thread. On success mHandler
 * calls showJsonData, which fetches the records on a worker thread and passes the reply back to
 * the main looper. There, jsonPar fills listItem and binds MyAdapter. listItem is shared by the
 * activity, the adapter and the item click handler, and isLoopOver is the stop flag shared by
 * MyThread and the main thread.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.util.TimeUtil;
import com.peltarex.android.webservice.HandlerService;
import com.peltarex.powerlifecommon.gui.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayMoneyRecordActivity extends BaseActivity {
	/**
	 * Counter of failed probes, starting at 1. MyThread stops once it exceeds runTimes, so with
	 * runTimes at 1 a single failure ends polling.
	 */
	private int isQueryNetOk = 1;
	private static final int runTimes = 1;
	private static final int sleepTime = 30000;
	private ListView listView;
	private SharedPreferences sp;
	private HashMap<String, String> parameter;
	/**
	 * Rows parsed from the reply. MyAdapter keeps this same list object, so clearing and refilling
	 * it here changes what an adapter already on screen shows.
	 */
	private List<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
	/**
	 * Written on the main thread (after a failure, on back or home, in onDestroy) and read by
	 * MyThread, so it is volatile to make the loop see the change.
	 */
	volatile boolean isLoopOver = true;
	private ImageView back;
	private String paramStr = "";
	private String startDate = "";
	private String stopDate = "";

	/**
	 * Created with no looper argument while the activity is being constructed, so messages sent
	 * from MyThread are handled on the main thread, where dialogs and views may be touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.REQUEST_DATA:
				showJsonData();
				break;
			case Constants.NO_HTTP_ALIVE:
				// Stops polling after a failed probe. MyThread still finishes its current 30 s
				// sleep before it leaves the loop.
				isLoopOver = false;
				removeDialog(3);
				if (!checkNetworkInfo()) {
					onCreateAlertDialog().show();
				} else {
					Toast.makeText(PayMoneyRecordActivity.this, "网络异常......", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			default:
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = this.getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.paymoneyrecord_list);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.paymoneyrecord_list_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.paymoneyrecord_list_red);
		}
		showDialog(3);
		initView();
		queryList();
	}

	private void queryList() {
		try {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so month + 1 runs from 1 for January to 12 for
			// December.
			int month = cal.get(Calendar.MONTH);
			// Both bounds use the current month passed through TimeUtil.switchMonth. For year Y
			// and month M, start is (Y-1) followed by switchMonth(M), and stop is Y followed by
			// switchMonth(M).
			startDate = String.valueOf(year - 1) + TimeUtil.switchMonth(month + 1);
			stopDate = String.valueOf(year) + TimeUtil.switchMonth(month + 1);
			
			String consNo = this.getSharedPreferences("SET_INFO",
					Context.MODE_PRIVATE).getString("CONSNO", "");
			
			JSONObject firstObj = new JSONObject();
			firstObj.put("startDate", startDate);
			firstObj.put("stopDate", stopDate);
			firstObj.put("consNo", consNo);
			// showJsonData later reads paramStr on another thread, so it is set before MyThread
			// starts.
			paramStr = firstObj.toString();
			new MyThread().start();
		} catch (Exception e) {}
		
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.paymoneylistview);
		back = (ImageView) findViewById(R.id.index_id);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PayMoneyRecordActivity.this.finish();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				// position indexes listItem directly because MyAdapter.getItem returns only the
				// position, not the row.
				parameter = listItem.get(position);
				if (null != parameter && parameter.size() > 0) {
					// Passes all six fields under the same keys that PayMoneyRecordDetailActivity
					// reads back.
					Intent intent = new Intent(PayMoneyRecordActivity.this,
							PayMoneyRecordDetailActivity.class);
					intent.putExtra("date", parameter.get("date"));
					intent.putExtra("type", parameter.get("type"));
					intent.putExtra("money", parameter.get("money"));
					intent.putExtra("disAgreeMoney", parameter.get("disAgreeMoney"));
					intent.putExtra("acceptMoney", parameter.get("acceptMoney"));
					intent.putExtra("unit", parameter.get("unit"));
					startActivity(intent);
				}
			}
		});
	}

	private boolean isHttpConnectGo() {
		// Runs on MyThread. Only HTTP status 200 counts as reachable, and either way the outcome
		// goes to mHandler rather than being acted on here.
		int status = HttpConnectResponse
				.HttpIsAlive("https://service.example/DLSH_ADM/services/outsideWS?wsdl");
		if (status == 200) {
			mHandler.sendMessage(mHandler.obtainMessage(Constants.REQUEST_DATA));
			return true;
		} else {
			mHandler.sendMessage(mHandler.obtainMessage(Constants.NO_HTTP_ALIVE));
		}
		return false;
	}

	private void showJsonData() {
		// The service call runs on its own thread because Android does not allow network access on
		// the main thread. Each successful probe starts one such fetch.
		new Thread(new Runnable() {
			@Override
			public void run() {
		handlerService = new HandlerService(
				"https://service.example/DLSH_ADM/services/outsideWS",
				paramStr,
				"getUserPayment",
				"http://webservice.service.system.dlsh.syit.com", 
				"jsonString",true);
		final String result = handlerService.getJson();
		// Parsing and view updates are posted back to the main looper, since views may only be
		// changed there.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
		// null, an empty JSON object and the literal anyType{} all count as no records, and in
		// those cases the current list is left as it is.
		if (result == null || "{}".equals(result)||"anyType{}".equals(result)) {
			removeDialog(3);
			Toast.makeText(PayMoneyRecordActivity.this, "暂时没有缴费记录", Toast.LENGTH_SHORT).show();
		} else {
			jsonPar(result);
			removeDialog(3);
		}
			}
		});
			}
		}).start();
	}
	
	private void jsonPar(String jsonTxt) {
		try {
			JSONObject jsonObject = new JSONObject(jsonTxt);
			JSONArray jsonArray = jsonObject
					.getJSONArray("resultset");
			// Cleared only after resultset was found, so a reply without that array leaves the
			// previous rows in place.
			listItem.clear();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json_tmp = (JSONObject) jsonArray.get(i);
				// Any entry missing one of these fields throws JSONException, and no new adapter
				// is set; the catch then notifies the adapter on screen of the changed list.
				String payDate = json_tmp.get("date").toString();
				String payType = json_tmp.get("settleMode").toString();
				String payMoney = json_tmp.get("edAmt").toString();
				String payDeptNo = json_tmp.get("DeptNo").toString();
				String acceptPayMoney = json_tmp.get("amount")
						.toString();
				String disAgreementMoney = json_tmp.get("edPenalty")
						.toString();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("date", payDate);
				map.put("type", payType);
				map.put("money", payMoney);
				map.put("unit", payDeptNo);
				map.put("acceptMoney", acceptPayMoney);
				map.put("disAgreeMoney", disAgreementMoney);
				listItem.add(map);
			}
			removeDialog(3);
			// 创建一个MyAdapter
			MyAdapter myAdapter = new MyAdapter(listItem, this);
			listView.setAdapter(myAdapter);
			myAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			if (listView.getAdapter() != null) {
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
			removeDialog(3);
			Toast.makeText(this, "无法获取数据,请稍候重试......", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Renders each map in listItem as one row showing date, type and money. The other three fields
	 * appear only on the detail screen.
	 */
	class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<HashMap<String, String>> listItem;

		public MyAdapter(List<HashMap<String, String>> list,
				Context paymoneyrecord) {
			context = paymoneyrecord;
			inflater = LayoutInflater.from(paymoneyrecord);
			listItem = list;
		}

		public int getCount() {
			return listItem.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			convertView = inflater.inflate(R.layout.paymoney_info, null);
			TextView payDate = (TextView) convertView
					.findViewById(R.id.paymoney_date);
			TextView payType = (TextView) convertView
					.findViewById(R.id.paymoney_type);
			TextView payMoney = (TextView) convertView
					.findViewById(R.id.paymoney_money);
			payDate.setText(listItem.get(position).get("date"));
			payType.setText(listItem.get(position).get("type"));
			payMoney.setText(listItem.get(position).get("money"));
			// Alternates row backgrounds: position 0 gives (0+1)%2 == 1 and item1, position 1
			// gives item2, and so on.
			if ((position + 1) % 2 == 1) {
				convertView.setBackgroundResource(R.drawable.item1);
			} else {
				convertView.setBackgroundResource(R.drawable.item2);
			}
			return convertView;
		}
	}

	public class MyThread extends Thread {
		@Override
		public void run() {
			// A successful probe leaves the counter unchanged, so probing repeats every 30 s until
			// isLoopOver is cleared by a failure, by back/home or when the screen is destroyed.
			while (isLoopOver) {
				// This is a second stop besides the NO_HTTP_ALIVE handler. After one failure the
				// counter is 2, so even if the handler has not yet cleared isLoopOver, the next
				// pass sees 2 > 1 and stops.
				if (isQueryNetOk > runTimes) {
					isLoopOver = false;
				} else {
					if (!isHttpConnectGo()) {
						isQueryNetOk++;
					}
				}
				try {
					// The sleep follows every pass, so after isLoopOver is cleared the thread can
					// run for up to 30 s more before it exits.
					sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back and home both stop polling before finishing, and returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			isLoopOver = false;
			finish();
			result = true;
		} else
			result = false;
		return result;
	}

	@Override
	protected void onDestroy() {
		// Clears the flag so MyThread leaves its loop when its current sleep ends. The thread is
		// not interrupted.
		isLoopOver = false;
		super.onDestroy();
	}
}
