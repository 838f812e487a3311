package com.dorrenix.minifc.miniawt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the activity named by the ACTIVITY_CLASS_NAME extra, handing on the ACTIVITY_ARGUMENT
 * extra, which the new activity reads as its command line.
 */
public class AppRestarter extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent start = new Intent();
		start.setClassName(context, intent.getStringExtra("ACTIVITY_CLASS_NAME"));
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start.putExtra("ACTIVITY_ARGUMENT", intent.getStringExtra("ACTIVITY_ARGUMENT"));
		context.startActivity(start);
	}
}
