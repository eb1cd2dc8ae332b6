/*
 * Lets the user choose an image from a stored URI, a system chooser or the photo picker, shows it
 * in a CropView with one of thirteen aspect presets, and passes the saved crop to AEdit. onCreate
 * reads the intent extras and picks the source from selectGalleryType; a stored URI that is not
 * the "no picture" marker, or any non-null pick, reaches startTimeout, and a pick also passes
 * through loadImage, which first saves the URI to default preferences. startTimeout launches
 * loadCropView on a main-thread coroutine scope and posts a delayed onTimeout, and the two share
 * the cropReady, keepCropView and isLoading flags. onTimeout and the cancel and back paths lead to
 * ATop, while crop_done saves the crop and opens the editor after closing earlier screens.
 * onDestroy stops pending callbacks and the coroutine before it releases the ad, the crop view and
 * the view tree.
 */
package blur.photo.android.app.addquick.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import blur.photo.android.app.addquick.ATop
import blur.photo.android.app.addquick.ImageDetailActivity
import blur.photo.android.app.addquick.ImageGridActivity
import blur.photo.android.app.addquick.R

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import common.AppUtils
import common.CropView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import databinding.ActivityCropBinding

import util.Dimens

class ACrop : AppCompatActivity(), View.OnClickListener {

    private lateinit var binding: ActivityCropBinding
    /**
     * The image to crop, taken from the stored preference, a chooser result or the picker;
     * loadCropView reads it when it builds the CropView.
     */
    private var selectedUri: Uri? = null
    private var adView: AdView? = null

