/*
 * onCreate parses imageUri once for both the picture and the share action, counts the save,
 * decodes the picture to the screen's longer side and may open the rating dialog. onClick tells
 * the two buttons apart by id. The rating and counting state lives in default shared preferences.
 */
package blur.photo.android.app.addquick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

/**
 * The save screen: shows the saved picture (SEND_IMAGE_URI) and shares it. It counts the save,
 * and asks for a rating when SEND_AKE_RATING is true. "Top" answers RESULT_OK, and Back the
 * default RESULT_CANCELED, and the editor carries on from there.
 */
public class ASave extends Activity implements View.OnClickListener {

    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asave);
        // String.valueOf turns a missing extra into the text "null", so parse never gets null. The
        // loader then cannot read it and returns null, leaving the picture empty.
        imageUri = Uri.parse(String.valueOf(getIntent().getStringExtra("SEND_IMAGE_URI")));

        if (savedInstanceState == null) { // a save is counted once, not again when the screen is recreated
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // An absent count reads as 0, so the first save stores 1.
            pref.edit().putInt(getString(R.string.set_saved_count), pref.getInt(getString(R.string.set_saved_count), 0) + 1)
                    .apply();
        }

        // On a 1080 by 1920 screen the limit is 1920: a 4000 by 3000 photo decodes at sample size
        // 2 to 2000 by 1500, then scales to 1920 by 1440.
        int size = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        Bitmap picture = BitmapLoader.loadBitmap(this, imageUri, size);
        if (picture != null) {
            ((ImageView) findViewById(R.id.save_image)).setImageBitmap(picture);
        }
        findViewById(R.id.save_share).setOnClickListener(this);
        findViewById(R.id.save_top).setOnClickListener(this);

        if (getIntent().getBooleanExtra("SEND_AKE_RATING", false)) {
            askRating();
        }
    }

    private void askRating() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes turns set_ask_ratings off, then opens addquick_url; No only closes
                        // the dialog and leaves the setting alone.
                        PreferenceManager.getDefaultSharedPreferences(ASave.this).edit()
                                .putBoolean(getString(R.string.set_ask_ratings), false).apply();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.addquick_url))));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save_share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            // The read grant lets the chosen app open a content Uri it holds no permission for.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.share_title)));
        } else if (view.getId() == R.id.save_top) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
