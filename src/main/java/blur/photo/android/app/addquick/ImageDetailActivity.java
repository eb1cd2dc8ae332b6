/*
 * Full-screen pager over ImageStore.images, where each page is an ImageDetailFragment given the
 * MediaStore content URI built from that image's id. Images are loaded through an ImageFetcher
 * whose size is half the longer screen side, with a cache added from ImageCacheConfig, and the
 * fetcher is exposed through getImageFetcher. The enter button stores the current page's URI in
 * preferences, finishes the grid or the top screen depending on PhotoListFragment.mode, and opens
 * AEdit; cancel only finishes. onCreate also writes the grid selection state that
 * ImageGridActivity reads back.
 */
package blur.photo.android.app.addquick;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import blur.photo.android.app.addquick.model.ImageStore;
import blur.photo.android.app.addquick.util.ImageFetcher;
import blur.photo.android.app.addquick.util.cache.ImageCacheConfig;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Finished from the crop screen once it has its picture.
     */
    public static Activity currentActivity;

    private AdView adView;

    private ImagePagerAdapter pagerAdapter;
    private ImageFetcher imageFetcher;
    private ViewPager viewPager;

    private final boolean fullscreenFlag = false;
    private final boolean cancelable = true;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View view) {
        // The low-profile state is toggled on every click before the id switch, so enter and
        // cancel toggle it too.
        int uiOpt = viewPager.getSystemUiVisibility();
        if ((uiOpt & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        switch (view.getId()) {
            case R.id.detail_image_enter:
                // The URI is written before finishWithSelection starts AEdit.
                saveImageUri();
                finishWithSelection();
                break;

            case R.id.detail_image_cancel:
                finish();
                break;

            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);

        //Admob　広告バナー表示
        loadAdBanner();

        // 画面の長辺の半分を画像の縮小サイズとして使う
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int height = metrics.heightPixels;
        final int width = metrics.widthPixels;
        // Half of the longer side: on a 1080 by 1920 screen this is 1920 / 2 = 960.
        final int longest = (height > width ? height : width) / 2;

        ImageCacheConfig cacheParams = new ImageCacheConfig(this, "images");
        cacheParams.setCacheSizePercent(0.25f);

        imageFetcher = new ImageFetcher(this, longest);
        imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        imageFetcher.setExitTasksEarly(false);

        // The page count is fixed here. getItem indexes ImageStore.images by position, so the list
        // must still hold at least this many entries when pages are built.
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), ImageStore.images.size());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(0);
        // Keeps two pages on each side of the current page alive.
        viewPager.setOffscreenPageLimit(2);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 選択されたアイテムを表示する
        int picItem = getIntent().getIntExtra("extra_image", -1);
        // -1 is the value when the extra is absent, and the pager then stays on page 0.
        if (picItem != -1) {
            viewPager.setCurrentItem(picItem);
        }

        // ボタン類のリスナをセットする
        bindButtons();

        // 選択画面の状態を保存しておく
        saveLastGridState();

        currentActivity = this;
    }


    //　Buttonにリスナをセットする
    private void bindButtons() {
        findViewById(R.id.detail_image_enter).setOnClickListener(this);
        findViewById(R.id.detail_image_cancel).setOnClickListener(this);
    }


    //　選択された画像で後加工画面へ遷移する
    private void finishWithSelection() {
        Intent intent = new Intent(this, AEdit.class);

        // 遷移元の画面のインスタンスを破棄する
        if (PhotoListFragment.mode == 1) {
            try {
                ImageGridActivity.currentActivity.finish();
            }
            catch (Exception e){
                e.getMessage();
            }
        }

        if (PhotoListFragment.mode == 0) {
            try {
                ATop.currentActivity.finish();
            } catch (Exception e) {
                e.getMessage();
            }
        }

        // 後加工画面へ遷移する
        startActivity(intent);
        finish();

    }


    //　選択されたUriをPreferenceに保存する
    private void saveImageUri() {
        int picItem = viewPager.getCurrentItem();
        // Builds the same content URI form that getItem gives the pages, using the current page's
        // image id.
        String contentUriStr = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageStore.images.get(picItem).getId()).toString();

        try {
            Resources res = getResources();
            SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(this).edit();
            sp.putString(res.getString(R.string.set_img_uri), contentUriStr);
            sp.apply();
        }
        catch (Exception e) {}

    }


    // 画像選択中の状態を保存する
    private void saveLastGridState() {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Mode 0 records that no grid selection exists. Any other mode records the bucket id,
        // bucket name and image id that ImageGridActivity.restoreLastState reads on its next
        // onCreate.
        if (PhotoListFragment.mode == 0) {
            sp.putBoolean(getString(R.string.set_last_Grid_set), false);
        }
        else {
            sp.putBoolean(getString(R.string.set_last_Grid_set), true);
            sp.putInt(getString(R.string.set_last_BucketId), PhotoListFragment.selectedBucketId);
            sp.putString(getString(R.string.set_last_BucketName), PhotoListFragment.selectedBucketName);
            sp.putInt(getString(R.string.set_last_ImageId), PhotoListFragment.selectedImageId);
        }
        sp.apply();
    }


    private void loadAdBanner() {
        adView = (AdView)findViewById(R.id.detail_adView_banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int imagesCount;

        public ImagePagerAdapter(FragmentManager fm, int imageCount) {
            super(fm);
            this.imagesCount = imageCount;
        }

        @Override
        public int getCount() {
            return imagesCount;
        }

        @Override
        public Fragment getItem(int position) {
            long imageId = ImageStore.images.get(position).getId().longValue();
            String imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId).toString();

            return ImageDetailFragment.newInstance(imageUri);
        }
    }

    public ImageFetcher getImageFetcher() {
        return imageFetcher;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fetcher's work is resumed here and paused in onPause, where the cache is also
        // flushed so that pending entries are written out.
        imageFetcher.setPauseWork(false);
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        imageFetcher.setPauseWork(true);
        imageFetcher.flushCache();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static is cleared so that no later screen finishes a destroyed instance. The cache
        // is closed, then cleared.
        currentActivity = null;
        if (adView != null) {
            adView.destroy();
        }
        imageFetcher.closeCache();
        imageFetcher.clearCache();
    }


}
