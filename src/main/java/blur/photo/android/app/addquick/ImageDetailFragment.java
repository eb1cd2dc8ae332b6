/*
 * Shows one picture, named by a Uri string kept in its arguments so that it survives re-creation.
 * onActivityCreated runs after onCreateView, so the ImageView exists when the hosting
 * ImageDetailActivity's fetcher is asked to fill it and taps are routed to that activity. Under
 * any other host the view stays empty.
 */
package blur.photo.android.app.addquick;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of the detail pager: a picture, loaded through the activity's ImageFetcher. A tap on
 * it goes to the activity's click listener.
 */
public class ImageDetailFragment extends Fragment {

    private static final String ARG_IMAGE_URI = "image_uri";

    private ImageView imageView;

    public static ImageDetailFragment newInstance(String imageUri) {
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URI, imageUri);
        ImageDetailFragment fragment = new ImageDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof ImageDetailActivity) {
            ImageDetailActivity activity = (ImageDetailActivity) getActivity();
            activity.getImageFetcher().loadImage(getArguments().getString(ARG_IMAGE_URI), imageView);
            imageView.setOnClickListener(activity);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the drawable drops this view's hold on the loaded bitmap once the view is gone.
        imageView.setImageDrawable(null);
    }
}
