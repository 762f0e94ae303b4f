package com.mivoro.KicauTengkekButo;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per source URI, with the cached files in one folder on external
 * storage. Setting anything on a URI adds its entry; state changes go to the listener. Sent to the
 * saver and back from the loader as a parcelable extra, and stored in a file by writeTo/readFrom.
 */
public class AudioCacheMap implements AudioCacheSource, Parcelable {

    /**
     * Shared empty map; never used as a working cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by source URI. Entries are added only through item() and never removed here. Every
     * read and write of the map holds the lock, except in readFrom and CREATOR, which fill a map
     * that no other thread can see yet.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    /**
     * Guarded by the lock. setStatus reads it under the lock and calls it outside.
     */
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public String allocatePath(String fromUri) {
        // Not synchronized because it reads no entry. It adds no entry either. A null or empty URI
        // gets an empty file name.
        return new File(getCacheDirPath(), getFileName(fromUri)).getPath();
    }

    @Override
    public synchronized void setFilePath(String fromUri, String filePath) {
        // Stored as "" instead of null because writeTo passes it to writeUTF, which cannot take
        // null.
        item(fromUri).filePath = filePath != null ? filePath : "";
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    @Override
    public synchronized void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    @Override
    public String getCacheDirPath() {
        // A fixed path under the external storage root, so it is usable only while
        // AudioPrefs.isStorageReady() holds. The folder is not created here.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivoro.KicauTengkekButo/cache").getPath();
    }

    /**
     * Name of the URI's file in the cache folder: a digest of the URI, with the extension of its
     * last path segment.
     */
    @Override
    public String getFileName(String fromUri) {
        if (fromUri == null || fromUri.length() <= 0) {
            return "";
        }
        String extension = "";
        String segment = Uri.parse(fromUri).getLastPathSegment();
        // The extension is kept only when it is a dot followed by 1 to 5 letters or digits. For
        // example, "a/song.mp3" keeps ".mp3", "x.tar.gz" keeps ".gz", and "clip.mpeg4a" keeps
        // nothing.
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            extension = segment.substring(segment.lastIndexOf('.'));
            if (!extension.matches("\\.[A-Za-z0-9]{1,5}")) {
                extension = "";
            }
        }
        StringBuilder name = new StringBuilder();
        try {
            // Gives 32 lowercase hex digits, two per digest byte. The mask keeps each byte in 00
            // to ff.
            for (byte b : MessageDigest.getInstance("MD5").digest(fromUri.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            // The fallback name is at most 8 hex digits, so different URIs may share a file name.
            name.append(Integer.toHexString(fromUri.hashCode()));
        } catch (IOException e) {
            // getBytes("UTF-8") declares UnsupportedEncodingException, which is an IOException.
            name.append(Integer.toHexString(fromUri.hashCode()));
        }
        return name.append(extension).toString();
    }

    /**
     * A copy of the entry, so callers on other threads read a stable value; an empty entry when
     * the URI is not in the cache.
     */
    @Override
    public synchronized CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        // A null URI is never stored (see item()), so it always reads as absent.
        return fromUri != null && items.containsKey(fromUri);
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressWithStatus(String fromUri, int progress, CacheState status) {
        // These take the lock twice. Between them, another thread can see the new progress with
        // the old status.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /**
     * The listener is called outside the lock, and only when the state really changes.
     */
    @Override
    public void setStatus(String fromUri, CacheState status) {
        AudioCacheListener toNotify = null;
        synchronized (this) {
            CacheItem item = item(fromUri);
            // A null status is ignored, and setting the same state again notifies no one.
            if (status != null && item.state != status) {
                item.state = status;
                toNotify = listener;
            }
        }
        if (toNotify != null) {
            // Runs on the caller's thread. It is outside the lock, so the listener may call back
            // into this map.
            toNotify.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.filePath : "";
    }

    @Override
    public synchronized CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * The URI's entry, added when missing; a null URI gets a throwaway entry, so it is never
     * stored.
     */
    private CacheItem item(String fromUri) {
        if (fromUri == null) {
            // Nothing set on this throwaway entry is kept.
            return new CacheItem();
        }
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Writes the entries to a cache file; the listener is not stored.
     */
    final synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: count, then per entry the URI, path, cached flag, state name and progress.
        // readFrom must read in the same order. writeUTF throws for a string over 65535 encoded
        // bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Not synchronized because the map is local until returned. A repeated URI keeps its last
     * entry.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String fromUri = in.readUTF();
            item.filePath = in.readUTF();
            item.cached = in.readBoolean();
            try {
                // States are stored by name, so renaming a CacheState constant makes older files
                // unreadable here.
                item.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("unknown cache state", e);
            }
            item.progress = in.readInt();
            map.items.put(fromUri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same field order as createFromParcel reads.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String fromUri = source.readString();
                item.filePath = source.readString();
                item.cached = source.readInt() != 0;
                // An unknown name throws IllegalArgumentException here, whereas readFrom turns it
                // into an IOException.
                item.state = CacheState.valueOf(source.readString());
                item.progress = source.readInt();
                map.items.put(fromUri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
