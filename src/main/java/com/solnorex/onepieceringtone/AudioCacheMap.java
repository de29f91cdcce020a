/*
 * Entries live in a ConcurrentHashMap keyed by url. setPath, setStatus and setPinned create them
 * on demand through obtain, while the readers answer a missing url with an empty item, "" or
 * false. clear removes the file but keeps the entry. save and load persist the entries in a fixed
 * binary order. Progress is not stored, so a loaded entry has CacheItem's default progress.
 */
package com.solnorex.onepieceringtone;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a url to its cache entry. An entry holds a file name inside the cache directory; getPath
 * takes the url and gives the file's full path.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String urlOrFile, String path, boolean success);
    }

    /**
     * A shared placeholder that holds nothing.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * Told of each deletion clear attempts, with its success; null means no one is told.
     */
    public DeleteListener deleteListener;
    /**
     * Told by setStatus of each real status change, with the url.
     */
    public StatusListener statusCallback;
    /**
     * Concurrent so several threads can read and update entries; it rejects null keys, which is
     * why the readers test the url first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    /**
     * An entry counts as cached while its file is pinned.
     */
    public boolean isCached(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null && item.pinned;
    }

    /**
     * Returns "" for a url with no entry or no file name.
     */
    public String getPath(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        // For a file name "x_a.mp3" this gives getDirectory() + "/x_a.mp3".
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    public void setPath(String url, String fileName) {
        // Stores the bare name only; getPath joins it with the cache directory.
        obtain(url).fileName = fileName;
    }

    /**
     * Never null: a url with no entry gives an empty item.
     */
    public CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * Creates the entry when needed. Only a real change is reported to the status callback.
     */
    public void setStatus(String url, CacheItem.Status status) {
        CacheItem item = obtain(url);
        if (item.status != status) {
            item.status = status;
            StatusListener callback = statusCallback;
            if (callback != null) {
                callback.onStatusChanged(url, status);
            }
        }
    }

    public void setPinned(String url, boolean pinned) {
        obtain(url).pinned = pinned;
    }

    /**
     * Unlike the other setters this never creates an entry, so progress for an unknown url is
     * dropped.
     */
    public void setProgress(String url, int progress) {
        CacheItem item = url != null ? items.get(url) : null;
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Deletes the entry's file now, reporting the result to the delete listener, and leaves the
     * entry unpinned with status NONE.
     */
    public void clear(String url) {
        if (hasItem(url)) {
            String path = getPath(url);
            File file = new File(path);
            // An entry with no file name, or whose file is already gone, skips deletion and is
            // simply reset.
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                // Read once into a local so the check and the call use the same listener if the
                // field changes meanwhile.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(url, path, success);
                }
                // A failed delete leaves the entry pinned and its status unchanged, so isCached
                // still answers true.
                if (!success) {
                    return;
                }
            }
            setPinned(url, false);
            setStatus(url, CacheItem.Status.NONE);
        }
    }

    public String getDirectory() {
        // Needs AndromoApplication.onCreate to have run, since it reaches the context through
        // getInstance.
        return new File(AndromoApplication.getInstance().getExternalCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * The url's hash keeps two files of the same name apart; the name itself is kept for the
     * download notification.
     */
    public String createFileName(String url) {
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    /**
     * Copies every entry of the other map into this one; the other map's entries win.
     */
    public void mergeFrom(AudioCacheMap map) {
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem from = entry.getValue();
            // Fresh items are made so the two maps never share an entry that one of them later
            // changes.
            CacheItem item = new CacheItem();
            item.fileName = from.fileName;
            item.pinned = from.pinned;
            item.status = from.status;
            item.progress = from.progress;
            items.put(entry.getKey(), item);
        }
    }

    /**
     * Reads a map saved by save from the app's private file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to the app's private file: per entry the url, file name, status and pinned.
     */
    void save(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            write(out);
        } finally {
            out.close();
        }
    }

    private void write(DataOutputStream out) throws IOException {
        // Writing from a copy keeps the count and the entries in step even if the map changes
        // during the write.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF rejects null, so a missing name is stored as ""; getPath treats both alike.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
        }
    }

    private static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // Fields are read in exactly the order write stores them: the count, then url, file name,
        // status name and pinned for each entry.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            try {
                // An unknown status name becomes an IOException, so a caller such as
                // AudioCacheLoader reports it like any read error.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.pinned = in.readBoolean();
            map.items.put(url, item);
        }
        return map;
    }

    /**
     * Only for non-null urls: get on the ConcurrentHashMap throws NullPointerException for a null
     * key.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }
}
