/*
 * Checks, under Robolectric, that LocalNotificationsManager turns a schedule call into an
 * RTC_WAKEUP alarm whose PendingIntent request code is the notification id. It also checks that
 * the alarm's intent, once fired into LocalNotificationsReceiver, posts a notification with the
 * scheduled title, text, channel and tap target, and that a boot broadcast re-arms or posts what
 * was scheduled. Alarms are read back through the shadow AlarmManager and posted notifications
 * through the shadow NotificationManager, and setUp rebuilds both handles and the manager before
 * each test. Each test first schedules, then fires or reboots, then asserts.
 */
package com.obtefen.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.obtefen.main.FirstActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    /**
     * One hour in milliseconds, used to place schedule times in the past relative to now and to
     * state the expected repeat interval.
     */
    private static final long HOUR = 3_600_000L;

    private Context _context;
    private LocalNotificationsManager _manager;
    private ShadowAlarmManager _alarms;
    private NotificationManager _notificationManager;
    private ShadowNotificationManager _notifications;

    @Before
    public void setUp() {
        _context = RuntimeEnvironment.getApplication();
        // FirstActivity.class is the activity opened on tap; the first test checks it becomes the
        // component of the posted notification's content intent.
        _manager = new LocalNotificationsManager(_context, FirstActivity.class);
        _alarms = shadowOf((AlarmManager) _context.getSystemService(Context.ALARM_SERVICE));
        _notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        _notifications = shadowOf(_notificationManager);
    }

    /**
     * Scans the scheduled alarms for the one whose PendingIntent request code equals the id, so
     * the id doubles as the request code. It returns null when none matches, which tests use to
     * assert that an alarm is gone; if two alarms shared a code, the first in the shadow's list
     * would win.
     */
    private ScheduledAlarm alarmOf(int id) {
        for (ScheduledAlarm alarm : _alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }

    /** Goes off: the alarm's intent, parcelled as the system delivers it, reaches the receiver. */
    private void fire(ScheduledAlarm alarm) {
        // The intent is written to a Parcel and read back so the receiver gets a freshly
        // unmarshalled copy, not the object the manager built in memory.
        Parcel parcel = Parcel.obtain();
        shadowOf(alarm.operation).getSavedIntent().writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was just written.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Unmarshalling custom Parcelable extras needs a class loader that knows their class;
        // NotificationData's loader is set before onReceive touches the extras.
        delivered.setExtrasClassLoader(NotificationData.class.getClassLoader());
        new LocalNotificationsReceiver().onReceive(_context, delivered);
    }

    /**
     * Stands for a device restart: every pending alarm is cancelled, as a reboot clears them, and
     * then the receiver gets ACTION_BOOT_COMPLETED and must re-arm or post notifications without
     * any alarm left to go on.
     */
    private void reboot() {
        // The list is copied because cancel removes entries from the shadow's live list, and
        // iterating that list while it shrinks would fail.
        for (ScheduledAlarm alarm : List.copyOf(_alarms.getScheduledAlarms())) {
            ((AlarmManager) _context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        new LocalNotificationsReceiver().onReceive(_context, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void scheduledNotificationIsArmedAndPostedWhenItsAlarmGoesOff() {
        // The same now is passed as the schedule base, so the expected trigger is exact: a 60 s
        // delay gives now + 60_000 ms.
        long now = System.currentTimeMillis();
        _manager.scheduleSimpleNotification(7, "Daily reward", "Come back!", "rewards", 60, 0, now);

        ScheduledAlarm alarm = alarmOf(7);
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 60_000L, alarm.triggerAtTime);
        // Scheduling alone posts nothing; the notification appears only when the alarm fires.
        assertEquals(0, _notifications.size());

        fire(alarm);
        Notification notification = _notifications.getNotification(7);
        assertNotNull(notification);
        assertEquals("Daily reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("rewards", notification.getChannelId());
        assertNotNull(_notificationManager.getNotificationChannel("rewards"));
        // The simple variant has no large icon, in contrast to the large-image test below.
        assertNull(notification.getLargeIcon());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FirstActivity.class.getName(), tap.getComponent().getClassName());

        // A one-shot that has been shown is not brought back by a later boot.
        _notificationManager.cancelAll();
        reboot();
        assertNull(alarmOf(7));
        assertEquals(0, _notifications.size());
    }

    @Test
    public void largeImageNotificationIsPostedWithItsLargeIcon() {
        // The last argument is the drawable name of the large image, which the posted notification
        // is expected to carry as its large icon.
        _manager.scheduleNotificationWithLargeImage(8, "Event", "Starts now", "events", 30, 0,
                System.currentTimeMillis(), "notification_large_image");

        fire(alarmOf(8));
        Notification notification = _notifications.getNotification(8);
        assertNotNull(notification);
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void bootRestoresFutureAndMissedNotifications() {
        long now = System.currentTimeMillis();
        // A base 10.5 h in the past with a 60 s delay and an hourly repeat leaves ten missed
        // slots, at base + 1 min + n h for n = 0 to 9.
        long missedRepeatingSchedule = now - 10 * HOUR - HOUR / 2;
        _manager.scheduleSimpleNotification(1, "Future", "Later", "c", 3600, 0, now);
        // Its single trigger, now - 10 h + 60 s, is long past, so after boot it is expected to be
        // posted at once and not re-armed.
        _manager.scheduleSimpleNotification(2, "Missed", "Earlier", "c", 60, 0, now - 10 * HOUR);
        _manager.scheduleSimpleNotification(3, "Hourly", "Again", "c", 60, 3600, missedRepeatingSchedule);

        reboot();

        // The future one-shot keeps its original trigger, now + 3600 s, stays non-repeating
        // (interval 0) and is not posted yet.
        assertEquals(now + HOUR, alarmOf(1).triggerAtTime);
        assertEquals(0, alarmOf(1).interval);
        assertNull(_notifications.getNotification(1));

        assertNull(alarmOf(2));
        assertEquals("Missed", _notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));

        // getClosestScheduleTime: k = ceil(10.5 h / 1 h) = 11, slot = schedule + (k - 1) h.
        assertEquals(missedRepeatingSchedule + 10 * HOUR + 60_000L, alarmOf(3).triggerAtTime);
        // The repeating alarm is re-armed with its one-hour interval rather than posted; the
        // expected trigger is the slot base + 10 h plus the 60 s delay.
        assertEquals(HOUR, alarmOf(3).interval);
        assertNull(_notifications.getNotification(3));
    }
}
