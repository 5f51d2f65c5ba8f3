/*
 * Keeps a partial wake lock and an ongoing status notification alive while data logging runs.
 * START and STOP intents arriving in onStartCommand are forwarded to a private HandlerThread, so
 * handleMessage processes them one at a time off the main thread. On start it acquires the wake
 * lock and posts the notification; on stop it releases the lock, cancels the notification,
 * detaches every observer from NotificationUpdater and stops itself. While registered, the service
 * receives new text through update, which replaces the notification message.
 */
package com.ixrovo.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixrovo.android.ui.DataLoggingActivity;

public class DataLoggingService extends Service implements Handler.Callback, NotificationUpdater.Observer
{

    /**
     * Message key that defines message text that will be used as a message in notification drop down
     */
    public static final String EXTRA_NOTIFICATION_MESSAGE = "notificationMessage";

    public static final String ACTION_START = "com.ixrovo.android.action.START";
    public static final String ACTION_STOP = "com.ixrovo.android.action.STOP";

    private static final int NOTIFICATION_ID = 321;
    public final static String HANDLER_THREAD_NAME = "NotificationServiceThread";
    private static final String TAG = "DataLoggingService";
    private Handler handler;
    private PowerManager.WakeLock wakeLock;

    @Override public void onCreate()
    {
        super.onCreate();
        // Registration happens only here, once per service instance, and handleActionStop clears
        // it.
        NotificationUpdater.getInstance().addNotificationService(this);
        createWakeLock();
        // The handler runs on this thread's looper; onDestroy quits the looper, which ends the
        // thread.
        HandlerThread handlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    private void createWakeLock()
    {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running with the screen off; it is created unheld and
        // acquired only on START.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DataLoggingWakeLock");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // The intent travels as msg.obj with what set to 0, and handleMessage casts it back; a
            // null intent, which a sticky restart can deliver, is dropped.
            handler.sendMessage(handler.obtainMessage(0, intent));
        }
        return START_STICKY;
    }

    @Override public boolean handleMessage(Message msg)
    {
        Intent intent = (Intent) msg.obj;
        String action = intent.getAction();
        // Actions are matched case-insensitively; any action other than START or STOP is consumed
        // and ignored.
        if (action.equalsIgnoreCase(ACTION_START))
        {
            handleActionStart(intent);
        }
        else if (action.equalsIgnoreCase(ACTION_STOP))
        {
            handleActionStop();
            // stopSelf runs after cleanup, so the service ends only once the wake lock is released
            // and the notification is cancelled.
            stopSelf();
        }
        return true;
    }

    @Override public void onDestroy()
    {
        handler.getLooper().quit();
        super.onDestroy();
    }

    @Nullable
    @Override public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void handleActionStart(Intent intent)
    {
        // Wake locks are reference counted by default, so the isHeld check keeps repeated START
        // intents to a single acquire that one release can undo.
        if (wakeLock != null && !wakeLock.isHeld())
        {
            Log.d(TAG, "Start wakelock");
            wakeLock.acquire();
        }
        if (intent.hasExtra(EXTRA_NOTIFICATION_MESSAGE))
        {
            showNotification(intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE));
        }
        else
        {
            showNotification(getString(R.string.start_logging));
        }
    }

    private void handleActionStop()
    {
        // Releasing a lock that is not held throws, so a STOP without a prior START must skip the
        // release.
        if (wakeLock != null && wakeLock.isHeld())
        {
            Log.d(TAG, "Stop wakelock");
            wakeLock.release();
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
        // The list is cleared after the cancel, so later updateNotification calls reach no service
        // and cannot post the notification again.
        NotificationUpdater.getInstance().clearAllNotificationServices();
    }

    @SuppressWarnings("deprecation") private void showNotification(String message)
    {
        Intent notifyIntent = new Intent(this, DataLoggingActivity.class);
        // Tapping the notification opens DataLoggingActivity; with request code 0 and no flags,
        // repeated calls get back the same matching PendingIntent.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

        // setOngoing keeps the user from swiping the notification away while logging runs.
        Notification noti = new Notification.Builder(this)
                .setSmallIcon(R.drawable.nav_tsi_logo)
                .setTicker(message)
                .setOngoing(true)
                .setContentTitle(getString(R.string.logging_notification_title))
                .setWhen(System.currentTimeMillis())
                .setContentText(message)
                .setContentIntent(notifyPendingIntent)
                .build();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The same NOTIFICATION_ID is used on every call, so each new message replaces the shown
        // notification instead of adding another.
        mNotificationManager.notify(NOTIFICATION_ID, noti);
    }

    @Override public void update(String notificationMessage)
    {
        // Runs on whichever thread calls NotificationUpdater.updateNotification, not on the
        // handler thread.
        showNotification(notificationMessage);
    }
}
