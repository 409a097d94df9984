/*
 * Keeps one heartbeat loop alive, identified by a UUID. startService nests the caller's intent
 * under INTENT_EXTRA, onStartCommand reads the UUID from that nested intent, and each ping
 * schedules a restart that carries the running UUID back through startService. The first start
 * adopts the given UUID or a random one, and later starts ping only when their UUID matches, so
 * extra starts cannot create a second loop. onDestroy cancels the pending restart, which ends the
 * loop.
 */
package com.syraren.ims.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.UUID;

/**
 * Foreground service that broadcasts GTalk/MCS heartbeat intents and restarts itself
 * every {@link #POST_DELAY} milliseconds.
 */
public class GCMPingerService extends Service {
    /**
     * 30 * 1000 = 30000 ms between a ping and the next restart.
     */
    static final long POST_DELAY = 30 * 1000; //30 seconds
    /**
     * Stays null until the first onStartCommand; any non-null value marks a running loop.
     */
    String mUUID = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private static final String CHANNEL_ID = "com.syraren.ims.api.GCMPingerService";
    /**
     * Key for the caller's intent nested inside the service intent; UUID_EXTRA is looked up in
     * that nested intent, not in the outer one.
     */
    private static final String INTENT_EXTRA = "com.syraren.ims.api.GCMPingerService.INTENT_EXTRA";
    protected static final String UUID_EXTRA = "com.syraren.ims.api.GCMPingerService.UUID_EXTRA";

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run right after creation, because a service started through startForegroundService
        // is stopped if it doesn't go foreground in time. From Android O on, its notification needs
        // a channel.
        Notification notification = new Notification();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Push connection", NotificationManager.IMPORTANCE_MIN));
            notification = new Notification.Builder(this, CHANNEL_ID).build();
        }
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        mUUID = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    String getUUIDFromIntent(Intent intent) {
        if(intent != null) {
            Intent extra = intent.getParcelableExtra(INTENT_EXTRA);
            if(extra != null) {
                CharSequence seq = extra.getCharSequenceExtra(UUID_EXTRA);
                if(seq != null)
                    return seq.toString();
            }
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("onStartCommand");
        String uuid = getUUIDFromIntent(intent);
        // Example: with a loop running on UUID "a", a restart carrying "a" pings again, while a
        // start with no UUID compares "a" against null, fails and is ignored.
        if(mUUID == null) {
            if(uuid == null)
                mUUID = UUID.randomUUID().toString();
            else
                mUUID = uuid;
            postServicePingMessage();
        } else if(mUUID.equals(uuid)) {
            postServicePingMessage();
        }
        // The system will not recreate the service after killing it, so the loop stops at that
        // point.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void postServicePingMessage() {
        sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
        // Held in a variable because this, inside the anonymous Runnable, would name the Runnable.
        GCMPingerService service = this;
        // Schedules the next start on the main thread after POST_DELAY, passing mUUID so the
        // restart is recognised as this chain's own; onDestroy removes it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                data.putExtra(GCMPingerService.UUID_EXTRA, mUUID);
                GCMPingerService.startService(service, data);
            }
        }, POST_DELAY);
    }

    static void startService(Context context, Intent intent) {
        Intent service = new Intent(context, GCMPingerService.class);
        service.putExtra(INTENT_EXTRA, intent);
        // Android O and later start through startForegroundService; earlier versions use a plain
        // startService.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, service);
        } else {
            context.startService(service);
        }
    }
}
