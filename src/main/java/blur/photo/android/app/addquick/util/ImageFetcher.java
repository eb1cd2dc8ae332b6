package blur.photo.android.app.addquick.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import blur.photo.android.app.addquick.BitmapLoader;
import blur.photo.android.app.addquick.util.cache.ImageCache;
import blur.photo.android.app.addquick.util.cache.ImageCacheConfig;

/**
 * Loads pictures into ImageViews off the UI thread, decoded so that the longer side is at most the
 * given size, through an optional ImageCache.
 */
public class ImageFetcher {

    private static final String CACHE_HOLDER_TAG = "ImageFetcher.cache";
    private static final int FLUSH = 0;
    private static final int CLOSE = 1;
    private static final int CLEAR = 2;

    private final Context context;
    private final int imageSize;
    // Each fetcher has its own threads, which end once they are idle.
    private final ExecutorService loadExecutor = idleEndingPool(2);
    private final ExecutorService cacheExecutor = idleEndingPool(1);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object pauseLock = new Object();
    private boolean pauseWork = false;
    private volatile boolean exitTasksEarly = false;
    private ImageCache imageCache;

    public ImageFetcher(Context context, int imageSize) {
        this.context = context.getApplicationContext();
        this.imageSize = imageSize;
    }

    /**
     * Uses the cache that a retained fragment of fragmentManager keeps, so that it outlives a
     * configuration change, or makes one from config.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCacheConfig config) {
        CacheHolder holder = (CacheHolder) fragmentManager.findFragmentByTag(CACHE_HOLDER_TAG);
        if (holder == null) {
            holder = new CacheHolder();
            fragmentManager.beginTransaction().add(holder, CACHE_HOLDER_TAG).commitAllowingStateLoss();
        }
        if (holder.cache == null || holder.cache.isClosed()) {
            holder.cache = new ImageCache(config);
        }
        imageCache = holder.cache;
    }

    private static ExecutorService idleEndingPool(int threads) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** Shows the picture of data (a Uri string) in imageView once it is loaded. */
    public void loadImage(Object data, final ImageView imageView) {
        final String key = String.valueOf(data);
        imageView.setTag(key);
        Bitmap cached = imageCache == null ? null : imageCache.getFromMemory(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(null);
        loadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pauseLock) {
                    while (pauseWork && !exitTasksEarly) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (exitTasksEarly || !key.equals(imageView.getTag())) {
                    return;
                }
                Bitmap bitmap = imageCache == null ? null : imageCache.getFromDisk(key);
                if (bitmap == null) {
                    bitmap = BitmapLoader.loadBitmap(context, Uri.parse(key), imageSize);
                    if (bitmap != null && imageCache != null) {
                        imageCache.put(key, bitmap);
                    }
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && !exitTasksEarly && key.equals(imageView.getTag())) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    /** Holds every load that has not begun decoding until it is called with false. */
    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) {
                pauseLock.notifyAll();
            }
        }
    }

    /** With true, loads that have not finished give up and show nothing. */
    public void setExitTasksEarly(boolean exitEarly) {
        exitTasksEarly = exitEarly;
        setPauseWork(false);
    }

    public void flushCache() {
        runOnCache(FLUSH);
    }

    /** Closes the cache; the fetcher is done, so loads still held by setPauseWork give up. */
    public void closeCache() {
        setExitTasksEarly(true);
        runOnCache(CLOSE);
    }

    public void clearCache() {
        runOnCache(CLEAR);
    }

    private void runOnCache(final int action) {
        final ImageCache cache = imageCache;
        if (cache != null) {
            cacheExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (action == FLUSH) {
                        cache.flush();
                    } else if (action == CLOSE) {
                        cache.close();
                    } else {
                        cache.clear();
                    }
                }
            });
        }
    }

    /** Keeps an ImageCache across the re-creation of its activity. */
    public static class CacheHolder extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
