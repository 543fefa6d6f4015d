package com.midevio.travel.utils;

import android.media.ExifInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * EXIF tags of a picture as a JSON object (tag name to value), to copy them from a photo onto its
 * compressed copy, and the user comment the map screen stamps on a photo.
 */
public class ExifUtils {

    /** The tags read and copied. */
    private static final String[] TAGS = {
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_USER_COMMENT,
    };

    /** A JSON object of the tags above present in the picture; null when it cannot be read. */
    public static String readExif(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            JSONObject json = new JSONObject();
            for (String tag : TAGS) {
                String value = exif.getAttribute(tag);
                if (value != null) {
                    json.put(tag, value);
                }
            }
            return json.toString();
        } catch (IOException | JSONException | RuntimeException e) {
            Logger.error("readExif " + path + ": " + e);
            return null;
        }
    }

    /**
     * Writes the tags of a {@link #readExif} JSON to the picture; nothing for a null or empty JSON.
     * The orientation is not written: the copy it goes on has its pixels turned upright already.
     * Errors are logged, never thrown.
     */
    public static void writeExif(String path, String exifJson) {
        if (exifJson == null || exifJson.isEmpty()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(exifJson);
            ExifInterface exif = new ExifInterface(path);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String tag = keys.next();
                if (!ExifInterface.TAG_ORIENTATION.equals(tag)) {
                    exif.setAttribute(tag, json.getString(tag));
                }
            }
            exif.saveAttributes();
        } catch (IOException | JSONException | RuntimeException e) {
            Logger.error("writeExif " + path + ": " + e);
        }
    }

    /** Stores the JSON as the picture's EXIF user comment; errors are logged. */
    public static void writeUserComment(String path, String json) {
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, json);
            exif.saveAttributes();
        } catch (IOException | RuntimeException e) {
            Logger.error("writeUserComment " + path + ": " + e);
        }
    }
}
