package com.midevio.travel.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The footprints of one visit to a scenic area: its points in order, with start and stop time.
 */
public class LonLatPoint implements Serializable {

    private List<Point> lonlat = new ArrayList<>();
    private String scenicID;
    private long startTime;
    private long stopTime;

    public List<Point> getLonlat() {
        return lonlat;
    }

    public void setLonlat(List<Point> lonlat) {
        this.lonlat = lonlat;
    }

    public void setScenicID(String scenicID) {
        this.scenicID = scenicID;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }
}
