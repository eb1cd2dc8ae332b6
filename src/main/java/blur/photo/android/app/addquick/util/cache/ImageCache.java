package blur.photo.android.app.addquick.util.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A memory cache of decoded pictures in front of a folder on disk. New pictures go to memory at
 * once and reach the disk when the cache is flushed.
 */
public class ImageCache {

    private final File diskCacheDir;
    private final LruCache<String, Bitmap> memoryCache;
    private final Map<String, Bitmap> unflushed = new LinkedHashMap<>();
    private boolean closed = false;

    public ImageCache(ImageCacheConfig config) {
        diskCacheDir = config.diskCacheDir;
        memoryCache = new LruCache<String, Bitmap>(config.memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public Bitmap getFromMemory(String key) {
        return memoryCache.get(key);
    }

    /** Reads a picture from disk into memory; null when the disk holds none or is closed. */
    public synchronized Bitmap getFromDisk(String key) {
        if (closed) {
            return null;
        }
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) {
            memoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
        if (!closed) {
            unflushed.put(key, bitmap);
        }
    }

    /** Writes every picture that memory holds and the disk does not. */
    public synchronized void flush() {
        if (closed) {
            return;
        }
        diskCacheDir.mkdirs();
        for (Map.Entry<String, Bitmap> entry : unflushed.entrySet()) {
            if (entry.getValue().isRecycled()) {
                continue;
            }
            try (OutputStream out = new FileOutputStream(fileFor(entry.getKey()))) {
                entry.getValue().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                fileFor(entry.getKey()).delete();
            }
        }
        unflushed.clear();
    }

    /** Flushes, then stops using the disk; memory still answers. */
    public synchronized void close() {
        flush();
        closed = true;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /** Empties memory and deletes the disk folder's pictures. */
    public synchronized void clear() {
        memoryCache.evictAll();
        unflushed.clear();
        File[] files = diskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return new File(diskCacheDir, name + ".png");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
