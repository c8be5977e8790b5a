/*
 * Shows one payment record handed over by PayMoneyRecordActivity. It reads six string extras from
 * the launching intent and writes each into its own text view behind a fixed Chinese label, with
 * the yuan sign after each of the three amounts. The layout variant comes from the same skin
 * preference the list screen uses, and the back arrow or the back or home key closes the screen.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltarex.powerlifecommon.gui.R;

public class PayMoneyRecordDetailActivity extends BaseActivity {
	private TextView payDate;
	private TextView payType;
	private TextView payUnit;
	private TextView payMoney;
	private TextView acceptMoney;
	private TextView payDisAgreeMoney;
	private ImageView back;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = this.getSharedPreferences("skin", Context.MODE_PRIVATE);
		// When the preference is unset, it falls back to the green layout.
		String skin = sp.getString("skin_use", "green");
		if ("green".equals(skin)) {
			setContentView(R.layout.paymoneydetail);
		} else if ("blue".equals(skin)) {
			setContentView(R.layout.paymoneydetail_blue);
		} else if ("red".equals(skin)) {
			setContentView(R.layout.paymoneydetail_red);
		}
		initView();
	}

	private void initView() {
		back = (ImageView)findViewById(R.id.back);
		payDate = (TextView) findViewById(R.id.payDate);
		payMoney = (TextView) findViewById(R.id.payMoney);
		payType = (TextView) findViewById(R.id.payType);
		acceptMoney = (TextView) findViewById(R.id.acceptMoney);
		payDisAgreeMoney = (TextView)findViewById(R.id.payDisAgreeMoney);
		payUnit = (TextView)findViewById(R.id.payUnit);
		Intent intent = getIntent();
		// A missing extra comes back as null, and string concatenation prints it as the text null.
		payDate.setText("票据年月：" + intent.getStringExtra("date"));
		payMoney.setText("实收电费：" + intent.getStringExtra("money") + "元");
		payDisAgreeMoney.setText("实收违约金：" + intent.getStringExtra("disAgreeMoney") + "元");
		acceptMoney.setText("收款金额：" + intent.getStringExtra("acceptMoney") + "元");
		payType.setText("结算方式：" + intent.getStringExtra("type"));
		payUnit.setText("收款单位：" + intent.getStringExtra("unit"));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PayMoneyRecordDetailActivity.this.finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Returning true consumes back and home. Every other key is reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
			result = true;
		} else
			result = false;
		return result;
	}
}
