/*
 * Schedules local notifications for Unity's scripts and posts them when they are due. A
 * notification with a delay is stored in StoredData and its alarm armed through Scheduler; when
 * the alarm goes off, LocalNotificationsReceiver calls back here with a delay of 0, which posts it
 * at once on its channel, with a tap that opens the activity class given here. A one-shot is then
 * dropped from StoredData; a repeating one stays, as its alarm repeats.
 */
package com.obtefen.localnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

public class LocalNotificationsManager {
    public static final String LOG_TAG = "EdkonNativePlugin";

    private final Context _context;
    private final Class<?> _activityClass;
    private final StoredData _storedData;

    public LocalNotificationsManager(Context context, Class<?> activityClass) {
        _context = context;
        _activityClass = activityClass;
        _storedData = new StoredData(context);
        // The receiver needs the class before any notification arrives, even after a reboot.
        _storedData.setActivityClassName(activityClass.getName());
    }

    public void scheduleSimpleNotification(int id, String title, String desc, String channelID,
                                           long delaySec, long repeatAfterSec, long scheduleTimeMillis) {
        schedule(new NotificationData(id, title, desc, channelID, delaySec, repeatAfterSec, scheduleTimeMillis, null));
    }

    public void scheduleNotificationWithLargeImage(int id, String title, String desc, String channelID,
                                                   long delaySec, long repeatAfterSec, long scheduleTimeMillis,
                                                   String largeIconDrawableResName) {
        schedule(new NotificationData(id, title, desc, channelID, delaySec, repeatAfterSec, scheduleTimeMillis, largeIconDrawableResName));
    }

    private void schedule(NotificationData data) {
        Log.i(LOG_TAG, String.format("[LocalNotificationsManager.schedule] id=%s, channelID=%s, delaySec=%s, repeatAfterSec=%s",
                data.getID(), data.getChannelID(), data.getDelaySec(), data.getRepeatAfterSec()));

        if (data.getDelaySec() > 0) {
            _storedData.save(data);
            Scheduler.setReminder(_context, data);
            return;
        }

        post(data);
        if (!data.hasRepetition()) {
            _storedData.remove(data.getID());
        }
    }

    private void post(NotificationData data) {
        NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(data.getChannelID()) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(data.getChannelID(), data.getChannelID(), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent tapIntent = new Intent(_context, _activityClass);
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(_context, data.getID(), tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(_context, data.getChannelID())
                .setContentTitle(data.getTitle())
                .setContentText(data.getDesc())
                .setSmallIcon(_context.getApplicationInfo().icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        if (data.hasLargePicture()) {
            int drawableId = _context.getResources().getIdentifier(data.getLargeIconDrawableResName(), "drawable", _context.getPackageName());
            if (drawableId != 0) {
                builder.setLargeIcon(BitmapFactory.decodeResource(_context.getResources(), drawableId));
            } else {
                Log.e(LOG_TAG, String.format("[LocalNotificationsManager.post] Drawable '%s' has not been found!", data.getLargeIconDrawableResName()));
            }
        }

        notificationManager.notify(data.getID(), builder.build());
        Log.i(LOG_TAG, String.format("[LocalNotificationsManager.post] id=%s has been posted", data.getID()));
    }
}
