/*
 * Handles two system broadcasts: after boot it starts CheckSpaceService with FuncType
 * "runCheckSpace", and on shutdown it cancels the running upload through CloudFileUpload.
 */
package com.torbedex.linktoclouddrive.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CloudReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action matches neither branch and is ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
        	Intent sIntent = new Intent(context, CheckSpaceService.class);
    		sIntent.putExtra("FuncType", "runCheckSpace");
    		context.startService(sIntent);	
        } else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
        	Log.i("ShutdownBroadcastReceiver", "ShutdownBroadcastReceiver onReceive(), Do thing!");
        	CloudFileUpload.cancelRunningFile();
        }
    }

}
