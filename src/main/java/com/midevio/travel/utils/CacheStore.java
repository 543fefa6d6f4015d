package com.midevio.travel.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One Java-serialized object per key, in a file under the app's files dir ("cache-store").
 */
public class CacheStore {

    private static final String DIR = "cache-store";
    private static final Object LOCK = new Object();

    private final File file;

    public CacheStore(Context context, String key) {
        File dir = new File(context.getFilesDir(), DIR);
        this.file = new File(dir, fileName(key));
    }

    /** The key as a file name: URL-encoded, so distinct keys stay distinct. */
    private static String fileName(String key) {
        try {
            String name = URLEncoder.encode(String.valueOf(key), "UTF-8");
            return name.startsWith(".") ? "%2E" + name.substring(1) : name;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the (Serializable) object under the key; null removes what is stored. */
    public void save(Object object) {
        synchronized (LOCK) {
            if (object == null) {
                file.delete();
                return;
            }
            File dir = file.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                Logger.error("CacheStore: cannot create " + dir);
                return;
            }
            File tmp = new File(dir, file.getName() + ".tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
                out.writeObject(object);
            } catch (Exception e) {
                Logger.error("CacheStore: save " + file.getName() + " failed: " + e);
                tmp.delete();
                return;
            }
            if (!tmp.renameTo(file)) {
                Logger.error("CacheStore: cannot replace " + file);
                tmp.delete();
            }
        }
    }

    /** The stored object, or null when nothing is stored or it cannot be read. */
    @SuppressWarnings("unchecked")
    public <T> T load() {
        synchronized (LOCK) {
            if (!file.isFile()) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (T) in.readObject();
            } catch (Exception e) {
                Logger.error("CacheStore: load " + file.getName() + " failed: " + e);
                return null;
            }
        }
    }
}
