package blur.photo.android.app.addquick;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The info screen: the app's name and version, and how to use it.
 */
public class AInfo extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainfo);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the name of this very package is always found
        }
        ((TextView) findViewById(R.id.info_version)).setText(getString(R.string.app_version_label, version));
        findViewById(R.id.info_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
