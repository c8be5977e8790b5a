/*
 * Shows the business menu as a grid of four cells, each opening its own activity. onCreate picks a
 * layout from the stored skin, then initView finds the views and loads the four labels from string
 * resources. fillLayout pairs each label with the drawable at the same index and binds them
 * through a SimpleAdapter. A tap's grid position, 0 to 3, selects the activity to start. initView
 * must run before fillLayout, because fillLayout reads text, context and gv, which initView sets.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 业务类界面
 */
public class OperationActivity extends BaseActivity {
	private ImageView back;// 返回
	private TextView appname;
	private SimpleAdapter adapter = null;
	private Context context;
	private GridView gv;
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	/**
	 * The order must match text and the switch below; fillLayout reads image[i] for each index of
	 * text, so a longer text array would throw ArrayIndexOutOfBoundsException.
	 */
	private int[] image = new int[] { R.drawable.informtrouble,
			R.drawable.consultationproposal, R.drawable.complaintreport,
			R.drawable.advicepraise };
	/**
	 * Filled by initView; fillLayout takes the grid size from its length.
	 */
	private String[] text = null;
	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("skin", Context.MODE_PRIVATE);
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.queryinfo);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.queryinfo_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.queryinfo_red);
		}
		// 初始化控件
		initView();
		// 填充数据
		fillLayout();
		
		back.setOnClickListener(new View.OnClickListener() {// 返回键
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {//列表监听
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position equals the index in data built by fillLayout; for example,
						// position 2 is the third drawable, complaintreport, and opens
						// ComplaintReportActivity.
						switch (position) {// 判断点击的那个菜单项
						case 0:// 我要报修
							troubleFunction();
							break;
						case 1:// 咨询建议
							referinfoFunction();
							break;
						case 2:// 投诉举报
							reportoperationFunction();
							break;
						case 3:// 意见表扬
							praiseFunction();
							break;
						// Positions other than 0 to 3 do nothing.
						default:
							break;
						}
					}

					// 我要报修
					private void troubleFunction() {
						Intent intent = new Intent();
						intent.setClass(OperationActivity.this,
								InformTroubleActivity.class);
						startActivity(intent);
					}

					// 咨询建议
					private void referinfoFunction() {
						startActivity(new Intent().setClass(
								OperationActivity.this,
								ConsultationProposalActivity.class));
					}

					// 投诉举报
					private void reportoperationFunction() {
						startActivity(new Intent().setClass(
								OperationActivity.this,
								ComplaintReportActivity.class));
					}

					// 意见表扬
					private void praiseFunction() {
						Intent intent = new Intent();
						intent.setClass(OperationActivity.this,
								AdvicePraiseActivity.class);
						startActivity(intent);
					}
				});
	}

	/**
	 * 初始化页面控件
	 */
	private void initView() {
		appname = (TextView) findViewById(R.id.queryinfo_id);
		appname.setText("业务办理");
		back = (ImageView) findViewById(R.id.back_id);
		gv = (GridView) findViewById(R.id.gv);
		// Stored for use as the SimpleAdapter's context in fillLayout.
		context = this;
		text = new String[] {
				getResources().getString(R.string.trouble),
				getResources().getString(R.string.queryoperation),
				getResources().getString(R.string.checkoperation),
				getResources().getString(R.string.praiseadvice) };
	}

	/**
	 * 填充布局
	 */
	private void fillLayout() {
		// One map per label, so the grid gets exactly as many cells as there are labels.
		int size = text.length;
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", image[i]);
			map.put("text", text[i]);
			data.add(map);
		}
		// For each map, SimpleAdapter puts "image" into menuImage_id and "text" into menuText_id
		// of the main_item layout.
		adapter = new SimpleAdapter(context, data, R.layout.main_item,
				// 界面项的ID
				new String[] { "image", "text" }, new int[] {
						R.id.menuImage_id, R.id.menuText_id });
		gv.setAdapter(adapter);
	}
}
