package blur.photo.android.app.addquick.util.cache;

import android.content.Context;

import java.io.File;

/**
 * Settings of an ImageCache: its memory share and its disk folder, named uniqueName, in the app's
 * cache folder.
 */
public class ImageCacheConfig {

    final File diskCacheDir;
    int memCacheSizeKb = 4096;

    public ImageCacheConfig(Context context, String uniqueName) {
        diskCacheDir = new File(context.getCacheDir(), uniqueName);
    }

    /**
     * Gives the memory cache this share (0.01 to 0.8) of the memory the VM may use.
     */
    public void setCacheSizePercent(float percent) {
        if (percent < 0.01f || percent > 0.8f) {
            throw new IllegalArgumentException("setCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
        }
        memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }
}
