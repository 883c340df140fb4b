/*
 * Appends each json string to a JSON array kept in one file under getFilesDir(), which load reads
 * back whole. store reads the array, appends to it and rewrites the file through AtomicFile, so a
 * write that never finishes leaves the previous contents in place.
 */
package app.sdk.core.common.storage;

import app.sdk.core.AppPrefs;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps json data that no listener has taken yet, as one JSON array in a file.
 */
public class JsonCache {

    public static JsonCache instance;

    public synchronized void store(Context context, String jsonData) {
        JSONArray array = load(context);
        // A missing, unreadable or non-JSON file starts a fresh array, and the next write drops
        // whatever that file held.
        if (array == null)
            array = new JSONArray();
        array.put(jsonData);
        AtomicFile file = new AtomicFile(file(context));
        try {
            FileOutputStream out = file.startWrite();
            out.write(array.toString().getBytes("UTF-8"));
            file.finishWrite(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cached entries, or null when there are none.
     */
    public synchronized JSONArray load(Context context) {
        File file = file(context);
        if (!file.exists())
            return null;
        try {
            return new JSONArray(new String(new AtomicFile(file).readFully(), "UTF-8"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private File file(Context context) {
        // create is false, so looking the file up never creates it; AtomicFile creates it on the
        // first store.
        return AppPrefs.getFile(context, EventType.RALTEREL_CACHE_FILE_NAME.key, false);
    }
}
