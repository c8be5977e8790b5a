/*
 * Shows a customer-service menu as a two-item grid and acts on the item tapped. onCreate picks a
 * layout from the saved skin, then initView sets the title and builds the item labels, and
 * fillLayout pairs them with icons in a SimpleAdapter. Tapping item 0 opens a confirmation dialog
 * that places a call to the service hotline, and item 1 opens HelpActivity.
 */
package com.peltarex.powerlifecommon.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomerServiceActivity extends BaseActivity {
	private AlertDialog.Builder builder;
	private TextView appname;
	private ImageView back;
	private GridView gv = null;
	private SimpleAdapter adapter = null;
	/**
	 * Backing list for the adapter. fillLayout appends to it without clearing it first, so calling
	 * fillLayout twice would show every item twice.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private Context context;
	/**
	 * Kept in parallel with text, so index i pairs an icon with a label; the grid position equals
	 * this index.
	 */
	private int image[] = { R.drawable.hotline, R.drawable.help };
	private String[] text = null;
	private SharedPreferences sp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        sp = getSharedPreferences("skin", MODE_PRIVATE);
        String skin = sp.getString("skin_use", "green");
        if ("green".equals(skin)) {
            setContentView(R.layout.queryinfo);
        } else if ("blue".equals(skin)) {
            setContentView(R.layout.queryinfo_blue);
        } else if ("red".equals(skin)) {
            setContentView(R.layout.queryinfo_red);
        }
        // initView must run before fillLayout, because it sets gv, context and the text array that
        // fillLayout reads.
        initView();
        fillLayout();
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CustomerServiceActivity.this.finish();
			}
		});
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The positions follow the order of the image and text arrays: 0 is the hotline
				// and 1 is help.
				switch (position) {
				case 0:
					hotlineFunction();
					break;
				case 1:
					queryhelpFunction();
					break;
				default:
					break;
				}
			}
			private void hotlineFunction() {
				builder = new AlertDialog.Builder(CustomerServiceActivity.this).setTitle("提示").setMessage("通过该功能可直接拨打95598服务热线，将为您提供电话服务").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_CALL places the call without going through the dialer, and
						// Android requires the CALL_PHONE permission for it.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:95598"));
						CustomerServiceActivity.this.startActivity(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
			private void queryhelpFunction() {
				// Item 1 opens HelpActivity directly, without a confirmation dialog.
				CustomerServiceActivity.this.startActivity(new Intent(CustomerServiceActivity.this,HelpActivity.class));
			}
		});
	}
	private void initView() {
		appname = (TextView) findViewById(R.id.queryinfo_id);
		// The title is set in code instead of being taken from the layout.
		appname.setText("客户服务");
		back = (ImageView) findViewById(R.id.back_id);
		gv = (GridView) findViewById(R.id.gv);
		context = this;
		text =  new String[] { getResources().getString(R.string.hotline),getResources().getString(R.string.help) };
	}
	private void fillLayout() {
		// The loop length comes from text, so image must have at least as many entries or image[i]
		// throws; both currently hold two.
		int len = text.length;
		for (int i = 0; i < len; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("image", image[i]);
			item.put("text", text[i]);
			data.add(item);
		}
		// SimpleAdapter treats each Integer under "image" as a drawable resource for menuImage_id,
		// and puts the "text" string into menuText_id of every main_item row.
		adapter = new SimpleAdapter(context, data, R.layout.main_item, 
				new String[] { "image", "text" },
				new int[] { R.id.menuImage_id, R.id.menuText_id });
		gv.setAdapter(adapter);
	}
}
