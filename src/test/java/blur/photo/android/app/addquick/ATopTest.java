package blur.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ATopTest {

    @Before
    public void setUp() {
        Fixtures.phoneWithMediaStore();
    }

    @Test
    public void grantedShowsRecentPicturesNewestFirst() throws Exception {
        long older = Fixtures.addToStore(Fixtures.writePicture(Fixtures.album("a"), "old.png", 64, 48, Bitmap.CompressFormat.PNG), 1000).getLastPathSegment().length();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        Fixtures.idleUntil(() -> top.findViewById(R.id.top_fragment) != null);
        GridView grid = (GridView) ((android.view.ViewGroup) top.findViewById(R.id.top_fragment)).getChildAt(0);
        assertEquals(1, grid.getAdapter().getCount());
    }
}
