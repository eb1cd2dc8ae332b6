/*
 * Robolectric tests that drive the crop screen ACrop from start to hand-off. Each test stores a
 * picture Uri in the default preferences, or none so that ACrop starts a picker whose result the
 * test feeds back. It then waits for the crop view to appear in crop_container and works it
 * through aspect labels and drags. Pressing done must start AEdit and leave a readable crop under
 * pref_key_image_uri. Cancelled picks and a picture that never loads must lead to ATop.
 */
package blur.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import blur.photo.android.app.addquick.activity.ACrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ACropTest {

    /**
     * The one application whose files folder and default preferences all the helpers below read
     * and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps its roots in a static map, and each test has new app folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The field is private, so reflection opens it, and its name has to match the androidx
        // FileProvider on the test classpath.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A 400x300 PNG, shown in the default 300x300 box as 300x225. */
    private Uri picture() throws Exception {
        // Worked: the fit scale is min(300/400, 300/300) = 0.75, so view and source differ by a
        // factor of 4/3 on both axes.
        return Uri.fromFile(Fixtures.writePicture(app.getFilesDir(), "in.png", 400, 300, Bitmap.CompressFormat.PNG));
    }

    /**
     * The value is stored with commit, so it is on disk before onCreate reads it; a null Uri is
     * stored as the text "null". SELECT_GALLERY_TYPE 0 uses the stored picture, while 2 and 3
     * start a picker.
     */
    private ACrop start(int type, Uri stored) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_picture_uri), String.valueOf(stored)).commit();
        return Robolectric.buildActivity(ACrop.class, new Intent(app, ACrop.class).putExtra("SELECT_GALLERY_TYPE", type)).setup().get();
    }

    /**
     * The crop view is added only once loading finishes, so the test idles until the container has
     * one child. It then checks that the container took the fitted size.
     */
    private View loaded(ACrop crop) throws Exception {
        ViewGroup box = crop.findViewById(R.id.crop_container);
        Fixtures.idleUntil(() -> box.getChildCount() == 1);
        assertEquals(300, box.getLayoutParams().width);
        assertEquals(225, box.getLayoutParams().height);
        return box.getChildAt(0);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Clicks done, checks that AEdit is the next started activity, and decodes the crop through
     * the content resolver from the FileProvider Uri that saveCrop stored. Passing null options
     * skips reading the type.
     */
    private Bitmap done(ACrop crop, BitmapFactory.Options options) throws Exception {
        crop.findViewById(R.id.crop_done).performClick();
        assertEquals(blur.photo.android.app.addquick.activity.AEdit.class.getName(),
                shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
        try (InputStream in = app.getContentResolver().openInputStream(stored())) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private Uri stored() {
        return Uri.parse(PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_key_image_uri), ""));
    }

    /**
     * A single move carries the whole offset, so moveFrame or resizeFrame gets one delta; the up
     * event ends the drag.
     */
    private static void drag(View view, float x, float y, float dx, float dy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void storedPictureCropsToPresetAtFullSizeAndOpensEditor() throws Exception {
        ACrop crop = start(0, picture());
        loaded(crop);
        // Worked: 16:9 on 300x225 gives a 300x168.75 frame at y 28.125. Scaled by 4/3, that is
        // 0..400 by 37.5..262.5, which rounds to 38..263, so 225 rows.
        crop.findViewById(R.id.aspect_label_5).performClick(); // 16:9
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap out = done(crop, options);
        // A PNG source makes saveCrop write crop.png losslessly.
        assertEquals("400x225 image/png", out.getWidth() + "x" + out.getHeight() + " " + options.outMimeType);
        // FileProvider answers the type from the file's extension.
        assertEquals("image/png", app.getContentResolver().getType(stored())); // the editor then saves a PNG
    }

    @Test
    public void dragMovesAndResizesFrameInsidePicture() throws Exception {
        Uri in = picture();
        ACrop crop = start(0, in);
        View view = loaded(crop);
        // Worked: 1:1 starts from w = 300 and h = 300, which is over 225, so h = 225 and w = 225,
        // centred over y 0..225.
        crop.findViewById(R.id.aspect_icon_2).performClick(); // 1:1, x 37.5..262.5
        // The press is inside the frame, so the move shifts it; moveFrame clamps dx to viewW -
        // right = 37.5.
        drag(view, 150, 112, 1000, 0); // stops at the right edge: x 75..300
        // Free only clears the ratio, so the frame stays at 75..300 by 0..225.
        crop.findViewById(R.id.aspect_icon_1).performClick(); // free
        // The press sits on both the left and the top edge, so each moves by 75, giving a 150x150
        // frame at (150, 75). Times 4/3, that is 200x200 from source (200, 100).
        drag(view, 75, 0, 75, 75); // top-left corner to (150, 75)
        Bitmap out = done(crop, null);
        Bitmap source = decode(in.getPath(), null);
        assertEquals(200, out.getWidth());
        assertEquals(200, out.getHeight());
        // A full-resolution PNG copy matches the source pixel for pixel along the first row.
        for (int x = 0; x < 200; x++) {
            assertEquals(source.getPixel(200 + x, 100), out.getPixel(x, 0));
        }
    }

    /**
     * Starting with no stored picture makes ACrop ask for one, and the test answers with an OK
     * result carrying the file Uri. The picked Uri must then be loaded and also saved as the
     * stored picture.
     */
    private void pickAndLoad(int type, String action) throws Exception {
        Uri in = picture();
        ACrop crop = start(type, null);
        ShadowActivity shadow = shadowOf(crop);
        Intent sent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(action, sent.getAction());
        shadow.receiveResult(sent, Activity.RESULT_OK, new Intent().setData(in));
        loaded(crop);
        assertEquals(in.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_picture_uri), ""));
    }

    @Test
    public void chooserResultLoads() throws Exception {
        pickAndLoad(2, Intent.ACTION_CHOOSER);
    }

    @Test
    public void photoPickerResultLoads() throws Exception {
        pickAndLoad(3, MediaStore.ACTION_PICK_IMAGES);
    }

    @Test
    public void cancelledPickGoesToTop() {
        // Both picker types must give up and go to ATop when the pick is cancelled.
        for (int type = 2; type <= 3; type++) {
            ACrop crop = start(type, null);
            ShadowActivity shadow = shadowOf(crop);
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertEquals(ATop.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void loadThatNeverFinishesGoesToTopAfterTimeout() throws Exception {
        // The file doesn't exist, so the crop view is never added and only the load timeout moves
        // on.
        ACrop crop = start(0, Uri.fromFile(new File(app.getFilesDir(), "missing.png")));
        // Nothing has started after 9 seconds, and one more second starts ATop with the failure
        // toast, so the timeout falls after 9 and by 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadowOf(crop).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ATop.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.crop_load_failed), ShadowToast.getTextOfLatestToast());
    }
}
