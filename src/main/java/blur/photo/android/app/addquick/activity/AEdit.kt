/*
 * Hosts a GraffitiView canvas over a picked image, lets the user switch between draw, restore and
 * option panels and pen tools, and saves the edited bitmap as a picture. Loading starts in
 * onCreate or onActivityResult through loadPickedImage, which launches loadImage on a main-thread
 * coroutine scope and posts a timeout watchdog on a main-looper handler. Saving runs from tab_save
 * through beginSave, saveImage, then saveToMediaStore or saveToFile and handleSaveResult, ending
 * on the ASave screen or an interstitial, with an auto-save watchdog beside it. The flags state,
 * busy, loading, saveDone and saveTimedOut are shared between those coroutines and runnables, and
 * onDestroy clears both the handler and the scope.
 */
package blur.photo.android.app.addquick.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import blur.photo.android.app.addquick.ASave
import blur.photo.android.app.addquick.ATop
import blur.photo.android.app.addquick.GraffitiView
import blur.photo.android.app.addquick.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import common.AppUtils
import common.NetworkUtils
import databinding.ActivityAeditBinding
import util.AdMobSettings
import util.Dimens
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A single onClick dispatches every tab and button that bindViews registers, so any new clickable
 * view needs both a registration there and a branch in onClick.
 */
class AEdit : Activity(), View.OnClickListener {
    /**
     * Set through setImagePath by the save routines: a content URI string on API 29 and above, an
     * absolute file path below; handleSaveResult reads it for scanning and for the share URI.
     */
    private var imagePath: String? = null

    /**
     * Null until loadImage builds it, so nearly every handler returns early while it is null;
     * onDestroy releases it and sets it back to null.
     */
    private var graffitiView: GraffitiView? = null

    /**
     * Holds the view's saveImg during a save; beginSave recycles the previous one before a new
     * save, and showSavedPrefs may recycle it right after writing.
     */
    private var bitmap: Bitmap? = null

    /**
     * The source image, taken from preferences in onCreate or from a picker result in
     * onActivityResult.
     */
    private var imageUri: Uri? = null
    /**
     * String handed to ASave: imagePath itself on API 29 and above, a FileProvider URI built from
     * the file path below that.
     */
    private var shareImageUri: String? = null

    /**
     * Main-dispatcher scope, so loadImage and saveImage touch views directly and switch to IO only
     * for heavy work; cancelChildren in the watchdogs stops running work without ending the scope,
     * while cancel in onDestroy ends it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    private var adView: AdView? = null
    /**
     * Set by onAutoSave when the watchdog fires before the save ends; saveImage checks it after
     * the IO block so that a late finish shows no second result.
     */
    private var saveTimedOut = false

    /**
     * Id of the highlighted tab icon; selectTab reads it to remove the old highlight, so it must
     * hold a real view id before the first call, which onCreate sets.
     */
    private var selectedTabId = 0

    private var selectedLabelId = 0

    /**
     * onClick ignores all clicks while state is stateDrawing or stateSaving, and the back key
     * leaves those states instead of offering to exit.
     */
    private val stateIdle = 12
    private val stateSaving = 13
    private val stateDrawing = 14

    private var state = stateIdle

    /**
     * Id of the visible panel, panel_draw or panel_option; tab clicks hide it before showing the
     * other, and setCanvasVisibility acts only while it is panel_draw.
     */
    private var currentModeId = 0

    /**
     * Selects which message and buttons showConfirmDialog builds.
     */
    private val dialogExitId = 22
    private val dialogClearId = 23

    /**
     * onActivityResult treats the camera and gallery codes the same; requestSaveCode marks a
     * return from ASave.
     */
    private val requestCamera = 111
    private val requestGallery = 112
    private val requestSaveCode = 222

    /**
     * Posted as timeoutSeconds * 1000L, so 15 gives a 15000 ms load watchdog.
     */
    private var timeoutSeconds = 15
    private var timeoutRunnable: Runnable? = null
    /**
     * Set true at the end of the IO block in saveImage; onAutoSave does nothing once it is true.
     */
    private var saveDone = false
    private var autoSaveRunnable: Runnable? = null
    /**
     * Posted as autoSaveSeconds * 1000L after beginSave, so 15 gives 15000 ms for a save to
     * finish.
     */
    private var autoSaveSeconds = 15

    /**
     * Tool constants; tool holds the active one, and selectTool uses it to remove the previous
     * tool's highlight before applying the new one.
     */
    private var toolBrush = 0
    private var toolPower = 1
    private var toolEraser = 2
    private var tool = toolBrush

    /**
     * Recomputed from AppUtils when the banner loads and each time it opens; once false, closing
     * the banner ad tears the banner down.
     */
    private var adAllowed = true
    /**
     * Counts banner opens; reaching the ad_open_limit integer resource forces adAllowed to false.
     */
    private var adOpenCount = 0
    /**
     * The loaded interstitial, cleared once it shows, fails to show or is dismissed, so one ad is
     * never shown twice.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set right after a load is issued, before its callback; handleSaveResult shows an
     * interstitial only when this is set and an ad has arrived.
     */
    private var interstitialRequested = false
    /**
     * Stops onCreate from issuing a second load while one is pending; both load callbacks clear
     * it.
     */
    private var interstitialLoading = false

    /**
     * Read from the launching intent's crop extra and cleared by pickImage.
     */
    var fromCropActivity = false

    /**
     * Read from default preferences; handleSaveResult uses the count and the rating switch to
     * decide whether ASave gets the rating flag.
     */
    private var launchCount = 0
    private var ratingEnabled = true
    private lateinit var binding: ActivityAeditBinding
    /**
     * Container for the GraffitiView; assigned in bindViews and resized by loadImage to the view's
     * size.
     */
    private var canvasLayout: RelativeLayout? = null
    /**
     * Set true inside the IO block once GraffitiView is built; onTimeout acts only while it is
     * false.
     */
    private var loading = false

    /**
     * True between onResume and onStop; the result toast, the ASave screen and the timeout
     * navigation are skipped while the activity is stopped.
     */
    private var resumed = true
    /**
     * True from the start of loadImage until the canvas is attached; exitIfNotLoading does nothing
     * while it is set.
     */
    private var imageLoading = false
    /**
     * Blocks a second beginSave; cleared at the end of saveImage, in resetState and in
     * onSaveFinished.
     */
    private var busy = false

    /**
     * Counts calls to onSaveFinished, the failure path; from the third call on the cache is
     * cleared first.
     */
    private var cleanupCount = 0
    /**
     * Format, MIME type and extension start as JPEG, and detectFormat switches all three to PNG
     * together, so the name, the MediaStore type and the encoding agree.
     */
    private var saveFormat = jpegFormat
    private var mimeType = IMAGE_TYPE_JPEG
    private var fileExtension = ".jpg"
    private var scanEnabled = true

