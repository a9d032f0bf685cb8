/*
 * One local notification as it is scheduled: its ID, texts, channel, the delay from the schedule
 * time to the first fire, the repeat interval (0 for a one-shot) and the name of an optional large
 * image drawable. Parcelable, so the alarm's intent can carry it to LocalNotificationsReceiver.
 */
package com.obtefen.localnotifications;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationData implements Parcelable {
    private final int _id;
    private final String _title;
    private final String _desc;
    private final String _channelID;
    private final long _delaySec;
    private final long _repeatAfterSec;
    /**
     * When the notification was scheduled, in epoch milliseconds; the first fire is delaySec later.
     */
    private long _scheduleTimeMillis;
    /**
     * Null or empty when the notification has no large image.
     */
    private final String _largeIconDrawableResName;

    public NotificationData(int id, String title, String desc, String channelID, long delaySec,
                            long repeatAfterSec, long scheduleTimeMillis, String largeIconDrawableResName) {
        _id = id;
        _title = title;
        _desc = desc;
        _channelID = channelID;
        _delaySec = delaySec;
        _repeatAfterSec = repeatAfterSec;
        _scheduleTimeMillis = scheduleTimeMillis;
        _largeIconDrawableResName = largeIconDrawableResName;
    }

    protected NotificationData(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readLong(),
                in.readLong(), in.readLong(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_title);
        dest.writeString(_desc);
        dest.writeString(_channelID);
        dest.writeLong(_delaySec);
        dest.writeLong(_repeatAfterSec);
        dest.writeLong(_scheduleTimeMillis);
        dest.writeString(_largeIconDrawableResName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };

    public int getID() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getDesc() {
        return _desc;
    }

    public String getChannelID() {
        return _channelID;
    }

    public long getDelaySec() {
        return _delaySec;
    }

    public long getRepeatAfterSec() {
        return _repeatAfterSec;
    }

    public long getScheduleTimeMillis() {
        return _scheduleTimeMillis;
    }

    public void setScheduleTimeMillis(long scheduleTimeMillis) {
        _scheduleTimeMillis = scheduleTimeMillis;
    }

    public String getLargeIconDrawableResName() {
        return _largeIconDrawableResName;
    }

    public long getFirstFireTimeMillis() {
        return _scheduleTimeMillis + _delaySec * 1000L;
    }

    public boolean hasRepetition() {
        return _repeatAfterSec > 0;
    }

    public boolean hasLargePicture() {
        return _largeIconDrawableResName != null && !_largeIconDrawableResName.isEmpty();
    }
}
