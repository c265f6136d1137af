package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by track URL. Each entry names its file inside the
 * cache folder; the map is written to and read from a stream by AudioCacheSaver and
 * AudioCacheLoader. Screens and background tasks use it at once, so every access is synchronized.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The cache folder, set by AudioCacheService from its context when it is created. */
    static volatile String directory = "";

    public CacheManager.StatusListener statusListener;
    public DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates the entry when missing, so every setter makes the id present. Callers hold the lock.
     */
    private CacheItem obtain(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    /**
     * Takes over other's entries: for an id both maps hold, other's entry wins. A file of the
     * replaced entry that the winner no longer names is deleted and reported to deleteCallback.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Iterates a copy taken under other's lock, so other can change during the merge.
        for (Map.Entry<String, CacheItem> entry : other.entries().entrySet()) {
            final String id = entry.getKey();
            // The CacheItem objects are shared, not copied: a later change through either map
            // shows in both.
            CacheItem replaced = items.put(id, entry.getValue());
            if (replaced != null && replaced.filePath != null && replaced.filePath.length() > 0
                    && !replaced.filePath.equals(entry.getValue().filePath)) {
                // Deletion runs in a FileDeleteTask, so the callback can come after merge has
                // returned. deleteCallback is read only then.
                final String path = getDirectory() + "/" + replaced.filePath;
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (deleteCallback != null) {
                                deleteCallback.onDelete(id, path, result);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    private synchronized Map<String, CacheItem> entries() {
        return new HashMap<>(items);
    }

    /** Notifies statusListener when the entry's state changes. */
    public void setState(String id, CacheItem.CacheState state) {
        boolean changed;
        // Only the update is locked. The listener is called outside the lock and only when the
        // state really changed; the call creates the entry if missing.
        synchronized (this) {
            CacheItem item = obtain(id);
            changed = item.state != state;
            item.state = state;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(id, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String id) {
        CacheItem item = items.get(id);
        // Unknown ids report NONE without creating an entry.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setCached(String id, boolean cached) {
        obtain(id).inUse = cached;
    }

    public synchronized boolean isCached(String id) {
        CacheItem item = items.get(id);
        return item != null && item.inUse;
    }

    public synchronized boolean isPresent(String id) {
        return items.containsKey(id);
    }

    public synchronized void setProgress(String id, int percentComplete) {
        obtain(id).progress = percentComplete;
    }

    public synchronized void setPosition(String id, int position) {
        obtain(id).position = position;
    }

    /** The entry for id, or an empty item when there is none. */
    public synchronized CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        // Never null, and looking up does not add the id.
        return item != null ? item : CacheItem.empty();
    }

    /** The full path of the entry's file, or "" when the entry names no file. */
    public synchronized String getLocalPath(String id) {
        CacheItem item = items.get(id);
        if (item == null || item.filePath == null || item.filePath.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + item.filePath;
    }

    public String getDirectory() {
        return directory;
    }

    /** A file name for the URL: a name-based UUID of the URL plus the extension of its path. */
    public String makeCacheKey(String id) {
        String path = Uri.parse(id).getPath();
        String extension = "";
        if (path != null && path.lastIndexOf('.') > path.lastIndexOf('/')) {
            extension = path.substring(path.lastIndexOf('.'));
        }
        return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    public synchronized void setCacheKey(String id, String key) {
        obtain(id).filePath = key;
    }

    /**
     * Layout per entry: id, state name, filePath ("" for null), inUse, position. progress is not
     * stored. read must follow the same order. writeUTF throws for strings over 65535 encoded
     * bytes.
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeBoolean(item.inUse);
            out.writeInt(item.position);
        }
    }

    /**
     * Adds to what the map holds and replaces entries with the same id. A null filePath comes back
     * as "". An unknown state name makes valueOf throw IllegalArgumentException.
     */
    public synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String id = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.inUse = in.readBoolean();
            item.position = in.readInt();
            items.put(id, item);
        }
    }

    public interface DeleteCallback {
        void onDelete(String id, String localPath, boolean result);
    }
}
