/*
 * Shows a two-tab form, one tab for complaints and one for reports, and sends whichever one is
 * submitted to a remote web service as a JSON string. onCreate picks a layout from the stored
 * skin, binds the widgets through initView, reads the stored consNo and styles the tabs. onClick
 * then either clears one tab's text fields or submits it. Before a submit, checkMessage1 or
 * checkMessage2 copies the trimmed text into the string fields and checks it. A first background
 * thread then probes the service address, and on a 200 reply a second thread builds the JSON,
 * calls the service and posts the outcome back to the main thread.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintReportActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Skin preferences; only the "skin_use" key is read, to pick which layout variant to show.
	 */
	private SharedPreferences sp;   //皮肤
	private ImageView back_id;
	
	private EditText et_name_complaint;//投诉
    private EditText et_phone_complaint;
    private EditText et_complainted;
    private EditText et_complaint;
    private EditText et_name_report;//举报
    private EditText et_phone_report;
    private EditText et_reported;
    private EditText et_report;
    /**
     * Trimmed copies of the field text, written by checkMessage1 or checkMessage2 on the main
     * thread before the worker threads read them to build the JSON.
     */
    private String name_complaint;
    private String phone_complaint;
    private String complainted;
    private String complaint;
    private String name_report;
    private String phone_report;
    private String reported;
    private String report;
    /**
     * Their isChecked values are sent as the anonymFlag and restoreFlag booleans of the matching
     * request.
     */
    private CheckBox cb_showname_complaint; 
    private CheckBox cb_return_complaint;
    private CheckBox cb_showname_report;
    private CheckBox cb_return_report;
    private Button bt_rewrite1;
    private Button bt_rewrite2;
    private Button bt_refer1;
    private Button bt_refer2;
    
	private TabHost tabHost;
	/**
	 * Read once in onCreate from SET_INFO; it is an empty string when no CONSNO was saved, and it
	 * is sent as-is in both requests.
	 */
	private String consNo;
	private SharedPreferences setInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When no skin has been stored it defaults to "green"; green, blue and red each map to
		// their own variant of the same form layout.
		sp=getSharedPreferences("skin",MODE_PRIVATE);
		String skin =sp.getString("skin_use", "green");
		if("green".equals(skin)){
			setContentView(R.layout.complaintreport_view);
		}else if("blue".equals(skin)){
			setContentView(R.layout.complaintreport_view_blue);
		}else if("red".equals(skin)){
			setContentView(R.layout.complaintreport_view_red);
		}
		
		// initView must run after setContentView, because it looks up every widget in the layout
		// that was just set.
		initView();
		setInfo=getSharedPreferences("SET_INFO", MODE_PRIVATE);
		consNo=setInfo.getString("CONSNO", "");
		
		// A TabHost found by id needs setup() before addTab. Tab 0 shows LinearLayout1 under the
		// complaint label, and tab 1 shows LinearLayout2 under the report label.
		tabHost=(TabHost)findViewById(R.id.TabHost01);
   		tabHost.setup();
   		tabHost.addTab(tabHost.newTabSpec("tab_1").setContent(R.id.LinearLayout1).setIndicator("  "+"投诉", null));
   		tabHost.addTab(tabHost.newTabSpec("tab_2").setContent(R.id.LinearLayout2).setIndicator("  "+"举报", null));
   		tabHost.setCurrentTab(0);
   		/** 
   	    * 设置tabhost的样式 
   	    */
		TabWidget tabWidget = tabHost.getTabWidget();
		// A screen height of exactly 1280 pixels gets 80px tabs, a 60px left margin, no top margin
		// and 20sp titles. Any other height gets 60px tabs, a 78px left margin, a 5px top margin
		// and the default text size.
		if(getWindowManager().getDefaultDisplay().getHeight()!=1280){
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				tabWidget.setBackgroundColor(Color.WHITE);
				tabWidget.getChildAt(i).getLayoutParams().height = 60;
				TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
				// The title's parent is given RelativeLayout params, so the indicator view
				// containing android.R.id.title is expected to be a RelativeLayout.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = 5;
				params.leftMargin = 78;
				tv.setLayoutParams(params);
				tv.setTextColor(Color.WHITE);
			}
		}else{
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				tabWidget.setBackgroundColor(Color.WHITE);
				tabWidget.getChildAt(i).getLayoutParams().height = 80;
				TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = 0;
				params.leftMargin = 60;
				tv.setLayoutParams(params);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(20);
			}
		}
		show_bottom_notice=true;
	}
	
	/**
	 * 初始化界面控件
	 */
	private void initView(){
		// Only the back image and the four buttons get this activity as their click listener; the
		// checkboxes are simply read when a request is built.
		et_name_complaint=(EditText)findViewById(R.id.et_name_complaint);
		et_phone_complaint=(EditText)findViewById(R.id.et_phone_complaint);
		et_complainted=(EditText)findViewById(R.id.et_complainted);
		et_complaint=(EditText)findViewById(R.id.et_complaint);
		et_name_report=(EditText)findViewById(R.id.et_name_report);
		et_phone_report=(EditText)findViewById(R.id.et_phone_report);
		et_reported=(EditText)findViewById(R.id.et_reported);
		et_report=(EditText)findViewById(R.id.et_report);
		cb_showname_complaint=(CheckBox)findViewById(R.id.cb_showname_complaint);
		cb_return_complaint=(CheckBox)findViewById(R.id.cb_return_complaint);
		cb_showname_report=(CheckBox)findViewById(R.id.cb_showname_report);
		cb_return_report=(CheckBox)findViewById(R.id.cb_return_report);
		bt_rewrite1=(Button)findViewById(R.id.bt_rewrite1);
		bt_rewrite2=(Button)findViewById(R.id.bt_rewrite2);
		bt_refer1=(Button)findViewById(R.id.bt_refer1);
		bt_refer2=(Button)findViewById(R.id.bt_refer2);

		back_id=(ImageView)findViewById(R.id.back_id);
		back_id.setOnClickListener(this);
		bt_rewrite1.setOnClickListener(this);
		bt_rewrite2.setOnClickListener(this);
		bt_refer1.setOnClickListener(this);
		bt_refer2.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_id:
			finish();
			break;
		// The rewrite buttons clear only the four text fields of their own tab; checkbox states
		// and any error marks are kept.
		case R.id.bt_rewrite1:
			et_name_complaint.setText("");
			et_phone_complaint.setText("");
			et_complainted.setText("");
			et_complaint.setText("");
			break;
		case R.id.bt_refer1:
			// checkMessage1 both checks the input and fills the complaint string fields, so it
			// must run before the threads below read them.
			if(checkMessage1()){
				// Dialog 7 stays up during submission; every outcome path below posts
				// removeDialog(7) to the main thread.
				showDialog(7);
				new Thread(new Runnable() {
					public void run() {
				// The probe is a network call, so it runs off the main thread. Only a status of
				// exactly 200 leads to submission; any other status goes to the network branch at
				// the end.
				if(HttpConnectResponse.HttpIsAlive("https://service.example/DLSH_ADM/services/outsideWS?wsdl") == 200){
					new Thread(new Runnable() {
						public void run() {
							// Keys are what the complainInfo call receives. The flags go as JSON
							// booleans, not as the "1"/"0" strings of Constants.CheckBoxSelect. If
							// a put throws, the exception is only printed and the object built so
							// far is still sent.
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("consNo", consNo);
								jsonObject.put("linkMan", name_complaint);
								jsonObject.put("linkPhone", phone_complaint);
								jsonObject.put("cplContent", complaint);
								jsonObject.put("anonymFlag", cb_showname_complaint.isChecked());
								jsonObject.put("restoreFlag", cb_return_complaint.isChecked());
								jsonObject.put("cplPerDep", complainted);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							// The service is invoked through HandlerService with the operation
							// name complainInfo; the result goes into handlerService, a field this
							// class does not declare.
							handlerService = new HandlerService("https://service.example/DLSH_ADM/services/outsideWS",jsonObject.toString(),
									"complainInfo","http://webservice.service.system.dlsh.example","jsonString",true);
							String result=handlerService.getJson();
							// A null reply, "{}" or "anyType{}" is treated as failure without
							// parsing, and shows the failure toast.
							if(result!=null && !"{}".equals(result) && !"anyType{}".equals(result)){
								try {
									JSONObject resultJson=new JSONObject(result);
									// getString throws when errorcode is missing, which leads to
									// the catch and the failure toast. Only the exact string "0"
									// counts as success.
									String errorcode=resultJson.getString("errorcode");
									if("0".equals(errorcode)){
										// Toasts and dialog changes must run on the UI thread, so
										// each outcome is posted to a Handler on the main looper.
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												removeDialog(7);
												Toast.makeText(ComplaintReportActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
											}
										});
									}else{
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												removeDialog(7);
											}
										});
										// For any code other than "0", the dialog is dismissed and
										// checkErrorcode, which this class does not declare,
										// receives the code; it is called here on the worker
										// thread.
										checkErrorcode(errorcode);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											removeDialog(7);
											Toast.makeText(ComplaintReportActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
										}
									});
								}
							}else{
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										removeDialog(7);
										Toast.makeText(ComplaintReportActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				}else{
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
					removeDialog(7);
					// When the probe fails, checkNetworkInfo decides the message: true gives the
					// network-error toast, and false shows the dialog built by
					// onCreateAlertDialog.
					if(checkNetworkInfo()){
						Toast.makeText(ComplaintReportActivity.this, "网络异常......", Toast.LENGTH_SHORT).show();
					}else{
						onCreateAlertDialog().show();
					}
						}
					});
				}
					}
				}).start();
			}
			break;
		case R.id.bt_rewrite2:
			et_name_report.setText("");
			et_phone_report.setText("");
			et_reported.setText("");
			et_report.setText("");
			break;
		case R.id.bt_refer2:
			// Same flow as the complaint submit, but using checkMessage2, the reportInfo
			// operation, and the keys rrtContent and involvePerDep in place of cplContent and
			// cplPerDep.
			if(checkMessage2()){
				showDialog(7);
				new Thread(new Runnable() {
					public void run() {
				if(HttpConnectResponse.HttpIsAlive("https://service.example/DLSH_ADM/services/outsideWS?wsdl") == 200){
					new Thread(new Runnable() {
						public void run() {
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("consNo", consNo);
								jsonObject.put("linkMan", name_report);
								jsonObject.put("linkPhone", phone_report);
								jsonObject.put("rrtContent", report);
								jsonObject.put("anonymFlag", cb_showname_report.isChecked());
								jsonObject.put("restoreFlag", cb_return_report.isChecked());
								jsonObject.put("involvePerDep", reported);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							handlerService = new HandlerService("https://service.example/DLSH_ADM/services/outsideWS",jsonObject.toString(),
									"reportInfo","http://webservice.service.system.dlsh.example","jsonString",true);
							String result=handlerService.getJson();
							if(result!=null && !"{}".equals(result) && !"anyType{}".equals(result)){
								try {
									JSONObject resultJson=new JSONObject(result);
									String errorcode=resultJson.getString("errorcode");
									if("0".equals(errorcode)){
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												removeDialog(7);
												Toast.makeText(ComplaintReportActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
											}
										});
									}else{
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												removeDialog(7);
											}
										});
										checkErrorcode(errorcode);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											removeDialog(7);
											Toast.makeText(ComplaintReportActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
										}
									});
								}
							}else{
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										removeDialog(7);
										Toast.makeText(ComplaintReportActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				}else{
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
					removeDialog(7);
					if(checkNetworkInfo()){
						Toast.makeText(ComplaintReportActivity.this, "网络异常......", Toast.LENGTH_SHORT).show();
					}else{
						onCreateAlertDialog().show();
					}
						}
					});
				}
					}
				}).start();
			}
			break;
		}
	}
	
	/**
	 * All four fields are copied before any check, so the string fields are updated even when this
	 * returns false. Only the first empty field, in the order name, phone, complainted, complaint,
	 * gets an error mark. For example, with the name and complaint both blank, only the name field
	 * is flagged.
	 */
	private Boolean checkMessage1(){
		Boolean b=true;
		name_complaint=et_name_complaint.getText().toString().trim();
		phone_complaint=et_phone_complaint.getText().toString().trim();
		complainted=et_complainted.getText().toString().trim();
		complaint=et_complaint.getText().toString().trim();
		if(name_complaint.length()==0){
			et_name_complaint.setError("不能为空");b=false;
		}else if(phone_complaint.length()==0){
			et_phone_complaint.setError("不能为空");b=false;
		}else if(complainted.length()==0){
			et_complainted.setError("不能为空");b=false;
		}else if(complaint.length()==0){
			et_complaint.setError("不能为空");b=false;
		}
		return b;
	}
	
	/**
	 * Mirror of checkMessage1 for the report tab. Input made only of spaces counts as empty
	 * because of the trim.
	 */
	private Boolean checkMessage2(){
		Boolean b=true;
		name_report=et_name_report.getText().toString().trim();
		phone_report=et_phone_report.getText().toString().trim();
		reported=et_reported.getText().toString().trim();
		report=et_report.getText().toString().trim();
		if(name_report.length()==0){
			et_name_report.setError("不能为空");b=false;
		}else if(phone_report.length()==0){
			et_phone_report.setError("不能为空");b=false;
		}else if(reported.length()==0){
			et_reported.setError("不能为空");b=false;
		}else if(report.length()==0){
			et_report.setError("不能为空");b=false;
		}
		return b;
	}
}
