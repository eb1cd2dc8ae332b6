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
     * Gives the memory cache this share of the memory the VM may use.
     */
    public void setCacheSizePercent(float percent) {
        memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }
}
