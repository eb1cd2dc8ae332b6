/*
 * Tests the album browser opened from the top screen's select label. It shows a list of albums,
 * each opening a newest-first grid of its pictures. The to-top button and the back key each step
 * back one level, and back from the album list returns to ATop. The second test checks that after
 * a picture is chosen through the detail pager, a fresh browser launch comes back in the same
 * album, scrolled near the same picture.
 */
package blur.photo.android.app.addquick;

import static blur.photo.android.app.addquick.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageGridActivityTest {

    @Before
    public void setUp() {
        phoneWithMediaStore();
    }

    /** The top menu's "select" opens the albums in place of ATop. */
    private static ImageGridActivity openAlbums() {
        // Selecting replaces ATop rather than stacking on top of it, so ATop must be finishing.
        ATop top = topGranted();
        top.findViewById(R.id.top_txt_to_select).performClick();
        Intent albums = nextStarted(top);
        assertTrue(opened(albums, ImageGridActivity.class));
        assertTrue(top.isFinishing());
        return Robolectric.buildActivity(ImageGridActivity.class, albums).setup().get();
    }

    private static String title(ImageGridActivity albums) {
        return ((TextView) albums.findViewById(R.id.album_top_title)).getText().toString();
    }

    private static void tap(AdapterView<?> list, int position) {
        // getChildAt indexes only the visible children, so the child is found at position minus
        // the first visible position. An item scrolled off screen has no child.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    private static void back(ImageGridActivity albums) {
        // Only a key-down event is sent, and that alone must make the screen go back a level.
        albums.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void albumShowsItsPicturesAndTopButtonAndBackGoBackOneLevel() throws Exception {
        // Cats gets dates 1000 and 3000 and Dogs gets 2000, so the Cats grid must list cat2 before
        // cat1.
        long cat1 = picture("Cats", "1.png", 8, 8, 1000);
        long dog = picture("Dogs", "2.png", 8, 8, 2000);
        long cat2 = picture("Cats", "3.png", 8, 8, 3000);
        ImageGridActivity albums = openAlbums();
        AdapterView<?> buckets = list(albums, R.id.album_fragment);
        assertEquals(Arrays.asList("Cats", "Dogs"), Arrays.asList(buckets.getItemAtPosition(0), buckets.getItemAtPosition(1)));
        // The album level lists one entry per folder, two here.
        assertEquals(2, buckets.getCount());

        tap(buckets, 0);
        assertEquals("Cats", title(albums));
        assertEquals(Arrays.asList(cat2, cat1), ids(list(albums, R.id.album_fragment)));
        // The to-top button returns from a picture grid to the album list.
        albums.findViewById(R.id.album_top_totop).performClick();
        assertEquals(str(R.string.select_bucket), title(albums));
        tap(list(albums, R.id.album_fragment), 1);
        assertEquals(Arrays.asList(dog), ids(list(albums, R.id.album_fragment)));

        // Back from the Dogs grid lands on the album list and starts nothing. A second back opens
        // ATop and closes the browser.
        back(albums);
        assertEquals(str(R.string.select_bucket), title(albums));
        assertEquals(2, list(albums, R.id.album_fragment).getCount());
        assertNull(nextStarted(albums));
        back(albums);
        assertTrue(opened(nextStarted(albums), ATop.class));
        assertTrue(albums.isFinishing());
    }

    @Test
    public void lastAlbumAndPictureComeBackAfterADetailVisit() throws Exception {
        picture("Beach", "b.png", 8, 8, 1);
        // Forty pictures put Trip at position 1 after Beach and make its grid scroll, so the
        // restored scroll position can be checked.
        for (int i = 0; i < 40; i++) {
            picture("Trip", i + ".png", 8, 8, 100 + i);
        }
        ImageGridActivity albums = openAlbums();
        tap(list(albums, R.id.album_fragment), 1);
        // Scrolling first brings position 35 on screen, since tap() needs a visible child to
        // click.
        list(albums, R.id.album_fragment).setSelection(35);
        tap(list(albums, R.id.album_fragment), 35);
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, nextStarted(albums)).setup().get();
        detail.findViewById(R.id.detail_image_enter).performClick();
        // Choosing a picture through the pager also finishes the browser.
        assertTrue(albums.isFinishing());

        // A new browser started with no extras must reopen Trip with all 40 pictures, scrolled so
        // that the chosen position 35 is in view again.
        ImageGridActivity again = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
        assertEquals("Trip", title(again));
        AdapterView<?> restored = list(again, R.id.album_fragment);
        assertEquals(40, restored.getCount());
        assertTrue(restored.getFirstVisiblePosition() > 0);
        assertTrue(restored.getLastVisiblePosition() >= 35);
        // Back from the restored album still leads to the album list with both albums.
        back(again);
        assertEquals(2, list(again, R.id.album_fragment).getCount());
    }
}
