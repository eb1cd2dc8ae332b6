/*
 * Inflates activity_crop with no parent and looks up its ad space, ad container and loading view
 * once, so the crop screen reads them as final fields; an id missing from the layout leaves its
 * field null.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import blur.photo.android.app.addquick.R;

/**
 * The views of activity_crop that the crop screen binds, written by hand as data binding would
 * generate it.
 */
public final class ActivityCropBinding {

    private final View rootView;
    public final RelativeLayout cropAdsSpace;
    public final RelativeLayout adViewContainer;
    public final View loadingView;

    private ActivityCropBinding(View rootView) {
        this.rootView = rootView;
        cropAdsSpace = rootView.findViewById(R.id.crop_ads_space);
        adViewContainer = rootView.findViewById(R.id.ad_view_container);
        loadingView = rootView.findViewById(R.id.loading_view);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * The root comes back unattached, so the caller has to set it as the screen's content itself.
     */
    public static ActivityCropBinding inflate(LayoutInflater inflater) {
        return new ActivityCropBinding(inflater.inflate(R.layout.activity_crop, null, false));
    }
}
