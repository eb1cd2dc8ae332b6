package common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import blur.photo.android.app.addquick.BitmapLoader
import blur.photo.android.app.addquick.R
import util.Dimens
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shows a picture fitted into the view size stored in preferences, with a crop frame that one
 * finger moves (drag inside) and resizes (drag near a corner or an edge). The frame stays inside
 * the picture. saveCrop cuts the same part out of the source at its full resolution.
 */
class CropView(context: Context, private val sourceUri: Uri?) : View(context) {

    // Presets for setCropAspect: 1 is free, the others are width:height ratios in the order of
    // the aspect_* labels.
    val aspectPreset1 = 1
    val aspectPreset2 = 2
    val aspectPreset3 = 3
    val aspectPreset4 = 4
    val aspectPreset5 = 5
    val aspectPreset6 = 6
    val aspectPreset7 = 7
    val aspectPreset8 = 8
    val aspectPreset9 = 9
    val aspectPreset10 = 10
    val aspectPreset11 = 11
    val aspectPreset12 = 12
    val aspectPreset13 = 13

    // width / height of presets 2 to 13
    private val aspectRatios = floatArrayOf(1f, 4f / 3f, 3f / 4f, 16f / 9f, 9f / 16f, 3f / 2f, 2f / 3f,
        5f / 4f, 4f / 5f, 2f, 1f / 2f, 21f / 9f)

    private var bitmap: Bitmap? = null
    private var viewW = 0f
    private var viewH = 0f
    private val pictureRect = RectF()

    // the crop frame in view pixels; aspect 0 leaves it free
    private val frame = RectF()
    private var aspect = 0f

    // The edges the finger holds. When it holds none, it moves the frame.
    private var holdLeft = false
    private var holdTop = false
    private var holdRight = false
    private var holdBottom = false
    private var dragging = false
    private var lastX = 0f
    private var lastY = 0f

