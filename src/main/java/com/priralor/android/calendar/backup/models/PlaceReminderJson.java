/*
 * Backup form of a location reminder, holding only place id, name, coordinates and radius;
 * EventJsonAdapter fills every other PlaceReminder value with defaults on restore.
 */
package com.priralor.android.calendar.backup.models;

public class PlaceReminderJson {
    public String placeId;
    public String placeName;
    public double latitude;
    public double longitude;
    public float radius;

    public PlaceReminderJson(String placeId, String placeName, double latitude, double longitude, float radius) {
        this.placeId = placeId;
        this.placeName = placeName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
