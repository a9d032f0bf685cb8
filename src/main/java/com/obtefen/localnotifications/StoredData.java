/*
 * What local notifications keep across reboots, in SharedPreferences: the class name of the
 * activity a notification opens, and every scheduled notification by ID, so that
 * LocalNotificationsReceiver can re-arm them after the device starts.
 */
package com.obtefen.localnotifications;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class StoredData {
    /**
     * Every instance opens this same file, so any instance reads what another wrote.
     */
    private static final String PREFS_NAME = "com.obtefen.localnotifications.StoredData";
    private static final String ACTIVITY_CLASS_NAME_KEY = "activityClassName";
    /**
     * Holds the set of stored IDs as decimal strings; the per-notification fields live under
     * separate keys built by key.
     */
    private static final String IDS_KEY = "ids";

    private final SharedPreferences _prefs;

    public StoredData(Context context) {
        _prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Per-notification key, e.g. key("title", 7) gives "title_7"; a negative ID gives "title_-7",
     * still unique.
     */
    private static String key(String name, int id) {
        return name + "_" + id;
    }

    public String getActivityClassName() {
        return _prefs.getString(ACTIVITY_CLASS_NAME_KEY, null);
    }

    public void setActivityClassName(String activityClassName) {
        // commit writes synchronously, so the name is on disk before the constructor of
        // LocalNotificationsManager returns.
        _prefs.edit().putString(ACTIVITY_CLASS_NAME_KEY, activityClassName).commit();
    }

    /**
     * The IDs of the stored notifications, or null when there are none.
     */
    public int[] getIDs() {
        Set<String> ids = _prefs.getStringSet(IDS_KEY, null);
        // Missing and empty sets both yield null, so callers must check for null rather than a
        // zero-length array.
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        // The set has no order, so IDs come back in no particular order, not in scheduling order.
        int[] result = new int[ids.size()];
        int i = 0;
        for (String id : ids) {
            result[i++] = Integer.parseInt(id);
        }
        return result;
    }

    public String getTitle(int id) {
        return _prefs.getString(key("title", id), null);
    }

    public String getDescription(int id) {
        return _prefs.getString(key("desc", id), null);
    }

    public String getChannelID(int id) {
        return _prefs.getString(key("channelID", id), null);
    }

    /**
     * Absent fields read as 0, the same as a stored 0, so these getters cannot tell a missing ID
     * from a zero value.
     */
    public long getDelaySec(int id) {
        return _prefs.getLong(key("delaySec", id), 0);
    }

    public long getRepeatAfterSec(int id) {
        return _prefs.getLong(key("repeatAfterSec", id), 0);
    }

    public long getScheduleTime(int id) {
        return _prefs.getLong(key("scheduleTime", id), 0);
    }

    public String getLargePicDrawableResName(int id) {
        return _prefs.getString(key("largePicDrawableResName", id), null);
    }

    /**
     * Stores the notification under its ID, replacing one stored before with that ID.
     */
    public void save(NotificationData data) {
        int id = data.getID();
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        Set<String> ids = new HashSet<>(_prefs.getStringSet(IDS_KEY, new HashSet<>()));
        ids.add(String.valueOf(id));
        // One editor writes the ID set and every field together in a single commit; a null title
        // or image name removes that key, so its getter then returns null.
        _prefs.edit()
                .putStringSet(IDS_KEY, ids)
                .putString(key("title", id), data.getTitle())
                .putString(key("desc", id), data.getDesc())
                .putString(key("channelID", id), data.getChannelID())
                .putLong(key("delaySec", id), data.getDelaySec())
                .putLong(key("repeatAfterSec", id), data.getRepeatAfterSec())
                .putLong(key("scheduleTime", id), data.getScheduleTimeMillis())
                .putString(key("largePicDrawableResName", id), data.getLargeIconDrawableResName())
                .commit();
    }

    public void remove(int id) {
        // Removing an ID that is not stored leaves the set unchanged and the key removals do
        // nothing, so a repeat call is harmless.
        Set<String> ids = new HashSet<>(_prefs.getStringSet(IDS_KEY, new HashSet<>()));
        ids.remove(String.valueOf(id));
        _prefs.edit()
                .putStringSet(IDS_KEY, ids)
                .remove(key("title", id))
                .remove(key("desc", id))
                .remove(key("channelID", id))
                .remove(key("delaySec", id))
                .remove(key("repeatAfterSec", id))
                .remove(key("scheduleTime", id))
                .remove(key("largePicDrawableResName", id))
                .commit();
    }
}