    private val handleSize = Dimens.fromDp(20f)
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shadePaint = Paint().apply { color = Color.argb(140, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = Dimens.fromDp(2f)
    }

    init {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val prefWidth = sharedPrefs.getInt(context.getString(R.string.set_view_width), 300).toFloat()
        val prefHeight = sharedPrefs.getInt(context.getString(R.string.set_view_height), 300).toFloat()

        // A picture that cannot be read throws, so the crop screen never becomes ready and its
        // timeout takes the user to the top screen.
        val loaded = sourceUri?.let { BitmapLoader.loadBitmap(context, it, max(prefWidth, prefHeight)) }
            ?: throw FileNotFoundException("cannot load $sourceUri")
        bitmap = loaded

        // Fits the picture inside the preferred box, as GraffitiView does.
        val scale = min(prefWidth / loaded.width, prefHeight / loaded.height)
        viewW = loaded.width * scale
        viewH = loaded.height * scale
        pictureRect.set(0f, 0f, viewW, viewH)
        frame.set(pictureRect)
    }

    fun getViewW(): Float = viewW

    fun getViewH(): Float = viewH

    /**
     * Free keeps the current frame. A ratio gives the largest frame of that ratio inside the
     * picture, centred.
     */
    fun setCropAspect(preset: Int) {
        if (preset == aspectPreset1) {
            aspect = 0f
            return
        }
        aspect = aspectRatios[preset - aspectPreset2]
        var w = viewW
        var h = w / aspect
        if (h > viewH) {
            h = viewH
            w = h * aspect
        }
        frame.set((viewW - w) / 2, (viewH - h) / 2, (viewW + w) / 2, (viewH + h) / 2)
        invalidate()
    }

    /**
     * Writes the frame's part of the source, decoded at full size, to a file of the app (PNG for a
     * PNG source, JPEG otherwise) and stores its FileProvider Uri, which answers its type, as the
     * picture to edit. Returns 0, or -1 when it fails.
     */
    fun saveCrop(): Int {
        val uri = sourceUri ?: return -1
        var source: Bitmap? = null
        var cropped: Bitmap? = null
        try {
            val options = BitmapFactory.Options()
            source = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            } ?: return -1
            // The view shows the whole picture, so the frame scales to source pixels.
            val scaleX = source.width / viewW
            val scaleY = source.height / viewH
            val left = (frame.left * scaleX).roundToInt().coerceIn(0, source.width - 1)
            val top = (frame.top * scaleY).roundToInt().coerceIn(0, source.height - 1)
            val right = (frame.right * scaleX).roundToInt().coerceIn(left + 1, source.width)
            val bottom = (frame.bottom * scaleY).roundToInt().coerceIn(top + 1, source.height)
            cropped = Bitmap.createBitmap(source, left, top, right - left, bottom - top)

            val png = AppUtils.isPngType(options.outMimeType)
            val file = File(context.filesDir, if (png) "crop.png" else "crop.jpg")
            FileOutputStream(file).use {
                if (!cropped.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, it)) {
                    return -1
                }
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_image_uri),
                    FileProvider.getUriForFile(context, context.packageName + ".provider", file).toString())
                .commit()
            return 0
        } catch (e: Exception) {
            return -1
        } catch (e: OutOfMemoryError) {
            return -1
        } finally {
            // createBitmap hands back the source itself when the frame covers all of it.
            if (cropped != null && cropped !== source) cropped.recycle()
            source?.recycle()
        }
    }

    fun release() {
        bitmap?.recycle()
        bitmap = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(viewW.toInt(), viewH.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val picture = bitmap ?: return
        canvas.drawBitmap(picture, null, pictureRect, bitmapPaint)
        // shade what lies outside the frame
        canvas.drawRect(0f, 0f, viewW, frame.top, shadePaint)
        canvas.drawRect(0f, frame.bottom, viewW, viewH, shadePaint)
        canvas.drawRect(0f, frame.top, frame.left, frame.bottom, shadePaint)
        canvas.drawRect(frame.right, frame.top, viewW, frame.bottom, shadePaint)
        canvas.drawRect(frame, framePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // An edge is held when the finger is within handleSize of it, beside the frame;
                // of two near edges the closer one wins.
                val besideY = y > frame.top - handleSize && y < frame.bottom + handleSize
                val besideX = x > frame.left - handleSize && x < frame.right + handleSize
                holdLeft = besideY && abs(x - frame.left) < handleSize && abs(x - frame.left) <= abs(x - frame.right)
                holdRight = besideY && !holdLeft && abs(x - frame.right) < handleSize
                holdTop = besideX && abs(y - frame.top) < handleSize && abs(y - frame.top) <= abs(y - frame.bottom)
                holdBottom = besideX && !holdTop && abs(y - frame.bottom) < handleSize
                dragging = holdLeft || holdRight || holdTop || holdBottom || frame.contains(x, y)
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                if (holdLeft || holdRight || holdTop || holdBottom) {
                    resizeFrame(x - lastX, y - lastY)
                } else {
                    moveFrame(x - lastX, y - lastY)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        lastX = x
        lastY = y
        return true
    }

    private fun moveFrame(dx: Float, dy: Float) {
        frame.offset(max(-frame.left, min(dx, viewW - frame.right)), max(-frame.top, min(dy, viewH - frame.bottom)))
    }

    private fun resizeFrame(dx: Float, dy: Float) {
        val minSide = min(handleSize * 3, min(viewW, viewH))
        if (aspect == 0f) {
            if (holdLeft) frame.left = max(0f, min(frame.left + dx, frame.right - minSide))
            if (holdRight) frame.right = min(viewW, max(frame.right + dx, frame.left + minSide))
            if (holdTop) frame.top = max(0f, min(frame.top + dy, frame.bottom - minSide))
            if (holdBottom) frame.bottom = min(viewH, max(frame.bottom + dy, frame.top + minSide))
            return
        }
        // With a ratio the opposite edge stays, or the centre line when one edge is held, and the
        // width follows the finger's larger change.
        val byX = if (holdLeft) frame.width() - dx else if (holdRight) frame.width() + dx else frame.width()
        val byY = (if (holdTop) frame.height() - dy else if (holdBottom) frame.height() + dy else frame.height()) * aspect
        var w = if (abs(byX - frame.width()) >= abs(byY - frame.width())) byX else byY
        val roomW = if (holdLeft) frame.right else if (holdRight) viewW - frame.left
            else 2 * min(frame.centerX(), viewW - frame.centerX())
        val roomH = if (holdTop) frame.bottom else if (holdBottom) viewH - frame.top
            else 2 * min(frame.centerY(), viewH - frame.centerY())
        w = min(max(w, minSide * max(1f, aspect)), min(roomW, roomH * aspect))
        val h = w / aspect
        val left = if (holdLeft) frame.right - w else if (holdRight) frame.left else frame.centerX() - w / 2
        val top = if (holdTop) frame.bottom - h else if (holdBottom) frame.top else frame.centerY() - h / 2
        frame.set(left, top, left + w, top + h)
    }
}
