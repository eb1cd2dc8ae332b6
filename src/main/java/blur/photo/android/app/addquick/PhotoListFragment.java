/*
 * Shows external MediaStore pictures in a three-column grid, newest added first, either all of
 * them or one bucket's. onCreateView sizes thumbnails, sets up an ImageFetcher over a cache named
 * "thumbs", fills imageIds and scrolls to a requested id; ThumbnailAdapter draws from imageIds
 * through the fetcher. A tap copies the list into ImageStore.images and the static selection
 * fields, which outlive the fragment, before opening ImageDetailActivity at the tapped index.
 * onResume, onPause and onDestroy drive the fetcher's pausing, flushing and closing.
 */
package blur.photo.android.app.addquick;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import blur.photo.android.app.addquick.model.ImageStore;
import blur.photo.android.app.addquick.util.ImageFetcher;
import blur.photo.android.app.addquick.util.cache.ImageCacheConfig;

/**
 * A grid of pictures from MediaStore, newest first: every picture, or one album's. A tap opens
 * ImageDetailActivity over the shown list.
 */
public class PhotoListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Sets both the column count and thumbSize: a 1080-pixel-wide screen gives 360-pixel
     * thumbnails.
     */
    private static final int COLUMNS = 3;
    private static final String ARG_BUCKET_ID = "bucket_id";
    private static final String ARG_BUCKET_NAME = "bucket_name";
    private static final String ARG_ALL = "all";
    private static final String ARG_IMAGE_ID = "image_id";
    private static final String ARG_MODE = "mode";

    /** The list that opened the detail pager last: 0 the top screen's, 1 an album's. */
    public static int mode;
    /**
     * These three, with mode, are written by onItemClick from the tapped grid's arguments and id.
     */
    public static int selectedBucketId;
    public static String selectedBucketName;
    public static int selectedImageId;

    /**
     * Picture ids in grid order; the adapter, the scroll target and the tap all index into it.
     */
    private final List<Long> imageIds = new ArrayList<>();
    private ImageFetcher imageFetcher;
    private int thumbSize;

    public static PhotoListFragment newInstance(int bucketId, String bucketName, boolean all, int imageId, int mode) {
        Bundle args = new Bundle();
        args.putInt(ARG_BUCKET_ID, bucketId);
        args.putString(ARG_BUCKET_NAME, bucketName);
        args.putBoolean(ARG_ALL, all);
        args.putInt(ARG_IMAGE_ID, imageId);
        args.putInt(ARG_MODE, mode);
        PhotoListFragment fragment = new PhotoListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thumbSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        imageFetcher = new ImageFetcher(getActivity(), thumbSize);
        // Reuses the ImageCache kept by a retained fragment of the same manager unless that cache
        // is closed.
        imageFetcher.addImageCache(getFragmentManager(), new ImageCacheConfig(getActivity(), "thumbs"));

        Bundle args = getArguments();
        queryImages(args.getBoolean(ARG_ALL), args.getInt(ARG_BUCKET_ID));

        GridView grid = new GridView(getActivity());
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new ThumbnailAdapter());
        grid.setOnItemClickListener(this);
        // The int id is widened to long because indexOf on a boxed Integer never equals a Long
        // entry; id 0 means nothing to scroll to.
        int position = imageIds.indexOf((long) args.getInt(ARG_IMAGE_ID));
        if (args.getInt(ARG_IMAGE_ID) != 0 && position >= 0) {
            grid.setSelection(position);
        }
        return grid;
    }

    private void queryImages(boolean all, int bucketId) {
        imageIds.clear();
        // With all set there is no filter; otherwise the bucket id is bound as an argument.
        String selection = all ? null : MediaStore.Images.Media.BUCKET_ID + " = ?";
        String[] selectionArgs = all ? null : new String[] {String.valueOf(bucketId)};
        try (Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, selection, selectionArgs,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // A null cursor leaves the grid empty.
            while (cursor != null && cursor.moveToNext()) {
                imageIds.add(cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            // no media store, or no right to read it: the grid stays empty
        }
    }

    /**
     * ImageFetcher uses this Uri's string form as both the cache key and the source to decode.
     */
    private static Uri imageUri(long id) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rebuilt in grid order, so the extra_image position points at the tapped picture in
        // ImageStore.images too.
        ImageStore.images.clear();
        for (long imageId : imageIds) {
            ImageStore.images.add(new ImageStore.Image(imageId));
        }
        Bundle args = getArguments();
        mode = args.getInt(ARG_MODE);
        selectedBucketId = args.getInt(ARG_BUCKET_ID);
        selectedBucketName = args.getString(ARG_BUCKET_NAME);
        selectedImageId = (int) (long) imageIds.get(position);

        Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
        intent.putExtra("extra_image", position);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting exit-early to false also wakes loads held by setPauseWork.
        imageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unfinished loads give up, and pictures decoded so far are written to disk on the cache
        // thread.
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreateView never ran. Closing first makes held loads give up, then flushes
        // and stops disk use.
        if (imageFetcher != null) {
            imageFetcher.closeCache();
        }
    }

    private class ThumbnailAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return imageIds.size();
        }

        @Override
        public Object getItem(int position) {
            return imageIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return imageIds.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view keeps its scale type and height. loadImage re-tags it with the new
            // key, so a load still running for its old position is not shown here.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbSize));
            }
            imageFetcher.loadImage(imageUri(imageIds.get(position)), imageView);
            return imageView;
        }
    }
}
