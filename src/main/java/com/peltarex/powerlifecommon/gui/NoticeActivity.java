/*
 * Shows one notice's HTML content in a WebView. It first picks a layout from the stored skin and
 * reads the notice id saved under NOTICE_ID in SET_INFO. An outer thread then checks that the
 * service's WSDL address answers 200, and a nested thread calls activeInfoDetail with {"id":
 * notice_id}. That thread writes resultSet.content into notice.html in the app's files directory
 * and posts back to the main looper to load that file. The success, parse-failure, write-failure,
 * empty-reply and unreachable branches each remove dialog 7 on the main thread, and the failure
 * branches show a toast or alert.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends BaseActivity {
	/**
	 * Body of the notice from the latest reply; the worker thread writes it, and it is used only
	 * for the file and the log line.
	 */
	private String content;
	private WebView wv;
	private String notice_id;
	// 声明配置文件
	private SharedPreferences setInfo;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.notice_view);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.notice_view_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.notice_view_red);
		}
		activityList.add(this);
			setInfo = getSharedPreferences("SET_INFO", MODE_PRIVATE);
			// When no id is stored, the empty default is sent to the service unchanged.
			notice_id = setInfo.getString("NOTICE_ID", "");
			wv = (WebView) findViewById(R.id.notice);
			// Dialog 7 stays up until one of the posted runnables below removes it.
			showDialog(7);
			new Thread(new Runnable() {
				@Override
				public void run() {
			// A 200 result from the probe is the only case that leads to the service call; any
			// other code goes to the network branch at the end.
			if (HttpConnectResponse.HttpIsAlive("https://ws.example/DLSH_ADM/services/outsideWS?wsdl") == 200) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("id", notice_id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Arguments are the endpoint, the JSON body, the operation
						// activeInfoDetail, the namespace, the parameter name jsonString and a
						// flag set to true.
						handlerService = new HandlerService(
								"https://ws.example/DLSH_ADM/services/outsideWS",
								jsonObject.toString(),
								"activeInfoDetail",
								"http://webservice.service.system.example",
								"jsonString", true);
						String json = handlerService.getJson();
						// A null, "{}" or "anyType{}" reply counts as no data and ends in the
						// failure toast.
						if (json != null && !"{}".equals(json) && !"anyType{}".equals(json)) {
							try {
								JSONObject jsonObj = new JSONObject(json);
								// Expects a reply shaped like {"resultSet":{"content":"..."}}; a
								// missing key throws JSONException and ends in the failure toast.
								JSONObject resultSet = jsonObj.getJSONObject("resultSet");
								// Declared final so the posted runnable can read it; each load
								// overwrites the same notice.html.
								final File file = new File(getFilesDir(), "notice.html");
								content = resultSet.getString("content");
								FileWriter fw = new FileWriter(file);
								// Wraps the content in a utf-8 meta tag and a body with white
								// text; the content is inserted as raw HTML.
								fw.write("<meta http-equiv='content-type' content='text/html; charset=utf-8'/><body style='color:#FFFFFF'>"+content+"</body>");
								fw.flush();
								fw.close();
								Log.v("free.lang", "==========content:==========="+content);
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										removeDialog(7);
										// A transparent background lets the layout show behind the
										// white text.
										wv.setBackgroundColor(Color.TRANSPARENT);
										wv.getSettings().setDefaultTextEncodingName("utf-8");
										// Loads the written file through its file URI rather than
										// passing the HTML string directly.
										wv.loadUrl(Uri.fromFile(file).toString());
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										removeDialog(7);
										Toast.makeText(NoticeActivity.this,"获取失败",Toast.LENGTH_SHORT).show();
									}
								});
							} catch (IOException e) {
								e.printStackTrace();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										removeDialog(7);
										Toast.makeText(NoticeActivity.this,"获取失败",Toast.LENGTH_SHORT).show();
									}
								});
							}

						} else {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									removeDialog(7);
									Toast.makeText(NoticeActivity.this,"获取失败",Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
				removeDialog(7);
				// When checkNetworkInfo returns false, the alert from onCreateAlertDialog is
				// shown; otherwise the network is up but the probe failed, so a short toast is
				// shown.
				if (!checkNetworkInfo()) {
					onCreateAlertDialog().show();
				} else {
					Toast.makeText(NoticeActivity.this,"网络异常......", Toast.LENGTH_SHORT).show();
				}
					}
				});
			}
				}
			}).start();
	}
}
