/*
 * Lets the user choose a city, an area and a start and end date, plus an optional fuzzy region
 * text, and opens PowerCutPostList with those values in a Bundle. The account field can be typed
 * or picked from a popup list of saved accounts; picking one, or restoring the last one at
 * startup, syncs the city spinner to the account's city. Picking also starts a two-step lookup of
 * the account's address. A background thread checks that the web service answers, and mHandler
 * then starts a second thread whose SOAP reply is parsed on the main looper into the region field.
 * The shared bundle field keeps cityId and areaId between spinner events and the query click.
 */
package com.peltarex.powerlifecommon.gui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.bean.City;
import com.peltarex.android.util.CityAndArea;
import com.peltarex.android.util.CityUtil;
import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.util.ImagedbUtil;
import com.peltarex.android.webservice.HandlerService;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Query form for power-cut notices; holds the views, the saved-account map and the request state
 * shared by the listeners and worker threads.
 */
public class PowerCutPost extends BaseActivity {
	private Bundle bundle;
	private EditText powercutStart;
	private EditText powercutEnd;
	private EditText powercutRegionId;
	private CheckBox cloudy_query;
	private ImageView powercutQueryId;
	private ImageView backToMain;
	private Context context;
	private Spinner citySp;
	private Spinner areaSp;
	private CityAndArea cityAndArea;
	private City city = null;
	private EditText account_id;
	private ImageButton popupwindow;
	/**
	 * Snapshot of the keys of list taken when the popup adapter is built or reopened; row
	 * positions index into it.
	 */
	private Object[] account;
	private ListView listView;
	private PopupWindow pop;
	private myAdapter adapter;
	public SharedPreferences setInfo;
	/**
	 * Saved account number to password, holding only rows whose type column is "1" (filled by
	 * prepare).
	 */
	public HashMap<String, String> list;
	private Calendar calendar;
	private String date1 = null;
	private String date2 = null;
	private String consAdd;
	private String consAddrJson;
	private JSONObject json;
	private String city_id;
	private boolean isLoopOver = true;
	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Picks one of three layout variants from the "skin_use" preference, defaulting to green;
		// every variant must define the view ids initView looks up.
		sp = getSharedPreferences("skin",MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if("green".equals(skin)){
			setContentView(R.layout.power_cut_post);
		}else if("blue".equals(skin)){
			setContentView(R.layout.power_cut_post_blue);
		}else if("red".equals(skin)){
			setContentView(R.layout.power_cut_post_red);
		}

		activityList.add(this);
		// Loads the saved accounts before initView, because the popup adapter reads list when it
		// is first built.
		prepare();

		bundle = new Bundle();
		initView();

		// Built after initView because it needs the two spinner references.
		cityAndArea = new CityAndArea(PowerCutPost.this, citySp, areaSp);

		setInfo = getSharedPreferences("SET_INFO", MODE_PRIVATE);
		// Restores the account that the query button saved last time; an empty string means none
		// was saved, so no lookup runs.
		city_id = setInfo.getString("POWERCUTPOST_CITY_ID", "");
		if (!city_id.equals("")) {
			// Request body for the address web service, with single-quoted JSON naming the account
			// as userName.
			parems = "{'userName':'" + city_id + "'}";
			// The HTTP probe blocks, so it runs off the main thread and reports back through
			// mHandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					isHttpConnectGo();
				}
			}).start();
			account_id.setText(city_id);
			// The local city shadows the field; only the spinner listeners update the field.
			City city = CityUtil.returnCity(city_id);
			initSpinner(city);
		}

		citySp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Fires on user choice and also after initSpinner calls setSelection, so the area
				// list is rebuilt and cityId rewritten both times.
				city = cityAndArea.getCityList().get(position);
				String code = "city" + city.getCode();
				System.out.println("code=" + city.getId());
				cityAndArea.initArea(code, context);
				bundle.putString("cityId", String.valueOf(city.getId()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		areaSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Reuses the city field for the chosen area; only its id is stored, under
				// "areaId".
				city = cityAndArea.getAreaList().get(position);
				System.out.println("city222=" + city.getId());

				bundle.putString("areaId", String.valueOf(city.getId()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		powercutQueryId.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 setInfo = getSharedPreferences("SET_INFO", MODE_PRIVATE);
				 // Saves the account before validating the dates, so even a rejected query
				 // remembers it for the next onCreate.
				 setInfo.edit().putString("POWERCUTPOST_CITY_ID", account_id.getText().toString()).commit();
				
				if (powercutStart.getText().toString() != null
						&& powercutEnd.getText().toString() != null) {
					// Joins the yyyy, MM and dd parts of each field into one number such as
					// yyyyMMdd. Because month and day are zero-padded, numeric order matches
					// calendar order, and equal dates fail the strict less-than, so the end must
					// be at least one day later.
					if (Double.parseDouble(powercutStart.getText().toString()
							.split("-")[0]
							+ powercutStart.getText().toString().split("-")[1]
							+ powercutStart.getText().toString().split("-")[2]) < Double
							.parseDouble(powercutEnd.getText().toString()
									.split("-")[0]
									+ powercutEnd.getText().toString().split(
											"-")[1]
									+ powercutEnd.getText().toString().split(
											"-")[2])) {
						Intent intent = new Intent(PowerCutPost.this,
								PowerCutPostList.class);

						// The bundle already carries cityId and areaId from the spinner listeners
						// or initSpinner; the dates are added here.
						bundle.putString("powercutStart", String
								.valueOf(powercutStart.getText()));
						bundle.putString("powercutEnd", String
								.valueOf(powercutEnd.getText()));

						Log.v("PowerCutPost", "=========isChecked:============="
										+ cloudy_query.isChecked());
						// The region text is sent only when the checkbox is ticked; otherwise an
						// empty string is passed.
						if (cloudy_query.isChecked()) {
							bundle.putString("powercutRegionId", String
									.valueOf(powercutRegionId.getText()));
						} else {
							bundle.putString("powercutRegionId", "");
						}
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						Toast.makeText(PowerCutPost.this, "结束日期必须大于开始日期",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(PowerCutPost.this, "日期不能为空",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		backToMain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

	}

	private void initView() {
		citySp = (Spinner) findViewById(R.id.powercutCityId);
		areaSp = (Spinner) findViewById(R.id.powercutAreaId);

		popupwindow = (ImageButton) findViewById(R.id.popupwindow);
		account_id = (EditText) findViewById(R.id.et_user_id);

		powercutStart = (EditText) findViewById(R.id.ev_begindata);
		// TYPE_NULL keeps the soft keyboard from opening, so a tap only triggers the date picker
		// set up in initListener.
		powercutStart.setInputType(InputType.TYPE_NULL);
		calendar = Calendar.getInstance();
		String powercutStartTime = String.valueOf(calendar.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, hence the +1; single-digit values get a leading "0" so the
		// text is always yyyy-MM-dd, which the query check depends on.
		if (String.valueOf((calendar.get(Calendar.MONTH) + 1)).length() == 1) {
			powercutStartTime = powercutStartTime + "-" + "0"
					+ (calendar.get(Calendar.MONTH) + 1);
		} else {
			powercutStartTime = powercutStartTime + "-"
					+ (calendar.get(Calendar.MONTH) + 1);
		}
		if (String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)).length() == 1) {
			powercutStartTime = powercutStartTime + "-" + "0"
					+ calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			powercutStartTime = powercutStartTime + "-"
					+ calendar.get(Calendar.DAY_OF_MONTH);
		}
		powercutStart.setText(powercutStartTime);

		powercutEnd = (EditText) findViewById(R.id.ev_enddata);
		powercutEnd.setInputType(InputType.TYPE_NULL);
		// The default end date is one day after today; Calendar.add rolls over into the next month
		// or year as needed.
		calendar.add(Calendar.DATE, 1);
		String powercutEndTime = String.valueOf(calendar.get(Calendar.YEAR));
		if (String.valueOf((calendar.get(Calendar.MONTH) + 1)).length() == 1) {
			powercutEndTime = powercutEndTime + "-" + "0"
					+ (calendar.get(Calendar.MONTH) + 1);
		} else {
			powercutEndTime = powercutEndTime + "-"
					+ (calendar.get(Calendar.MONTH) + 1);
		}
		if (String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)).length() == 1) {
			powercutEndTime = powercutEndTime + "-" + "0"
					+ calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			powercutEndTime = powercutEndTime + "-"
					+ calendar.get(Calendar.DAY_OF_MONTH);
		}
		powercutEnd.setText(powercutEndTime);

		powercutRegionId = (EditText) findViewById(R.id.powercutRegionId);
		cloudy_query = (CheckBox) findViewById(R.id.cloudy_query);
		powercutQueryId = (ImageView) findViewById(R.id.powercutQueryId);
		backToMain = (ImageView) findViewById(R.id.index_id);
		context = PowerCutPost.this;
		initListener();
	}

	private void initListener() {
		powercutStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each dialog opens at today (start) or tomorrow (end), not at the date currently
				// shown in the field.
				calendar = Calendar.getInstance();
				new DatePickerDialog(PowerCutPost.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// Builds the same zero-padded yyyy-MM-dd text as initView,
								// converting the zero-based monthOfYear.
								date1 = String.valueOf(year);
								if (String.valueOf((monthOfYear + 1)).length() == 1) {
									date1 = date1 + "-" + "0"
											+ (monthOfYear + 1);
								} else {
									date1 = date1 + "-" + (monthOfYear + 1);
								}
								if (String.valueOf(dayOfMonth).length() == 1) {
									date1 = date1 + "-" + "0" + dayOfMonth;
								} else {
									date1 = date1 + "-" + dayOfMonth;
								}
								powercutStart.setText(date1);
							}
						}, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		powercutEnd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, 1);
				new DatePickerDialog(PowerCutPost.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {

								date2 = String.valueOf(year);
								if (String.valueOf((monthOfYear + 1)).length() == 1) {
									date2 = date2 + "-" + "0"
											+ (monthOfYear + 1);
								} else {
									date2 = date2 + "-" + (monthOfYear + 1);
								}
								if (String.valueOf(dayOfMonth).length() == 1) {
									date2 = date2 + "-" + "0" + dayOfMonth;
								} else {
									date2 = date2 + "-" + dayOfMonth;
								}
								powercutEnd.setText(date2);
							}
						}, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		popupwindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the account dropdown: a null pop means it is closed. The first open
				// builds the adapter and ListView once; later opens refresh the account snapshot
				// from list and wrap the same ListView in a new PopupWindow.
				if (pop == null) {
					if (adapter == null) {
						adapter = new myAdapter();
						listView = new ListView(PowerCutPost.this);
						pop = new PopupWindow(listView,
								account_id.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
						listView.setAdapter(adapter);
						pop.showAsDropDown(account_id);
					} else {
						account = list.keySet().toArray();
						adapter.notifyDataSetChanged();
						pop = new PopupWindow(listView,
								account_id.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
						pop.showAsDropDown(account_id);
					}
				} else {
					pop.dismiss();
					pop = null;
				}
			}
		});

		// Typing a full account number re-syncs the spinners through watcher; setText from the
		// popup or from onCreate also fires it.
		account_id.addTextChangedListener(watcher);
	}

	/**
	 * Runs on a worker thread. Any status other than 200 sends NO_HTTP_ALIVE, and 200 sends
	 * REQUEST_DATA, so the next step always happens on the main thread. The returned flag is not
	 * read by the callers shown.
	 */
	private boolean isHttpConnectGo() {
				int status = HttpConnectResponse.HttpIsAlive("https://outside-ws.example/DLSH_ADM/services/outsideWS?wsdl");

				boolean flag = false;
				Message msg = new Message();
				if (status != 200){// 网络不好,无法连接
					// 弹出网络信息提示框
					Log.v("free.lang", "=========onCreateAlertDialog==========");
					msg.what = Constants.NO_HTTP_ALIVE;
					mHandler.sendMessage(msg);
					flag = false;
				} else {
					msg.what = Constants.REQUEST_DATA;
					mHandler.sendMessage(msg);
					flag = true;
				}
				return flag;
	}

	private void showJsonData() {
				new Thread(new Runnable() {
					@Override
					public void run() {
				// The blocking SOAP call stays on this worker thread; only the view updates are
				// posted to the main looper.
				handlerService = new HandlerService("https://outside-ws.example/DLSH_ADM/services/outsideWS", parems,
						"consAddr",
						"http://webservice.service.system.dlsh.vendor.example",
						"jsonString", true);
				consAddrJson = handlerService.getJson();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
				Log.v("free.lang", "=consAddrJson:==" + consAddrJson);

					// A null reply, an empty object and "anyType{}" are all treated as no data; a
					// reply without an "addr" key ends in the JSONException branch with the same
					// toast.
					if (consAddrJson != null && !"{}".equals(consAddrJson)
							&& !"anyType{}".equals(consAddrJson)) {
						try {
							json = new JSONObject(consAddrJson);
							consAdd = json.getString("addr");
							powercutRegionId.setText(consAdd);
							
							// 删除加载框
							removeDialog(3);
							isLoopOver = false;
						} catch (JSONException e) {
							e.printStackTrace();
							removeDialog(3);
							Toast.makeText(PowerCutPost.this, "无法获取数据,请稍候重试......",Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						// 删除加载框
						removeDialog(3);
						Toast.makeText(PowerCutPost.this, "无法获取数据,请稍候重试......",Toast.LENGTH_SHORT)
								.show();
					}
					}
				});
					}
				}).start();
	}

	/**
	 * Loads the areas for the given city, then selects the spinner row whose id matches; if none
	 * matches, row 0 is selected. areaId is set to the first area, because the freshly loaded list
	 * starts there until the user picks another.
	 */
	private void initSpinner(City city) {
		String code = "city" + city.getCode();
		cityAndArea.initArea(code, context);
		bundle.putString("cityId", String.valueOf(city.getId()));
		int j=0;
		for(int i=0;i<cityAndArea.getCityList().size();i++){
			if(cityAndArea.getCityList().get(i).getId().equals(city.getId())){
				j=i; 
				break;
			}
		}
		Log.v("free.lang", "j:============"+j);
		citySp.setSelection(j);
		// Requires the area list to be non-empty after initArea; get(0) throws otherwise.
		City firstArea = cityAndArea.getAreaList().get(0);
		bundle.putString("areaId", String.valueOf(firstArea.getId()));
	}
	
	private void prepare() {
		list = new HashMap<String, String>();
		ImagedbUtil db = new ImagedbUtil(PowerCutPost.this);
		db.open();

		Cursor cursor = db.getCursor(db.getKEY(), db.getACCOUNTS(),
				db.getPASSWORD(), db.getTYPE());

		int accountsindex = cursor.getColumnIndexOrThrow(db.getACCOUNTS());
		int passindex = cursor.getColumnIndexOrThrow(db.getPASSWORD());
		int typeindex = cursor.getColumnIndexOrThrow(db.getTYPE());

		// The row is read before the first moveToNext, so the cursor must already be on its first
		// row whenever the count is positive.
		if (cursor.getCount() > 0) {
			do {
				String accounts = cursor.getString(accountsindex);
				String pass = cursor.getString(passindex);
				String type = cursor.getString(typeindex);
				if ("1".equals(type)) {
					list.put(accounts, pass);
				}
			} while (cursor.moveToNext());
		}
		// 释放数据库资源
		safeReleaseCursor(cursor);
		safeReleaseDatabase(db);
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
				// Only a trimmed length of exactly 10 triggers the city lookup; shorter or longer
				// text leaves the spinners as they are.
				if (account_id.getText().toString().trim().length() == 10) {
					
					City city = CityUtil.returnCity(account_id.getText()
							.toString().trim());
									
					initSpinner(city);

				}
		}

	};

	/**
	 * Popup list adapter over the account snapshot; each row shows one saved account number and
	 * selects it when touched.
	 */
	class myAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public myAdapter() {
			mInflater = LayoutInflater.from(PowerCutPost.this);
			// Also resets the shared account array, so the count follows list at construction
			// time.
			account = list.keySet().toArray();
		}

		@Override
		public int getCount() {
			return account.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.popup, null);
				holder = new Holder();
				holder.view = (TextView) convertView.findViewById(R.id.mQQ);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Row and label ids are set to the position.
			if (holder != null) {
				convertView.setId(position);
				holder.setId(position);
				holder.view.setText(account[position].toString()); // 账号
				// A touch dismisses the popup and sets up the address lookup for that account,
				// then fills the field and syncs the spinners. Returning false lets the touch
				// event continue to other handlers.
				holder.view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						pop.dismiss();
						pop = null;
						parems = "{'userName':'"+account[position].toString()+"'}";
						new Thread(new Runnable() {
							@Override
							public void run() {
								isHttpConnectGo();
							}
						}).start();
						// This setText also fires watcher, so a 10-character account runs
						// initSpinner a second time.
						account_id.setText(account[position].toString());

						City city = CityUtil.returnCity(account[position].toString().trim());
						initSpinner(city);
						return false;
					}
				});
				
			}
			return convertView;
		}

		class Holder {
			TextView view;

			void setId(int position) {
				view.setId(position);
			}
		}
	}

	// 释放current cursor
	private void safeReleaseCursor(Cursor cursor) {
		cursor.close();
	}

	// 释放current database
	private void safeReleaseDatabase(ImagedbUtil db) {
		db.close();
	}

	/**
	 * Created with the no-argument constructor during activity construction, so messages are
	 * handled on the main thread where the views can be touched.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case Constants.REQUEST_DATA:
				showJsonData();
				break;

			// Unless the screen is finishing: if checkNetworkInfo reports false, the alert dialog is
			// shown. Otherwise only a toast appears.
			case Constants.NO_HTTP_ALIVE:// 显示提示框
				isLoopOver = false;
				// 删除加载框
				removeDialog(3);
				// Skips showing any dialog or toast once the activity is finishing, since a dialog
				// cannot be attached to a window that is going away.
				if (isFinishing()) {
					break;
				}
				if (!checkNetworkInfo()) {
					onCreateAlertDialog().show();
				} else {
					Toast.makeText(PowerCutPost.this, "网络异常......",
							Toast.LENGTH_SHORT).show();
				}
				break;

			}
		};
	};
}
