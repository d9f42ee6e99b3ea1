/*
 * On any broadcast it asks the running BLEepService for a background fetch, starting the service
 * first if no instance is registered, and re-arms the sync alarm after a boot.
 */
package com.ixdefen.bleep.bleepservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        BLEepService bleepyservice = BLEepService.getInstance();
        if (bleepyservice == null) {
            Intent intForBleepService = new Intent(context, BLEepService.class);
            context.startService(intForBleepService);

            // Check to see if this instance is already saved.
            bleepyservice = BLEepService.getInstance();
        }

        // startService only queues the start, so the re-read can still be null and the fetch is
        // then skipped.
        if (bleepyservice != null) {
            bleepyservice.callTriggerAPIbgFetch(context);
        }

        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            BLEepService.setSyncAlarm(context);
        }

    }

}
