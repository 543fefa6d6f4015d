package com.midevio.travel.bean;

import java.io.Serializable;

/**
 * A scenic spot passed during a walk and the time it was passed, in ms.
 */
public class PassedSpot implements Serializable {

    private long time;
    private String spot;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getSpot() {
        return spot;
    }

    public void setSpot(String spot) {
        this.spot = spot;
    }
}
