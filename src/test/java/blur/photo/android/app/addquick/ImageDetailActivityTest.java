/*
 * Tests the full-screen picture pager reached by tapping the top screen's grid. setUp puts three
 * pictures of different shapes into one album with falling dates added, so the grid and the pager
 * list them in index order. tap() stores the launching ATop in the top field so tests can check
 * whether it closes. Pages are found by their tag, the picture's content URI string, and are read
 * once their drawable has loaded.
 */
package blur.photo.android.app.addquick;

import static blur.photo.android.app.addquick.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailActivityTest {
    /**
     * Media store row ids of the three pictures, with index 0 the newest.
     */
    private final long[] ids = new long[3];
    private ATop top;

    /** Three pictures of different shapes, newest first: 300 x 200, 200 x 400, 120 x 120. */
    @Before
    public void setUp() throws Exception {
        phoneWithMediaStore();
        int[][] sizes = {{300, 200}, {200, 400}, {120, 120}};
        for (int i = 0; i < 3; i++) {
            // Dates added of 100, 99 and 98 make index 0 the newest and so first in the grid.
            ids[i] = picture("a", i + ".png", sizes[i][0], sizes[i][1], 100 - i);
        }
    }

    /** Taps a picture on the top screen and opens the pager it starts. */
    private ImageDetailActivity tap(int position) {
        top = topGranted();
        AdapterView<?> grid = list(top, R.id.top_fragment);
        // The click must start ImageDetailActivity, which the test then builds itself from the
        // recorded intent.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        Intent detail = nextStarted(top);
        assertTrue(opened(detail, ImageDetailActivity.class));
        return Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get();
    }

    /**
     * This is the same string each page is tagged with, so it finds the page for a given picture.
     */
    private String uri(int index) {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + ids[index];
    }

    /** The page that shows the picture, once it has loaded. */
    private ImageView page(ImageDetailActivity detail, int index) throws Exception {
        View pager = detail.findViewById(R.id.pager);
        // Waits for both the page to exist and its bitmap to arrive, since a page can be present
        // before its drawable is set.
        idleUntil(() -> pager.findViewWithTag(uri(index)) != null && ((ImageView) pager.findViewWithTag(uri(index))).getDrawable() != null);
        return pager.findViewWithTag(uri(index));
    }

    private static Bitmap bitmap(ImageView page) {
        return ((BitmapDrawable) page.getDrawable()).getBitmap();
    }

    @Test
    public void opensAtTheTappedPictureShowsItSwipesAndTapTogglesLowProfile() throws Exception {
        ImageDetailActivity detail = tap(1);
        ViewPager pager = detail.findViewById(R.id.pager);
        // The pager opens at the tapped position.
        assertEquals(1, pager.getCurrentItem());
        Bitmap shown = bitmap(page(detail, 1));
        assertEquals(235, shown.getHeight()); // half the display's longer side, 470
        // The 200 x 400 picture scaled to height 235 gets width 235 * 200 / 400 = 117.5, so the
        // tolerance of 1 allows for rounding.
        assertEquals(117.5, shown.getWidth(), 1);

        pager.setCurrentItem(2);
        ImageView swiped = page(detail, 2);
        // The 120 x 120 picture already fits within 235, so it keeps its size instead of being
        // enlarged.
        assertEquals(120, bitmap(swiped).getWidth());

        // Each tap on the picture flips the low-profile flag in the pager's system UI visibility.
        swiped.performClick();
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);
        swiped.performClick();
        assertEquals(0, pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Test
    public void enterStoresTheShownPictureClosesTheTopAndOpensTheEditor() throws Exception {
        ImageDetailActivity detail = tap(0);
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(2);
        detail.findViewById(R.id.detail_image_enter).performClick();
        assertEquals(uri(2), prefs().getString(str(R.string.set_img_uri), null));
        assertTrue(top.isFinishing());
        // Enter closes both the pager and the top screen that opened it, and starts the editor.
        assertTrue(opened(nextStarted(detail), AEdit.class));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void cancelClosesOnlyThePager() {
        ImageDetailActivity detail = tap(0);
        // Cancel finishes only the pager; ATop stays open so the user returns to the grid.
        detail.findViewById(R.id.detail_image_cancel).performClick();
        assertTrue(detail.isFinishing());
        assertFalse(top.isFinishing());
    }
}
