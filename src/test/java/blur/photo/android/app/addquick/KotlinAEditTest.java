/*
 * Drives the editor activity AEdit under Robolectric the way a user would: each test gives it a
 * picture, waits until a GraffitiView sits in its canvas layout, then sends touch strokes and
 * clicks and checks rendered pixels, icon tints, started intents, dialogs and toasts. open writes
 * the picture Uri into the default preferences before the activity is built, and stroke paints one
 * horizontal line so render can tell painted rows from untouched ones. The save tests read the
 * written image back through the content resolver.
 */
package blur.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.preference.PreferenceManager;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import blur.photo.android.app.addquick.activity.AEdit;
import media.MediaStoreStandIn;

/** The Kotlin editor (activity.AEdit) as a user runs it: strokes go through the real blur. */
@RunWith(RobolectricTestRunner.class)
public class KotlinAEditTest {

    /**
     * The application context supplies the preferences, resources, cache directory and content
     * resolver for every test.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each starts from the same fixtures with the save mode
        // "photo"; the watchdog test removes that key again to reach the default mode.
        Fixtures.phoneWithMediaStore();
        // ATop stores this save mode on start; it keeps the save bitmap.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_save_mode), "photo").apply();
    }

    private Uri picture() throws Exception {
        // A 640 x 480 JPEG in the cache directory, passed as a file Uri rather than a media store
        // Uri.
        return Uri.fromFile(Fixtures.writePicture(app.getCacheDir(), "p.jpg", 640, 480, Bitmap.CompressFormat.JPEG));
    }

    /** Stores the picture to edit, as the crop screen does, starts the editor and waits for it. */
    private AEdit open(Uri picture) throws Exception {
        // apply() updates the in-memory preferences at once, so the editor sees this Uri when
        // setup() starts it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_image_uri), picture.toString()).apply();
        AEdit edit = Robolectric.buildActivity(AEdit.class).setup().get();
        // Waiting until canvas is non-null lets every caller of open use the GraffitiView straight
        // away.
        Fixtures.idleUntil(() -> canvas(edit) != null);
        return edit;
    }

    private static GraffitiView canvas(Activity edit) {
        ViewGroup layout = edit.findViewById(R.id.edit_canvas);
        // Null while edit_canvas has no child, which is how open and the pick test wait for the
        // picture to load.
        return layout.getChildCount() == 0 ? null : (GraffitiView) layout.getChildAt(0);
    }

