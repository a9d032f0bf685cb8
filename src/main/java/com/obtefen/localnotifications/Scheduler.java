/*
 * Arms the alarm of a local notification. When it goes off, the alarm broadcasts to
 * LocalNotificationsReceiver with the notification's data in a bundle; a repeating notification's
 * alarm goes off again every repeatAfterSec seconds. There is one alarm per notification ID, so a
 * new reminder for an ID replaces the old one.
 */
package com.obtefen.localnotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class Scheduler {
    /**
     * The keys LocalNotificationsReceiver reads the data back with.
     */
    public static final String INTENT_EXTRA_BUNDLE_NAME = "com.bravoto.localnotifications.INTENT_EXTRA_BUNDLE_NAME";
    public static final String INTENT_EXTRA_DATA_NAME = "com.bravoto.localnotifications.INTENT_EXTRA_DATA_NAME";

    private Scheduler() {
    }

    public static void setReminder(Context context, NotificationData data) {
        Intent intent = new Intent(context, LocalNotificationsReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(INTENT_EXTRA_DATA_NAME, data);
        intent.putExtra(INTENT_EXTRA_BUNDLE_NAME, bundle);

        // The request code is the notification ID, so each ID has one PendingIntent, updated in
        // place by a later reminder.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, data.getID(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long firstFireTimeMillis = data.getFirstFireTimeMillis();
        if (data.hasRepetition()) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstFireTimeMillis, data.getRepeatAfterSec() * 1000L, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, firstFireTimeMillis, pendingIntent);
        }

        Log.i("EdkonNativePlugin", String.format("[Scheduler.setReminder] id=%s, firstFireTimeMillis=%s, repeatAfterSec=%s",
                data.getID(), firstFireTimeMillis, data.getRepeatAfterSec()));
    }
}
