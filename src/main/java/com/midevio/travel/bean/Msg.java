package com.midevio.travel.bean;

import java.io.Serializable;

/**
 * Answer of the backend's upload and footprint calls: {"status":true,"data":{"url":...}}.
 */
public class Msg implements Serializable {

    private boolean status;
    private Data data;

    public boolean isStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    /**
     * The answer's data: the address of the uploaded file.
     */
    public static class Data implements Serializable {

        private String url;

        public String getUrl() {
            return url;
        }
    }
}
