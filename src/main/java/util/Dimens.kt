package util

import android.content.res.Resources

object Dimens {

    /** Pixels for a size in dp, at the screen's density. */
    fun fromDp(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
