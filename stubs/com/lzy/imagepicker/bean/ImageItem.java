/*
 * Stand-in for lzy imagepicker's ImageItem (com.lzy.imagepicker.bean); the library is not served.
 * What it really does: one picked picture (file path, name, MIME type, size), handed back in the
 * picker's result as a Serializable.
 */
package com.lzy.imagepicker.bean;

import java.io.Serializable;

/**
 * A picture picked from the gallery or taken with the camera.
 */
public class ImageItem implements Serializable {

    public String path;
    public String name;
    public String mimeType;
    public long size;

    @Override
    public String toString() {
        return "ImageItem{path='" + path + "', name='" + name + "', mimeType='" + mimeType + "', size=" + size + "}";
    }
}
