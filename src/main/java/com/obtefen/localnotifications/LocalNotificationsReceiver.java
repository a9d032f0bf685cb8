/*
 * Handles broadcasts that either restore saved local notifications after a device boot or deliver
 * one scheduled notification carried in the intent. onReceive first loads the stored activity
 * class name to build a LocalNotificationsManager. It then tries the boot path, and only when that
 * path does not claim the intent does it unpack a NotificationData from the intent bundle. On
 * boot, each stored ID is rebuilt from StoredData. Future or repeating ones go back to
 * Scheduler.setReminder with a recomputed start time. Past one-shot ones go to the manager. All
 * failures are logged under the same tag and never propagate out of onReceive.
 */
package com.obtefen.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class LocalNotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // StoredData holds the activity class name the manager needs, so it must have been
            // written before any notification is received.
            StoredData storedData = new StoredData(context);
            String activityClassName = storedData.getActivityClassName();
            LocalNotificationsManager localNotificationsManager = null;
            try {
                // The activity class is loaded by name at runtime. If it cannot be found the error
                // is logged and the manager stays null, and the steps below still run.
                localNotificationsManager = new LocalNotificationsManager(context, Class.forName(activityClassName));
            } catch (ClassNotFoundException e) {
                Log.e("EdkonNativePlugin", String.format("[LocalNotificationsReceiver.onReceive] Error!" +
                        " Activity class has not been found=%s. Stacktrace is below...", activityClassName));
                e.printStackTrace();
            }

            // The boot path is tried first; a false result means the intent was not a boot
            // broadcast, or that reading the stored notifications threw, and then the intent is
            // treated as a single notification.
            if (!restoreNotificationsAfterReboot(context, intent, localNotificationsManager)) {
                parseIntentNotificationAndPushIt(intent, localNotificationsManager);
            }
        } catch (Exception e) {
            Log.e("EdkonNativePlugin", String.format("[LocalNotificationsReceiver.onReceive]" +
                    " Exception! msg=%s", e.getMessage()));
        }
    }

    private boolean restoreNotificationsAfterReboot(Context context, Intent intent,
                                                    LocalNotificationsManager localNotificationsManager) {
        try {
            // A null action or context skips straight to returning false.
            if (intent.getAction() != null && context != null) {
                // The action is compared ignoring case against the standard boot-completed action
                // string.
                if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
                    StoredData storedData = new StoredData(context);
                    int[] iDs = storedData.getIDs();
                    // With no stored IDs nothing is rescheduled, but the method still returns true
                    // so the intent is not parsed as a notification.
                    if (iDs != null) {
                        for (int ID : iDs) {
                            try {
                                NotificationData notification = new NotificationData(
                                        ID, storedData.getTitle(ID), storedData.getDescription(ID),
                                        storedData.getChannelID(ID), storedData.getDelaySec(ID),
                                        storedData.getRepeatAfterSec(ID), storedData.getScheduleTime(ID),
                                        storedData.getLargePicDrawableResName(ID)
                                );
                                // Each notification is judged against the current time, read once per
                                // notification.
                                long curMillis = System.currentTimeMillis();
                                // Notifications whose first fire time is already past are rescheduled
                                // differently from future ones.
                                if (notification.getFirstFireTimeMillis() < curMillis) {
                                    if (notification.hasRepetition()) {
                                        // For a repeating notification the start is moved forward by
                                        // whole repeat intervals using the stored schedule time,
                                        // before handing it back to Scheduler.
                                        long newScheduleTime = getClosestScheduleTime(notification.getScheduleTimeMillis(),
                                                notification.getRepeatAfterSec() * 1000L, curMillis);
                                        notification.setScheduleTimeMillis(newScheduleTime);
                                        Scheduler.setReminder(context, notification);
                                    } else {
                                        // A past one-shot notification goes to the manager with zero
                                        // delay and zero repeat, keeping its original first fire time.
                                        if (notification.hasLargePicture()) {
                                            localNotificationsManager.scheduleNotificationWithLargeImage(notification.getID(),
                                                    notification.getTitle(), notification.getDesc(), notification.getChannelID(),
                                                    0, 0, notification.getFirstFireTimeMillis(),
                                                    notification.getLargeIconDrawableResName());
                                        } else {
                                            localNotificationsManager.scheduleSimpleNotification(notification.getID(),
                                                    notification.getTitle(), notification.getDesc(), notification.getChannelID(),
                                                    0, 0, notification.getFirstFireTimeMillis());
                                        }
                                    }
                                } else {
                                    // A notification still in the future is rescheduled unchanged.
                                    Scheduler.setReminder(context, notification);
                                }
                            } catch (Exception e) {
                                // One failing notification is logged and the rest are still restored.
                                Log.e("EdkonNativePlugin", String.format("[LocalNotificationsReceiver.restoreNotificationsAfterReboot]" +
                                        " Exception! ID=%s, msg=%s", ID, e.getMessage()));
                            }
                        }
                    }
                    // Returning true tells onReceive the boot broadcast was handled.
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("EdkonNativePlugin", String.format("[LocalNotificationsReceiver.restoreNotificationsAfterReboot]" +
                    " Exception! msg=%s", e.getMessage()));
        }
        // Reached for non-boot intents and after an exception outside a single notification's
        // restore; in both cases onReceive then tries to parse the intent as a notification.
        return false;
    }

    /**
     * Computes k as the ceiling of elapsed time over the interval, then backs off one interval.
     * For example, expected 1000, duration 300, now 1700: 700/300 is about 2.33, k=3, result
     * 1000+900-300=1600. At an exact multiple, now 1600, k=2 and the result is 1300.
     */
    private long getClosestScheduleTime(long expectedFireTime, long duration, long curTime) {
        long k = (long) Math.ceil((double)(curTime - expectedFireTime) / duration);
        return expectedFireTime + k * duration - duration;
    }

    private void parseIntentNotificationAndPushIt(Intent intent, LocalNotificationsManager localNotificationsManager) {
        NotificationData notificationData;

        try {
            // The bundle and parcel keys must match the ones the sender used when building the
            // intent, or the lookups return null.
            Bundle bundle = intent.getBundleExtra("com.bravoto.localnotifications.INTENT_EXTRA_BUNDLE_NAME");

            if (bundle == null) {
                Log.e("EdkonNativePlugin", "[LocalNotificationsReceiver.parseIntentNotificationAndPushIt] Bundle is null");
                return;
            }

            // From API 33 the typed getParcelable overload is used; older releases use the untyped
            // one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                notificationData = bundle.getParcelable("com.bravoto.localnotifications.INTENT_EXTRA_DATA_NAME");
            } else {
                notificationData = bundle.getParcelable("com.bravoto.localnotifications.INTENT_EXTRA_DATA_NAME", NotificationData.class);
            }

            if (notificationData == null) {
                Log.e("EdkonNativePlugin", "[LocalNotificationsReceiver.parseIntentNotificationAndPushIt] NotificationData is null");
                return;
            }
        } catch (Exception e) {
            Log.e("EdkonNativePlugin", "[LocalNotificationsReceiver.parseIntentNotificationAndPushIt] Exception. NotificationData is null");
            return;
        }

        try {
            // The notification is passed on with zero delay and its own repeat interval and
            // schedule time; the large-picture variant also passes the drawable resource name.
            if (notificationData.hasLargePicture()) {
                localNotificationsManager.scheduleNotificationWithLargeImage(
                        notificationData.getID(),
                        notificationData.getTitle(),
                        notificationData.getDesc(),
                        notificationData.getChannelID(),
                        0L,
                        notificationData.getRepeatAfterSec(),
                        notificationData.getScheduleTimeMillis(),
                        notificationData.getLargeIconDrawableResName()
                );
            } else {
                localNotificationsManager.scheduleSimpleNotification(
                        notificationData.getID(),
                        notificationData.getTitle(),
                        notificationData.getDesc(),
                        notificationData.getChannelID(),
                        0L,
                        notificationData.getRepeatAfterSec(),
                        notificationData.getScheduleTimeMillis()
                );
            }
        } catch (Exception e) {
            // Failures while scheduling are logged only; the broadcast still completes normally.
            Log.e("EdkonNativePlugin", String.format("[LocalNotificationsReceiver.parseIntentNotificationAndPushIt] Exception! msg=%s", e.getMessage()));
        }
    }
}
