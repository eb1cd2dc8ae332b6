package blur.photo.android.app.addquick;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class GraffitiView extends View implements View.OnTouchListener {

	static {
		// nativeBlur needs this library loaded before any view is built.
		System.loadLibrary ("Blur");
	}

	// resolution of the working layers
	private float imageWidth, imageHeight;

	// width and height of the view.
	private float prefWidth, prefHeight;
	private float viewWidth, viewHeight;

	// scale special variable
	private float scale = 1;
	private float initialScale = 1;

	// display matrix list
	private android.graphics.Matrix drawMatrix, sourceMatrix;

	// the list of strokes and paths
	private ArrayList<Stroke> strokes;
	private Path currentPath;

	// bitmaps where stuff gets drawn and cached
	private Bitmap blurredBitmap, maskedBlurBitmap, strokeBitmap, viewBitmap, viewCacheBitmap, sourceBitmap,
			blurSmallBitmap, blurLargeBitmap;

	// palettes to draw stroke, large and small
	private Paint strokePaint;
	private Paint sourcePaint;
	private Paint blurPaint;
	private Paint blurPaintAlt;

	// mapping coordinates from touch view to the actual image
	private CoordMapper mapper;

	// brush variables
	private Paint cursorPaint;
	private float cursorRadius;
	private float brushSizeMin, brushSizeMax;
	private float defaultBrushSizeMin = 50, defaultBrushSizeMax = 50;
	// setPenPreview hides the cursor circle until the next touch
	private boolean cursorShown = true;

	// pens of the Kotlin editor: the hard pen is the plain stroke, the soft pen's edge blends in
	// gradually; the active pen's size serves as both brush sizes
	private int hardEraserType = 0, softEraserType = 1, eraserType = hardEraserType;
	private float hardPenSize = 50, softPenSize = 50;
	// set before a stroke is blended: true when its paint has the soft pen's edge
	private boolean softEdge = false;

	// shows only the untouched source while the compare button is held
	private boolean compOriginal = false;

	// the canvases and bitmaps on which to paint the final image
	private Canvas drawCanvas;

	// Matrix variables for two-finger panning and zooming
	private float anchorX, anchorY; // Initial coordinates of first finger
	private float startSpread; // Initial spread of second finger from anchor
	private float startScale; // Initial scale upon second finger down
	private float centerX, centerY; // Current coordinates of the fingers
	// (for panning)
	private float anchorOffsetX, anchorOffsetY; // Distance of anchor from
	// original translation matrix
	private float rotation, rotationBackup, initialRotation;
	private float translateX = 0, translateY = 0, initialTranslateX = 0, initialTranslateY = 0;

	// touch states
	private boolean touchActive = true, touchMove = false;

	// with alt color state tracking
	private boolean useAltColor = false;

	// selected color values
	private int strokeColor = getResources ().getColor (R.color.pink);
	/**
	 * 0 adds blur with brushSizeMin, 2 erases with brushSizeMax.
	 */
	private int pathType = 0;
	float cursorX, cursorY;

	float[] lastPoint;

	// offset values
	private int offsetType = 0;
	private float offsetDistance = 0, offsetCurrent = 0;

	// image filter
	private ColorMatrixColorFilter colorFilter;

	// invert layer order flag
	private boolean inverted;

	private boolean drawingStroke;

	private boolean flagSelectedImg = true; // image select flag
	private boolean saveTimeFlag = false; // save in progress flag
	private Context context;
	private boolean memoryError = false; // memory error handling flag

	/**
	 * Number of strokes at the end of strokes that are currently hidden.
	 */
	private int undoCount = 0;

	private boolean viewSnapshotActive = false;

	public native void nativeBlur(Bitmap bitmapIn, Bitmap bitmapOut, int value, int threads);

	@ SuppressWarnings ("deprecation")
	public GraffitiView(Context context, Uri imageUri) {
		super (context);

		this.context = context;
		Resources resources = context.getResources ();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (this.context);
		prefWidth = sharedPrefs.getInt (resources.getString (R.string.set_view_width), 300);
		prefHeight = sharedPrefs.getInt (resources.getString (R.string.set_view_height), 300);
		viewWidth = sharedPrefs.getInt (resources.getString (R.string.set_view_width), 300);
		viewHeight = sharedPrefs.getInt (resources.getString (R.string.set_view_height), 300);
		float cachedHeight = sharedPrefs.getInt (resources.getString (R.string.set_view_height), 300);

		// Must run before setImage, which ends in updateMatrices; that call skips null matrices.
		initPaints (); // initialize paints
		setImage (imageUri); // set image to the paint var

		// initial cursor position
		cursorX = ((initialRotation == 0 ? imageWidth : imageHeight) * scale) / 2;
		cursorY = ((initialRotation == 0 ? imageHeight : imageWidth) * scale) / 3;

		// add a touch event listener for this view
		setOnTouchListener (this);
	}

	// This method keeps the pixels of layer where maskLayer has the given
	// color and makes the rest transparent
	private Bitmap keepMatchingPixels(Bitmap layer, Bitmap maskLayer, int maskColor) {
		if (softEdge)
			return blendBySoftMask (layer, null, maskLayer);
		// Check for valid input
		if (layer == null || maskLayer == null)
			return null;
		int w = layer.getWidth ();
		int h = layer.getHeight ();
		if (w != maskLayer.getWidth () || h != maskLayer.getHeight ())
			return maskLayer;

		// Create color array to copy pixels
		int[] mask = new int[w * h];
		// Each array holds w*h ints: 370000 for a 740x500 layer, about 1.5 MB, which is why the
		// callers in onTouch catch OutOfMemoryError.
		int[] dst = new int[w * h];
		int[] pix = new int[w * h];

		// Copy pixels from source and mask
		layer.getPixels (dst, 0, w, 0, 0, w, h);
		maskLayer.getPixels (mask, 0, w, 0, 0, w, h);

		// Merge the images
		int p;
		// Exact int compare. With maskColor fully transparent, any pixel the stroke touched, even
		// a faint anti-aliased edge, counts as painted and is cleared, so this erases along the
		// stroke.
		for (int i = 0; i < w * h; i++) {
			p = mask[i];
			if (p != maskColor)
				p = Color.argb (0, 0, 0, 0);
			else
				p = dst[i];
			pix[i] = p;
		}
		return Bitmap.createBitmap (pix, w, h, Bitmap.Config.ARGB_8888);
	}

	// This method takes the pixels of coverLayer where maskLayer differs
	// from the given color and the pixels of baseLayer elsewhere
	private Bitmap blendByMask(Bitmap baseLayer, Bitmap coverLayer, Bitmap maskLayer, int maskColor) {
		if (softEdge)
			return blendBySoftMask (baseLayer, coverLayer, maskLayer);
		// Check for valid input
		if (baseLayer == null || maskLayer == null)
			return null;
		// Only baseLayer and maskLayer sizes are compared; coverLayer is read with the same w and
		// h, so the cover must be at least w by h.
		int w = baseLayer.getWidth ();
		int h = baseLayer.getHeight ();
		if (w != maskLayer.getWidth () || h != maskLayer.getHeight ())
			return maskLayer;

		// Create color array to copy pixels
		int[] mask = new int[w * h];
		int[] cover = new int[w * h];
		int[] base = new int[w * h];
		int[] pix = new int[w * h];

		// Copy pixels from base, cover and mask
		baseLayer.getPixels (base, 0, w, 0, 0, w, h);
		coverLayer.getPixels (cover, 0, w, 0, 0, w, h);
		maskLayer.getPixels (mask, 0, w, 0, 0, w, h);

		// Merge the images
		int p;
		// Painted mask pixels (anything not exactly maskColor) take the cover, so a stroke copies
		// blur into the layer; untouched pixels keep the base.
		for (int i = 0; i < w * h; i++) {
			p = mask[i];
			if (p != maskColor) p = cover[i];
			else {
				p = base[i];
			}
			pix[i] = p;
		}

		return Bitmap.createBitmap (pix, w, h, Bitmap.Config.ARGB_8888);
	}

	// This method mixes coverLayer into baseLayer by the alpha of the soft stroke mask
	// (maskLayer), so the stroke's edge blends in gradually. Without a cover the base fades out
	// by that alpha instead, as the eraser takes blur back.
	private Bitmap blendBySoftMask(Bitmap baseLayer, Bitmap coverLayer, Bitmap maskLayer) {
		if (baseLayer == null || maskLayer == null)
			return null;
		Bitmap result = baseLayer.copy (Config.ARGB_8888, true);
		Paint maskPaint = new Paint ();
		// drawStroke paints the mask at alpha 77, so that alpha becomes full strength here.
		maskPaint.setColorFilter (new ColorMatrixColorFilter (new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 256 / 77f, 0 }));
		maskPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.DST_OUT));
		new Canvas (result).drawBitmap (maskLayer, 0, 0, maskPaint);
		if (coverLayer != null) {
			Bitmap cover = coverLayer.copy (Config.ARGB_8888, true);
			maskPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.DST_IN));
			new Canvas (cover).drawBitmap (maskLayer, 0, 0, maskPaint);
			Paint addPaint = new Paint ();
			addPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.ADD));
			new Canvas (result).drawBitmap (cover, 0, 0, addPaint);
		}
		return result;
	}

	// recycle the bitmap from the memory
	private void recycleBitmap(Bitmap bmp) {
		// Null and already recycled bitmaps are tolerated.
		if (bmp != null)
			if (!bmp.isRecycled ()) {
				bmp.recycle ();
			}
		System.gc ();
	}

	// Defining the stroke class with mode, path and paint
	class Stroke {
		public int mode;
		public Path path;
		public Paint paint;

		public Stroke(int mode, Path path, Paint paint) {
			this.mode = mode;
			this.path = path;
			this.paint = paint;
		}
	}

	// This method handles all the drawing of paths and their modes.
	private void drawStroke(Canvas canvas, Path path) {
		// A fresh Paint per call means the Paint saved in an earlier Stroke is never changed by
		// later drawing, so replays reuse the width that stroke had.
		strokePaint = new Paint ();
		strokePaint.setAntiAlias (true);
		strokePaint.setStyle (Paint.Style.STROKE);
		strokePaint.setStrokeCap (Paint.Cap.ROUND);
		strokePaint.setStrokeJoin (Paint.Join.ROUND);
		switch (pathType) {
			case 0:
				// The path is in layer coordinates and drawMatrix multiplies by scale, so dividing
				// keeps the on-screen width equal to the brush size: 50 at scale 0.5 is 100 layer
				// pixels, 50 on screen.
				strokePaint.setStrokeWidth (brushSizeMin / scale);
				break;
			case 2:
				strokePaint.setStrokeWidth (brushSizeMax / scale);
				break;
		}
		strokePaint.setColor (strokeColor);
		// SRC replaces rather than accumulates. For the hard pen the blend helpers only test for
		// exactly transparent, so this alpha changes the preview, not which pixels a stroke
		// affects; the soft pen blends by the mask's alpha.
		strokePaint.setAlpha (77);
		strokePaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SRC));
		if (eraserType == softEraserType) {
			// The soft pen blurs the path's edge. Drawing it again over itself would harden that
			// edge, so the mask starts empty each time.
			strokePaint.setMaskFilter (new BlurMaskFilter (strokePaint.getStrokeWidth () / 4,
					BlurMaskFilter.Blur.NORMAL));
			canvas.drawColor (Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		canvas.drawPath (path, strokePaint);
	}

	// This initializes all the drawing paints
	private void initPaints() {
		drawMatrix = new android.graphics.Matrix ();
		sourceMatrix = new android.graphics.Matrix ();

		strokePaint = new Paint ();
		strokePaint.setAntiAlias (true);
		strokePaint.setFilterBitmap (true);
		blurPaint = new Paint (Paint.FILTER_BITMAP_FLAG);
		blurPaint.setFilterBitmap (true);
		blurPaintAlt = new Paint (Paint.FILTER_BITMAP_FLAG);
		blurPaintAlt.setAlpha (123);
		blurPaintAlt.setFilterBitmap (true);
		sourcePaint = new Paint (Paint.FILTER_BITMAP_FLAG);
		sourcePaint.setAlpha (255);
		sourcePaint.setFilterBitmap (true);
		ColorMatrix blurColorMatrix = new ColorMatrix ();
		blurColorMatrix.set (new float[] { 0.298912f, 0.586611f, 0.114478f, 0, 0, 0.298912f, 0.586611f, 0.114478f, 0,
				0, 0.298912f, 0.586611f, 0.114478f, 0, 0, 0, 0, 0, 1, 0 });
		colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
		blurPaint.setFilterBitmap (true);
		strokes = new ArrayList<Stroke> ();
		setSircleSize (pathType);

		cursorPaint = new Paint ();
		cursorPaint.setColor (Color.WHITE);
		cursorPaint.setStyle (Paint.Style.STROKE);
		cursorPaint.setAlpha (255);
		cursorPaint.setAntiAlias (true);
	}

	// This method rebuilds the layers from the strokes that are not undone
	private void redrawStrokes() {
		// With every stroke hidden the layers just return to empty.
		if (undoCount == strokes.size ()) {
			strokeBitmap.eraseColor (Color.TRANSPARENT);
			recycleBitmap (blurredBitmap);
			blurredBitmap = Bitmap.createBitmap ((int) imageWidth, (int) imageHeight, Config.ARGB_8888);
			maskedBlurBitmap = Bitmap.createBitmap ((int) imageWidth, (int) imageHeight, Config.ARGB_8888);
		} else {

			// Replays the first size - undoCount strokes in order onto empty layers. Each gets a
			// freshly cleared mask, so strokes interact only through the layers.
			for (int i = 0; i < strokes.size () - undoCount; i++) {
				if (i == 0) {
					recycleBitmap (blurredBitmap);
					blurredBitmap = Bitmap.createBitmap ((int) imageWidth, (int) imageHeight, Config.ARGB_8888);
					maskedBlurBitmap = Bitmap.createBitmap ((int) imageWidth, (int) imageHeight, Config.ARGB_8888);
				}

				strokeBitmap.eraseColor (Color.TRANSPARENT);
				Stroke stroke = strokes.get (i);
				drawCanvas.drawPath (stroke.path, stroke.paint);
				softEdge = stroke.paint.getMaskFilter () != null;

				switch (stroke.mode) {
					case 0:
						blurredBitmap = blendByMask (blurredBitmap, blurLargeBitmap, strokeBitmap, Color.argb (0, 0, 0,
								0));
						maskedBlurBitmap = blendByMask (maskedBlurBitmap, blurSmallBitmap, strokeBitmap, Color.argb (0,
								0, 0, 0));
						break;
					case 2:
						blurredBitmap = keepMatchingPixels (blurredBitmap, strokeBitmap, Color.argb (0, 0, 0, 0));
						maskedBlurBitmap = keepMatchingPixels (maskedBlurBitmap, strokeBitmap, Color.argb (0, 0, 0, 0));
						break;
				}
			}
		}
	}

	// This method draws the next stroke that is not shown yet
	private void redrawLastStroke() {
		// Runs after redo has decremented undoCount, so this is the earliest hidden stroke, now
		// visible again. Applying only it is enough because strokes apply in order: 5 strokes with
		// undoCount going 2 to 1 gives index 3.
		Stroke stroke = strokes.get (strokes.size () - undoCount - 1);
		strokeBitmap.eraseColor (Color.TRANSPARENT);
		drawCanvas.drawPath (stroke.path, stroke.paint);
		softEdge = stroke.paint.getMaskFilter () != null;

		switch (stroke.mode) {
			case 0:
				blurredBitmap = blendByMask (blurredBitmap, blurLargeBitmap, strokeBitmap, Color.argb (0, 0, 0, 0));
				maskedBlurBitmap = blendByMask (maskedBlurBitmap, blurSmallBitmap, strokeBitmap, Color
						.argb (0, 0, 0, 0));
				break;
			case 2:
				blurredBitmap = keepMatchingPixels (blurredBitmap, strokeBitmap, Color.argb (0, 0, 0, 0));
				maskedBlurBitmap = keepMatchingPixels (maskedBlurBitmap, strokeBitmap, Color.argb (0, 0, 0, 0));
				break;
		}
	}

	// This method updates all the matrices used to scale and display the
	// drawings
	private void updateMatrices() {
		if (drawMatrix != null) {
			drawMatrix.reset ();
			// Scale, then rotate about the centre of the scaled image, then translate; the pre and
			// post calls build that order.
			drawMatrix.preRotate (rotation, (imageWidth * scale) / 2, (imageHeight * scale) / 2);
			drawMatrix.preScale (scale, scale);
			drawMatrix.postTranslate (translateX, translateY);
		}
		if (sourceMatrix != null) {
			// The source is twice the layer size, so half the scale draws it the same size. Its
			// pivot works out to the same point, imageWidth*scale/2.
			float changeScale = scale / 2;
			sourceMatrix.reset ();
			sourceMatrix.preRotate (rotation, (imageWidth * 2 * changeScale) / 2, (imageHeight * 2 * changeScale) / 2);
			sourceMatrix.preScale (changeScale, changeScale);
			sourceMatrix.postTranslate (translateX, translateY);
		}
	}

	private void resetTransform() {
		scale = 1;
		rotation = 0;
		translateX = 0;
		translateY = 0;
	}

	// This method sets up all the image layering at the desired resolution
	private void setupLayers() {
		imageWidth = blurredBitmap.getWidth ();
		imageHeight = blurredBitmap.getHeight ();
		mapper = new CoordMapper (imageWidth, imageHeight);
		rotation = 0;
		// Fits the image inside the preferred box: 300x300 with a 400x200 layer gives 0.75 and a
		// 300x150 view.
		scale = Math.min (prefWidth / imageWidth, prefHeight / imageHeight); // select the minimum ratio for the image
		viewWidth = imageWidth * scale;
		viewHeight = imageHeight * scale;
		// This is 0, since viewWidth was just set to imageWidth*scale.
		translateX = (viewWidth - imageWidth * scale) / 2;
		translateY = (viewHeight - imageHeight * scale) / 2;

		// Saved before the landscape adjustment below, so restoreTransform returns to these
		// values, not the landscape translation.
		initialRotation = rotation;
		initialScale = scale;
		initialTranslateX = translateX;
		initialTranslateY = translateY;

		// image resolution normalizing
		if (!BitmapLoader.isPortrait (context)) {
			translateX = (viewWidth - imageWidth * scale) / 2;
			translateY = (viewHeight - imageHeight * scale) / 2;
		}

		updateMatrices ();

		// brush normalizing
		if (initialScale != 0) {
			brushSizeMin = defaultBrushSizeMin;
			brushSizeMax = defaultBrushSizeMax;
		} else {
			brushSizeMin = defaultBrushSizeMin;
			brushSizeMax = defaultBrushSizeMax;
		}
		setSircleSize (pathType);
		recycleBitmap (strokeBitmap);
		try {
			strokeBitmap = Bitmap.createBitmap (blurredBitmap.getWidth (), blurredBitmap.getHeight (),
					Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			memoryError = true;
		}
		drawCanvas = null;
		// strokeBitmap is the single mask every stroke is drawn into before blending.
		drawCanvas = new Canvas (strokeBitmap);
		drawCanvas.drawColor (Color.argb (0, 0, 0, 0));
		invalidate ();
	}

	// This method sets the image and also generates a compatible blurred
	// bitmap.
	private void setImage(Uri imageUri) {
		float loadSizeLimit;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			loadSizeLimit = 1800;
		} else {
			loadSizeLimit = 3000;
		}
		final int memoryClass = ((ActivityManager) context.getSystemService (Context.ACTIVITY_SERVICE))
				.getMemoryClass ();
		int memoryPercent;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			memoryPercent = 35; // 35%
			// Same budget rule with a 35% share and a coarser 0.8 step.
			while (loadSizeLimit * loadSizeLimit * 4
					* 8 > memoryClass * 1024 * 1024 / 100 * memoryPercent) {
				loadSizeLimit *= 0.8f;
			}
		} else {
			memoryPercent = 40; // 40%
			// Shrinks the load limit until limit squared times 32 bytes (4 bytes per ARGB_8888
			// pixel, times 8) fits within memoryPercent percent of the memory class. With a 64 MB
			// class at 40% the budget is 64*1048576/100*40 = 26843520 bytes, so 3000 is multiplied
			// by 0.9 twelve times, ending near 847.
			while (loadSizeLimit * loadSizeLimit * 4
					* 8 > memoryClass * 1024 * 1024 / 100 * memoryPercent) {
				loadSizeLimit *= 0.9f;
			}
		}

		// Calculate new bounds to fit image and measure new blured layers
		recycleBitmap (sourceBitmap);

		System.gc ();

		rotationBackup = rotation;

		if (lastPoint != null) {

			lastPoint = null;
		}

		lastPoint = new float[] { 0, 0 };

		sourceBitmap = BitmapLoader.loadBitmap (context, imageUri, loadSizeLimit); // load the bitmap.

		try {
			if (sourceBitmap != null) {
				float currentWidth = sourceBitmap.getWidth ();
				float currentHeight = sourceBitmap.getHeight ();

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					// From here loadSizeLimit is reused as a minimum working edge, capped at 640
					// or 740.
					if (loadSizeLimit > 640) {
						loadSizeLimit = 640;
					}
				} else {
					if (loadSizeLimit > 740) {
						loadSizeLimit = 740;
					}

				}

				if (Math.max (currentWidth, currentHeight) < loadSizeLimit) {
					// This ratio always equals limit / shorter side, since that is the larger of
					// the two. A 500x300 image with limit 740 scales by about 2.47 to roughly
					// 1233x740, so the shorter side reaches the limit.
					float scaling = Math.max (loadSizeLimit / Math
							.max (currentWidth, currentHeight), loadSizeLimit
							/ Math.min (currentWidth, currentHeight));
					sourceBitmap = Bitmap.createScaledBitmap (sourceBitmap, (int) (currentWidth * scaling),
							(int) (currentHeight * scaling), true);
				}

				if (sourceBitmap.getConfig () != Config.ARGB_8888) {
					sourceBitmap = sourceBitmap.copy (Config.ARGB_8888, true);
				}

				// Working layers are half the source size. A 1480x1000 source gives 740x500
				// layers; sourceMatrix uses scale/2 so the source still covers the same screen
				// area.
				imageWidth = (sourceBitmap.getWidth () / 2.0f);
				imageHeight = (sourceBitmap.getHeight () / 2.0f);
			}
			// The blur passes run at half of imageWidth, a quarter of the source: 370x250 for a
			// 1480x1000 source. The results are scaled up to imageWidth x imageHeight below.
			blurLargeBitmap = Bitmap.createBitmap ((int) imageWidth / 2, (int) imageHeight / 2, Config.ARGB_8888);
			blurSmallBitmap = Bitmap.createBitmap ((int) imageWidth / 2, (int) imageHeight / 2, Config.ARGB_8888);
			blurredBitmap = Bitmap.createBitmap ((int) imageWidth / 2, (int) imageHeight / 2, Config.ARGB_8888);

			// Each nativeBlur call here reads one bitmap and writes a different one of the same
			// size, so the passes alternate between blurredBitmap and a second buffer.
			nativeBlur(Bitmap.createScaledBitmap (sourceBitmap, (int) imageWidth / 2, (int)imageHeight
					/ 2, true), blurredBitmap, 1,0);

			// After this pair blurSmallBitmap holds the lightly blurred result and is not written
			// again; it becomes the cover that fills maskedBlurBitmap.
			nativeBlur(blurredBitmap, blurSmallBitmap, 1,0);
			nativeBlur(blurSmallBitmap, blurredBitmap, 1,0);

			nativeBlur (blurredBitmap, blurLargeBitmap, 6,0);
			nativeBlur(blurLargeBitmap,blurredBitmap,5,0);

			nativeBlur(blurredBitmap, blurLargeBitmap,4,0);
			nativeBlur (blurLargeBitmap, blurredBitmap,3,0);

			for (int c = 0; c < 5; c++) {
				nativeBlur (blurredBitmap, blurLargeBitmap,3,0);
				nativeBlur (blurLargeBitmap, blurredBitmap,3,0);
			}

			blurredBitmap = Bitmap.createScaledBitmap (blurredBitmap, (int) imageWidth, (int)imageHeight,
					true);
			blurLargeBitmap = Bitmap.createScaledBitmap (blurredBitmap, (int) imageWidth, (int)imageHeight,
					true);

			// The last pass writes into blurLargeBitmap at full layer size, making it the
			// strong-blur cover that fills blurredBitmap.
			nativeBlur (blurredBitmap, blurLargeBitmap,5,0);
			blurSmallBitmap = Bitmap.createScaledBitmap (blurSmallBitmap, (int) imageWidth, (int)imageHeight,
					true);
			// Both display layers restart fully transparent, so nothing appears blurred until a
			// stroke copies pixels from the covers into them.
			blurredBitmap = Bitmap.createBitmap ((int) imageWidth, (int) imageHeight, Config.ARGB_8888);
			maskedBlurBitmap = Bitmap.createBitmap ((int) imageWidth, (int) imageHeight, Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			// continue with the layers created so far
		}

		// setupLayers reads the layer size from blurredBitmap, so that bitmap has to exist by now.
		setupLayers ();
	}

	// This method sets the state of the brush modes
	private void setPathType(int value) {
		pathType = value;
		setSircleSize (pathType);
	}

	private void setSircleSize(int type) {
		cursorRadius = (type == 0 ? brushSizeMin : brushSizeMax);
	}

	// This method hides one more of the most recent strokes and rebuilds the
	// layers
	public int undo() {
		// 20: nothing left to hide; 21: every stroke now hidden; 10: some still visible.
		int mode = 20;
		if (undoCount < strokes.size ()) {
			undoCount++;
			redrawStrokes ();
			mode = (undoCount == strokes.size () ? 21 : 10);
		} else if (undoCount == strokes.size ()) {
		}
		return mode;
	}

	// This method recycles the bitmaps and reloads the image it refers to
	public void reloadImage(Uri imageUri) {
		recycleBitmap (strokeBitmap);
		recycleBitmap (blurredBitmap);
		recycleBitmap (viewCacheBitmap);
		recycleBitmap (viewBitmap);
		strokes.clear ();
		undoCount = 0;
		drawCanvas = null;
		System.gc ();
		resetTransform ();
		System.gc ();

		setImage (imageUri);
		invalidate ();
	}

	// This method shows the next hidden stroke again
	public int redo() {
		// 40: no stroke hidden now; 30: some still hidden.
		int mode = 40;
		if (undoCount > 0) {
			undoCount--;
			redrawLastStroke ();
			mode = (undoCount == 0 ? 40 : 30);
		}
		return mode;
	}

	public void clearAll() {
		strokes.clear ();
		undoCount = 0;
		strokeBitmap.eraseColor (Color.TRANSPARENT);
		recycleBitmap (blurredBitmap);
		blurredBitmap = Bitmap.createBitmap ((int) imageWidth, (int) imageHeight, Config.ARGB_8888);
		maskedBlurBitmap = Bitmap.createBitmap ((int) imageWidth, (int) imageHeight, Config.ARGB_8888);
		restoreTransform ();
		invalidate ();
	}

	public void restoreTransform() {
		rotation = initialRotation;
		scale = initialScale;
		translateX = initialTranslateX;
		translateY = initialTranslateY;
		updateMatrices ();
		invalidate ();
	}

	public void release() {
		context = null;
		recycleBitmap (strokeBitmap);
		strokeBitmap = null;
		recycleBitmap (blurredBitmap);
		blurredBitmap = null;
		recycleBitmap (viewCacheBitmap);
		viewCacheBitmap = null;
		recycleBitmap (viewBitmap);
		viewBitmap = null;
		recycleBitmap (maskedBlurBitmap);
		maskedBlurBitmap = null;
		recycleBitmap (sourceBitmap);
		sourceBitmap = null;
		recycleBitmap (blurSmallBitmap);
		blurSmallBitmap = null;
		recycleBitmap (blurLargeBitmap);
		blurLargeBitmap = null;

		drawCanvas = null;
		strokePaint = null;
		blurPaint = null;
		blurPaintAlt = null;
		sourcePaint = null;
		mapper = null;
		if (strokes != null) {
			strokes.clear ();
			strokes = null;
		}
		cursorPaint = null;
		colorFilter = null;
		context = null;
	}

	// This method checks to see if an image was selected or not
	public boolean getFlagSelectedImg() {
		return flagSelectedImg;
	}

	public int getListSize() {
		return strokes.size ();
	}

	// This method returns an image to save to the storage
	public Bitmap getSaveImg() {
		Bitmap image = null;
		try {
			android.graphics.Matrix m1, m2;
			// Output is the view size divided by initialScale/2, which is source resolution: view
			// 300 at initialScale 0.75 gives 800 px, twice the 400 px layer.
			float sizeScale = initialScale / 2;

			image = Bitmap.createBitmap (Math.round (viewWidth / sizeScale), Math.round (viewHeight / sizeScale),
					Config.ARGB_8888);
			Canvas canvas = new Canvas (image);

			// Create new transformation matrices
			m1 = new android.graphics.Matrix ();
			float changeScale = scale / sizeScale;
			m1.preRotate (rotation, (imageWidth * changeScale) / 2, (imageHeight * changeScale) / 2);
			m1.preScale (changeScale, changeScale);
			m1.postTranslate (translateX / sizeScale, translateY / sizeScale);

			m2 = new android.graphics.Matrix ();
			// At the initial scale this is 1, so the source is drawn pixel for pixel, while m1
			// doubles the half-size layers.
			float recalculateScale = (scale / 2) / sizeScale;
			m2.preRotate (rotation, (imageWidth * changeScale) / 2, (imageHeight * changeScale) / 2);
			m2.preScale (recalculateScale, recalculateScale);
			m2.postTranslate (translateX / (sizeScale / 1), translateY / (sizeScale / 1));

			if (inverted) {
				canvas.drawBitmap (sourceBitmap, m2, blurPaintAlt);
				canvas.drawBitmap (maskedBlurBitmap, m1, sourcePaint);
				canvas.drawBitmap (blurredBitmap, m1, blurPaint);
			} else {
				canvas.drawBitmap (sourceBitmap, m2, blurPaint);
				canvas.drawBitmap (maskedBlurBitmap, m1, sourcePaint);
				canvas.drawBitmap (blurredBitmap, m1, blurPaintAlt);
			}
		} catch (OutOfMemoryError e) {
			Log.e ("test","errir");
			// Falls back to a snapshot at screen resolution.
			image = getViewSS ();
		}
		return image;
	}

	public float getViewH() {
		return viewHeight;
	}

	// This method stores a snapshot of the changes made to the image for
	// saving.
	public Bitmap getViewSS() {
		// Hides the cursor in onDraw so it does not appear in the snapshot.
		viewSnapshotActive = true;
		invalidate ();
		recycleBitmap (viewBitmap);
		setDrawingCacheEnabled (true);
		viewBitmap = getDrawingCache ();
		if (viewBitmap == null) {
			setDrawingCacheEnabled (false);
			viewSnapshotActive = false;
			return null;
		}
		// Copied because the drawing cache belongs to the view and is dropped when the cache is
		// disabled.
		viewCacheBitmap = Bitmap.createBitmap (viewBitmap);
		setDrawingCacheEnabled (false);
		viewSnapshotActive = false;
		return viewCacheBitmap;
	}

	public float getViewW() {
		return viewWidth;
	}

	public int getbackSize() {
		return undoCount;
	}

	// This method handles the onDraw event for the view and draws all the
	// layers
	@ Override @ SuppressWarnings ("deprecation")
	protected void onDraw(Canvas canvas) {

		if (compOriginal && sourceBitmap != null) {
			canvas.drawBitmap (sourceBitmap, sourceMatrix, blurPaint);
			return;
		}
		try {
			if (blurredBitmap != null && sourceBitmap != null) {
				// Source first, then the small-blur layer, then the large-blur layer; inverted
				// only swaps which paints the outer layers use.
				if (inverted) {
					canvas.drawBitmap (sourceBitmap, sourceMatrix, blurPaintAlt);
					canvas.drawBitmap (maskedBlurBitmap, drawMatrix, sourcePaint);
					canvas.drawBitmap (blurredBitmap, drawMatrix, blurPaint);
				} else {
					canvas.drawBitmap (sourceBitmap, sourceMatrix, blurPaint);
					canvas.drawBitmap (maskedBlurBitmap, drawMatrix, sourcePaint);
					canvas.drawBitmap (blurredBitmap, drawMatrix, blurPaintAlt);
				}
			}
			if (strokeBitmap != null) {
				// The mask is shown only while a stroke is in progress.
				if (drawingStroke) {
					canvas.drawBitmap (strokeBitmap, drawMatrix, null);
				}
			}
		} catch (Exception e) {
		}

		if (!viewSnapshotActive && !touchMove && cursorShown) {

			// Mode 2 shows a filled cursor, other modes an outline.
			if (pathType == 2) {
				cursorPaint.setStyle (Paint.Style.FILL_AND_STROKE);
			} else {
				cursorPaint.setStyle (Paint.Style.STROKE);
			}
			cursorPaint.setColor (Color.WHITE);
			cursorPaint.setAlpha (130);
			cursorPaint.setStrokeWidth (2.0f);

			// Radius is half the brush size, so the circle's diameter matches the stroke width on
			// screen.
			canvas.drawCircle (cursorX - offsetCurrent, cursorY - offsetDistance, cursorRadius / 2, cursorPaint);

			// With an offset, a small disc at the finger and a line to the cursor show where
			// drawing lands.
			if (offsetDistance != 0) {
				cursorPaint.setStyle (Paint.Style.STROKE);
				cursorPaint.setAlpha (100);
				cursorPaint.setStrokeWidth (3.0f);
				canvas.drawCircle (cursorX, cursorY, 20.0f, cursorPaint);

				cursorPaint.setStyle (Paint.Style.STROKE);
				cursorPaint.setColor (strokeColor);

				cursorPaint.setAlpha (80);
				canvas.drawLine (cursorX, cursorY, cursorX - offsetCurrent, cursorY - offsetDistance, cursorPaint);

				cursorPaint.setStyle (Paint.Style.FILL);
				canvas.drawCircle (cursorX, cursorY, 20.0f, cursorPaint);

			}

		}

		super.onDraw (canvas);
	}

	@ Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		// Size comes from setupLayers, whatever the parent's measure spec.
		setMeasuredDimension ((int) viewWidth, (int) viewHeight);
	}

	@ Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged (w, h, oldw, oldh);
	}

	@ Override
	// This method handles touch events and also performs all actions triggered
	// by touch including drawing and zooming
	public boolean onTouch(View v, MotionEvent event) {

		// Touches are ignored while a save is flagged after a memory error.
		if (saveTimeFlag && memoryError) {
			return false;
		}

		int actionType = event.getActionMasked ();
		int pointersDown = event.getPointerCount ();
		int ptrIndex = event.getActionIndex ();
		if (pointersDown == 1) {

			// a single touch - so move or draw
			int action = event.getAction ();

			if (touchMove) {
				centerX = event.getX ();
				centerY = event.getY ();

				switch (action) {
					case MotionEvent.ACTION_DOWN: // Create anchor for panning
						touchActive = true;
						anchorX = event.getX ();
						anchorY = event.getY ();
						anchorOffsetX = translateX - anchorX;
						anchorOffsetY = translateY - anchorY;
						return true;
					case MotionEvent.ACTION_UP: // remove the anchor -
						if (touchActive) {
							anchorX = event.getX () - translateX;
							anchorY = event.getY () - translateY;
						}
						break;

					case MotionEvent.ACTION_MOVE:

						if (touchActive) {
							// Reduces to centerX + anchorOffsetX: the image keeps the offset from
							// the finger it had at ACTION_DOWN.
							translateX = anchorX - (anchorX - centerX) + anchorOffsetX;
							translateY = anchorY - (anchorY - centerY) + anchorOffsetY;
							updateMatrices ();
							invalidate ();
						}
						break;
				}
			} else {

				cursorX = event.getX ();
				cursorY = event.getY ();

				switch (action) {
					case MotionEvent.ACTION_DOWN:
						touchActive = true;
						drawingStroke = true;
						cursorShown = true;
						currentPath = new Path ();
						// Clears the mask so it holds only this stroke's path.
						drawCanvas.drawColor (Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);

						// The cursor offsets are subtracted so the stroke lands under the drawn
						// cursor circle rather than under the finger.
						mapper.mapPoint (rotation, cursorX - translateX - offsetCurrent, cursorY - translateY
								- offsetDistance, scale);

						currentPath.moveTo ((int) mapper.mappedX, (int) mapper.mappedY);
						return true;
					case MotionEvent.ACTION_UP:

						drawingStroke = false;
						if (touchActive) {

							mapper.mapPoint (rotation, cursorX - translateX - offsetCurrent, cursorY - translateY
									- offsetDistance, scale);

							currentPath.lineTo ((int) mapper.mappedX, (int) mapper.mappedY);
							if (undoCount != 0) {
								int size = strokes.size ();
								// Hidden strokes are dropped before the new one is added, so they
								// can't return afterwards: 5 strokes with 2 hidden leave 3.
								while (strokes.size () > size - undoCount && strokes.size () != 0) {
									strokes.remove (strokes.size () - 1);
								}
								undoCount = 0;
							}
							// The Stroke records pathType, but the live blend below picks its mode
							// from useAltColor. setRecoverMode sets both together (0 with false, 2
							// with true), keeping replay and live drawing alike. Each editor
							// hears that a stroke can now be undone.
							strokes.add (new Stroke (pathType, currentPath, strokePaint));
							softEdge = strokePaint.getMaskFilter () != null;
							if (context instanceof AEdit) {
								((AEdit) context).setUndoEnabled (false);
							} else if (context instanceof blur.photo.android.app.addquick.activity.AEdit) {
								((blur.photo.android.app.addquick.activity.AEdit) context).setUndoState (false);
							}

							try {
								if (useAltColor) {
									blurredBitmap = keepMatchingPixels (blurredBitmap, strokeBitmap, Color.argb (0, 0,
											0, 0));
									maskedBlurBitmap = keepMatchingPixels (maskedBlurBitmap, strokeBitmap, Color.argb (
											0, 0, 0, 0));

								} else {

									blurredBitmap = blendByMask (blurredBitmap, blurLargeBitmap, strokeBitmap, Color
											.argb (0, 0, 0, 0));
									maskedBlurBitmap = blendByMask (maskedBlurBitmap, blurSmallBitmap, strokeBitmap,
											Color.argb (0, 0, 0, 0));
								}
							} catch (OutOfMemoryError e) {
								memoryError = true;
							}

							invalidate ();

						} else {
							currentPath.reset ();
						}
						break;

					case MotionEvent.ACTION_MOVE:

						if (touchActive) {
							mapper.mapPoint (rotation, cursorX - translateX - offsetCurrent, cursorY - translateY
									- offsetDistance, scale);

							currentPath.lineTo (mapper.mappedX, mapper.mappedY);
							drawStroke (drawCanvas, currentPath);
						}

						invalidate ();
				}
			}
		} else if (pointersDown == 2) {
			// Clearing touchActive stops a later one-finger move or up from extending or
			// committing the stroke; that up only resets the path.
			touchActive = false;
			float dx = event.getX (0) - event.getX (1);
			float dy = event.getY (0) - event.getY (1);
			float spread = (float) Math.sqrt (dx * dx + dy * dy);

			centerX = (event.getX (0) + event.getX (1)) / 2;
			centerY = (event.getY (0) + event.getY (1)) / 2;

			switch (actionType) {
				case MotionEvent.ACTION_POINTER_DOWN: // Second finger is down
					anchorX = (event.getX (0) + event.getX (1)) / 2;
					anchorY = (event.getY (0) + event.getY (1)) / 2;

					startScale = scale;
					startSpread = spread;
					anchorOffsetX = translateX - anchorX;
					anchorOffsetY = translateY - anchorY;
					break;
				case MotionEvent.ACTION_POINTER_UP: // one finger is lifted up,
					// keep transformation
					anchorX = event.getX (1 - ptrIndex) - translateX;
					anchorY = event.getY (1 - ptrIndex) - translateY;
					rotationBackup = 0;
					invalidate ();
					break;
				case MotionEvent.ACTION_MOVE: // zoom and pinch all remembered
					// and current information is used to
					// transform the matrices
					if (spread > 0 && startSpread > 0) {
						// The spread check avoids dividing by zero. A pinch from 100 to 200 px at
						// startScale 1 gives scale 2, and the image's offset from the finger
						// midpoint doubles with it.
						scale = startScale * (spread / startSpread);
						translateX = anchorX - (anchorX - centerX) + (anchorOffsetX * (spread / startSpread));
						translateY = anchorY - (anchorY - centerY) + (anchorOffsetY * (spread / startSpread));
					}
					updateMatrices ();
					invalidate ();
					break;

				default:
					break;
			}

		}
		// ACTION_DOWN cases return true above so the rest of the gesture is delivered; everything
		// else returns false.
		return false;
	}

	public void setFilter(int mode) {
		ColorMatrix blurColorMatrix = new ColorMatrix ();
		// Only blurPaintAlt is filtered; modes outside 0 to 11 keep the current filter.
		switch (mode) {
			case 0:
				blurColorMatrix.set (new float[] { 0.298912f, 0.586611f, 0.114478f, 0, 0, 0.298912f, 0.586611f,
						0.114478f, 0, 0, 0.298912f, 0.586611f, 0.114478f, 0, 0, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);
				break;

			case 1:
				blurColorMatrix.set (new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);
				break;
			case 2:
				blurColorMatrix.set (new float[] { 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);
				break;
			case 3:
				blurColorMatrix.set (new float[] { 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);
				break;
			case 4:
				blurColorMatrix.set (new float[] { .393f, .769f, .189f, 0, 0, .349f, .686f, .168f, 0, 0, .272f, .534f,
						.131f, 0, 0, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);
				break;
			case 5:
				blurColorMatrix.set (new float[] { 0.393f, 0.769f, 0.189f, 0, -30f, 0.349f, 0.686f, 0.168f, 0, -33f,
						0.272f, 0.534f, 0.131f, 0, -40f, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);
				break;
			case 6:
				blurColorMatrix.set (new float[] { 0.9f, 0, 0, 0, 0, 0, 0.7f, 0, 0, 0, 0, 0, 0, 0.4f, 0, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);
				break;
			case 7:
				blurColorMatrix.set (new float[] { 0.25f, 0.5f, 0.125f, 0, 51f, 0.25f, 0.5f, 0.125f, 0, 51f, 0.25f,
						0.5f, 0.125f, 0, 51f, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);
				break;
			case 8:
				blurColorMatrix.set (new float[] { 0.393f, 0.769f, 0.189f, 0, 51f, 0.349f, 0.686f, 0.168f, 0, 30f,
						0.272f, 0.534f, 0.131f, 0, 10f, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);
				break;
			case 9:
				blurColorMatrix.set (new float[] { 1.5f, 1.5f, 1.5f, 0, -255f, 1.5f, 1.5f, 1.5f, 0, -255f, 1.5f, 1.5f,
						1.5f, 0, -255f, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);
				break;

			case 10:
				blurPaintAlt.setColorFilter (new LightingColorFilter (0xFFFFFF, 0xFFFF00FF));
				break;
			case 11:

				// Each setColorFilter replaces the previous one, so this case ends with the
				// saturation matrix set last.
				blurPaintAlt.setColorFilter (new LightingColorFilter (0xFFFFFF, 0xFF0000FF));

				blurPaintAlt.setColorFilter (new LightingColorFilter (0xFFFFFF, 0xFF00FF00));

				float colorsaturation = 0.5F;

				blurColorMatrix.set (new float[] { 0.473f, 0.679f, 0.199f, 0, 0, 0.459f, 0.566f, 0.178f, 0, 0, 0.392f,
						0.434f, 0.151f, 0, 0, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);

				int contrast = 90;

				float setScale = (contrast / 50f);
				float translate = (.5f * (1f - setScale)) * 255f;

				blurColorMatrix.set (new float[] { setScale, 0, 0, 0, translate, 0, setScale, 0, 0, translate, 0, 0,
						setScale, 0, translate, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);

				blurColorMatrix.set (new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1,
						0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);

				blurColorMatrix.set (new float[] { 1, 0, 0, .5f, 0, 0, 1, 0, .5f, 0, 0, 0, 1, .5f, 0, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);

				blurPaintAlt.setColorFilter (new LightingColorFilter (0xFF888888, 0x000000));

				float mSat = 90;
				// mSat 90 gives 1.8, so x is -0.8 * 0.212671, about -0.17.
				colorsaturation = mSat / 50;
				float x = (1.0f - colorsaturation) * 0.212671f;
				float y = (1.0f - colorsaturation) * 0.71516f;
				float z = (1.0f - colorsaturation) * 0.072169f;

				blurColorMatrix.set (new float[] { x + colorsaturation, y, z, 0, 0, x, y + colorsaturation, z, 0, 0, x,
						y, z + colorsaturation, 0, 0, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter (blurColorMatrix);
				blurPaintAlt.setColorFilter (colorFilter);

				break;
		}

		invalidate ();

	}

	public void setInvert(boolean invert) {
		this.inverted = invert;
		invalidate ();
	}

	public void setMoveZoom(float viewScale) {
		float oldWidth = imageWidth * scale;
		float oldHeight = imageHeight * scale;

		scale = scale * viewScale;
		// Keeps the image centre fixed: a 400 px width going from scale 1 to 1.5 grows by 200, so
		// translateX moves back by 100.
		float deltaWidth = imageWidth * scale - oldWidth;
		float deltaHeight = imageHeight * scale - oldHeight;

		translateX = translateX - deltaWidth / 2;
		translateY = translateY - deltaHeight / 2;

		updateMatrices ();
		invalidate ();
	}

	public void setOffset(int value) {
		// Up to a quarter of prefHeight: prefHeight 300 with value 50 gives 37.5. offsetType 0
		// adds no sideways shift, 1 shifts left, other values right.
		offsetDistance = (prefHeight / 4) * (value / 100.0f);
		offsetCurrent = (offsetType == 0 ? 0.0f : (offsetType == 1 ? offsetDistance : -offsetDistance));
		invalidate ();
	}

	public void setOffsetType(int arg) {
		offsetType = arg;
		offsetCurrent = (offsetType == 0 ? 0.0f : (offsetType == 1 ? offsetDistance : -offsetDistance));
		invalidate ();
	}

	public void setPaintAlpha(int alpha) {
		blurPaintAlt.setAlpha (alpha);
		if (alpha < 10) {
			sourcePaint.setAlpha (alpha);
		} else {

			// Above 9 the source layer fades in five times faster: 40 gives 200, and 60 or more
			// clamps to 255.
			int sourcePaintAlpha = alpha * 5;
			sourcePaint.setAlpha (sourcePaintAlpha < 255 ? sourcePaintAlpha : 255);
		}

		invalidate ();
	}

	public void setPathSizeE(float value) {
		brushSizeMax = value;
		setSircleSize (pathType);
		invalidate ();
	}

	public void setPathSizeM(float value) {
		brushSizeMin = value;
		setSircleSize (pathType);
		invalidate ();
	}

	public void setRecoverMode(int mode) {
		switch (mode) {
			case 0:
				strokeColor = getResources ().getColor (R.color.pink);
				useAltColor = false;
				break;
			case 2:
				strokeColor = getResources ().getColor (R.color.liteblue);
				useAltColor = true;
				break;
		}
		setPathType (mode);
		invalidate ();
	}

	public boolean isCompOriginal() {
		return compOriginal;
	}

	public void setCompOriginal(boolean comp) {
		compOriginal = comp;
		invalidate ();
	}

	public int getSoftEraserType() {
		return softEraserType;
	}

	public int getHardEraserType() {
		return hardEraserType;
	}

	public int getEraserType() {
		return eraserType;
	}

	public void setEraserType(int type) {
		eraserType = type;
		setPenSize ();
	}

	public void setSoftPenSize(int size) {
		softPenSize = size;
		setPenSize ();
	}

	public void setHardPenSize(int size) {
		hardPenSize = size;
		setPenSize ();
	}

	// The active pen's size becomes the stroke width and the cursor circle in both modes.
	private void setPenSize() {
		float size = (eraserType == softEraserType ? softPenSize : hardPenSize);
		setPathSizeM (size);
		setPathSizeE (size);
	}

	// Shows or hides the cursor circle; center puts it in the middle of the view, so the pen's
	// size shows there while a size bar moves. The next touch shows it at the finger again.
	public void setPenPreview(boolean show, boolean center) {
		cursorShown = show;
		if (center) {
			cursorX = viewWidth / 2 + offsetCurrent;
			cursorY = viewHeight / 2 + offsetDistance;
		}
		invalidate ();
	}

	public void setSaveTime(boolean flag) {
		this.saveTimeFlag = flag;
	}

	public void setTouchMove(boolean flag) {
		this.touchMove = flag;
	}

	class CoordMapper {
		float viewWidthOrig, viewHeightOrig;
		float offsetX, offsetY;
		float mappedX, mappedY;

		CoordMapper(float width, float height) {
			viewWidthOrig = width;
			viewHeightOrig = height;
		}

		void mapPoint(double angle, float tx, float ty, float sc) {
			// The pivot is the centre of the scaled image, the same point updateMatrices rotates
			// around.
			offsetX = (viewWidthOrig * sc) / 2;
			offsetY = (viewHeightOrig * sc) / 2;

			double newTX = tx - offsetX;
			double newTY = ty - offsetY;
			// Turns the display rotation into its inverse and normalizes it to [-180, 180]: 90
			// becomes 270, then -90. Zero stays zero.
			if (angle != 0)
				angle = 360 - angle;

			if (angle < -180) {
				angle += 360;
			} else if (angle > 180) {
				angle -= 360;
			}
			// Rotates back about that centre, then divides by sc to get layer pixels. With no
			// rotation and sc 0.75, tx 150 maps to 200.
			mappedX = Math.round ((newTX * Math.cos (Math.toRadians (angle)) - newTY
					* Math.sin (Math.toRadians (angle)) + offsetX)
					/ sc);
			mappedY = Math.round ((newTX * Math.sin (Math.toRadians (angle)) + newTY
					* Math.cos (Math.toRadians (angle)) + offsetY)
					/ sc);
		}
	}

}
