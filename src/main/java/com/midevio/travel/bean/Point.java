package com.midevio.travel.bean;

import java.io.Serializable;

/**
 * One located point of a walk: longitude, latitude and the time of the fix in ms.
 */
public class Point implements Serializable {

    private double longitude;
    private double latitude;
    private long time;

    public Point() {
    }

    public Point(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
