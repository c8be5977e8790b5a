/*
 * Lets the user pick a skin, which the other screens read in onCreate to choose their layout. The
 * list shows names from the skins array, while the parallel skincode array holds the value stored
 * under skin_use. Tapping a row saves the matching code and finishes every activity in
 * activityList. It then starts MainActivity with the extra FROMSKIN, so the screens are rebuilt
 * with the new layout.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * @title 皮肤设置
 */
public class SkinActivity extends BaseActivity {
	private SharedPreferences sp;
	private ListView listView;
	private String[] skins;
	/**
	 * Indexed by the same list position as skins, so it must follow the same order and be at least
	 * as long.
	 */
	private String[] skincode;
	private ImageView back; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sp = getSharedPreferences("skin", MODE_PRIVATE);
        String skin = sp.getString("skin_use","green");
        if ("green".equals(skin)) {
        	setContentView(R.layout.skin_list_green);
		}else if ("blue".equals(skin)){
			setContentView(R.layout.skin_list_blue);
		}else if ("red".equals(skin)) {
			setContentView(R.layout.skin_list_red);
		}
		activityList.add(this);

		init();

	}

	private void init() {
		listView = (ListView) findViewById(R.id.skinlistview);
		back = (ImageView) findViewById(R.id.index_id);
		skins = this.getResources().getStringArray(R.array.skins);
		skincode = this.getResources().getStringArray(R.array.skincode);
		MyAdapter adapter = new MyAdapter(skins, this);
		listView.setAdapter(adapter);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// commit stores the new code synchronously, before any screen is recreated and
				// reads it again.
				sp.edit().putString("skin_use", skincode[position]).commit();
				Toast.makeText(SkinActivity.this,
						skins[position] + "皮肤设置成功！", Toast.LENGTH_SHORT).show();
				// The loop also finishes this activity, because onCreate added it to activityList.
				for (int i = 0; i < activityList.size(); i++) {
					activityList.get(i).finish();
				}
				Intent intent = new Intent(SkinActivity.this, MainActivity.class);
				intent.putExtra("FROMSKIN", true);
				startActivity(intent);
			}
		});
	}

	/**
	 * Renders one text row per entry in the names array.
	 */
	class MyAdapter extends BaseAdapter {
		private String[] listItem;
		private Context context;
		private LayoutInflater inflater;

		public MyAdapter(String[] listItem, Context c) {
			this.context = c;
			this.inflater = LayoutInflater.from(c);
			this.listItem = listItem;
		}

		@Override
		public int getCount() {
			return listItem.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the skin name.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			View view = inflater.inflate(R.layout.skin_info, null);
			TextView skinName = (TextView) view.findViewById(R.id.skinname);
			skinName.setText(listItem[position]);
			// This is true for even positions. Positions 0 and 2 get item1, while position 1 gets
			// item2.
			if ((position + 1) % 2 == 1) {
				view.setBackgroundResource(R.drawable.item1);
			} else {
				view.setBackgroundResource(R.drawable.item2);
			}

			return view;
		}
	}
}
