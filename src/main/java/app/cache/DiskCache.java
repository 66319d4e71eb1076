package app.cache;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.net.AppUtils;

/**
 * Disk cache of downloaded media (avatars, voices) under the app's cache directory. Entries are
 * keyed by their remote name; the name is hashed, since the cache only takes short plain keys.
 * Writers use handle.edit(key(name)) and write the entry's file 0.
 */
public final class DiskCache {
    private static final long MAX_SIZE = 50L * 1024 * 1024;

    public DiskLruCache handle;

    private DiskCache(DiskLruCache handle) {
        this.handle = handle;
    }

    public static DiskCache open(File dir) throws IOException {
        return new DiskCache(DiskLruCache.open(dir, 1, 1, MAX_SIZE));
    }

    public static String key(String name) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return AppUtils.toHex(digest.digest(name.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The cached entry for name, or null when there is none.
     */
    public CacheEntry get(String name) throws IOException {
        DiskLruCache.Value value = handle.get(key(name));
        if (value == null) {
            return null;
        }
        return new CacheEntry(new FileInputStream[]{new FileInputStream(value.getFile(0))});
    }

    public boolean remove(String name) throws IOException {
        return handle.remove(key(name));
    }

    /**
     * The open streams of one entry's files; the reader closes them.
     */
    public static final class CacheEntry {
        public final FileInputStream[] values;

        public CacheEntry(FileInputStream[] values) {
            this.values = values;
        }
    }
}
