/*
 * Exercises the launcher screen under Robolectric: the storage permission flow with its deny,
 * never-ask-again and settings paths, the recent-pictures grid, taking a picture with the camera,
 * opening a picture shared from another app, and the info screen. answer() plays the system
 * permission dialog: it grants or withholds the permission, sets whether a rationale may be shown,
 * then feeds the result back. Tests that need pictures call phoneWithMediaStore first so the grid
 * has a content provider to query. Without it the grid stays empty.
 */
package blur.photo.android.app.addquick;

import static android.content.pm.PackageManager.*;
import static blur.photo.android.app.addquick.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ATopTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String CAMERA = Manifest.permission.CAMERA;

    /** Launches ATop without storage; the user answers the storage request. */
    private static ATop launchAndAnswer(boolean allow, boolean askAgain) {
        // Launching without the storage permission must request it at once, and storage must be
        // the first permission asked for.
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        assertEquals(STORAGE, shadowOf(top).getLastRequestedPermission().requestedPermissions[0]);
        answer(top, STORAGE, allow, askAgain);
        return top;
    }

    /** The user answers the system's permission dialog, which hands the answer back. */
    private static void answer(Activity activity, String permission, boolean allow, boolean askAgain) {
        // Robolectric turns a permission request into a started activity with
        // ACTION_REQUEST_PERMISSIONS, so the request is taken off the started-activity queue
        // before it is answered.
        Intent dialog = nextStarted(activity);
        assertEquals(ACTION_REQUEST_PERMISSIONS, dialog.getAction());
        // The grant is applied before the result is delivered, so any permission check made while
        // handling the result already sees it.
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        // askAgain true means the app may still show a rationale, which marks a plain denial.
        // False after a denial is how the platform reports never ask again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, askAgain);
        // The result carries the permission names and grant codes in the extras that Activity
        // unpacks into its permission-result callback.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {allow ? PERMISSION_GRANTED : PERMISSION_DENIED}));
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void allowedShowsRecentPicturesNewestFirstAndStoresDisplaySizes() throws Exception {
        phoneWithMediaStore();
        // Dates added are 1000, 3000 and 2000, spread over two albums and out of insertion order.
        // The expected newest, mid, old order can therefore only come from sorting by date added
        // across all albums.
        long old = picture("a", "o.png", 16, 16, 1000);
        long newest = picture("b", "n.png", 16, 16, 3000);
        long mid = picture("a", "m.png", 16, 16, 2000);
        ATop top = launchAndAnswer(true, false);
        AdapterView<?> grid = list(top, R.id.top_fragment);
        assertEquals(Arrays.asList(newest, mid, old), ids(grid));
        // Thumbnails arrive from background work, so the main looper is run until the third cell
        // has a drawable.
        idleUntil(() -> ((ImageView) grid.getChildAt(2)).getDrawable() != null);

        // The stored display width must equal the real width in pixels, and the view height is the
        // stored display height less the fixed menus and banner.
        int height = prefs().getInt(str(R.string.set_disp_height), 0);
        assertEquals(top.getResources().getDisplayMetrics().widthPixels, prefs().getInt(str(R.string.set_disp_width), 0));
        assertEquals(height - 154, prefs().getInt(str(R.string.set_view_height), 0)); // menus and banner, 154 dp at density 1
        assertEquals("photo", prefs().getString(str(R.string.get_img_uri), null));
    }

    @Test
    public void deniedShowsDenyLayoutWhereRetryAsksAgainAndFinishCloses() {
        // A denial that still allows a rationale leads to the deny layout, not the never-ask-again
        // one.
        ATop top = launchAndAnswer(false, true);
        assertTrue(shown(top, R.id.permission_deny_layout));
        // While storage is denied, the select button starts nothing.
        top.findViewById(R.id.top_img_to_select).performClick();
        assertNull(nextStarted(top));

        // Retry hides the layout, shows the not-allowed toast and requests storage again. answer()
        // then denies it once more, which brings the layout back.
        top.findViewById(R.id.permission_back_btn).performClick();
        assertFalse(shown(top, R.id.permission_deny_layout));
        assertEquals(str(R.string.per_storage_not_toast), ShadowToast.getTextOfLatestToast());
        answer(top, STORAGE, false, true);
        assertTrue(shown(top, R.id.permission_deny_layout));
        top.findViewById(R.id.permission_finish_btn).performClick();
        assertTrue(top.isFinishing());
    }

    @Test
    public void neverAskAgainLeadsToSettingsAndBackWithTheGrant() {
        // A denial with no rationale allowed shows the never-ask-again layout instead.
        ATop top = launchAndAnswer(false, false);
        assertTrue(shown(top, R.id.permission_ever_deny_layout));
        top.findViewById(R.id.permission_setting_btn).performClick();
        Intent settings = nextStarted(top);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + top.getPackageName(), settings.getDataString());

        // The permission is granted outside the app, as the user would do in settings. Returning
        // with RESULT_CANCELED shows that the screen rechecks the permission rather than relying
        // on the result code.
        shadowOf(top.getApplication()).grantPermissions(STORAGE);
        shadowOf(top).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(shown(top, R.id.permission_ever_deny_layout));
        assertEquals(0, list(top, R.id.top_fragment).getCount()); // this phone has no media store
    }

    @Test
    public void cameraPictureOpensTheEditorWithItsFileUri() throws Exception {
        phoneWithMediaStore();
        // topGranted skips the storage request, so the next recorded request is the camera one.
        ATop top = topGranted();
        top.findViewById(R.id.top_img_to_camera).performClick();
        assertEquals(CAMERA, shadowOf(top).getLastRequestedPermission().requestedPermissions[0]);
        answer(top, CAMERA, true, false);
        // Once the camera is allowed, the capture intent follows and names an EXTRA_OUTPUT URI
        // that the app prepared.
        Intent capture = nextStarted(top);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app's part: it writes the picture to the output it was given
        try (OutputStream out = top.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(top).receiveResult(capture, Activity.RESULT_OK, null);

        // The stored URI must point to a file in DCIM itself, the parent of any album folder. Its
        // 24-pixel height proves it is the file written above.
        Uri stored = Uri.parse(prefs().getString(str(R.string.set_img_uri), ""));
        assertEquals(album("x").getParentFile(), new File(stored.getPath()).getParentFile());
        assertEquals(24, BitmapFactory.decodeFile(stored.getPath()).getHeight());
        assertTrue(opened(nextStarted(top), AEdit.class));
        assertTrue(top.isFinishing());
    }

    @Test
    public void cameraPictureOpensTheEditorAlsoWhenATopWasKilledMeanwhile() {
        phoneWithMediaStore();
        // Both permissions are granted up front, so no request sits between the click and the
        // capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE, CAMERA);
        ActivityController<ATop> killed = Robolectric.buildActivity(ATop.class).setup();
        killed.get().findViewById(R.id.top_img_to_camera).performClick();
        Intent capture = nextStarted(killed.get());
        Bundle state = new Bundle();
        // The first instance is torn down after saving its state, and the result goes only to a
        // new instance built from that Bundle. The editor can therefore open only if what the
        // capture needs survives in the saved state.
        killed.pause().stop().saveInstanceState(state).destroy();

        ATop top = Robolectric.buildActivity(ATop.class).setup(state).get();
        shadowOf(top).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(opened(nextStarted(top), AEdit.class));
    }

    @Test
    public void cameraRefusalOrCancelOpensNoEditor() {
        phoneWithMediaStore();
        ATop top = topGranted();
        top.findViewById(R.id.top_img_to_camera).performClick();
        // A first refusal that allows a rationale only shows the camera-denied toast.
        answer(top, CAMERA, false, true);
        assertEquals(str(R.string.per_camera_deny_massage), ShadowToast.getTextOfLatestToast());
        top.findViewById(R.id.top_img_to_camera).performClick();
        // A second refusal without a rationale brings up a dialog whose positive button leads to
        // the app's settings page.
        answer(top, CAMERA, false, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that work queued by the button click finishes before started
        // activities are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(top).getAction());

        shadowOf(top.getApplication()).grantPermissions(CAMERA);
        // With the camera now granted, the text label starts the capture directly. Cancelling it
        // must neither open the editor nor close ATop.
        top.findViewById(R.id.top_txt_to_camera).performClick();
        shadowOf(top).receiveResult(nextStarted(top), Activity.RESULT_CANCELED, null);
        assertNull(nextStarted(top));
        assertFalse(top.isFinishing());
    }

    @Test
    public void sharedPictureOpensTheEditorOnceStorageIsAllowed() throws Exception {
        phoneWithMediaStore();
        // A content URI built from the media store row id, as a gallery app would share it.
        Uri picture = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + picture("a", "s.png", 16, 16, 1));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture);
        // The shared picture waits behind the storage request. Only after the grant does the
        // editor open, receiving the same URI under FromGallery.
        ATop top = Robolectric.buildActivity(ATop.class, send).setup().get();
        answer(top, STORAGE, true, false);
        Intent edit = nextStarted(top);
        assertTrue(opened(edit, AEdit.class));
        assertEquals(picture, edit.getParcelableExtra("FromGallery"));
        assertTrue(top.isFinishing());

        ATop again = Robolectric.buildActivity(ATop.class, send).setup().get(); // storage allowed before
        // No request is made this time, so the editor is the first started activity.
        assertTrue(opened(nextStarted(again), AEdit.class));
    }

    @Test
    public void infoOpensTheInfoScreen() {
        ATop top = topGranted();
        top.findViewById(R.id.top_txt_to_info).performClick();
        Intent intent = nextStarted(top);
        assertTrue(opened(intent, AInfo.class));
        // AInfo is built from the same intent ATop started, and its back button must finish it.
        AInfo info = Robolectric.buildActivity(AInfo.class, intent).setup().get();
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.info_version)).getText().toString());
        info.findViewById(R.id.info_back).performClick();
        assertTrue(info.isFinishing());
    }
}
