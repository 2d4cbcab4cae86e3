package com.priralor.android.calendar.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Reminder that fires when the device enters a place: a row of the place reminder table of the
 * calendar or the to-do database. eventId is the owning event or task.
 */
public class PlaceReminder implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private long eventId;
    private String placeId;
    private String placeName;
    private double latitude;
    private double longitude;
    private float radius;
    private boolean activated;
    private long activatedTime;

    public PlaceReminder(Long id, long eventId, String placeId, String placeName, double latitude,
                         double longitude, float radius, boolean activated, long activatedTime) {
        this.id = id;
        this.eventId = eventId;
        this.placeId = placeId;
        this.placeName = placeName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.activated = activated;
        this.activatedTime = activatedTime;
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    protected PlaceReminder(Parcel in) {
        this((in.readInt() != 0) ? in.readLong() : null, in.readLong(), in.readString(),
                in.readString(), in.readDouble(), in.readDouble(), in.readFloat(),
                in.readInt() != 0, in.readLong());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getEventId() {
        return eventId;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match PlaceReminder(Parcel).
        dest.writeInt(id != null ? 1 : 0);
        if (id != null) {
            dest.writeLong(id);
        }
        dest.writeLong(eventId);
        dest.writeString(placeId);
        dest.writeString(placeName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(radius);
        dest.writeInt(activated ? 1 : 0);
        dest.writeLong(activatedTime);
    }

    public static final Parcelable.Creator<PlaceReminder> CREATOR = new Parcelable.Creator<PlaceReminder>() {
        @Override
        public PlaceReminder createFromParcel(Parcel in) {
            return new PlaceReminder(in);
        }

        @Override
        public PlaceReminder[] newArray(int size) {
            return new PlaceReminder[size];
        }
    };
}
