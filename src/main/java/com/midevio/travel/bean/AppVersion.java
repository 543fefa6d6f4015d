package com.midevio.travel.bean;

import java.io.Serializable;

/**
 * The latest app version the backend offers: its code, its name and where to download it.
 */
public class AppVersion implements Serializable {

    private int versionCode;
    private String versionName;
    private String url;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUrl() {
        return url;
    }
}
