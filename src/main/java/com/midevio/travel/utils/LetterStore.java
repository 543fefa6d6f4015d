/*
 * Keeps the personal letter drafts for the web page: the draft list is one serialized list of
 * PersonalLetter beans under a single CacheStore key, and each draft's content files sit in a
 * directory named after the draft id. The save and delete methods change the list with a read,
 * modify and store under the LetterStore class lock. The getters build JSON from a fresh read and
 * hand it back through the activity's X5 web view, so every Activity passed to them must be a
 * BaseActivity.
 */
package com.midevio.travel.utils;

import android.app.Activity;
import android.content.Context;

import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.bean.PersonalLetter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The personal letter drafts: their list (PersonalLetter beans, newest first) in a CacheStore, and
 * their content files under &lt;files dir&gt;/letters/&lt;dir&gt;/&lt;file&gt;. The getters answer
 * the page through callJs with the IUU.set* functions.
 */
public class LetterStore {

    /**
     * The whole list lives under this one key, so every change rewrites the complete list.
     */
    private static final String KEY = "personalLetters";
    private static final String DIR = "letters";

    /** IUU.setDraftList(array of all drafts, newest first). */
    public static void getDraftList(Activity activity) {
        JSONArray drafts = new JSONArray();
        // The list is read from the store on each call; its order is the stored order, which is
        // newest first because saveLetterInfo inserts at index 0.
        for (PersonalLetter letter : letters(activity)) {
            drafts.put(toJson(letter));
        }
        answer(activity, "IUU.setDraftList", drafts);
    }

