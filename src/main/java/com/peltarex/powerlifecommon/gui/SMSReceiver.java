/*
 * Replaces a static array with the messages decoded from the pdus extra of each received SMS
 * broadcast. SmsMessageShow returns the latest batch to any instance, and an empty array before
 * the first broadcast.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * 接收短信广播（StringConfig.ACTION），保存最近一次收到的短信
 */
public class SMSReceiver extends BroadcastReceiver {
	private static SmsMessage[] messages = new SmsMessage[0];

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		Object[] pdus = (Object[]) bundle.get("pdus");
		SmsMessage[] received = new SmsMessage[pdus.length];
		for (int i = 0; i < pdus.length; i++) {
			received[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
		}
		messages = received;
	}

	public SmsMessage[] SmsMessageShow() {
		return messages;
	}
}
