/*
 * Answers Wearable data-layer changes by sending a message back to the node that created each
 * changed data item. The message goes on the path "/data-item-received", and its payload is that
 * item's URI. Before any sends, a Google API client with the Wearable API is connected once for
 * the whole batch of events.
 */
package com.veltevex.efatura.service;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyService  extends WearableListenerService{

	public MyService() {
		 Log.d("MyService", "Creating service");
	}
	
	  private static final String TAG = "DataLayerSample";
	    
	    @Override
	    public void onDataChanged(DataEventBuffer dataEvents) {
	        Log.d(TAG, "onDataChanged: " + dataEvents);
	        // Freezing copies the events so the list stays usable once the buffer is released
	        // after this callback.
	        List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

	        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
	                .addApi(Wearable.API)
	                .build();

	        // Blocks this callback's thread for up to 30 seconds; if the connection fails, no
	        // message is sent for any event in the batch.
	        ConnectionResult connectionResult =
	                googleApiClient.blockingConnect(30, TimeUnit.SECONDS);

	        if (!connectionResult.isSuccess()) {
	            Log.e(TAG, "Failed to connect to GoogleApiClient.");
	            return;
	        }
          Log.e(TAG, "Connected");

	        // Loop through the events and send a message back to the node that created the
	        // data item.
	        for (DataEvent event : events) {
	            Uri uri = event.getDataItem().getUri();
	            String nodeId = uri.getHost();
	            Log.d(TAG, "nodeId: " + nodeId);
	            // The payload is the full item URI string, encoded with the platform default
	            // charset.
	            byte[] payload = uri.toString().getBytes();

	            // Send the RPC
	            Wearable.MessageApi.sendMessage(googleApiClient, nodeId,
	                    "/data-item-received", payload);
	        }
	    }
	    
}
