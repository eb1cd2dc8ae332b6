/*
 * Robolectric tests of the editor AEdit and its GraffitiView, using a 200x150 PNG written into an
 * album before each test. Most tests first store that picture in the default preferences, as the
 * top screen would, then wait for the view to be added to layout_edit. They drive it with touch
 * strokes, button clicks, back keys and results fed back to startActivityForResult. The checks
 * cover pixels from getSaveImg, button tints and the intents it sends. Blur strokes and the
 * eraser, undo and redo, saving and the rating prompt, picking and failed loads, leaving, and the
 * box blur on its own are tested.
 */
package blur.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AEditTest {
    private Uri picture;

    @Before
    public void setUp() throws Exception {
        Fixtures.phoneWithMediaStore();
        // Worked: 200x150 fits the 300x300 box at 1.5, so the view is 300x225.
        picture = Uri.fromFile(Fixtures.writePicture(Fixtures.album("a"), "p.png", 200, 150, Bitmap.CompressFormat.PNG));
    }

    /** What ATop leaves in the preferences: the picture to edit, and the save mode. */
    private static void store(Uri uri) {
        // The keys are literals here and must match the strings the app reads; commit writes them
        // before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_image_uri", String.valueOf(uri)).putString("pref_image_mode", "photo").commit();
    }

    private static AEdit open(Intent intent) throws Exception {
        // The view is added only after the picture loads, so the test idles until layout_edit has
        // a child.
        AEdit edit = Robolectric.buildActivity(AEdit.class, intent).setup().get();
        Fixtures.idleUntil(() -> ((ViewGroup) edit.findViewById(R.id.layout_edit)).getChildCount() > 0);
        return edit;
    }

    private static GraffitiView canvas(Activity edit) {
        return (GraffitiView) ((ViewGroup) edit.findViewById(R.id.layout_edit)).getChildAt(0);
    }

    /** One finger from (x0, y) to (x1, y), in view coordinates. */
    private static void stroke(GraffitiView view, float x0, float x1, float y) {
        // A midpoint move before the end makes the stroke a path with more than one segment.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /** Clicks, then waits for the task it starts to dismiss its dialog. */
    private static void clickAndWait(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        // Waits for the latest dialog to close, which means the task started by the click has
        // finished its work.
        Fixtures.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static boolean dimmed(Activity activity, int id) {
        // A dimmed button is one with a color filter set; an active one has none.
        return ((ImageView) activity.findViewById(id)).getColorFilter() != null;
    }

    private static AlertDialog back(Activity activity) {
        // Back takes a down and an up key event, and the confirmation that follows is the latest
        // alert dialog.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Running the main looper lets the work that the button posts take effect before the test
        // checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void strokeBlursOnlyItsPixelsAndEraserTakesItBack() throws Exception {
        store(picture);
        AEdit edit = open(new Intent());
        GraffitiView view = canvas(edit);
        assertEquals(300, view.getWidth()); // the 4:3 picture fits the 300x300 view box: layer scale 1
        Bitmap before = view.getSaveImg(); // twice the layer's size

        stroke(view, 50, 150, 100); // brush size 50: layer rows 75..125, columns 25..175
        Bitmap after = view.getSaveImg();
        for (int y = 0; y < after.getHeight(); y++) {
            for (int x = 0; x < after.getWidth(); x++) {
                // Worked: getSaveImg doubles the layer, so the brush box 25..175 by 75..125
                // becomes 50..350 by 150..250. A 2-pixel margin allows for edge softening; the
                // finger line y = 100 becomes y = 200, checked within 10 rows.
                boolean inStroke = x >= 48 && x <= 352 && y >= 148 && y <= 252;
                boolean onLine = x >= 100 && x <= 300 && y >= 190 && y <= 210;
                boolean changed = after.getPixel(x, y) != before.getPixel(x, y);
                // Every changed pixel must lie in the stroke box, and every pixel on the finger's
                // line must change.
                assertTrue(x + "," + y, inStroke || !changed);
                assertTrue(x + "," + y, !onLine || changed);
            }
        }

        // Erasing along the same path must bring back exactly the pixels from before the stroke.
        edit.findViewById(R.id.m_img_eraser).performClick();
        stroke(view, 50, 150, 100);
        assertTrue(view.getSaveImg().sameAs(before));
    }

    @Test
    public void undoAndRedoCodesSetTheTints() throws Exception {
        store(picture);
        AEdit edit = open(new Intent());
        GraffitiView view = canvas(edit);
        Bitmap none = view.getSaveImg();
        // Before any stroke there is nothing to undo or redo, so both buttons start dimmed.
        assertTrue(dimmed(edit, R.id.effect_img_undo) && dimmed(edit, R.id.effect_img_redo));
        stroke(view, 50, 150, 60);
        Bitmap one = view.getSaveImg();
        stroke(view, 50, 150, 160);
        Bitmap two = view.getSaveImg();
        assertFalse(dimmed(edit, R.id.effect_img_undo));

        // After one undo, one step can still be undone and one redone, so neither button is
        // dimmed.
        clickAndWait(edit, R.id.effect_img_undo); // 10: one stroke still shows
        assertFalse(dimmed(edit, R.id.effect_img_undo) || dimmed(edit, R.id.effect_img_redo));
        assertTrue(view.getSaveImg().sameAs(one));
        // The text undo button works like the image one; with both strokes undone only redo stays
        // active.
        clickAndWait(edit, R.id.effect_txt_undo); // 21: none shows
        assertTrue(dimmed(edit, R.id.effect_img_undo));
        assertFalse(dimmed(edit, R.id.effect_img_redo));
        assertTrue(view.getSaveImg().sameAs(none));
        clickAndWait(edit, R.id.effect_img_redo); // 30: one still hidden
        assertFalse(dimmed(edit, R.id.effect_img_undo) || dimmed(edit, R.id.effect_img_redo));
        assertTrue(view.getSaveImg().sameAs(one));
        // With every stroke back, redo dims again while undo stays active.
        clickAndWait(edit, R.id.effect_txt_redo); // 40: all show again
        assertFalse(dimmed(edit, R.id.effect_img_undo));
        assertTrue(dimmed(edit, R.id.effect_img_redo));
        assertTrue(view.getSaveImg().sameAs(two));

        clickAndWait(edit, R.id.effect_img_undo);
        // Request 111 with a new picture must clear the old history; redo then answers 40, the
        // code it gives when nothing is left to redo.
        edit.onActivityResult(111, Activity.RESULT_OK, new Intent().setData(picture)); // a new picture
        assertEquals(40, view.redo()); // nothing of the old picture's history is left to show
    }

    @Test
    public void saveWritesJpegAndOpensSaveScreenWhoseTopGoesToTop() throws Exception {
        store(picture);
        AEdit edit = open(new Intent());
        stroke(canvas(edit), 50, 150, 100);
        // The text save button saves like the image one.
        edit.findViewById(R.id.m_txt_save).performClick();

        IntentForResult save = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(ASave.class.getName(), save.intent.getComponent().getClassName());
        // With no saved count stored, this first save doesn't ask for a rating.
        assertFalse(save.intent.getBooleanExtra("SEND_AKE_RATING", true));
        String path = Uri.parse(save.intent.getStringExtra("SEND_IMAGE_URI")).getPath();
        // The file goes into a BlurEditor folder under external storage, and the media scanner is
        // given its path.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "BlurEditor"), new File(path).getParentFile());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        assertNotNull(BitmapFactory.decodeStream(new FileInputStream(path), null, jpeg));
        assertEquals("image/jpeg", jpeg.outMimeType);
        // the picture, raised to the editor's working size (its shorter side to the load limit)
        assertEquals(600, jpeg.outWidth);
        assertEquals(450, jpeg.outHeight);

        // An OK result from the save screen sends the editor to ATop and finishes it.
        shadowOf(edit).receiveResult(save.intent, Activity.RESULT_OK, null);
        assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void saveInTheDefaultSaveModeStillWritesThePicture() throws Exception {
        // Only the picture is stored and no save mode, so the editor runs in its default mode.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_image_uri", picture.toString()).commit();
        AEdit edit = open(new Intent());
        edit.findViewById(R.id.m_img_save).performClick();
        IntentForResult save = shadowOf(edit).getNextStartedActivityForResult();
        assertNotNull(BitmapFactory.decodeFile(Uri.parse(save.intent.getStringExtra("SEND_IMAGE_URI")).getPath()));
    }

    @Test
    public void inLandscapeThePictureFillsItsView() throws Exception {
        // The qualifier is set before the editor opens, so the activity is built with the
        // landscape layout.
        RuntimeEnvironment.setQualifiers("land");
        store(picture);
        GraffitiView view = canvas(open(new Intent()));
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // An opaque centre pixel shows that the picture covers the middle of the view rather than
        // leaving it transparent.
        assertEquals(0xFF, Color.alpha(shown.getPixel(view.getWidth() / 2, view.getHeight() / 2)));
    }

    @Test
    public void inJapanEveryFourthSaveAsksForRatingWithTheCountTheSaveScreenKeeps() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is switched for this test only and put back in finally, so later
        // tests keep their own.
        Locale.setDefault(Locale.JAPAN);
        try {
            store(picture);
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("pref_saved_count", 2).commit();
            AEdit edit = open(new Intent());
            edit.findViewById(R.id.m_img_save).performClick();
            IntentForResult save = shadowOf(edit).getNextStartedActivityForResult();
            assertFalse(save.intent.getBooleanExtra("SEND_AKE_RATING", true));
            // Building the save screen from the editor's intent is what raises the stored count to
            // 3.
            Robolectric.buildActivity(ASave.class, save.intent).setup(); // counts the third save
            // A cancelled result keeps the editor open for the next save.
            shadowOf(edit).receiveResult(save.intent, Activity.RESULT_CANCELED, null);

            edit.findViewById(R.id.m_img_save).performClick();
            // The fourth save is the one that asks for a rating.
            assertTrue(shadowOf(edit).getNextStartedActivityForResult().intent.getBooleanExtra("SEND_AKE_RATING", false));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void noStoredPictureOpensPickerAndPickedPictureLoads() throws Exception {
        // Nothing is stored, so the editor asks for an image straight away with ACTION_PICK.
        AEdit edit = Robolectric.buildActivity(AEdit.class).setup().get();
        IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        Fixtures.idleUntil(() -> ((ViewGroup) edit.findViewById(R.id.layout_edit)).getChildCount() > 0);
        // The picked 4:3 picture fits the 300 box at a height of 225.
        assertEquals(225, canvas(edit).getHeight());
    }

    @Test
    public void sharedPictureLoadsAndUnreadablePictureAsksAgainWhoseCancelGoesToTop() throws Exception {
        // A picture passed in the FromGallery extra loads without opening a picker.
        AEdit shared = open(new Intent().putExtra("FromGallery", picture));
        assertNull(shadowOf(shared).getNextStartedActivityForResult());

        // A folder Uri can't be decoded, so the editor asks for a picture again, and a cancel
        // sends it to ATop with CALL_TOP set.
        store(Uri.fromFile(Fixtures.album("a")));
        AEdit edit = Robolectric.buildActivity(AEdit.class).setup().get();
        IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        Intent top = shadowOf(edit).getNextStartedActivity();
        assertEquals(ATop.class.getName(), top.getComponent().getClassName());
        assertTrue(top.getBooleanExtra("CALL_TOP", false));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void backAsksBeforeItLeaves() throws Exception {
        store(picture);
        AEdit edit = open(new Intent());
        AlertDialog dialog = back(edit);
        // The negative button keeps the editor open; the positive one goes to ATop and finishes
        // it.
        assertEquals(edit.getString(R.string.really_tfinish), shadowOf(dialog).getMessage());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(edit.isFinishing());

        press(back(edit), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void nativeBlurAveragesTheRadiusBoxOnAnyThreadCount() throws Exception {
        store(picture);
        GraffitiView view = canvas(open(new Intent()));
        // A black 5x5 image with one white pixel at the centre makes each box average easy to
        // trace.
        Bitmap dot = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        dot.eraseColor(0xFF000000);
        dot.setPixel(2, 2, 0xFFFFFFFF);
        Bitmap out = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        // Worked: radius 1 takes (1,1) horizontally over x 0..2, so only row 2 gets 255 / 3 = 85.
        // Vertically over rows 0..2 that becomes 85 / 3 = 28, which is 0x1C. (0,0) covers only x
        // 0..1 and stays black.
        view.nativeBlur(dot, out, 1, 0);
        assertEquals(0xFF1C1C1C, out.getPixel(1, 1)); // 255 / 3 across, then / 3 down
        assertEquals(0xFF000000, out.getPixel(0, 0));
        // At radius 2 the box around (0,0) is clipped to x 0..2, which again reaches the centre,
        // so the result matches (1,1) above.
        view.nativeBlur(dot, out, 2, 0);
        assertEquals(0xFF1C1C1C, out.getPixel(0, 0)); // the box shrinks at the edge

        Bitmap stripes = BitmapFactory.decodeStream(new FileInputStream(picture.getPath()));
        Bitmap one = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        Bitmap three = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        view.nativeBlur(stripes, one, 4, 0);
        // Thread counts 0 and 3 must give the same pixels.
        view.nativeBlur(stripes, three, 4, 3);
        assertTrue(one.sameAs(three));
        // The blur has to change a pixel on a stripe boundary, so the equal results above aren't
        // two untouched copies.
        assertNotEquals(stripes.getPixel(8, 0), one.getPixel(8, 0)); // where two stripes meet
    }
}
