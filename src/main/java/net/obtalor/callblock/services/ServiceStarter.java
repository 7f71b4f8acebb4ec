/*
 * Starts and stops CallBlockService for any caller holding a Context; a start that fails is handed
 * to AppWorker, which retries five minutes later.
 */
package net.obtalor.callblock.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Delegate actual starting call block service.
 */
public class ServiceStarter {
    private Context context;

    public ServiceStarter(Context context) {
        this.context = context;
    }

    public void startCallBlockService() {
        Intent intent = new Intent(context, CallBlockService.class);
        intent.putExtra("caller", "CallBlockService"); //$NON-NLS-1$

        //if the service cannot be started now, retry later through a scheduled job
        try {
            // From Android O a started service must enter the foreground promptly, which
            // CallBlockService does in onStartCommand.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        } catch (Exception e) {
            // Start failures, such as a background start the system refuses, are logged and
            // rescheduled instead of being thrown to the caller.
            Log.e("ServiceUtils", "Cannot start CallBlockService", e);
            AppWorker.scheduleDelayedWork(context);
        }
    }

    public void stopCallBlockService() {
        Intent intent = new Intent(context, CallBlockService.class);
        intent.putExtra("caller", "CallBlockService"); //$NON-NLS-1$
        try {
            context.stopService(intent);
        } catch (Exception e) {
            // Stop failures are only logged and never reach the caller.
            Log.e("ServiceUtils", "Failed to stop Call Block Service", e);
        }
    }
}
