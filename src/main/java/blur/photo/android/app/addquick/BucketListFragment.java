/*
 * Lists the distinct picture albums of external MediaStore and reports a tapped one to the hosting
 * activity. queryBuckets fills ids and names at matching indexes, and the list shows the names
 * list itself, so a tapped position indexes both. The query runs each time the view is created.
 */
package blur.photo.android.app.addquick;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums that MediaStore holds, by name. A tap hands the album to the activity, which
 * implements BucketSelectListener.
 */
public class BucketListFragment extends Fragment implements AdapterView.OnItemClickListener {

    public interface BucketSelectListener {
        void onBucketSelected(int bucketId, String bucketName);
    }

    private final List<Integer> bucketIds = new ArrayList<>();
    private final List<String> bucketNames = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        queryBuckets();
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, bucketNames));
        list.setOnItemClickListener(this);
        return list;
    }

    private void queryBuckets() {
        bucketIds.clear();
        bucketNames.clear();
        // Rows come sorted by name, one per picture, so an album repeats. Only the first row per
        // bucket id adds an entry, and two albums with one name still show twice.
        try (Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC")) {
            // A null cursor leaves both lists empty.
            while (cursor != null && cursor.moveToNext()) {
                int bucketId = cursor.getInt(0);
                if (!bucketIds.contains(bucketId)) {
                    bucketIds.add(bucketId);
                    bucketNames.add(cursor.getString(1));
                }
            }
        } catch (RuntimeException e) {
            // no media store, or no right to read it: the list stays empty
        }
    }

    /**
     * The hosting activity must implement BucketSelectListener, or a tap throws
     * ClassCastException.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((BucketSelectListener) getActivity()).onBucketSelected(bucketIds.get(position), bucketNames.get(position));
    }
}
