package blur.photo.android.app.addquick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import media.MediaStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** What the phone has before the app starts: storage, a media store and its pictures. */
final class Fixtures {
    private Fixtures() {}

    static void phoneWithMediaStore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /** A picture of vertical stripes, 8 px wide, in two colours, so that a blur changes it. */
    static File writePicture(File dir, String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, (x / 8) % 2 == 0 ? 0xFF2040C0 : 0xFFF0E020);
            }
        }
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /** Puts a picture file into the media store, as the media scanner would, added at that second. */
    static Uri addToStore(File file, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    static File album(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** An 8-px-stripe picture of that size in a DCIM album, in the media store; returns its id. */
    static long picture(String album, String name, int width, int height, long dateAdded) throws Exception {
        File file = writePicture(album(album), name, width, height, Bitmap.CompressFormat.PNG);
        return Long.parseLong(addToStore(file, dateAdded).getLastPathSegment());
    }

    /** ATop started from the launcher with the storage permission already given. */
    static ATop topGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(ATop.class).setup().get();
    }

    /** The list or grid that the fragment in the container shows. */
    static AdapterView<?> list(Activity activity, int containerId) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AdapterView<?>) ((ViewGroup) activity.findViewById(containerId)).getChildAt(0);
    }

    static List<Long> ids(AdapterView<?> list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(list.getItemIdAtPosition(i));
        }
        return ids;
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static boolean opened(Intent intent, Class<?> screen) {
        return intent != null && intent.getComponent().getClassName().equals(screen.getName());
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
