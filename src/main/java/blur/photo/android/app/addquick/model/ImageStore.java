package blur.photo.android.app.addquick.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of the list that was tapped last, which the detail pager pages through.
 */
public class ImageStore {

    public static final List<Image> images = new ArrayList<>();

    public static class Image {
        private final Long id;

        public Image(long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }
    }
}
