/*
 * Keeps per-uri download records for one cache file and bounds how many there are. Every setter
 * creates the item if needed under the map's lock, updates it, then calls trim, which evicts least
 * recently used items past maxSize and deletes their files outside the lock. getItem and the
 * setters both count as use. write and read turn the whole map into and back from one JSON object
 * keyed by uri, and mergeFrom adds another map's unknown items.
 */
package id.pritafen.jaiponganfull;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, keyed by uri, in least recently used order. Past maxSize items the
 * least recently used one is dropped and its file deleted. Written to and read from its cache
 * file as one JSON object.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleteResult(String uri, String path, boolean result);
    }

    /**
     * With maxSize 0, trim removes any item a setter adds to this map as soon as the setter
     * finishes.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are read once into a local, so the null check and the call
     * see the same listener.
     */
    public volatile StatusListener statusListener;
    public volatile MapListener mapListener;
    private final int maxSize;
    /**
     * Access order (third argument true): get and put move an entry to the end, so iteration
     * starts at the least recently used one. With maxSize 2, setting A, then B, then getItem(A),
     * then setting C drops B.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, MapListener mapListener) {
        this.maxSize = maxSize;
        this.mapListener = mapListener;
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gives an empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public boolean isSaved(String key) {
        return getItem(key).saved;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public void setStatus(String key, CacheItem.ItemStatus status) {
        setState(key, -1, status);
    }

    /**
     * A negative size leaves the size as it is.
     */
    public void setState(String key, int size, CacheItem.ItemStatus status) {
        synchronized (this) {
            CacheItem item = put(key);
            item.status = status;
            if (size >= 0) {
                item.size = size;
            }
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.setItemStatus(key, status);
        }
        trim();
    }

    public void setFlag(String key, boolean saved) {
        synchronized (this) {
            put(key).saved = saved;
        }
        trim();
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            put(key).progress = progress;
        }
        trim();
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            put(key).path = path;
        }
        trim();
    }

    /**
     * Caller must hold the map's lock; read calls it on a new map that no other thread has yet.
     */
    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the least recently used items past maxSize and deletes their files.
     */
    private void trim() {
        // The lock is held only while one entry is unlinked; deleting the file and calling the
        // listener happen after it is released, and the loop then checks the size again.
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                if (items.size() <= maxSize) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                eldest.remove();
                key = entry.getKey();
                item = entry.getValue();
            }
            File file = new File(item.path);
            // Items with an empty path or a missing file are evicted without a delete and without
            // a listener call.
            if (item.path.length() > 0 && file.exists()) {
                boolean result = file.delete();
                MapListener listener = mapListener;
                if (listener != null) {
                    listener.onDeleteResult(key, item.path, result);
                }
            }
        }
    }

    /**
     * The folder downloads go to: the app's own folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/id.pritafen.jaiponganfull/files/audio").getAbsolutePath();
    }

    /**
     * A name-based UUID of the URI before the name guessed from it, so URIs ending in the same name
     * still get a file each.
     */
    public String buildPath(String uri) {
        // nameUUIDFromBytes gives the same UUID for the same bytes, so one URI always maps to the
        // same path, for example "<uuid>-a.mp3" for a URI ending in a.mp3.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8))
                + "-" + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    /**
     * Adds the items of the other map that this one does not hold.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and merged under this one, so both locks are
        // never held at the same time.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // A key already held keeps this map's item. Added items are appended in the other
                // map's order, so they rank as more recently used than this map's items. The
                // CacheItem objects themselves are shared with the other map.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        trim();
    }

    public void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON is built under the lock, and the file is written after it is released. Each
            // entry looks like "uri": {"status": "DOWNLOADED", "path": ..., "saved": true, "size":
            // ..., "progress": ...}.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                            .put("path", item.path).put("saved", item.saved)
                            .put("size", item.size).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            // JSONException is wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * @throws java.io.FileNotFoundException when the file is absent.
     * @throws IOException                   when it can't be read or parsed.
     */
    public static AudioCacheMap read(File file, int maxSize) throws IOException {
        // The buffer is sized from file.length(); the loop stops once it is full or when read
        // returns 0 or -1.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int count;
            while (offset < bytes.length && (count = in.read(bytes, offset, bytes.length - offset)) > 0) {
                offset += count;
            }
        }
        // No listener, and read never trims, so a file with more than maxSize items loads all of
        // them until the next setter or merge runs trim.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = map.put(key);
                // valueOf throws IllegalArgumentException for an unknown status name, which is
                // caught below and wrapped as IOException.
                item.status = CacheItem.ItemStatus.valueOf(value.getString("status"));
                item.path = value.getString("path");
                item.saved = value.getBoolean("saved");
                item.size = value.getInt("size");
                item.progress = value.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
