/*
 * Drives the save screen through Robolectric. Each test launches it with a picture's file URI and
 * a flag that asks for the rating prompt. It then checks the saved-picture counter in default
 * shared preferences, the shown bitmap, what the rating dialog's buttons do, and the intents that
 * the share and top buttons produce. The second test recreates the screen to show that the counter
 * rises once per launch, not once per creation.
 */
package blur.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ASaveTest {

    /**
     * The picture goes in as a string extra and the rating flag as a boolean. setup() takes the
     * activity through create, start and resume, so the dialog and the counter already exist when
     * it returns.
     */
    private static ActivityController<ASave> open(Uri picture, boolean rating) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ASave.class)
                .putExtra("SEND_IMAGE_URI", picture.toString()).putExtra("SEND_AKE_RATING", rating);
        return Robolectric.buildActivity(ASave.class, intent).setup();
    }

    private static Uri picture() throws Exception {
        return Uri.fromFile(Fixtures.writePicture(Fixtures.album("a"), "s.jpg", 200, 150, Bitmap.CompressFormat.JPEG));
    }

    @Test
    public void showsSharesCountsRatesAndTopReturnsOk() throws Exception {
        Uri picture = picture();
        ASave save = open(picture, true).get();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(save);
        assertEquals(1, pref.getInt("pref_saved_count", 0));
        // Width 200 is the file's own width, so the 200 x 150 picture is shown without scaling.
        Bitmap shown = ((BitmapDrawable) ((ImageView) save.findViewById(R.id.save_image)).getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());

        // A positive answer on the rating dialog must start a view intent whose id query parameter
        // is the app's package. It must also turn the ask-ratings preference off so the prompt
        // does not come back.
        AEditTest.press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("blur.photo.android.app.addquick", store.getData().getQueryParameter("id"));
        assertFalse(pref.getBoolean("pref_ask_ratings", true));

        save.findViewById(R.id.save_share).performClick();
        // The share button starts a chooser, so the ACTION_SEND intent sits inside its
        // EXTRA_INTENT extra and carries the same URI the screen was opened with.
        Intent share = shadowOf(save).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(picture, share.getParcelableExtra(Intent.EXTRA_STREAM));

        save.findViewById(R.id.save_top).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        assertTrue(save.isFinishing());
    }

    @Test
    public void recreatedScreenCountsOnceAndRatingNoDoesNothing() throws Exception {
        // recreate() destroys and rebuilds the activity. The counter still reads 1, so a rebuilt
        // screen must not count the save again.
        ASave save = open(picture(), true).recreate().get();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(save).getInt("pref_saved_count", 0));
        // A negative answer starts nothing and leaves ask-ratings at its default of true.
        AEditTest.press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(save).getNextStartedActivity());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(save).getBoolean("pref_ask_ratings", true));
    }
}
