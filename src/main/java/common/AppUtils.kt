package common

import android.content.Context
import android.util.DisplayMetrics
import android.widget.Toast
import androidx.preference.PreferenceManager
import blur.photo.android.app.addquick.R
import java.io.File

/**
 * Helpers that the crop screen and the Kotlin editor share: toasts, the cache folder, display and
 * banner sizes, picture types, and the app's own limit on how often ads open.
 */
object AppUtils {

    /** The span in which at most R.integer.ad_open_limit ads may open. */
    private const val AD_WINDOW_MILLIS = 24L * 60 * 60 * 1000
    private const val AD_TIMES_KEY = "pref_ad_open_times"

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /** Deletes everything in the app's cache folder. */
    fun clearCache(context: Context) {
        context.cacheDir.listFiles()?.forEach { deleteTree(it) }
    }

    private fun deleteTree(file: File) {
        file.listFiles()?.forEach { deleteTree(it) }
        file.delete()
    }

    fun getDisplayMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics

    /** The height in dp of an anchored banner on this screen: 32, 50 or 90 by the screen's height. */
    fun getBannerHeight(context: Context): Float {
        val metrics = getDisplayMetrics(context)
        val heightDp = metrics.heightPixels / metrics.density
        return when {
            heightDp <= 400 -> 32f
            heightDp <= 720 -> 50f
            else -> 90f
        }
    }

    /** True while fewer than ad_open_limit ads opened in the day before now. */
    fun canShowAd(context: Context, now: Long): Boolean =
        recentAdOpens(context, now).size < context.resources.getInteger(R.integer.ad_open_limit)

    /** Records an ad that opened now, and answers whether another may still open. */
    fun updateAdAllowed(context: Context, now: Long): Boolean {
        val opens = recentAdOpens(context, now) + now
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(AD_TIMES_KEY, opens.joinToString(",")).apply()
        return canShowAd(context, now)
    }

    private fun recentAdOpens(context: Context, now: Long): List<Long> =
        PreferenceManager.getDefaultSharedPreferences(context).getString(AD_TIMES_KEY, "")!!
            .split(",").mapNotNull { it.toLongOrNull() }.filter { now - it < AD_WINDOW_MILLIS }

    /** Types whose pictures may hold transparent pixels besides PNG. */
    fun isTransparentType(mimeType: String?): Boolean = mimeType == "image/webp" || mimeType == "image/gif"

    fun isPngType(mimeType: String?): Boolean = mimeType == "image/png"
}