    /**
     * When no image load is under way, shows the load-timeout toast and returns to ATop.
     */
    fun exitIfNotLoading() {
        if (imageLoading) return
        AppUtils.showToast(applicationContext, getString(R.string.load_timeout))
        goToTop()
    }

    private fun beginSave() {
        // A second save tap while one is pending returns here; busy is set before any work starts.
        if (busy) return
        busy = true
        try {
            // Frees the bitmap from an earlier save before saveImage replaces it with a fresh
            // saveImg.
            recycleBitmap(bitmap)
        } catch (e: Exception) {
            // ignore
        }
        // stateSaving makes onClick ignore taps and turns the back key into resetState.
        state = stateSaving
        try {
            // Both flags are reset before launch so that onAutoSave and the check after the IO
            // block see only this save.
            saveDone = false
            saveTimedOut = false
            // Launching on the main dispatcher from the main thread queues saveImage to run after
            // beginSave returns, so the auto-save post below is already in place when it starts.
            scope.launch { saveImage() }
        } catch (e: Exception) {
            // ignore
        }
        // scheduleAutoSave only builds the runnable; the next line posts it. The post is removed
        // only at destroy, so onAutoSave relies on saveDone to do nothing after a save has
        // already finished.
        scheduleAutoSave()
        autoSaveRunnable?.let {
            handler.postDelayed(it, autoSaveSeconds * 1000L)
        }
    }

    /**
     * Hides the loading overlay and opens ASave with the share URI and rating flag; its result
     * returns to onActivityResult under requestSaveCode.
     */
    private fun openSaveScreen(hasRating: Boolean) {
        showLoading(false, "")
        val intent = Intent(applicationContext, ASave::class.java)
        intent.putExtra("SEND_IMAGE_URI", shareImageUri)
        intent.putExtra("SEND_AKE_RATING", hasRating)
        startActivityForResult(intent, requestSaveCode)
        overridePendingTransition(R.anim.save_enter, R.anim.save_exit)
    }

    /**
     * Starts ATop with CALL_TOP and finishes, so this editor does not stay on the back stack.
     */
    private fun goToTop() {
        val intent = Intent(applicationContext, ATop::class.java)
        intent.putExtra("CALL_TOP", true)
        startActivity(intent)
        finish()
    }

    /**
     * Walks the tree depth first and on every view clears the background and the click, long-click
     * and key listeners, plus the drawable and description on image views.
     */
    private fun releaseViews(v: View) {
        if (v is ImageView) {
            v.setImageDrawable(null)
            v.contentDescription = null
        }
        v.background = null
        if (v is ViewGroup) {
            val childCount = v.childCount
            for (i in 0 until childCount) {
                val child = v.getChildAt(i)
                releaseViews(child)
            }
        }
        v.setOnClickListener(null)
        v.setOnLongClickListener(null)
        v.setOnKeyListener(null)
    }

    /**
     * Returns the activity itself, which display metrics and animation loading receive as their
     * context.
     */
    private fun getActivityContext(): Context = this@AEdit