    private static void touch(View view, int action, float x, float y) {
        // Event times and meta state are 0; dispatchTouchEvent sends the event through the view's
        // own touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A finger stroke across the picture at height y, from x 50 to 250. */
    private static void stroke(View view, float y) {
        touch(view, MotionEvent.ACTION_DOWN, 50, y);
        // Eleven moves at x 50, 70, ... 250, 20 px apart, so checks at x 110 and 150 fall on the
        // stroke.
        for (int x = 50; x <= 250; x += 20) {
            touch(view, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(view, MotionEvent.ACTION_UP, 250, y);
    }

    private static Bitmap render(GraffitiView view) {
        // The float view size is truncated to whole pixels for the bitmap the view draws into.
        Bitmap shown = Bitmap.createBitmap((int) view.getViewW(), (int) view.getViewH(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown;
    }

    @Test
    public void drawBlursTheStrokeCompareShowsTheSourceRestoreTakesItBack() throws Exception {
        AEdit edit = open(picture());
        GraffitiView view = canvas(edit);
        Bitmap before = render(view);
        stroke(view, 150);
        Bitmap drawn = render(view);
        // (150,150) lies on the stroke at y 150 and must change; (150,40) is 110 px above it and
        // must stay.
        assertNotEquals(before.getPixel(150, 150), drawn.getPixel(150, 150));
        assertEquals(before.getPixel(150, 40), drawn.getPixel(150, 40));

        View compare = edit.findViewById(R.id.effect_img_comp);
        // While compare is held the view must show the source pixel, and on release the painted
        // one again.
        touch(compare, MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(before.getPixel(150, 150), render(view).getPixel(150, 150));
        touch(compare, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(drawn.getPixel(150, 150), render(view).getPixel(150, 150));

        // A second stroke on the same line in the restore tab must put back the source pixel, not
        // blur further.
        edit.findViewById(R.id.tab_restore).performClick();
        stroke(view, 150);
        assertEquals(before.getPixel(150, 150), render(view).getPixel(150, 150));
    }

    @Test
    public void softPenBlendsItsEdgeInHardPenIsSharpBothAtTheirSizeAlsoWhenRedone() throws Exception {
        AEdit edit = open(picture());
        GraffitiView view = canvas(edit);
        Bitmap before = render(view);
        ((SeekBar) edit.findViewById(R.id.seekbar_effect_hard_size)).setProgress(10);
        // The hard stroke at y 70 and the soft one at y 160 are 90 px apart, so each check reads
        // only one of them.
        stroke(view, 70);
        edit.findViewById(R.id.btn_soft_pen).performClick();
        stroke(view, 160);
        Bitmap drawn = render(view);
        // Hard pen 20 (progress + 10): 8 px from the middle is inside, 14 px outside.
        assertEquals(drawn.getPixel(110, 70), drawn.getPixel(110, 78));
        assertEquals(before.getPixel(110, 84), drawn.getPixel(110, 84));
        // Soft pen 50: it fades from the middle out past its 25 px half width.
        assertNotEquals(drawn.getPixel(110, 160), drawn.getPixel(110, 140));
        // y 130 is 30 px from the soft stroke's middle, 5 px past its half width, and is still
        // changed.
        assertNotEquals(before.getPixel(110, 130), drawn.getPixel(110, 130));

        // Undo removes the soft stroke only, so (110,130) returns to the source while the hard
        // stroke stays.
        view.undo();
        assertEquals(before.getPixel(110, 130), render(view).getPixel(110, 130));
        view.redo();
        Bitmap redone = render(view);
        // Rows 110 to 209 cover the soft stroke's whole spread, so redo must repeat it with the
        // same pen and size, pixel for pixel.
        for (int y = 110; y < 210; y++) {
            assertEquals(drawn.getPixel(110, y), redone.getPixel(110, y));
        }
    }

    private int tint(Activity edit, int id) {
        // Requires the icon to carry a PorterDuffColorFilter; its colour is compared with accent
        // and icon_inactive.
        return ((PorterDuffColorFilter) ((ImageView) edit.findViewById(id)).getColorFilter()).getColor();
    }

    @Test
    public void undoRedoAndClearSetTheirIconsAndClearShowsTheSource() throws Exception {
        AEdit edit = open(picture());
        GraffitiView view = canvas(edit);
        int accent = app.getColor(R.color.accent);
        int inactive = app.getColor(R.color.icon_inactive);
        // Taken before any stroke, to compare with the picture after clear.
        int source = render(view).getPixel(150, 150);
        stroke(view, 150);
        // After one stroke undo is lit and redo dimmed; each undo or redo click then swaps the
        // two.
        assertEquals(accent, tint(edit, R.id.btn_undo));
        assertEquals(inactive, tint(edit, R.id.btn_redo));
        edit.findViewById(R.id.btn_undo).performClick();
        assertEquals(inactive, tint(edit, R.id.btn_undo));
        assertEquals(accent, tint(edit, R.id.btn_redo));
        edit.findViewById(R.id.btn_redo).performClick();
        assertEquals(accent, tint(edit, R.id.btn_undo));
        assertEquals(inactive, tint(edit, R.id.btn_redo));

        // Clear after an undo: nothing is left to redo.
        edit.findViewById(R.id.btn_undo).performClick();
        edit.findViewById(R.id.tab_restore).performClick();
        edit.findViewById(R.id.btn_clear).performClick();
        // Clear asks first: the positive button confirms it, and idling the main looper runs what
        // the click posts before the icons are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(inactive, tint(edit, R.id.btn_undo));
        assertEquals(inactive, tint(edit, R.id.btn_redo));
        edit.findViewById(R.id.btn_redo).performClick();
        // With the redo history emptied by clear, redo leaves the pixel at its source value.
        assertEquals(source, render(view).getPixel(150, 150));
    }

    @Test
    public void saveWritesAPngForAPngSourceAndOpensASave() throws Exception {
        // A PNG source added to the media store, so the saved file's type can be checked against
        // it.
        Uri source = Fixtures.addToStore(Fixtures.writePicture(Fixtures.album("a"), "p.png", 640, 480,
                Bitmap.CompressFormat.PNG), 1000);
        AEdit edit = open(source);
        stroke(canvas(edit), 150);
        edit.findViewById(R.id.tab_save).performClick();
        ShadowActivity shadow = shadowOf(edit);
        // The save finishes off the click, so the test idles until ASave has been started for a
        // result.
        Fixtures.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent saveScreen = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ASave.class.getName(), saveScreen.getComponent().getClassName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding with options fills outMimeType, which shows the saved file is a PNG and not a
        // JPEG.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(saveScreen.getStringExtra("SEND_IMAGE_URI")))) {
            assertTrue(BitmapFactory.decodeStream(in, null, options).getWidth() > 0);
        }
        assertEquals("image/png", options.outMimeType);
    }

    /** A media store that refuses its first new picture, as one does while its volume is unmounted. */
    public static class StoreRefusingOnce extends MediaStoreStandIn {
        /**
         * volatile so a value set by whichever thread calls insert is seen by the test polling on
         * the main thread.
         */
        volatile boolean refused;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only inserts without DATA, the new pictures the store places itself, are refused,
            // and only the first such one; rows for files already on disk always pass.
            if (!refused && !values.containsKey(MediaStore.MediaColumns.DATA)) {
                refused = true;
                throw new IllegalStateException("volume not mounted");
            }
            return super.insert(uri, values);
        }
    }

    @Test
    public void aSaveThatThrewEndsAtTheWatchdogAndTheNextOneWritesAlsoInTheDefaultSaveMode() throws Exception {
        // Without this key the editor uses its default save mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(app.getString(R.string.pref_key_save_mode)).apply();
        // Registered under "media", and the instance is kept so the test can poll refused.
        StoreRefusingOnce store = Robolectric.setupContentProvider(StoreRefusingOnce.class, "media");
        AEdit edit = open(picture());
        stroke(canvas(edit), 150);
        edit.findViewById(R.id.tab_save).performClick();
        Fixtures.idleUntil(() -> store.refused);
        // Advances the main looper clock 15 s so the save's watchdog runs and shows save_failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // the save's watchdog
        assertEquals(app.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());

        // The store refuses only once, so this second save must write a decodable picture.
        edit.findViewById(R.id.tab_save).performClick();
        ShadowActivity shadow = shadowOf(edit);
        Fixtures.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent saveScreen = shadow.getNextStartedActivityForResult().intent;
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(saveScreen.getStringExtra("SEND_IMAGE_URI")))) {
            assertTrue(BitmapFactory.decodeStream(in).getWidth() > 0);
        }
    }

    @Test
    public void withNoPictureThePickedOneLoadsAndBackAsksBeforeLeaving() throws Exception {
        // A 1080 dp wide screen, with the same width stored in preferences, for the layout check
        // below.
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.pref_key_screen_width), 1080).apply();
        AEdit edit = Robolectric.buildActivity(AEdit.class).setup().get();
        View bar = edit.findViewById(R.id.seekbar_effect_hard_size);
        assertTrue(bar.getRight() <= ((View) bar.getParent()).getWidth()); // the size bar fits its row
        // No image Uri is stored in this test, so the pen click must open a picker.
        edit.findViewById(R.id.btn_hard_pen).performClick(); // no picture yet: the pen waits for one
        ShadowActivity shadow = shadowOf(edit);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the picker with a file Uri as its data, as a gallery would return.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture()));
        Fixtures.idleUntil(() -> canvas(edit) != null);

        // Back with a picture loaded must not finish at once but ask; confirming returns to ATop
        // and finishes.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(edit.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ATop.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }
}
