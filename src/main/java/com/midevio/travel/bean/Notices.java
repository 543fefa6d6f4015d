package com.midevio.travel.bean;

import java.io.Serializable;

/**
 * A push message as Umeng sends it (msg_id, body, extra), plus the local "read" flag kept in the
 * notice cache.
 */
public class Notices implements Serializable {

    private String msg_id;
    private BodyBean body;
    private ExtraBean extra;
    private boolean read;

    public String getMsg_id() {
        return msg_id;
    }

    public BodyBean getBody() {
        return body;
    }

    public ExtraBean getExtra() {
        return extra;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * What the notification shows and what a click does (after_open "go_app" or "go_url" with url).
     */
    public static class BodyBean implements Serializable {

        private String after_open;
        private String url;
        private String ticker;
        private String title;
        private String text;

        public String getAfter_open() {
            return after_open;
        }

        public String getUrl() {
            return url;
        }

        public String getTicker() {
            return ticker;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Custom key/values of the message: the time it was sent.
     */
    public static class ExtraBean implements Serializable {

        private String time;

        public String getTime() {
            return time;
        }
    }
}
