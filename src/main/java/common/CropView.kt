package common

import android.content.Context
import android.net.Uri
import android.view.View

// SKELETON: the crop issue replaces this with the real view.
class CropView(context: Context, private val sourceUri: Uri?) : View(context) {
    val aspectPreset1 = 0
    val aspectPreset2 = 1
    val aspectPreset3 = 2
    val aspectPreset4 = 3
    val aspectPreset5 = 4
    val aspectPreset6 = 5
    val aspectPreset7 = 6
    val aspectPreset8 = 7
    val aspectPreset9 = 8
    val aspectPreset10 = 9
    val aspectPreset11 = 10
    val aspectPreset12 = 11
    val aspectPreset13 = 12

    fun setCropAspect(preset: Int) {}
    fun getViewW(): Float = 0f
    fun getViewH(): Float = 0f
    fun saveCrop(): Int = -1
    fun release() {}
}
