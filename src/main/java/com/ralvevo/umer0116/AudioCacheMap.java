package com.ralvevo.umer0116;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache items of one cache file, keyed by uri and kept in least recently used order. Past its
 * capacity the least recently used item is dropped and its file deleted. Every method locks the
 * map, so the loader, saver and updater may use it from their worker threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String uri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public volatile DeleteListener deleteListener;
    public volatile CacheListener.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri) {
        return uri != null && this.items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? this.items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = uri != null ? this.items.get(uri) : null;
        return item != null && item.keep && item.path.length() > 0;
    }

    public synchronized String getCachePath(String uri) {
        CacheItem item = uri != null ? this.items.get(uri) : null;
        return item != null ? item.path : "";
    }

    public String getFileName(String uri) {
        return AudioCacheService.fileNameOf(getCachePath(uri));
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A hash of the whole uri goes in front of its file name, so that uris ending in the same name
     * get files of their own.
     */
    public String getDownloadPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        String hash = Integer.toHexString(uri.hashCode());
        return new File(getDirectory(), name == null || name.length() == 0 ? hash : hash + "_" + name).getAbsolutePath();
    }

    public void setState(String uri, CacheItem.State state) {
        setSizeAndState(uri, -1, state);
    }

    /**
     * A negative size leaves the size as it is. Every call tells the status listener, as it is
     * what announces a change made by setKeep or setPath before it.
     */
    public void setSizeAndState(String uri, int size, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (size >= 0) {
                item.size = size;
            }
            item.state = state;
        }
        CacheListener.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
        trim();
    }

    public void setSize(String uri, int size) {
        synchronized (this) {
            obtain(uri).size = size;
        }
        trim();
    }

    public void setPath(String uri, String path) {
        synchronized (this) {
            obtain(uri).path = path != null ? path : "";
        }
        trim();
    }

    public void setKeep(String uri, boolean keep) {
        synchronized (this) {
            obtain(uri).keep = keep;
        }
        trim();
    }

    /**
     * Copies every item of source in, replacing an item with the same uri.
     */
    public void mergeFrom(AudioCacheMap source) {
        List<CacheItem> copied;
        synchronized (source) {
            copied = new ArrayList<>(source.items.values());
        }
        synchronized (this) {
            for (CacheItem item : copied) {
                CacheItem copy = new CacheItem(item.uri);
                copy.path = item.path;
                copy.size = item.size;
                copy.state = item.state;
                copy.keep = item.keep;
                this.items.put(copy.uri, copy);
            }
        }
        trim();
    }

    private CacheItem obtain(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            this.items.put(uri, item);
        }
        return item;
    }

    /**
     * Drops least recently used items past the capacity and deletes their files. The listener is
     * told outside the lock.
     */
    private void trim() {
        while (true) {
            CacheItem dropped;
            synchronized (this) {
                if (this.items.size() <= this.capacity) {
                    return;
                }
                Iterator<CacheItem> iterator = this.items.values().iterator();
                dropped = iterator.next();
                iterator.remove();
            }
            File file = new File(dropped.path);
            if (dropped.path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = this.deleteListener;
                if (listener != null) {
                    listener.onDelete(dropped.uri, dropped.path, deleted);
                }
            }
        }
    }

    /**
     * Reads the app-private cache file into this map. A missing file throws FileNotFoundException.
     */
    public void load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file format: " + filename);
            }
            int count = in.readInt();
            List<CacheItem> read = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.size = in.readInt();
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.keep = in.readBoolean();
                read.add(item);
            }
            synchronized (this) {
                for (CacheItem item : read) {
                    this.items.put(item.uri, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable cache file: " + filename, e);
        }
        trim();
    }

    /**
     * Writes this map to the app-private cache file, least recently used item first.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(this.items.size());
            for (CacheItem item : this.items.values()) {
                out.writeUTF(item.uri);
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.keep);
            }
        }
    }
}
