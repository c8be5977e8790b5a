/*
 * Shows a list of power-cut announcements fetched from a web service for the time range, scope,
 * city and area passed in the launching intent. onCreate builds a JSON-like parameter string,
 * shows dialog 3 and starts MyThread, which probes the service address and reports each result to
 * mHandler on the UI thread. A good probe leads to showJsonData, which calls the service on a
 * worker thread and posts the text back to the main looper. There jsonPar fills PowerList and
 * listItem in step and binds them to the ListView through MyAdapter. The volatile isLoopOver flag,
 * written by the handler, the response callback, jsonPar and the key handler, is what ends the
 * probing loop.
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

import com.peltarex.android.bean.PowerFailurePostBean;
import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.util.TimeUtil;
import com.peltarex.android.webservice.HandlerService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerCutPostList extends BaseActivity {
	private SharedPreferences sp;
	private ListView lv;// 主界面控件
	private TextView tv_data_area;
	private TextView tv_quyu_area;
	private TextView tv_num;
	private ImageView back;
	private TextView no_result;
	private String JsonParams;
	private String PowerCutString;

	private String powercutStart;
	private String powercutEnd;
	private String powercutRegion;
	private String powercutRange;
	private String powercutRegionId;
	private String cityId;// 地市id
	private String areaId;// 地区id
	// 查询网络是否连接失败的次数
	private int isQueryNetOk = 1;

	private MyThread t;

	int i = 1;
	/**
	 * Cleared by a failed probe, a handled response, a parse error or Back/Home; MyThread tests it
	 * only after each 30-second sleep, so the thread can outlive the cleared flag by up to that
	 * long.
	 */
	volatile boolean isLoopOver = true;

	/**
	 * Row maps for MyAdapter with keys ItemTitle, ItemText and ItemBody; entry n describes the
	 * same announcement as PowerList entry n, which the item click handler relies on.
	 */
	public ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	public ArrayList<PowerFailurePostBean> PowerList = new ArrayList<PowerFailurePostBean>();

	// 睡眠时间 1000(ms)表示一秒钟
	private static final int sleepTime = 30000;
	// 循环的总次数
	private static final int runTimes = 1;

	/**
	 * Built on the main thread with no looper given, so handleMessage runs on the UI thread;
	 * showJsonData makes its web service call on a worker thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// 需要更新各种UI界面的
			switch (msg.what) {
			case Constants.REQUEST_DATA:
				showJsonData();
				break;
			// Stop the loop and drop dialog 3; unless the screen is finishing, an alert is shown
			// when no network is enabled, a toast when the network is up but the probe failed.
			case Constants.NO_HTTP_ALIVE:
				// 需要结束异步线程
				isLoopOver = false;
				// 网络连接失败之后取消对话框
				removeDialog(3);
				if (isFinishing()) {
					break;
				}
				// 判断网络是否启用
				if (!checkNetworkInfo()) {
					// 未连接
					onCreateAlertDialog().show();
				} else {
					Toast.makeText(PowerCutPostList.this, "网络异常......",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 实例化
		sp = getSharedPreferences("skin", MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		// Only these three values select a layout; when the skin_use key is absent the default is
		// green.
		if ("green".equals(skin)) {
			setContentView(R.layout.power_cut_post_list);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.power_cut_post_list_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.power_cut_post_list_red);
		}
		BaseActivity.activityList.add(PowerCutPostList.this);
		// 实例化主界面控件
		ininView();
		// Dialog 3 stays up until a response is handled, parsing fails or the network probe fails;
		// each of those paths removes it.
		showDialog(3);

		// 获取参数
		Bundle bundle = this.getIntent().getExtras();
		// getExtras must return a bundle here; a missing key leaves its field null, which the
		// concatenation below writes as the text null. Example: scope id 5, city 7, area 9 give
		// {'startTime':'<start>','stopDate':'<end>','facilityArea':'','scope':'5','cityId':'7','areaId':'9'},
		// with single quotes throughout.
		powercutStart = bundle.getString("powercutStart");
		powercutEnd = bundle.getString("powercutEnd");
		powercutRegion = bundle.getString("powercutRegion");
		powercutRange = bundle.getString("powercutRange");
		powercutRegionId = bundle.getString("powercutRegionId");
		cityId = bundle.getString("cityId");
		areaId = bundle.getString("areaId");

		// 拼接参数
		JsonParams = "{" + "'startTime':'" + powercutStart + "',"
				+ "'stopDate':'" + powercutEnd + "'," + "'facilityArea':" + "''"
				+ "," + "'scope':" + "'"
				+ powercutRegionId + "'," + "'cityId':" + "'" + cityId + "',"
				+ "'areaId':" + "'" + areaId + "'" + "}";
		// 调用线程
		new MyThread().start();
	}

	/**
	 * 定义一个循环的异步线程
	 */
	public class MyThread extends Thread {
		@Override
		public void run() {
			// First pass: isQueryNetOk is 1, so the service is probed; a failure raises it to 2,
			// and the next pass, if the handler has not already cleared the flag, ends the loop.
			// While the flag stays true after a good probe, each later pass probes again and
			// queues another REQUEST_DATA.
			while (isLoopOver) {
				if (isQueryNetOk > 1) {
					isLoopOver = false;
				} else {
					if (!isHttpConnectGo()) {
						++isQueryNetOk;
					}
				}

				try {
					// The sleep follows the probe, so the first check runs at once and later ones
					// 30 seconds apart; an interrupt is only logged and the loop goes on.
					sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 判断http网络是否连接
	private boolean isHttpConnectGo() {
		boolean state = false;
		String jsonUrl = "https://powerlife.example/DLSH_ADM/services/outsideWS?wsdl";
		// Only an exact 200 counts as reachable; any other result sends NO_HTTP_ALIVE. Both
		// messages go to mHandler, so their work runs on the UI thread.
		if (HttpConnectResponse.HttpIsAlive(jsonUrl) == 200) {
			// 网络连接成功
			state = true;
			mHandler.sendMessage(mHandler.obtainMessage(Constants.REQUEST_DATA));

		} else {
			// 网络连接失败
			state = false;
			mHandler.sendMessage(mHandler.obtainMessage(Constants.NO_HTTP_ALIVE));

		}
		return state;
	}

	private void showJsonData() {
		String url = "https://powerlife.example/DLSH_ADM/services/outsideWS";
		String methodName = "powerCut";
		String nameSpace = "http://webservice.service.system.dlsh.example";
		String param = "jsonString";
		// The service call blocks, so it runs on a new thread; the result is posted to the main
		// looper because dialogs, toasts and the ListView are touched only there.
		new Thread(new Runnable() {
			@Override
			public void run() {
		handlerService = new HandlerService(url, JsonParams, methodName,
				nameSpace, param, true);
		PowerCutString = handlerService.getJson();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
		// These three texts count as an empty result and get the no-announcement toast instead of
		// being parsed; the flag is cleared either way.
		if (PowerCutString == null || "{}".equals(PowerCutString)|| "anyType{}".equals(PowerCutString)) {
			removeDialog(3);
			Toast.makeText(PowerCutPostList.this, "该区域暂时没有停电公告", Toast.LENGTH_SHORT)
					.show();
		} else {
			jsonPar(PowerCutString);
			removeDialog(3);
		}
		// 结束循环线程
		isLoopOver = false;
			}
		});
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home both stop the probing loop before finishing; any other key returns false
		// without passing it to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			isLoopOver = false;
			finish();
			return true;
		}
		return false;
	}

	



	/**
	 * Every element of resultSet must carry startTime, stopDate, cityName, scope, lineName,
	 * facilityArea and poweroffReason; a missing key throws JSONException, which stops parsing,
	 * keeps the rows already added and shows a retry toast. The adapter is bound in every case, so
	 * a failure on the third element still lists the first two.
	 */
	private void jsonPar(String jsonTxt) {
		// 结果 ItemTitle 标题，ItemText字段， ItemBody内容区
		// 每一个map说明里面具体停电的时间和地点
		// 将每一个map放到了ArrayList中
		try {
			JSONObject mainJobj = new JSONObject(jsonTxt);
			// 获取resultset数组
			JSONArray resultSet = mainJobj.getJSONArray("resultSet");
			// json 解析适配
			for (int i = 0; i < resultSet.length(); i++) {
				// PowerFailurePostBean 实例化
				PowerFailurePostBean powerBean = new PowerFailurePostBean();

				JSONObject jsonObj = (JSONObject) resultSet.get(i);
				String jsonObjStart = jsonObj.get("startTime").toString();
				String jsonObjEnd = jsonObj.get("stopDate").toString();
				// 停电地区
				String jsonObjCityName = jsonObj.get("cityName").toString();
				String jsonObjScope = jsonObj.get("scope").toString();

				// 将值存入对象
				powerBean.setCityName(jsonObjCityName);
				powerBean.setScope(jsonObjScope);
				powerBean.setBeginData(jsonObjStart);
				powerBean.setEndData(jsonObjEnd);
				powerBean.setPowerFailure_Line(jsonObj.get("lineName")
						.toString());
				powerBean
						.setPoweroffArea(jsonObj.get("facilityArea").toString());
				powerBean.setPoweroffReason(jsonObj.get("poweroffReason")
						.toString());

				// 将powerBean添加到PowerList
				PowerList.add(i, powerBean);

				// 将值添加到map中
				HashMap<String, Object> map = new HashMap<String, Object>();
				// ItemTitle is always empty, so the row's number view shows no text; ItemText
				// joins both parsed times with 至, and ItemBody is the city name and scope
				// separated by a space.
				map.put("ItemTitle", "");
				map.put("ItemText", TimeUtil.timeParser(jsonObjStart) + " 至 "
						+ TimeUtil.timeParser(jsonObjEnd));
				map.put("ItemBody", jsonObjCityName + " " + jsonObjScope);
				listItem.add(map);
			}
		} catch (JSONException e) {
			// 结束循环线程
			isLoopOver = false;
			removeDialog(3);
			Toast.makeText(this, "无法获取数据,请稍候重试......", Toast.LENGTH_SHORT).show();

		}
		MyAdapter listItemAdapter = new MyAdapter(listItem,// 数据源
		this);
		// 给listView设置适配
		lv.setAdapter(listItemAdapter);
	}

	/**
	 * Reads rows by position from the list it was given, which is the activity's listItem itself,
	 * so rows added later show up once the view refreshes.
	 */
	class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;
		private ArrayList<HashMap<String, Object>> listItem;

		public MyAdapter(ArrayList<HashMap<String, Object>> li, Context c) {
			this.context = c;
			this.inflater = LayoutInflater.from(c);
			this.listItem = li;
		}

		public int getCount() {
			return listItem.size();
		}

		/**
		 * getItem returns the position, not the row map; the click handler looks the announcement
		 * up in PowerList by position instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// 绑定布局文件
			view = inflater.inflate(R.layout.power_cut_post_list_info, null);
			TextView tv_num = (TextView) view.findViewById(R.id.tv_num);
			TextView tv_data_area = (TextView) view
					.findViewById(R.id.tv_data_area);
			TextView tv_quyu_area = (TextView) view
					.findViewById(R.id.tv_quyu_area);

			// 绑定数据

			tv_num.setText(listItem.get(position).get("ItemTitle").toString());
			tv_data_area.setText(listItem.get(position).get("ItemText")
					.toString());
			tv_quyu_area
					.setText(listItem.get(position).get("ItemBody").toString());
			// 设置背景
			if ((position + 1) % 2 == 1) {
				view.setBackgroundResource(R.drawable.item1);
			} else {
				view.setBackgroundResource(R.drawable.item2);
			}
			return view;
		}
	}

	private void ininView() {
		lv = (ListView) findViewById(R.id.powerListId);
		// These are looked up in the activity's own layout, separate from the same-id views
		// MyAdapter finds inside each inflated row.
		tv_data_area = (TextView) findViewById(R.id.tv_data_area);
		tv_quyu_area = (TextView) findViewById(R.id.tv_quyu_area);
		tv_num = (TextView) findViewById(R.id.tv_num);

		back = (ImageView) findViewById(R.id.index_id);
		// 返回按钮的事件监听
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PowerCutPostList.this.finish();
			}
		});

		// 设置listView的每一行点击事件，并跳转
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// position indexes PowerList directly, which matches the tapped row because jsonPar
			// adds to both lists in the same order.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 跳转
				Intent intent = new Intent(PowerCutPostList.this,
						PowerCutPostInfo.class);
				// 数据传递
				Bundle bundle = new Bundle();

				// 传递参数
				bundle.putSerializable("PowerCut", PowerList.get(position));
				intent.putExtras(bundle);
				PowerCutPostList.this.startActivity(intent);

			}
		});

	}
}