    /**
     * Null until loadCropView has built it; crop_done and every aspect handler check it for null,
     * so taps before the load finishes do nothing.
     */
    private var cropView: CropView? = null
    private var cropContainer: RelativeLayout? = null
    private var timeoutRunnable: Runnable? = null
    private val scope = CoroutineScope(Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set to -1 when the extra is absent; finishSourceActivities acts only on 0 and 1.
     */
    private var fromActivity = 0
    /**
     * When true, onCreate forces selectGalleryType to 0, and back goes to goToTop instead of
     * handleBack.
     */
    private var callByTop = false
    /**
     * Read only by onTimeout, which treats true as a finished load and does nothing.
     */
    private var cropReady = false
    /**
     * Id of the tinted aspect icon, kept so the next highlight can clear its tint first.
     */
    private var selectedButtonId = 0
    /**
     * True while loadCropView runs; onLoadCancelled uses it to choose between acting now and
     * leaving the release to the running load.
     */
    private var isLoading = false
    /**
     * Refreshed by loadAd and onAdOpened; once false, the next ad close removes the banner views.
     */
    private var adsEnabled = true
    /**
     * Read from the intent; it picks the image source in onCreate and the back behaviour in
     * handleBack and onClick.
     */
    private var selectGalleryType = 0

    /**
     * onActivityResult treats results for both codes the same way; only the chooser code is used
     * to start an activity here.
     */
    private val CROP_ACTIVITY_REQ_CODE = 111
    private val GALARY_PHOTO_GET_REQ_CODE = 112
    /**
     * Counts ad openings for this activity instance; onAdOpened turns ads off once it reaches the
     * max_ad_open_count resource.
     */
    private var adOpenCount = 0
    /**
     * Seconds before onTimeout runs, multiplied to milliseconds in startTimeout.
     */
    private var timeoutSeconds = 10
    /**
     * Registered as a property initializer, so it exists before the activity is started, as the
     * Activity Result API requires. A null URI means the picker closed with no selection, and the
     * user goes back to ATop.
     */
    private val pickLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            loadBanner(binding.cropAdsSpace, binding.adViewContainer, getString(R.string.ad_crop_banner_id))
            selectedUri = uri
            Log.e("PhotoPicker", "Selected URI: ${uri}")
            loadImage(selectedUri)
        } else {
            openTop()
            Log.e("PhotoPicker", "No media selected")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCropBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Check for device version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Use WindowInsetsController for devices with API level 30 and above
            val controller: WindowInsetsController? = window.insetsController
            // The null-safe call leaves the status bar shown if the window has no insets
            // controller.
            controller?.hide(WindowInsets.Type.statusBars())
        } else {
            // Use the deprecated method for devices with API level lower than 30
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        supportActionBar?.hide()
        selectedUri = null
        // Runs before the extras are read, so the click listeners and the default preset highlight
        // are set whatever source is chosen.
        bindViews()

        // Extract intent data
        try {
            fromActivity = intent.getIntExtra("from_activity", -1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            callByTop = intent.getBooleanExtra("CallByTop", false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            selectGalleryType = intent.getIntExtra("SELECT_GALLERY_TYPE", 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A launch from the top screen always reuses the stored image, whatever
        // SELECT_GALLERY_TYPE says.
        if (callByTop) {
            selectGalleryType = 0
        }

        // 0: stored image, 1 and 2: system chooser, 3: photo picker
        when (selectGalleryType) {
            0 -> {
                // Load stored image
                val context = applicationContext
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
                try {
                    // The default value is the "no picture" marker string, so a missing preference
                    // parses to that marker, not to null.
                    selectedUri = Uri.parse(sharedPref.getString(getString(R.string.pref_picture_uri), getString(R.string.pref_no_picture_uri)))
                } catch (e: Exception) {
                    // an unreadable stored value leaves no image selected
                }
                if (selectedUri != null) {
                    // Only a real stored URI starts a load; with the marker, nothing loads and no
                    // timeout is posted, and only the banner is requested.
                    if (selectedUri.toString() != getString(R.string.pref_no_picture_uri)) {
                        startTimeout()
                    }
                }
                loadBanner(binding.cropAdsSpace, binding.adViewContainer, getString(R.string.ad_crop_banner_id))
            }
            // Both values open a system chooser; startGallery tells them apart by
            // selectGalleryType.
            2, 1 -> startGallery()
            // ImageOnly limits the picker to images; the result arrives in pickLauncher's
            // callback.
            3 -> pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    /**
     * Cleared by onLoadCancelled; loadCropView checks it after the CropView is built, so a cancel
     * during the background work still releases the view.
     */
    private var keepCropView = true

    /**
     * If no load is running, shows the failure toast and returns to ATop at once; otherwise the
     * running loadCropView sees keepCropView false and releases its view.
     */
    fun onLoadCancelled() {
        keepCropView = false
        if (!isLoading) {
            AppUtils.showToast(applicationContext, getString(R.string.crop_load_failed))
            openTop()
        }
    }

    /**
     * Sends clicks on the done and back buttons and on all thirteen aspect icons and their labels
     * to onClick, then tints preset 1 as the initial choice.
     */
    private fun bindViews() {
        cropContainer = findViewById(R.id.crop_container)

        findViewById<View>(R.id.crop_done).setOnClickListener(this)
        findViewById<View>(R.id.crop_back).setOnClickListener(this)
        findViewById<View>(R.id.aspect_icon_1).setOnClickListener(this)
        findViewById<View>(R.id.aspect_icon_2).setOnClickListener(this)
        findViewById<View>(R.id.aspect_icon_3).setOnClickListener(this)
        findViewById<View>(R.id.aspect_icon_4).setOnClickListener(this)
        findViewById<View>(R.id.aspect_icon_5).setOnClickListener(this)
        findViewById<View>(R.id.aspect_icon_6).setOnClickListener(this)
        findViewById<View>(R.id.aspect_icon_7).setOnClickListener(this)
        findViewById<View>(R.id.aspect_icon_8).setOnClickListener(this)
        findViewById<View>(R.id.aspect_icon_9).setOnClickListener(this)
        findViewById<View>(R.id.aspect_icon_10).setOnClickListener(this)
        findViewById<View>(R.id.aspect_icon_11).setOnClickListener(this)
        findViewById<View>(R.id.aspect_icon_12).setOnClickListener(this)
        findViewById<View>(R.id.aspect_icon_13).setOnClickListener(this)
        findViewById<View>(R.id.aspect_label_1).setOnClickListener(this)
        findViewById<View>(R.id.aspect_label_2).setOnClickListener(this)
        findViewById<View>(R.id.aspect_label_3).setOnClickListener(this)
        findViewById<View>(R.id.aspect_label_4).setOnClickListener(this)
        findViewById<View>(R.id.aspect_label_5).setOnClickListener(this)
        findViewById<View>(R.id.aspect_label_6).setOnClickListener(this)
        findViewById<View>(R.id.aspect_label_7).setOnClickListener(this)
        findViewById<View>(R.id.aspect_label_8).setOnClickListener(this)
        findViewById<View>(R.id.aspect_label_9).setOnClickListener(this)
        findViewById<View>(R.id.aspect_label_10).setOnClickListener(this)
        findViewById<View>(R.id.aspect_label_11).setOnClickListener(this)
        findViewById<View>(R.id.aspect_label_12).setOnClickListener(this)
        findViewById<View>(R.id.aspect_label_13).setOnClickListener(this)

        highlightAspectButton(R.id.aspect_icon_1, R.id.aspect_label_1)
    }

    /**
     * Value 1 asks for ACTION_GET_CONTENT limited to one fixed app package; any other value uses
     * ACTION_OPEN_DOCUMENT. Either result returns under GALARY_PHOTO_GET_REQ_CODE.
     */
    private fun startGallery() {
        val intent = Intent()
        if (selectGalleryType == 1) {
            intent.action = Intent.ACTION_GET_CONTENT
            intent.type = "image/*"
            intent.setPackage("com.google.android.apps.photos")
        } else {
            intent.action = Intent.ACTION_OPEN_DOCUMENT
            intent.type = "image/*"
        }
        val chooserIntent = Intent.createChooser(intent, "Select Picture")
        startActivityForResult(chooserIntent, GALARY_PHOTO_GET_REQ_CODE)
    }

    /**
     * Other result codes, and RESULT_OK with null data, fall through and do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            GALARY_PHOTO_GET_REQ_CODE -> {
                if (resultCode == RESULT_OK && data != null) {
                    loadBanner(binding.cropAdsSpace, binding.adViewContainer, getString(R.string.ad_crop_banner_id))
                    // The fallback reads "pictureUri" from this activity's private preferences, a
                    // different store from the default preferences written by saveUri.
                    selectedUri = data.data ?: Uri.parse(getPreferences(MODE_PRIVATE).getString(
                        "pictureUri",
                        ""
                    ))
                    loadImage(selectedUri)
                } else if (resultCode == RESULT_CANCELED) {
                    openTop()
                }
            }
            CROP_ACTIVITY_REQ_CODE -> {
                if (resultCode == RESULT_OK && data != null) {
                    loadBanner(binding.cropAdsSpace, binding.adViewContainer, getString(R.string.ad_crop_banner_id))
                    selectedUri = data.data ?: Uri.parse(getPreferences(MODE_PRIVATE).getString(
                        "pictureUri",
                        ""
                    ))
                    loadImage(selectedUri)
                } else if (resultCode == RESULT_CANCELED) {
                    openTop()
                }
            }
        }
    }

    /**
     * With callByTop, goToTop runs and the key event still goes on to super.onKeyDown; otherwise
     * handleBack consumes the event for gallery types 0 to 3.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (callByTop) {
                goToTop()
            } else if (handleBack()) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Type 0 only finishes this screen; types 1 to 3 go through openTop, which also closes source
     * screens; any other value returns false so the default back handling runs.
     */
    private fun handleBack(): Boolean {
        return when (selectGalleryType) {
            0 -> {
                finish()
                true
            }
            3, 1, 2 -> {
                openTop()
                true
            }
            else -> false
        }
    }

    override fun onDestroy() {
        // Removing callbacks first stops a pending onTimeout from opening ATop after this activity
        // is destroyed, and cancelling the scope stops an unfinished loadCropView.
        handler.removeCallbacksAndMessages(null)
        scope.cancel()
        adView?.destroy()
        if (cropView != null) {
            cropView!!.release()
            cropView = null
        }
        // The !! relies on bindViews having set cropContainer in onCreate.
        cropContainer!!.removeAllViews()
        cropContainer = null
        try {
            releaseViews(findViewById<View>(R.id.activity_crop))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        System.gc()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onRestart() {
        super.onRestart()
    }

    /**
     * Each focus change sizes the container to the crop view's current width and height;
     * setCropSize skips zero sizes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (cropView != null) {
            setCropSize(cropView!!.width, cropView!!.height)
        }
    }

    /**
     * Each aspect branch applies its preset before moving the highlight, so the tint only moves
     * once a crop view exists.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.crop_done -> {
                if (cropView == null) return
                openEditor()
            }
            R.id.crop_back -> {
                if (callByTop) {
                    goToTop()
                } else {
                    when (selectGalleryType) {
                        // Types 1 to 3 go back through handleBack to ATop; type 0 and any other
                        // value only finish this screen.
                        2, 1, 3 -> handleBack()
                        else -> finish()
                    }
                }
            }
            R.id.aspect_icon_2, R.id.aspect_label_2 -> {
                if (cropView == null) return
                cropView!!.setCropAspect(cropView!!.aspectPreset2)
                highlightAspectButton(R.id.aspect_icon_2, R.id.aspect_label_2)
            }
            R.id.aspect_icon_1, R.id.aspect_label_1 -> {
                if (cropView == null) return
                cropView!!.setCropAspect(cropView!!.aspectPreset1)
                highlightAspectButton(R.id.aspect_icon_1, R.id.aspect_label_1)
            }
            R.id.aspect_icon_3, R.id.aspect_label_3 -> {
                if (cropView == null) return
                cropView!!.setCropAspect(cropView!!.aspectPreset3)
                highlightAspectButton(R.id.aspect_icon_3, R.id.aspect_label_3)
            }
            R.id.aspect_icon_4, R.id.aspect_label_4 -> {
                if (cropView == null) return
                cropView!!.setCropAspect(cropView!!.aspectPreset4)
                highlightAspectButton(R.id.aspect_icon_4, R.id.aspect_label_4)
            }
            R.id.aspect_icon_5, R.id.aspect_label_5 -> {
                if (cropView == null) return
                cropView!!.setCropAspect(cropView!!.aspectPreset5)
                highlightAspectButton(R.id.aspect_icon_5, R.id.aspect_label_5)
            }
            R.id.aspect_icon_6, R.id.aspect_label_6 -> {
                if (cropView == null) return
                cropView!!.setCropAspect(cropView!!.aspectPreset6)
                highlightAspectButton(R.id.aspect_icon_6, R.id.aspect_label_6)
            }
            R.id.aspect_icon_7, R.id.aspect_label_7 -> {
                if (cropView == null) return
                cropView!!.setCropAspect(cropView!!.aspectPreset7)
                highlightAspectButton(R.id.aspect_icon_7, R.id.aspect_label_7)
            }
            R.id.aspect_icon_8, R.id.aspect_label_8 -> {
                if (cropView == null) return
                cropView!!.setCropAspect(cropView!!.aspectPreset8)
                highlightAspectButton(R.id.aspect_icon_8, R.id.aspect_label_8)
            }
            R.id.aspect_icon_9, R.id.aspect_label_9 -> {
                if (cropView == null) return
                cropView!!.setCropAspect(cropView!!.aspectPreset9)
                highlightAspectButton(R.id.aspect_icon_9, R.id.aspect_label_9)
            }
            R.id.aspect_icon_10, R.id.aspect_label_10 -> {
                if (cropView == null) return
                cropView!!.setCropAspect(cropView!!.aspectPreset10)
                highlightAspectButton(R.id.aspect_icon_10, R.id.aspect_label_10)
            }
            R.id.aspect_icon_11, R.id.aspect_label_11 -> {
                if (cropView == null) return
                cropView!!.setCropAspect(cropView!!.aspectPreset11)
                highlightAspectButton(R.id.aspect_icon_11, R.id.aspect_label_11)
            }
            R.id.aspect_icon_13, R.id.aspect_label_13 -> {
                if (cropView == null) return
                cropView!!.setCropAspect(cropView!!.aspectPreset13)
                highlightAspectButton(R.id.aspect_icon_13, R.id.aspect_label_13)
            }
            R.id.aspect_icon_12, R.id.aspect_label_12 -> {
                if (cropView == null) return
                cropView!!.setCropAspect(cropView!!.aspectPreset12)
                highlightAspectButton(R.id.aspect_icon_12, R.id.aspect_label_12)
            }
        }
    }

    /**
     * Clears the tint on the previously highlighted icon before tinting the new one, so at most
     * one aspect icon is tinted.
     */
    private fun highlightAspectButton(iconId: Int, labelId: Int) {
        try {
            val prevSelected = findViewById<ImageView>(selectedButtonId)
            prevSelected.clearColorFilter()
        } catch (e: NullPointerException) {
            // nothing was highlighted yet
        }
        selectedButtonId = iconId
        val selectedImageView = findViewById<ImageView>(iconId)
        selectedImageView.setColorFilter(ContextCompat.getColor(this, R.color.aspect_selected))
    }

    /**
     * A null URI is ignored. The URI is saved before the load starts, so a later launch with type
     * 0 reopens the same image.
     */
    private fun loadImage(imageUri: Uri?) {
        imageUri?.let {
            saveUri(it)
            startTimeout()
        }
    }

    /**
     * commit writes at once on the calling thread; any failure is swallowed, and the load goes
     * ahead without the saved value.
     */
    private fun saveUri(imageUri: Uri?) {
        try {
            val resources = resources
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val editor = sharedPref.edit()
            editor.putString(resources.getString(R.string.pref_picture_uri), imageUri.toString())
            editor.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * The load runs on scope while a timeout is posted on the main looper. With timeoutSeconds at
     * 10, the delay is 10 * 1000 = 10000 ms. The runnable is removed only at destroy, so onTimeout
     * relies on cropReady to do nothing after a successful load.
     */
    private fun startTimeout() {
        // If launching or posting throws, the catch posts the timeout after 10 ms, so the failure
        // toast and the return to ATop follow almost at once.
        try {
            scope.launch {
                loadCropView()
            }
            // Must run before postDelayed, since timeoutRunnable is null until it does and the !!
            // would throw.
            scheduleTimeout()
            handler.postDelayed(timeoutRunnable!!, timeoutSeconds * 1000L)
        } catch (e: Exception) {
            e.printStackTrace()
            scheduleTimeout()
            handler.postDelayed(timeoutRunnable!!, 10L)
        }
    }

    /**
     * Each call adds a new AdView to the container, and adView keeps the latest one. The ad space
     * height comes from AppUtils.getBannerHeight passed through Dimens.fromDp.
     */
    private fun loadBanner(adSpace: RelativeLayout, adContainer: RelativeLayout, adId: String) {
        val layoutParams = adSpace.layoutParams
        layoutParams.height = Dimens.fromDp(AppUtils.getBannerHeight(applicationContext)).toInt()
        val view = AdView(this)
        adView = view
        adContainer.addView(view)
        loadAd(adContainer, adId)
    }

    /**
     * When canShowAd returns false, the AdView stays in the container with no unit id and no
     * request.
     */
    private fun loadAd(adContainer: RelativeLayout, adId: String) {
        adsEnabled = AppUtils.canShowAd(applicationContext, System.currentTimeMillis())
        if (!adsEnabled) return

        adView?.adUnitId = adId
        adView?.setAdSize(createAdSize())
        val adRequest = AdRequest.Builder().build()
        adView?.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {}
            override fun onAdOpened() {
                adOpenCount++
                adsEnabled = AppUtils.updateAdAllowed(applicationContext, System.currentTimeMillis())
                // Once the count reaches the limit, adsEnabled stays false, so the next onAdClosed
                // removes the banner.
                if (adOpenCount >= resources.getInteger(R.integer.max_ad_open_count)) adsEnabled = false
            }
            override fun onAdClosed() {
                if (!adsEnabled) {
                    adView?.removeAllViews()
                    adContainer.removeAllViews()
                }
            }
            override fun onAdClicked() {}
        }
        adView?.loadAd(adRequest)
    }

    /**
     * Converts the container width to dp for an adaptive anchored banner; before layout the width
     * is 0, so the screen width is used. Example: 1080 px at density 2.75 gives 392 dp after
     * toInt.
     */
    private fun createAdSize(): AdSize {
        val display = AppUtils.getDisplayMetrics(this)
        val density = display.density
        var adWidthPixels = binding.adViewContainer.width.toFloat()
        if (adWidthPixels == 0f) adWidthPixels = display.widthPixels.toFloat()
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * A new runnable is made on each call, and startTimeout posts the most recent one.
     */
    private fun scheduleTimeout() {
        timeoutRunnable = Runnable { onTimeout() }
    }

    private fun onTimeout() {
        // cropReady is set only at the end of a successful loadCropView that kept its view. A
        // failed, unfinished or cancelled load therefore ends on the top screen.
        if (cropReady) return
        // Clears the cache, shows the failure toast for a long time and returns to ATop.
        AppUtils.clearCache(applicationContext)
        Toast.makeText(this, R.string.crop_load_failed, Toast.LENGTH_LONG).show()
        openTop()
    }

    /**
     * Runs on the main dispatcher; only the CropView constructor moves to IO, so adding and sizing
     * the view happen back on the main thread. Any exception, including the coroutine's
     * cancellation, ends in the empty catch with cropReady still false, which leaves the outcome
     * to onTimeout.
     */
    private suspend fun loadCropView() {
        try {
            setLoading(true)
            isLoading = true
            withContext(Dispatchers.IO) {
                // Inside withContext, this is the coroutine scope, so activityContext supplies the
                // activity as the Context.
                cropView = CropView(activityContext, selectedUri)
            }
            // Checked after construction, so a cancel that came during the IO work still releases
            // the new view.
            if (!keepCropView) {
                releaseCropView()
            } else {
                cropView?.let {
                    cropContainer?.addView(it)
                    // The container takes the crop view's getViewW and getViewH sizes, truncated
                    // to whole pixels.
                    setCropSize(it.getViewW().toInt(), it.getViewH().toInt())
                    it.invalidate()
                }
            }
            isLoading = false
            setLoading(false)
            // True only when the view was kept, so onTimeout still opens ATop after a cancelled
            // load.
            cropReady = keepCropView
        } catch (_: Exception) { }
    }

    private fun setLoading(loading: Boolean) {
        binding.loadingView.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Also shows the crop_load_cancelled toast, so a cancelled load tells the user why no image
     * appears.
     */
    private fun releaseCropView() {
        cropView?.release()
        cropView = null
        AppUtils.showToast(applicationContext, getString(R.string.crop_load_cancelled))
    }

    /**
     * A zero width or height, as before layout, leaves the container unchanged; otherwise it is
     * set to w by h and centred.
     */
    fun setCropSize(w: Int, h: Int) {
        if (w != 0 && h != 0) {
            cropContainer?.let {
                val layoutParams = it.layoutParams
                layoutParams.width = w
                layoutParams.height = h
                it.layoutParams = layoutParams
                it.gravity = android.view.Gravity.CENTER
            }
        }
    }

    /**
     * Unlike goToTop, it closes the source screens first and adds the CALL_TOP extra.
     */
    private fun openTop() {
        finishSourceActivities()
        val intent = Intent(applicationContext, ATop::class.java)
        intent.putExtra("CALL_TOP", true)
        startActivity(intent)
        finish()
    }

    private fun goToTop() {
        val intent = Intent(applicationContext, ATop::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * A negative saveCrop result leaves the user on this screen; zero or more closes the source
     * screens and opens AEdit with the cropped flag.
     */
    private fun openEditor() {
        if (cropView!!.saveCrop() >= 0) {
            finishSourceActivities()
            val intent = Intent(applicationContext, AEdit::class.java)
            intent.putExtra("From_ACropActivity_Cropped", true)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Value 0 closes ATop and ImageDetailActivity; value 1 closes ImageDetailActivity and
     * ImageGridActivity; any other value closes nothing. A screen that cannot be closed throws,
     * and the exception is swallowed, so the other screen is still tried.
     */
    private fun finishSourceActivities() {
        if (fromActivity == 0) {
            try {
                ATop.currentActivity.finish()
            } catch (e: Exception) {
                e.message
            }
            try {
                ImageDetailActivity.currentActivity.finish()
            } catch (e: Exception) {
                e.message
            }
        }
        if (fromActivity == 1) {
            try {
                ImageDetailActivity.currentActivity.finish()
            } catch (e: Exception) {
                e.message
            }
            try {
                ImageGridActivity.currentActivity!!.finish()
            } catch (e: Exception) {
                e.message
            }
        }
    }

    /**
     * Walks the tree depth first, clearing images, backgrounds and listeners on every view.
     */
    private fun releaseViews(view: View) {
        if (view is ImageView) {
            view.setImageDrawable(null)
            view.contentDescription = null
        }
        view.background = null
        if (view is ViewGroup) {
            val childCount = view.childCount
            for (i in 0 until childCount) {
                releaseViews(view.getChildAt(i))
            }
        }
        view.setOnClickListener(null)
        view.setOnLongClickListener(null)
        view.setOnKeyListener(null)
    }

    /**
     * Lets code that runs with a different receiver, such as the withContext block, refer to the
     * activity.
     */
    private val activityContext: Context
        get() = this
}
