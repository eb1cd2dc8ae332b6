/*
 * Runs ATop under Robolectric on a 1080 by 1920 screen and records what its first screen shows.
 * Picture rows go into the media store before ATop is built, so any query it makes at start sees
 * them. After the permission answer, start alternates main-looper idling with layOut until
 * thumbnailsShown finds a filled grid or 300 rounds pass. It then draws the decor view into a PNG
 * and lets printTexts walk the same tree.
 */
package blur.photo.android.app.addquick;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import media.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start example: Robolectric plays the phone. It fills the media-store stand-in with the
 * pictures of the folder named by -Dpictures (or makes four), launches ATop as the launcher
 * would, taps "Allow" on the storage question, lays the screen out at a phone's size, writes
 * target/start/top.png and prints the texts that show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers MediaStoreStandIn for the "media" authority, which the MediaStore URIs here
        // and in the app resolve to.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        File folder = pictureFolder();
        // listFiles returns null when the folder is missing or unreadable; the loop and the
        // printed count then treat it as no pictures.
        File[] pictures = folder.listFiles((dir, name) -> name.matches("(?i).*\\.(jpe?g|png|webp)"));
        for (int i = 0; pictures != null && i < pictures.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, pictures[i].getAbsolutePath());
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        System.out.println("pictures in the media store: " + (pictures == null ? 0 : pictures.length) + " from " + folder);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ATop.class.getName());
        // setup() runs create through resume, so a permission request made at start is recorded by
        // the time it returns.
        ATop top = Robolectric.buildActivity(ATop.class, launcher).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        System.out.println("ATop asks for: " + String.join(", ", request.requestedPermissions));
        // The grant comes first so that permission checks inside the callback see it. The
        // one-element result array presumes ATop asked for exactly this one permission, and a null
        // request would throw above.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        View decor = top.getWindow().getDecorView();
        // Loads run on ImageFetcher's threads and post back to the main looper. Each round runs
        // the posted work, waits 10 ms for decodes, and lays out again so new grid children exist;
        // 300 rounds bound the wait.
        for (int i = 0; i < 300 && !thumbnailsShown(decor); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            layOut(decor);
        }
        // 1080 by 1920 is 360 by 640 dp at xxhdpi's factor of 3, the same size layOut forces.
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File png = new File("target/start/top.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        System.out.println("texts that show:");
        printTexts(decor);
    }

    /**
     * A folder named by -Dpictures is returned unchecked; otherwise four 640 by 480 JPEGs are
     * written to DCIM/Camera under the emulated external storage.
     */
    private static File pictureFolder() throws Exception {
        String named = System.getProperty("pictures");
        if (named != null && !named.isEmpty()) {
            return new File(named);
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        folder.mkdirs();
        int[] colours = {0xFF1E88E5, 0xFF43A047, 0xFFFDD835, 0xFFE53935};
        for (int i = 0; i < colours.length; i++) {
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            canvas.drawColor(colours[i]);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // A circle radius of 60 + 30 * i gives 60, 90, 120 and 150 pixels, so photo0.jpg to
            // photo3.jpg differ beyond their fill colour.
            canvas.drawCircle(320, 240, 60 + 30 * i, paint);
            try (FileOutputStream out = new FileOutputStream(new File(folder, "photo" + i + ".jpg"))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return folder;
    }

    private static void layOut(View decor) {
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /**
     * Searches depth first for a GridView that has at least one child and whose ImageViews all
     * have drawables, or whose adapter is empty, where nothing will load. The cast holds for grids
     * of ImageViews, as PhotoListFragment's adapter makes.
     */
    private static boolean thumbnailsShown(View view) {
        if (view instanceof GridView) {
            GridView grid = (GridView) view;
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i)).getDrawable() == null) {
                    return false;
                }
            }
            return grid.getChildCount() > 0 || grid.getAdapter().getCount() == 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (thumbnailsShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden group is
        // skipped with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