    /** IUU.setLetterContent(styleId, {file name: text} of the dir styleId, or styleUrl when it has none). */
    public static void getLetterContent(Activity activity, String styleId, String styleUrl) {
        // listFiles gives null when the directory is missing or is not a directory, and the page
        // then gets styleUrl instead of content.
        File[] files = contentDir(activity, styleId).listFiles();
        JSONObject content = new JSONObject();
        if (files != null) {
            for (File file : files) {
                try {
                    // Each file is read whole as UTF-8 text and keyed by its bare name; a file
                    // that fails to read, such as a subdirectory, is logged and left out while the
                    // rest are still sent.
                    content.put(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (IOException | JSONException e) {
                    Logger.error("getLetterContent " + file + ": " + e);
                }
            }
        }
        // Example: a directory with "a.txt" and "b.txt" answers (styleId, {"a.txt": ..., "b.txt":
        // ...}); an empty or missing directory answers (styleId, styleUrl).
        if (content.length() > 0) {
            answer(activity, "IUU.setLetterContent", styleId, content);
        } else {
            answer(activity, "IUU.setLetterContent", styleId, styleUrl);
        }
    }

    /** IUU.setLetterCache(whether a draft of the scenic id exists). */
    public static void checkLetterCache(Activity activity, String scenicId) {
        boolean found = false;
        for (PersonalLetter letter : letters(activity)) {
            // A null scenic id matches nothing, so the page gets false.
            if (scenicId != null && scenicId.equals(letter.getTravelId())) {
                found = true;
                break;
            }
        }
        answer(activity, "IUU.setLetterCache", found);
    }

    /** Writes the text to the content file dir/file, and records it in the draft whose id is dir. */
    public static void saveLetterContent(Activity activity, String dir, String file, String data) {
        // Both names pass through safeName, so the target is always exactly two levels below the
        // letters directory.
        File target = new File(contentDir(activity, dir), safeName(file));
        File folder = target.getParentFile();
        if (!folder.exists() && !folder.mkdirs()) {
            Logger.error("saveLetterContent: cannot create " + folder);
            return;
        }
        try {
            // A null text writes an empty file; an existing file is overwritten.
            Files.write(target.toPath(), (data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.error("saveLetterContent " + target + ": " + e);
            return;
        }
        // The file is written outside the lock; only the list update is locked, so two concurrent
        // saves cannot drop each other's map entries.
        synchronized (LetterStore.class) {
            List<PersonalLetter> letters = letters(activity);
            PersonalLetter letter = find(letters, dir);
            // When no draft with the id dir exists yet, the file stays on disk but is not recorded
            // in any draft.
            if (letter != null) {
                Map<String, String> map = letter.getPersonalLetterMap() == null
                        ? new HashMap<>() : new HashMap<>(letter.getPersonalLetterMap());
                // Keyed by file name with the full path as value, so saving the same file again
                // replaces its entry instead of adding one.
                map.put(target.getName(), target.getPath());
                letter.setPersonalLetterMap(map);
                store(activity, letters);
            }
        }
    }

    /**
     * Creates or replaces the draft with the id (now the newest): scenic id, metadata and date now,
     * and title, cover, travelStyle and sorts from the metadata JSON when it has them.
     */
    public static void saveLetterInfo(Activity activity, String scenicId, String id, String metadata) {
        PersonalLetter letter = new PersonalLetter();
        letter.setId(id);
        letter.setTravelId(scenicId);
        letter.setInfoStr(metadata);
        // This pattern gives text that sorts in time order, such as a later save comparing greater
        // as a string; the device's default time zone is used.
        letter.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        // With null or non-object metadata, the title, cover, travelStyle and sorts stay unset,
        // but the draft is still stored with the raw metadata.
        if (metadata != null) {
            try {
                JSONObject meta = new JSONObject(metadata);
                letter.setTitle(field(meta, "title"));
                letter.setCover(field(meta, "cover"));
                letter.setTravelStyle(field(meta, "travelStyle"));
                letter.setSorts(field(meta, "sorts"));
            } catch (JSONException e) {
                Logger.error("saveLetterInfo: metadata is no JSON object: " + e);
            }
        }
        synchronized (LetterStore.class) {
            List<PersonalLetter> letters = letters(activity);
            // An existing draft keeps its content map, is taken out and re-added at the front, so
            // re-saving a draft makes it the newest.
            PersonalLetter old = find(letters, id);
            if (old != null) {
                letter.setPersonalLetterMap(old.getPersonalLetterMap());
                letters.remove(old);
            }
            letters.add(0, letter);
            store(activity, letters);
        }
    }

    /** IUU.setLetterInfo(array of the scenic id's drafts, newest first). */
    public static void getLetterInfo(Activity activity, String scenicId) {
        JSONArray drafts = new JSONArray();
        for (PersonalLetter letter : letters(activity)) {
            if (scenicId != null && scenicId.equals(letter.getTravelId())) {
                drafts.put(toJson(letter));
            }
        }
        answer(activity, "IUU.setLetterInfo", drafts);
    }

    /** Removes the draft with the id and its content dir. */
    public static void deleteLetterContent(Context context, String id) {
        // The directory is deleted after the lock is released, and it is deleted even when no
        // draft had the id.
        synchronized (LetterStore.class) {
            List<PersonalLetter> letters = letters(context);
            PersonalLetter letter = find(letters, id);
            if (letter != null) {
                letters.remove(letter);
                store(context, letters);
            }
        }
        deleteTree(contentDir(context, id));
    }

    /** The metadata's value as text, null when absent or JSON null. */
    private static String field(JSONObject meta, String name) {
        // isNull is true both for a missing key and for JSON null; otherwise optString turns the
        // value into text, such as a number 3 into "3".
        return meta.isNull(name) ? null : meta.optString(name);
    }

    /**
     * Being static synchronized, this locks the same LetterStore.class monitor as the synchronized
     * blocks, which re-enter it. It gives a new empty list when nothing is stored or the stored
     * list cannot be read, and callers change the returned list freely.
     */
    private static synchronized List<PersonalLetter> letters(Context context) {
        List<PersonalLetter> letters = new CacheStore(context, KEY).load();
        return letters == null ? new ArrayList<>() : letters;
    }

    private static void store(Context context, List<PersonalLetter> letters) {
        // An ArrayList copy is stored, so the serialized object is always an ArrayList whatever
        // list the caller passes.
        new CacheStore(context, KEY).save(new ArrayList<>(letters));
    }

    /**
     * The first draft whose id equals the given one is returned; a null id finds nothing.
     */
    private static PersonalLetter find(List<PersonalLetter> letters, String id) {
        for (PersonalLetter letter : letters) {
            if (id != null && id.equals(letter.getId())) {
                return letter;
            }
        }
        return null;
    }

    private static File contentDir(Context context, String dir) {
        return new File(new File(context.getFilesDir(), DIR), safeName(dir));
    }

    /** A name from the page as one plain file name (no separators, never "." or ".."). */
    private static String safeName(String name) {
        // Slashes and backslashes become "_", so "a/b" gives "a_b", ".." gives "_.." and a null
        // name gives "null".
        String safe = String.valueOf(name).replaceAll("[/\\\\]", "_");
        return safe.equals(".") || safe.equals("..") ? "_" + safe : safe;
    }

    /**
     * Depth first, because a directory can only be deleted once it is empty; listFiles is null for
     * plain files and missing paths, which ends the recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Logger.error("cannot delete " + file);
        }
    }

    /**
     * In org.json, putting a null value removes the key, so unset bean fields are simply absent
     * from the page's object.
     */
    private static JSONObject toJson(PersonalLetter letter) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", letter.getId());
            json.put("date", letter.getDate());
            json.put("title", letter.getTitle());
            json.put("cover", letter.getCover());
            json.put("infoStr", letter.getInfoStr());
            json.put("sorts", letter.getSorts());
            json.put("travelId", letter.getTravelId());
            json.put("travelStyle", letter.getTravelStyle());
            if (letter.getPersonalLetterMap() != null) {
                json.put("personalLetterMap", new JSONObject(letter.getPersonalLetterMap()));
            }
        } catch (JSONException e) {
            Logger.error("toJson: " + e);
        }
        return json;
    }

    /**
     * The arguments go to callJs unchanged; an Activity that is not a BaseActivity fails the cast
     * with a ClassCastException.
     */
    private static void answer(Activity activity, String function, Object... args) {
        ((BaseActivity) activity).getX5WebView().callJs(function, args);
    }
}
