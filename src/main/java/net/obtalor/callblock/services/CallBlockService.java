/*
 * A long-running service that is both started and bound. While it is started and no client is
 * bound, it runs in the foreground with a low-priority notification that opens MainActivity. While
 * a client is bound, it leaves the foreground and drops that notification. The notification is
 * built once per instance and reused on every return to the foreground.
 */
package net.obtalor.callblock.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import net.obtalor.callblock.R;
import net.obtalor.callblock.activities.MainActivity;

/**
 * Startable/bounded service.
 */
public class CallBlockService extends Service {

    private final IBinder binder = new LocalBinder();
    private Notification foregroundNotification; //built once and reused

    public CallBlockService() {
    }

    private Notification buildNotification() {
        Intent openIntent = new Intent(getApplicationContext(), MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT with the fixed request code 9009 makes repeated builds reuse one
        // pending intent and update it.
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 9009, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(getApplicationContext(), "internal-9adb6c083a384885bc5bdcf5d7e9cb8a")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Call Block started")
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build();
    }

    private void startForegroundSafely() {

        // The foreground step runs only on Android O and later; on older versions the service just
        // keeps running as a started service.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                startForegroundService(new Intent(getApplicationContext(), MainActivity.class));

                if (foregroundNotification == null) {
                    foregroundNotification = buildNotification();
                }

                // add ourselves to the foreground
                startForeground(499, foregroundNotification);
            } catch (Exception e) {
                // Any failure is logged and swallowed, so the service stays up without being in
                // the foreground.
                Log.e("CallBlockService", "ServiceError", e); //$NON-NLS-1$
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client keeps the service alive, so the foreground state is dropped together with
        // its notification.
        stopForeground(true); // this will cancel the notification
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        startForegroundSafely();
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        // Mirrors onBind, because onBind is not called again on a rebind.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the service; in that case the foreground
        // step is skipped.
        if (intent == null)
            return START_STICKY_COMPATIBILITY;

        startForegroundSafely();

        // Not sticky: if the process is killed, the system does not recreate the service for this
        // start.
        return START_NOT_STICKY;
    }

    private class LocalBinder extends Binder {
    }

}
