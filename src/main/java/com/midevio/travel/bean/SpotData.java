package com.midevio.travel.bean;

import java.io.Serializable;
import java.util.List;

/**
 * What the user left at one scenic spot: picture addresses and voice record addresses.
 */
public class SpotData implements Serializable {

    private List<String> imgs;
    private List<String> records;

    public List<String> getImgs() {
        return imgs;
    }

    public void setImgs(List<String> imgs) {
        this.imgs = imgs;
    }

    public List<String> getRecords() {
        return records;
    }

    public void setRecords(List<String> records) {
        this.records = records;
    }
}
