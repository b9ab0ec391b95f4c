/*
 * Reacts to a broadcast by starting UpdatefaturasService with the "background" extra set to true,
 * after logging the stored sync settings.
 */
package com.veltevex.efatura.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.veltevex.efatura.service.UpdatefaturasService;
import com.veltevex.efatura.utils.Log;

public class SyncReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context,Intent intent) {
		
		SharedPreferences preferences = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
		
		// The two preference values are read only for this log line; the service below is started
		// for every broadcast whatever they hold.
		Log.d(SyncReceiver.class.getName()," SyncReceiver running, sync is enabled? :"+preferences.getBoolean("syncenabled", false)+" interval : "+preferences.getString("android.syncinterval", "60000"));

		
		Intent serviceIntent = new Intent(context, UpdatefaturasService.class);
		
		serviceIntent.putExtra("background", true);
		
		context.startService(serviceIntent); 
	}
	

}
