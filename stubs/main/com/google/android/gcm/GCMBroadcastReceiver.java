// Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm): passes the
// push service's RECEIVE and REGISTRATION broadcasts on to <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // No wake lock, unlike GCM's receiver.
        context.startService(new Intent(intent)
                .setClassName(context, GCMRegistrar.getServiceClassName(context)));
    }
}