    /**
     * Chooses the folder for saves below API 29: Pictures/<app folder> if it exists, else
     * <external root>/<app folder> if it exists, else Pictures/<app folder> is created.
     */
    private fun getOutputFile(fileName: String): File {
        var storageRoot = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES).path + "/" + getString(R.string.app_folder)
        var mediaStorageDir = File(storageRoot)
        if (mediaStorageDir.exists())
            return File(storageRoot, fileName)
        storageRoot = Environment.getExternalStorageDirectory().path + "/" + getString(R.string.app_folder)
        if (File(storageRoot).exists())
            return File(storageRoot, fileName)
        // Reached only when neither folder exists; mkdir creates only the last segment, and if it
        // is not created the FileOutputStream in saveToFile throws and that save returns false.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir()
        }
        return File(mediaStorageDir, fileName)
    }

    /**
     * Converts the container width to dp for an anchored adaptive banner; for example 1080 px at
     * density 2.75 gives 1080 / 2.75 = 392 dp.
     */
    private fun getAdaptiveBannerSize(): AdSize {
        val outMetrics = AppUtils.getDisplayMetrics(getActivityContext())
        val density = outMetrics.density
        var adWidthPixels = binding.adViewContainer.width.toFloat()
        // The container is 0 wide before its first layout, which is the case when this runs from
        // onCreate, so the full screen width is used.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Routes tab and tool clicks to onClick and attaches touch and seek listeners to the compare
     * button and the four seek bars; canvasLayout is also assigned here.
     */
    private fun bindViews() {
        canvasLayout = findViewById(R.id.edit_canvas)

        findViewById<View>(R.id.tab_draw).setOnClickListener(this)
        findViewById<View>(R.id.tab_restore).setOnClickListener(this)
        findViewById<View>(R.id.tab_option).setOnClickListener(this)
        findViewById<View>(R.id.tab_save).setOnClickListener(this)
        findViewById<View>(R.id.btn_undo).setOnClickListener(this)
        findViewById<View>(R.id.btn_redo).setOnClickListener(this)
        findViewById<View>(R.id.btn_clear).setOnClickListener(this)
        findViewById<View>(R.id.btn_hard_pen).setOnClickListener(this)
        findViewById<View>(R.id.btn_soft_pen).setOnClickListener(this)
        findViewById<View>(R.id.label_power).setOnClickListener(this)
        findViewById<View>(R.id.label_size).setOnClickListener(this)
        findViewById<View>(R.id.btn_offset_reset).setOnClickListener(this)

        val mCompareBtn = findViewById<View>(R.id.effect_img_comp)
        // Holding the button sets isCompOriginal true and lifting sets it false; returning true
        // consumes the down event, so the up event is delivered to this listener.
        mCompareBtn.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    graffitiView?.isCompOriginal = true
                } else if (event.action == MotionEvent.ACTION_UP) {
                    if (graffitiView == null) return true
                    graffitiView?.isCompOriginal = false
                }
                return true
            }
        })

        val mSoftPenSeekBar = findViewById<SeekBar>(R.id.seekbar_effect_soft_size)
        mSoftPenSeekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Size is progress + 10, so progress 0 gives 10 and 50 gives 60; the pen preview
                // is shown only while the thumb is dragged.
                graffitiView?.setSoftPenSize(progress + 10)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                graffitiView?.setPenPreview(true, true)
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                graffitiView?.setPenPreview(false, false)
            }
        })

        val mHardPenSeekBar = findViewById<SeekBar>(R.id.seekbar_effect_hard_size)
        mHardPenSeekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Same mapping as the soft pen: progress + 10, with the preview shown only during
                // the drag.
                graffitiView?.setHardPenSize(progress + 10)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                graffitiView?.setPenPreview(true, true)
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                graffitiView?.setPenPreview(false, false)
            }
        })

        val mPowerSeekBar = findViewById<SeekBar>(R.id.seekbar_effect_power)
        mPowerSeekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (graffitiView == null) return
                // The alpha is capped at 255, the top of a paint alpha; progress 300 would become
                // 255.
                var alpha = progress
                if (alpha >= 255) {
                    alpha = 255
                }
                graffitiView?.setPaintAlpha(alpha)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        val mOffsetSeekBar = findViewById<SeekBar>(R.id.seekbar_effect_offset)
        mOffsetSeekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (graffitiView == null) return
                // Centres the bar on its midpoint with a dead zone: with max 200, progress 103
                // gives 3, which is under 5 and becomes 0, while progress 130 gives 30 and is sent
                // as 60.
                var offset = progress - seekBar.max / 2
                if (abs(offset) < 5) {
                    offset = 0
                }
                graffitiView?.setOffset(offset * 2)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
    }
    /**
     * Only builds the runnable, which loadPickedImage then posts; each call replaces the
     * reference, so a post from an earlier load stays queued until it runs or onDestroy clears the
     * handler.
     */
    private fun scheduleTimeout() {
        timeoutRunnable = Runnable { onTimeout() }
    }

    /**
     * Runs on the main looper once timeoutSeconds have passed. The IO block in loadImage sets
     * loading to true, so this only acts if the view was never built within that window. Only
     * the scope's running work is cancelled, so later loads and saves still start.
     */
    private fun onTimeout() {
        if (!loading) {
            AppUtils.clearCache(applicationContext)
            showLoading(false, "")
            scope.coroutineContext.cancelChildren()
            // The cache clear and cancel still happen while stopped; only the toast and navigation
            // are skipped.
            if (!resumed) return
            AppUtils.showToast(this, getString(R.string.load_timeout))
            goToTop()
        }
    }

    /**
     * Only builds the runnable, which beginSave then posts.
     */
    private fun scheduleAutoSave() {
        autoSaveRunnable = Runnable { onAutoSave() }
    }

    /**
     * If the save has not finished in time, marks it timed out, cancels all running work in the
     * scope, which includes a running load, and reports failure through onSaveFinished.
     */
    private fun onAutoSave() {
        if (!saveDone) {
            saveTimedOut = true
            scope.coroutineContext.cancelChildren()
            onSaveFinished()
        }
    }

    /**
     * Without a network no AdView is created at all; otherwise the ad space height is set from
     * AppUtils.getBannerHeight through Dimens.fromDp before the view is added and loaded.
     */
    private fun setupBanner(adLayout: RelativeLayout, adWrapper: RelativeLayout, bannerId: String) {
        if (!NetworkUtils.isOnline(this)) return
        val layoutParams = adLayout.layoutParams
        layoutParams.height = Dimens.fromDp(AppUtils.getBannerHeight(applicationContext)).toInt()
        adView = AdView(this)
        adWrapper.addView(adView)
        loadBannerAd(adWrapper, bannerId)
    }

    /**
     * The ad unit id and size have to be set before loadAd; when AppUtils disallows ads at this
     * time, the AdView stays empty.
     */
    private fun loadBannerAd(adWrapper: RelativeLayout, bannerId: String) {
        adAllowed = AppUtils.canShowAd(applicationContext, System.currentTimeMillis())
        if (!adAllowed) return

        adView?.adUnitId = bannerId
        adView?.setAdSize(getAdaptiveBannerSize())
        val adRequest = AdRequest.Builder().build()
        adView?.adListener = object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {

            }

            // Each open recomputes adAllowed and forces it false once the count reaches the limit;
            // with a limit of 3, the third open disables it.
            override fun onAdOpened() {
                adOpenCount++;
                adAllowed = AppUtils.updateAdAllowed(applicationContext, System.currentTimeMillis())
                if (adOpenCount >= resources.getInteger(R.integer.ad_open_limit)) {
                    adAllowed = false
                }
            }

            override fun onAdClicked() {

            }

            // Once ads are disallowed, closing the ad destroys the AdView and empties the wrapper,
            // so that banner makes no further requests.
            override fun onAdClosed() {
                if (!adAllowed) {
                    adView?.removeAllViews()
                    adView?.destroy()
                    adWrapper.removeAllViews()
                }
            }
        }
        adView?.loadAd(adRequest)
    }

    /**
     * Shows the overlay, builds GraffitiView from imageUri on an IO thread, attaches it on the
     * main thread, sizes the canvas to the view and hides the overlay; if anything throws,
     * including cancellation from a watchdog, it is caught here and imageLoading stays true.
     */
    private suspend fun loadImage() {
        var canvasWidth: Int
        var canvasHeight: Int

        try {
            showLoading(true, getString(R.string.loading))
            imageLoading = true
            // Resets loading so that the watchdog posted for this load counts it as unfinished
            // until the view exists.
            loading = false

            withContext(Dispatchers.IO) {
                // The view is built off the main thread and added to the layout only after control
                // returns to the main dispatcher.
                graffitiView = GraffitiView(this@AEdit, imageUri)
                loading = true
            }

            graffitiView?.let { view ->
                canvasLayout?.addView(view)
                // viewW and viewH are truncated to whole pixels before the canvas is resized.
                canvasWidth = view.viewW.toInt()
                canvasHeight = view.viewH.toInt()
                resizeCanvas(canvasWidth, canvasHeight)
                view.invalidate()
            }

            showLoading(false, getString(R.string.loading))
            imageLoading = false
        } catch (error: Exception) {
            // ignore
        }
    }

    /**
     * Offline, it returns without setting interstitialRequested; otherwise the callback stores the
     * ad or null and clears interstitialLoading.
     */
    private fun loadInterstitialAd(interstitialAdId: String) {
        if (!NetworkUtils.isOnline(this)) return
        AdMobSettings.setTestInter(false)
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, interstitialAdId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
                interstitialLoading = false
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                interstitialAd = null
                interstitialLoading = false
            }
        })
        interstitialRequested = true
    }

    private fun showInterstitialAd() {
        // With no loaded ad nothing happens; callers check interstitialAd first.
        interstitialAd?.let { ad ->
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    interstitialAd = null
                }
                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }

                // Dismissal is where the ASave screen opens on this path, without the rating flag,
                // and the next interstitial is preloaded.
                override fun onAdDismissedFullScreenContent() {
                    openSaveScreen(false)
                    interstitialAd = null
                    val interstitialAdId = getString(R.string.ad_edit_inter_id)
                    loadInterstitialAd(interstitialAdId)
                }
            }
            interstitialAd?.show(this)
        }
    }

    /**
     * The draw tab shows the compare button and power label and hides clear; any other id shows
     * clear, hides both, and switches to the brush so the power bar is not left open.
     */
    fun toggleCanvasPanel(viewId: Int) {
        if (viewId == R.id.tab_draw) {
            findViewById<View>(R.id.effect_img_comp).visibility = View.VISIBLE
            findViewById<View>(R.id.btn_clear).visibility = View.GONE
            findViewById<View>(R.id.label_power).visibility = View.VISIBLE
        } else {
            selectTool(toolBrush)
            findViewById<View>(R.id.effect_img_comp).visibility = View.GONE
            findViewById<View>(R.id.btn_clear).visibility = View.VISIBLE
            findViewById<View>(R.id.label_power).visibility = View.GONE
        }
    }

    /**
     * Exit starts ATop without the CALL_TOP extra and finishes; clear wipes every stroke and sets
     * undo and redo to the inactive colour.
     */
    private fun showConfirmDialog(dialogId: Int) {
        val dialog = AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog))
        if (dialogId == dialogExitId) {
            dialog.setMessage(getString(R.string.confirm_exit))
            dialog.setPositiveButton(getString(R.string.yes)) { _, _ ->
                startActivity(Intent(baseContext, ATop::class.java))
                finish()
            }
            dialog.setNegativeButton(getString(R.string.no), null)
        } else if (dialogId == dialogClearId) {
            dialog.setMessage(getString(R.string.confirm_clear))
            dialog.setPositiveButton(getString(R.string.yes)) { _, _ ->
                graffitiView?.clearAll()
                setIconTintFor(R.id.btn_redo, false)
                setIconTintFor(R.id.btn_undo, false)
            }
            dialog.setNegativeButton(getString(R.string.no), null)
        }
        dialog.create()
        dialog.show()
    }

    /**
     * Choosing yes or cancelling the dialog with back or an outside tap reopens the picker; the
     * negative button returns to ATop.
     */
    private fun showImageErrorDialog() {
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog))
        builder.setMessage(getString(R.string.image_load_error))
        builder.setPositiveButton(getString(R.string.yes)) { _, _ -> pickImage() }
        builder.setNegativeButton(getString(R.string.back_to_top)) { _, _ -> goToTop() }
        builder.setOnCancelListener { pickImage() }
        builder.create()
        builder.show()
    }

    /**
     * A Japanese default locale gets a numeric year-month-day stamp, other locales an English
     * abbreviated month first; two saves in the same second get the same name, and below API 29
     * the second file then overwrites the first.
     */
    private fun buildFileName(extension: String): String {
        val currentTime = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = currentTime
        val language = Locale.getDefault()
        val dateFormat = if (language == Locale.JAPAN) {
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN)
        } else {
            SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US)
        }
        return getString(R.string.file_prefix) + "_" + dateFormat.format(calendar.time) + extension
    }

    /**
     * Skips null or already recycled bitmaps, then asks for a garbage collection.
     */
    private fun recycleBitmap(bitmap: Bitmap?) {
        if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
        System.gc()
    }

    /**
     * Differs from resetDrawingState only in clearing busy, which lets a new save start.
     */
    private fun resetState() {
        state = stateIdle
        busy = false
        graffitiView?.setSaveTime(false)
    }

    private fun resetDrawingState() {
        state = stateIdle
        graffitiView?.setSaveTime(false)
    }

    /**
     * Synchronized so that two saves cannot interleave inserts on this activity. RELATIVE_PATH
     * exists only from API 29, so it is added only there, which places the file under
     * Pictures/<app folder>.
     */
    @Synchronized
    @Throws(IOException::class)
    private fun saveToMediaStore(context: Context, bitmap: Bitmap, format: Bitmap.CompressFormat, mime: String,
                                 displayName: String): Boolean {
        val relativePath = Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_folder)
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        }
        val resolver: ContentResolver = context.contentResolver
        var stream: OutputStream? = null
        var uri: Uri? = null
        try {
            // A null row becomes an IOException so that the catch path runs and the method returns
            // false.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            if (uri == null) {
                throw IOException("Failed to create new MediaStore record.")
            }
            stream = resolver.openOutputStream(uri)
            if (stream == null) {
                throw IOException("Failed to get output stream.")
            }
            // Quality 100 applies to JPEG; PNG is lossless and ignores it.
            if (!bitmap.compress(format, 100, stream)) {
                throw IOException("Failed to save bitmap.")
            }
            // The content URI string becomes imagePath and is later passed to ASave unchanged on
            // API 29 and above.
            setImagePath(uri.toString())
            return true
        } catch (error: IOException) {
            // drop the incomplete MediaStore entry
            if (uri != null) {
                resolver.delete(uri, null, null)
            }
            return false
        } catch (error: NullPointerException) {
            return false
        } finally {
            stream?.close()
        }
    }

    @Synchronized
    private fun saveToFile(bitmap: Bitmap, format: Bitmap.CompressFormat, fileName: String): Boolean {
        // A bitmap recycled by beginSave or showSavedPrefs cannot be compressed, so this reports
        // failure at once.
        if (bitmap.isRecycled) return false
        val file = getOutputFile(fileName)
        var stream: FileOutputStream? = null
        var saved = false
        try {
            stream = FileOutputStream(file)
            bitmap.compress(format, 100, stream)
            stream.close()
            // saved becomes true once opening, compress and close return without throwing.
            saved = true
        } catch (error: FileNotFoundException) {
            error.printStackTrace()
        } catch (error: Exception) {
            error.printStackTrace()
        } finally {
            try {
                stream!!.close()
            } catch (error: Exception) {
                // ignore
            }
            if (stream != null) {
                try {
                    stream.close()
                } catch (error: Exception) {
                    // ignore
                }
            }
        }
        // The path is recorded even after a failed write; handleSaveResult reads it only when
        // saved is true.
        setImagePath(file.absolutePath)
        return saved
    }

    /**
     * Reads saveImg on the main thread, writes it on an IO thread, then reports on the main
     * thread; the write picks MediaStore on API 29 and above and a plain file below.
     */
    private suspend fun saveImage() {
        if (graffitiView == null) return
        var saved = false
        try {
            showLoading(true, getString(R.string.saving))
            // restoreTransform has run in onClick just before, so the image is taken from the
            // restored view.
            bitmap = graffitiView!!.saveImg
            withContext(Dispatchers.IO) {
                saved = false
                var success = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val stored = try {
                        saveToMediaStore(applicationContext, bitmap!!, saveFormat, mimeType,
                            buildFileName(fileExtension))
                    } catch (error: IOException) {
                        resetState()
                        false
                    }
                    if (stored) success = true
                } else {
                    success = saveToFile(bitmap!!, saveFormat, buildFileName(fileExtension))
                }
                saved = success
                // Runs after the write, still on the IO thread, and may recycle bitmap depending
                // on the save-mode preference.
                showSavedPrefs()
                // Set last in the IO block, so onAutoSave treats the save as pending until the
                // write and cleanup are done.
                saveDone = true
            }
        } catch (error: Exception) {
            // An exception here, including the cancellation from onAutoSave, ends the save with
            // only busy cleared; onAutoSave has already reported that failure.
            busy = false
            return
        }

        try {
            // A timed-out save has already been reported by onSaveFinished, so nothing further is
            // shown.
            if (saveTimedOut) return
            showLoading(true, "")
            // Success while resumed opens the result flow; success while stopped opens nothing;
            // failure goes through onSaveFinished for the toast and reset.
            if (saved) {
                if (resumed) {
                    handleSaveResult(true)
                }
            } else {
                onSaveFinished()
            }
        } catch (error: Exception) {
            // ignore
        }
        busy = false
    }

    /**
     * Scans the saved path when enabled, builds the share URI, then either opens ASave with the
     * rating flag, shows a loaded interstitial that opens ASave on dismiss, or opens ASave
     * directly.
     */
    private fun handleSaveResult(saved: Boolean) {
        if (saved) {
            val imgPath = imagePath
            if (imgPath != null) {
                if (scanEnabled) {
                    scanMediaFile(imgPath)
                }
            }
            shareImageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imagePath
            } else {
                // Below API 29 the file path becomes a content URI under the authority packageName
                // + ".provider", which the manifest must declare.
                FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", File(imagePath!!)).toString()
            }
            if (resumed) {
                var hasRatingConfig = false
                // Launch counts 3, 7, 11 and so on give 3 for count % 4, so ASave gets the rating
                // flag and the interstitial is skipped on those saves.
                if (ratingEnabled && launchCount != 0 && launchCount % 4 == 3) {
                    hasRatingConfig = true
                } else if (interstitialRequested && interstitialAd != null) {
                    showInterstitialAd()
                    return
                }
                openSaveScreen(hasRatingConfig)
                AppUtils.showToast(applicationContext, getString(R.string.save_done))
            } else {
                // Stopped before the result: state and busy return to idle and no screen opens.
                resetState()
            }
        }
    }

    /**
     * Any image type through ACTION_GET_CONTENT; the result returns under requestGallery.
     */
    private fun pickImage() {
        fromCropActivity = false
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = IMAGE_TYPE_ALL
        startActivityForResult(intent, requestGallery)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestCamera || requestCode == requestGallery) {
            var pickedUri: Uri? = null
            if (resultCode == RESULT_OK && data != null) {
                // Picker result without data falls back to the pictureUri entry in this activity's
                // private preferences, not the default preferences read elsewhere.
                if (data.data != null) {
                    pickedUri = data.data
                } else {
                    val uriString = getPreferences(MODE_PRIVATE).getString("pictureUri", "")
                    pickedUri = Uri.parse(uriString)
                }
                if (pickedUri == null) {
                    showImageErrorDialog()
                    return
                }
                // A new image clears the undo and redo tint and forces the draw tab and draw
                // panel.
                loadPickedImage(pickedUri)
                setIconTintFor(R.id.btn_redo, false)
                setIconTintFor(R.id.btn_undo, false)
                if (selectedTabId == R.id.tab_restore) {
                    selectTab(R.id.tab_draw, R.id.tab_draw_text)
                }
                if (currentModeId != R.id.panel_draw) {
                    animateVisibility(currentModeId, View.GONE)
                    currentModeId = R.id.panel_draw
                    animateVisibility(currentModeId, View.VISIBLE)
                    selectTab(R.id.tab_draw, R.id.tab_draw_text)
                }
                return
            } else if (resultCode != RESULT_CANCELED) {
                return
            }

            // A cancelled pick keeps the editor open if an image is already loaded; with no image,
            // control falls through to goToTop.
            if (graffitiView != null) return
        } else if (requestCode != requestSaveCode) {
            return
        } else if (resultCode != RESULT_OK) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            try {
                launchCount = prefs.getInt(getString(R.string.pref_key_launch_count), 0)
                ratingEnabled = prefs.getBoolean(getString(R.string.pref_key_rating), true)
            } catch (error: Exception) {
                // ignore
            }
            resetState()
            return
        }
        // Reached on OK from ASave or a cancelled first pick.
        goToTop()
    }

    /**
     * Removes the old highlight before overwriting the ids; tab ids are looked up as ImageView and
     * label ids as TextView, so they must be those view types.
     */
    private fun selectTab(newTabId: Int, newLabelId: Int) {
        findViewById<View>(selectedTabId).setBackgroundColor(ContextCompat.getColor(this, R.color.tab_background))
        findViewById<View>(selectedLabelId).setBackgroundColor(ContextCompat.getColor(this, R.color.tab_background))

        val oldIcon = findViewById<ImageView>(selectedTabId)
        oldIcon.clearColorFilter()

        val oldLabel = findViewById<TextView>(selectedLabelId)
        oldLabel.setTextColor(ContextCompat.getColor(this, R.color.tab_text))

        selectedTabId = newTabId
        selectedLabelId = newLabelId

        findViewById<View>(newTabId).setBackgroundColor(ContextCompat.getColor(this, R.color.tab_background_selected))
        findViewById<View>(selectedLabelId).setBackgroundColor(ContextCompat.getColor(this, R.color.tab_background_selected))

        val newIcon = findViewById<ImageView>(selectedTabId)
        newIcon.setColorFilter(ContextCompat.getColor(this, R.color.accent))

        val newLabel = findViewById<TextView>(selectedLabelId)
        newLabel.setTextColor(ContextCompat.getColor(this, R.color.accent))
    }

    /**
     * Reads the stored screen width, default 200 px; for 1080 each of four tabs gets 270, each of
     * five tool buttons 216, and each seek bar 1080 - 216 - 216 = 648.
     */
    private fun layoutSeekBars() {
        var maxWidth = 0
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val widthKey = resources.getString(R.string.pref_key_screen_width)
            maxWidth = prefs.getInt(widthKey, 200)
        } catch (error: Exception) {
            // ignore
        }

        // One list is reused for both groups, cleared before each fill.
        val viewIds = ArrayList<Int>()

        viewIds.clear()
        viewIds.add(R.id.tab_draw)
        viewIds.add(R.id.tab_restore)
        viewIds.add(R.id.tab_option)
        viewIds.add(R.id.tab_save)
        viewIds.add(R.id.tab_draw_text)
        viewIds.add(R.id.tab_restore_text)
        viewIds.add(R.id.tab_option_text)
        viewIds.add(R.id.tab_save_text)
        setWidths(viewIds, maxWidth / 4)

        viewIds.clear()
        viewIds.add(R.id.btn_clear)
        viewIds.add(R.id.effect_img_comp)
        viewIds.add(R.id.btn_soft_pen)
        viewIds.add(R.id.btn_hard_pen)
        viewIds.add(R.id.btn_offset_reset)
        setWidths(viewIds, maxWidth / 5)

        val seekPanelWidth = maxWidth - (maxWidth / 5) - (maxWidth / 5)
        var seekBar = findViewById<SeekBar>(R.id.seekbar_effect_hard_size)
        var layoutParams = seekBar.layoutParams
        layoutParams.width = seekPanelWidth
        seekBar.layoutParams = layoutParams

        seekBar = findViewById(R.id.seekbar_effect_soft_size)
        layoutParams = seekBar.layoutParams
        layoutParams.width = seekPanelWidth
        seekBar.layoutParams = layoutParams

        seekBar = findViewById(R.id.seekbar_effect_power)
        layoutParams = seekBar.layoutParams
        layoutParams.width = seekPanelWidth
        seekBar.layoutParams = layoutParams

        seekBar = findViewById(R.id.seekbar_effect_offset)
        layoutParams = seekBar.layoutParams
        layoutParams.width = seekPanelWidth
        seekBar.layoutParams = layoutParams
    }

    private fun setWidths(viewIds: ArrayList<Int>, width: Int) {
        for (id in viewIds) {
            var layoutParams = findViewById<View>(id).layoutParams
            layoutParams.width = width
            findViewById<View>(id).layoutParams = layoutParams
        }
    }

    /**
     * Recycles the save bitmap unless the save-mode preference equals "photo"; the default "save"
     * recycles it.
     */
    private fun showSavedPrefs() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val prefKey = resources.getString(R.string.pref_key_save_mode)
        val savedValue = prefs.getString(prefKey, "save")
        if (savedValue != "photo") {
            bitmap?.recycle()
        }
    }

    private fun selectTool(clickedToolId: Int) {
        // Chooses the soft size bar when the view's eraser type is the soft type, else the hard
        // bar; with no view both sides are null, so the soft bar is chosen.
        val toggleId = if (graffitiView?.eraserType == graffitiView?.softEraserType) R.id.seekbar_effect_soft_size else R.id.seekbar_effect_hard_size
        // First undoes the previous tool's highlight and hides its bar, then highlights the
        // clicked tool and shows its bar; a value that is neither brush nor power only changes
        // tool.
        if (tool == toolBrush) {
            val sizeLabel = findViewById<TextView>(R.id.label_size)
            sizeLabel.setTextColor(ContextCompat.getColor(this, R.color.label_text))
            findViewById<View>(toggleId).visibility = View.GONE
        } else if (tool == toolPower) {
            val powerLabel = findViewById<TextView>(R.id.label_power)
            powerLabel.setTextColor(ContextCompat.getColor(this, R.color.label_text))
            findViewById<View>(R.id.seekbar_effect_power).visibility = View.GONE
        }

        if (clickedToolId == toolBrush) {
            findViewById<View>(toggleId).visibility = View.VISIBLE
            val sizeLabel = findViewById<TextView>(R.id.label_size)
            sizeLabel.setTextColor(ContextCompat.getColor(this, R.color.label_size_selected))
        } else if (clickedToolId == toolPower) {
            findViewById<View>(R.id.seekbar_effect_power).visibility = View.VISIBLE
            val powerLabel = findViewById<TextView>(R.id.label_power)
            powerLabel.setTextColor(ContextCompat.getColor(this, R.color.label_power_selected))
        }

        tool = clickedToolId
    }

    /**
     * Back is always consumed: idle asks before exiting, and saving or drawing returns to idle
     * instead; in the saving case resetState clears busy without cancelling the running save.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (state == stateIdle) {
                showConfirmDialog(dialogExitId)
            } else if (state == stateSaving) {
                resetState()
            } else if (state == stateDrawing) {
                resetDrawingState()
            }
            return true
        }
        return false
    }

    override fun onClick(v: View) {
        val viewId = v.id
        // No tab or button reacts while a save is running.
        if (state == stateDrawing || state == stateSaving) return
        // Draw and restore differ in the value passed to setRecoverMode and the tab they
        // highlight; coming from the option tab, the panel swap both shows the draw panel and
        // highlights the tab.
        if (viewId == R.id.tab_draw) {
            if (graffitiView == null) return
            graffitiView?.setRecoverMode(0)
            graffitiView?.setPenPreview(true, true)
            if (selectedTabId == R.id.tab_restore) {
                selectTab(R.id.tab_draw, R.id.tab_draw_text)
            }
            if (currentModeId != R.id.panel_draw) {
                animateVisibility(currentModeId, View.GONE)
                currentModeId = R.id.panel_draw
                animateVisibility(currentModeId, View.VISIBLE)
                selectTab(R.id.tab_draw, R.id.tab_draw_text)
            }
            toggleCanvasPanel(viewId)
            // Refreshes the pen icon for the current eraser type so it matches the tab just
            // chosen.
            updateToolIcons(graffitiView!!.eraserType)
            return
        } else if (viewId == R.id.tab_restore) {
            if (graffitiView == null) return
            graffitiView?.setRecoverMode(2)
            graffitiView?.setPenPreview(true, true)
            if (selectedTabId == R.id.tab_draw) {
                selectTab(R.id.tab_restore, R.id.tab_restore_text)
            }
            if (currentModeId != R.id.panel_draw) {
                animateVisibility(currentModeId, View.GONE)
                currentModeId = R.id.panel_draw
                animateVisibility(currentModeId, View.VISIBLE)
                selectTab(R.id.tab_restore, R.id.tab_restore_text)
            }
            toggleCanvasPanel(viewId)
            updateToolIcons(graffitiView!!.eraserType)
            return
        } else if (viewId == R.id.tab_option) {
            if (graffitiView == null) return
            graffitiView?.setPenPreview(true, true)
            if (currentModeId != R.id.panel_option) {
                animateVisibility(currentModeId, View.GONE)
                currentModeId = R.id.panel_option
                animateVisibility(currentModeId, View.VISIBLE)
                selectTab(R.id.tab_option, R.id.tab_option_text)
            }
            return
        } else if (viewId == R.id.tab_save) {
            if (graffitiView != null) {
                // restoreTransform runs before beginSave reads saveImg from the view.
                graffitiView?.restoreTransform()
                beginSave()
            }
            return
        } else if (viewId == R.id.btn_hard_pen) {
            if (graffitiView == null) return
            // The eraser type is changed before selectTool, so selectTool picks the hard size bar
            // to show.
            graffitiView?.setEraserType(graffitiView!!.hardEraserType)
            graffitiView?.setPenPreview(true, true)
            updateEraserIcons(graffitiView!!.hardEraserType)
            findViewById<View>(R.id.seekbar_effect_hard_size).visibility = View.VISIBLE
            findViewById<View>(R.id.seekbar_effect_soft_size).visibility = View.GONE
            selectTool(toolBrush)
            return
        } else if (viewId == R.id.btn_soft_pen) {
            if (graffitiView == null) return
            // Same as the hard pen with the bars swapped, so selectTool shows the soft size bar.
            graffitiView?.setEraserType(graffitiView!!.softEraserType)
            graffitiView?.setPenPreview(true, true)
            updateEraserIcons(graffitiView!!.softEraserType)
            findViewById<View>(R.id.seekbar_effect_hard_size).visibility = View.GONE
            findViewById<View>(R.id.seekbar_effect_soft_size).visibility = View.VISIBLE
            selectTool(toolBrush)
            return
        } else if (viewId == R.id.label_power) {
            selectTool(toolPower)
            return
        } else if (viewId == R.id.label_size) {
            selectTool(toolBrush)
            return
        } else if (viewId == R.id.btn_undo) {
            if (graffitiView == null) return
            // undo returns a result code that updateEffectIcons turns into undo and redo tints.
            updateEffectIcons(graffitiView!!.undo())
            return
        } else if (viewId == R.id.btn_redo) {
            if (graffitiView == null) return
            updateEffectIcons(graffitiView!!.redo())
            return
        } else if (viewId == R.id.btn_clear) {
            if (graffitiView != null) {
                showConfirmDialog(dialogClearId)
            }
            return
        } else if (viewId == R.id.btn_offset_reset) {
            val sbOffset = findViewById<ProgressBar>(R.id.seekbar_effect_offset)
            // Moving the thumb to max / 2 fires onProgressChanged when the value changes, which
            // sends an offset of 0.
            sbOffset.progress = sbOffset.max / 2
            return
        } else {
            return
        }
    }

    /**
     * After the active pen's icon is set through updateToolIcons, the other pen button gets its
     * off drawable.
     */
    private fun updateEraserIcons(eraserType: Int) {
        if (graffitiView == null) return
        updateToolIcons(eraserType)
        val imageView: ImageView
        val drawableId: Int
        if (graffitiView != null && eraserType == graffitiView!!.hardEraserType) {
            imageView = findViewById(R.id.btn_soft_pen)
            drawableId = R.drawable.ic_soft_pen_off
        } else {
            imageView = findViewById(R.id.btn_hard_pen)
            drawableId = R.drawable.ic_hard_pen_off
        }
        imageView.setImageDrawable(ContextCompat.getDrawable(this, drawableId))
    }

    /**
     * The hard pen gets its icon when the type is hard, otherwise the soft pen does; the restore
     * variant is used while the restore tab is selected, the draw variant otherwise.
     */
    private fun updateToolIcons(eraserType: Int) {
        val isEraser = graffitiView != null && eraserType == graffitiView!!.hardEraserType
        val imageView: ImageView
        if (isEraser) {
            if (selectedTabId == R.id.tab_restore) {
                imageView = findViewById(R.id.btn_hard_pen)
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_hard_pen_restore))
            } else {
                imageView = findViewById(R.id.btn_hard_pen)
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_hard_pen_draw))
            }
        } else {
            if (selectedTabId == R.id.tab_restore) {
                imageView = findViewById(R.id.btn_soft_pen)
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_soft_pen_restore))
            } else {
                imageView = findViewById(R.id.btn_soft_pen)
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_soft_pen_draw))
            }
        }
    }

    // result codes returned by GraffitiView undo/redo
    private fun updateEffectIcons(result: Int) {
        // 10 tints redo accent; 30 tints undo accent; 40 tints undo accent and redo inactive; 20
        // tints undo inactive; 21 tints redo accent and undo inactive; any other value leaves both
        // icons as they are.
        when (result) {
            10 -> {
                setIconTintFor(R.id.btn_redo, true)
            }
            30 -> {
                setIconTintFor(R.id.btn_undo, true)
            }
            40 -> {
                setIconTintFor(R.id.btn_redo, false)
                setIconTintFor(R.id.btn_undo, true)
            }
            20 -> {
                setIconTintFor(R.id.btn_undo, false)
            }
            21 -> {
                setIconTintFor(R.id.btn_redo, true)
                setIconTintFor(R.id.btn_undo, false)
            }
        }
    }

    /**
     * Always applies a filter: accent when applyTint is true, icon_inactive otherwise.
     */
    private fun setIconTintFor(viewId: Int, applyTint: Boolean) {
        val icon = findViewById<ImageView>(viewId)
        val color = ContextCompat.getColor(this, if (applyTint) R.color.accent else R.color.icon_inactive)
        icon.setColorFilter(color)
    }

    fun setUndoState(enabled: Boolean) {
        setIconTintFor(R.id.btn_undo, !enabled)
    }

    /**
     * Changes the guide only while the draw panel is current.
     */
    fun setCanvasVisibility(visibility: Int) {
        if (currentModeId == R.id.panel_draw) {
            findViewById<View>(R.id.edit_guide).visibility = visibility
        }
    }

    /**
     * Asks for garbage collection, shows the load error, clears the cache and reopens the picker
     * at once.
     */
    private fun recoverAndPickImage(delaySeconds: Int) {
        System.gc()
        AppUtils.showToast(applicationContext, getString(R.string.image_load_error))
        AppUtils.clearCache(applicationContext)
        pickImage()
    }

    /**
     * Acts only on a view in the opposite state, so repeated calls do not replay the animation;
     * values other than VISIBLE and GONE are ignored.
     */
    private fun animateVisibility(viewId: Int, visibility: Int) {
        val view = findViewById<View>(viewId)
        when (visibility) {
            View.VISIBLE -> {
                if (view.visibility == View.GONE) {
                    view.animation = AnimationUtils.loadAnimation(getActivityContext(), R.anim.panel_show)
                    view.visibility = View.VISIBLE
                }
            }
            View.GONE -> {
                if (view.visibility == View.VISIBLE) {
                    view.animation = AnimationUtils.loadAnimation(getActivityContext(), R.anim.panel_hide)
                    view.visibility = View.GONE
                }
            }
        }
    }

    /**
     * An empty message hides the text line under the overlay; hiding ignores the message.
     */
    private fun showLoading(show: Boolean, message: String) {
        if (show) {
            if (binding.loadingLayout.visibility == View.GONE) {
                binding.loadingLayout.visibility = View.VISIBLE
            }
            if (message != "") {
                binding.loadingText.visibility = View.VISIBLE
                binding.loadingText.text = message
            } else {
                binding.loadingText.visibility = View.GONE
            }
        } else {
            binding.loadingLayout.visibility = View.GONE
        }
    }

    /**
     * Needs canvasLayout from bindViews; loadImage calls it after the view is attached.
     */
    fun resizeCanvas(width: Int, height: Int) {
        val params = canvasLayout!!.layoutParams
        params.width = width
        params.height = height
        canvasLayout!!.layoutParams = params
    }

    fun setImagePath(path: String?) {
        imagePath = path
    }

    /**
     * Indexes the path under SCAN_MIME_TYPE; the null callback means completion is not observed.
     */
    fun scanMediaFile(path: String) {
        val mimeTypeArray = arrayOf(SCAN_MIME_TYPE)
        val files = arrayOf(path)
        MediaScannerConnection.scanFile(this, files, mimeTypeArray, null)
    }

    /**
     * Failure path shared by failed writes and the auto-save watchdog; with cleanupCount starting
     * at 0, the first two calls only count and the third clears the cache.
     */
    private fun onSaveFinished() {
        if (cleanupCount > 1) {
            AppUtils.clearCache(applicationContext)
        }
        if (resumed) {
            AppUtils.showToast(applicationContext, getString(R.string.save_failed))
        }
        showLoading(false, "")
        resetState()
        busy = false
        state = stateIdle
        cleanupCount++
    }

    /**
     * A null MIME type keeps the JPEG defaults; transparent or PNG types switch format, type and
     * extension to PNG; an exception keeps whatever has been set so far.
     */
    private fun detectFormat(uri: Uri) {
        var mime: String? = IMAGE_TYPE_JPEG
        try {
            mime = contentResolver.getType(uri)
            if (mime == null) mime = IMAGE_TYPE_JPEG
            if (!AppUtils.isTransparentType(mime) && !AppUtils.isPngType(mime)) {
                return
            }
            saveFormat = pngFormat
            mimeType = IMAGE_TYPE_PNG
            fileExtension = FILE_EXT_PNG
        } catch (error: Exception) {
            // ignore
        }
    }

    /**
     * The timeout is posted even if launch throws. It is removed only at destroy, and it relies on
     * the loading flag to do nothing after a successful load.
     */
    private fun loadPickedImage(pickedUri: Uri?) {
        if (pickedUri == null) return
        imageUri = pickedUri
        try {
            scope.launch {
                loadImage()
            }
        } catch (error: Exception) {
            recoverAndPickImage(1)
        }
        scheduleTimeout()
        handler.postDelayed(timeoutRunnable!!, timeoutSeconds * 1000L)
    }

    /**
     * Order matters: the banner and interstitial start first, preferences supply the image and
     * rating state, views are bound and the draw tab selected, then the load or picker starts and
     * the save format is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAeditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30 and above hide the status bar through the insets controller; older versions
            // use the fullscreen window flag.
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        cleanupCount = 0
        imageUri = null

        setupBanner(binding.editAdsSpace, binding.adViewContainer, getString(R.string.ad_edit_banner_id))
        // Skips a new interstitial load while one is pending or already loaded.
        if (!interstitialLoading && interstitialAd == null) {
            interstitialLoading = true
            loadInterstitialAd(getString(R.string.ad_edit_inter_id))
        }
        try {
            fromCropActivity = intent.getBooleanExtra("From_ACropActivity_Cropped", false)
        } catch (error: Exception) {
            // ignore
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        try {
            val pictureKey = getString(R.string.pref_key_image_uri)
            val defaultPicture = getString(R.string.pref_default_image_uri)
            // When the key is unset, the default string is returned, which the check further down
            // treats as no image.
            imageUri = Uri.parse(prefs.getString(pictureKey, defaultPicture))
        } catch (error: Exception) {
            // ignore
        }

        try {
            launchCount = prefs.getInt(getString(R.string.pref_key_launch_count), 0)
            ratingEnabled = prefs.getBoolean(getString(R.string.pref_key_rating), true)
        } catch (error: Exception) {
            // ignore
        }
        // Outside the Japanese locale the rating switch is turned off and written back, so later
        // launches read false and skip this block even after the locale changes.
        if (ratingEnabled) {
            if (Locale.getDefault() != Locale.JAPAN) {
                ratingEnabled = false
                try {
                    val editor: SharedPreferences.Editor = prefs.edit()
                    editor.putBoolean(getString(R.string.pref_key_rating), ratingEnabled)
                    editor.apply()
                } catch (error: Exception) {
                    // ignore
                }
            }
        }

        // Must run before the load, since loadImage adds the view to canvasLayout, which is
        // assigned here.
        bindViews()

        currentModeId = R.id.panel_draw
        selectedTabId = R.id.tab_draw
        selectedLabelId = R.id.tab_draw_text
        // Called with the current ids, so the draw tab is cleared and then highlighted.
        selectTab(selectedTabId, selectedLabelId)
        layoutSeekBars()

        // A missing or default URI with no view yet sends the user to the picker instead of
        // loading.
        if ((imageUri == null || imageUri!!.toString() == getString(R.string.pref_default_image_uri))) {
            if (graffitiView == null) {
                System.gc()
                recoverAndPickImage(1)
            }
        } else {
            loadPickedImage(imageUri)
        }

        setIconTintFor(R.id.btn_redo, false)
        setIconTintFor(R.id.btn_undo, false)

        // Sets the save format from the URI read in onCreate; it changes only the format fields,
        // not the running load.
        if (imageUri != null) {
            detectFormat(imageUri!!)
        }
    }

    /**
     * Drops the pending watchdogs, the scope's work and the banner, releases the bitmap and the
     * drawing view before detaching them, then clears drawables and listeners through the whole
     * tree so nothing keeps the activity alive.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        scope.cancel()
        adView?.destroy()
        recycleBitmap(bitmap)
        bitmap = null
        graffitiView?.release()
        graffitiView = null
        canvasLayout?.removeAllViews()
        canvasLayout = null

        System.gc()
        try {
            releaseViews(findViewById(R.id.activity_aedit))
        } catch (error: Exception) {
            // ignore
        }
        System.gc()
        super.onDestroy()
    }

    /**
     * Paired with onStop so result UI is shown only while the activity is visible.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onStop() {
        resumed = false
        super.onStop()
    }

    /**
     * MIME and extension constants for picking, saving and scanning; JPEG is the default save
     * format and PNG the alternative.
     */
    companion object {
        private val FILE_EXT_PNG = ".png"
        private val IMAGE_TYPE_ALL = "image/*"
        private val IMAGE_TYPE_PNG = "image/png"
        private val IMAGE_TYPE_JPEG = "image/jpeg"
        private val jpegFormat = Bitmap.CompressFormat.JPEG
        private val pngFormat = Bitmap.CompressFormat.PNG
        private val SCAN_MIME_TYPE = "image/jpeg"
    }
}
