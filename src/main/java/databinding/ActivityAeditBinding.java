package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import blur.photo.android.app.addquick.R;

/**
 * The views of the Kotlin editor's layout that it binds, written by hand as data binding would
 * generate it. That layout is activity_aedit_tabs: activity_aedit belongs to the Java editor,
 * whose screen is a different one.
 */
public final class ActivityAeditBinding {

    private final View rootView;
    public final RelativeLayout editAdsSpace;
    public final RelativeLayout adViewContainer;
    public final View loadingLayout;
    public final TextView loadingText;

    private ActivityAeditBinding(View rootView) {
        this.rootView = rootView;
        editAdsSpace = rootView.findViewById(R.id.edit_ads_space);
        adViewContainer = rootView.findViewById(R.id.ad_view_container);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
        loadingText = rootView.findViewById(R.id.loading_text);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityAeditBinding inflate(LayoutInflater inflater) {
        return new ActivityAeditBinding(inflater.inflate(R.layout.activity_aedit_tabs, null, false));
    }
}
