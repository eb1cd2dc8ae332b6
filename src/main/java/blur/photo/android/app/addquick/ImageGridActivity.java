/*
 * Album browser that hosts BucketListFragment and swaps in PhotoListFragment when a bucket is
 * chosen, or when preferences record a previous selection. viewMode tracks which list is showing.
 * The top button and the back key use it either to return to the bucket list, which pops the back
 * stack and clears the saved-selection flag, or to go back to ATop. The static currentActivity
 * lets ImageDetailActivity finish this screen once a picture has been chosen.
 */
package blur.photo.android.app.addquick;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ImageGridActivity extends FragmentActivity implements BucketListFragment.BucketSelectListener, View.OnClickListener {
    private final int MODE_BUCKETS = 1;
    private final int MODE_IMAGES = 2;

    /**
     * MODE_BUCKETS while the bucket list shows, and MODE_IMAGES after a bucket is picked or
     * restored. onClick and onKeyDown branch on it.
     */
    private int viewMode = MODE_BUCKETS;
    public static Activity currentActivity;   //　ImageDetailActivityから参照される

    private AdView adView;  //　このActivityに属するAdviewインスタンスの参照を保持する

    private final boolean restoreEnabled = true;
    private final boolean restoredFlag = false;

    // 選択フォルダ状態を保持する変数
    String selectedBucketName;
    int selectedBucketId;
    private String lastBucketName;
    private int lastBucketId;
    private int lastImageId = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("test", "test AGrid activity is onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aalbum);

        // フラグメントが重複出現するのを抑制
        if (getSupportFragmentManager().findFragmentByTag("ImageGridActivity") == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.album_fragment, new BucketListFragment(), "ImageGridActivity");
            ft.commit();

            // 前回選択していた画像があれば、画像一覧画面を復元する
            if (restoreEnabled) {
                // Reads the keys written by ImageDetailActivity.saveLastGridState. When the flag
                // is true, the photo list opens directly, on top of the bucket list.
                if (restoreLastState()) {
                    viewMode = MODE_IMAGES;
                    //Fragmentの上部TopBarの文言を選択中のBucket名に設定
                    ((TextView) findViewById(R.id.album_top_title)).setText(lastBucketName);
                    FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
                    fts.replace(R.id.album_fragment, PhotoListFragment.newInstance(lastBucketId, lastBucketName, false, lastImageId, 1));
                    // Adding to the back stack is what lets showBucketList's popBackStack bring
                    // the bucket list back.
                    fts.addToBackStack(null);
                    fts.commit();
                }
            }
        }
        bindClickListeners();

        //戻るボタンにリスナをセット
        findViewById(R.id.gall_to_addquick).setOnClickListener(this);

        //Admob　広告バナー表示
        loadAdBanner();

        currentActivity = this;
    }

    private void bindClickListeners() {
        findViewById(R.id.album_top_totop).setOnClickListener(this);
    }


    private void loadAdBanner() {
        adView = (AdView)findViewById(R.id.gall_adView_banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    //　前回の選択状態を読み込む
    private boolean restoreLastState() {
        boolean isLastImageSet = false;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            isLastImageSet = sp.getBoolean(getString(R.string.set_last_Grid_set), false);
            // The default is the field's current value, 0 on a fresh instance.
            lastBucketId = sp.getInt(getString(R.string.set_last_BucketId), lastBucketId);
            lastBucketName = sp.getString(getString(R.string.set_last_BucketName), "");
            lastImageId = sp.getInt(getString(R.string.set_last_ImageId), 0);
        }
        catch (Exception e) {
            e.getMessage();
        }
        // Only the flag is returned. The bucket and image values are loaded either way and used
        // only when the flag is true.
        return  isLastImageSet;
    }


    //　ATopに遷移する
    public void openTopMenu() {
        // A new ATop is started because ATop finishes itself when it opens this grid.
        Intent intent = new Intent(this, ATop.class);
        startActivity(intent);
        finish();
    }


    //BucketListFragmentからフォルダを選択された時に受け取るコールバック
    @Override
    public void onBucketSelected(int bucketId, String bucketName) {

        selectedBucketId = bucketId;
        selectedBucketName = bucketName;

        viewMode = MODE_IMAGES;
        //Fragmentの上部TopBarの文言を選択中のBucket名に設定
        ((TextView) findViewById(R.id.album_top_title)).setText(bucketName);

        FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
        // A freshly chosen bucket starts at image id 0, whereas a restored one uses lastImageId.
        fts.replace(R.id.album_fragment, PhotoListFragment.newInstance(bucketId, bucketName, false, 0, 1));
        fts.addToBackStack(null);
        fts.commit();
    }


    //　バケット一覧画面に戻る
    public void showBucketList() {
        viewMode = MODE_BUCKETS;
        //Fragmentの上部TopBarの文言をリストに戻す
        ((TextView) findViewById(R.id.album_top_title)).setText(getString(R.string.select_bucket));
        // Pops the photo list pushed by onBucketSelected or onCreate. The flag is then set to
        // false so the next onCreate does not restore the photo list.
        getSupportFragmentManager().popBackStack();

        // 「画像選択していない」ステータスをセットする
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(this).edit();
        sp.putBoolean(getString(R.string.set_last_Grid_set), false);
        sp.apply();
    }


    @Override
    public void onClick(View view) {
        int i = view.getId();
        // The same top button goes to ATop in bucket mode and back to the bucket list in image
        // mode.
        if (viewMode == MODE_BUCKETS) {
            switch (i) {
                case R.id.album_top_totop:
                    openTopMenu();
                    break;

                default:
                    break;
            }
        }
        else if (viewMode == MODE_IMAGES) {
            switch (i) {
                case R.id.album_top_totop:
                    showBucketList();
                    break;

                default:
                    break;
            }
        }
    }


    //  戻るボタンを処理する
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean r = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //　現在の画面モードに合わせて前の画面に戻る
           switch (viewMode) {
               case MODE_BUCKETS:
                   openTopMenu();
                   break;

               case MODE_IMAGES:
                   showBucketList();
                   break;

               default:break;
           }
            // Every back press is consumed. Other keys return false, so they get the default
            // handling.
            r = true;
        }
        return r;
    }


    // Activity一時停止時の処理
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }


    // Activity再開時の処理
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    // Activity破棄時の処理
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Finishes whichever instance the static points to, then clears the static.
        if (currentActivity != null) {
            currentActivity.finish();
        }
        currentActivity = null;
        Log.e("test", "test AGrid activity is onDestroy");
        super.onDestroy();
    }


}
