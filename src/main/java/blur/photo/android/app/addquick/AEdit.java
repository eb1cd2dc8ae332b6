/*
 * Lets the user paint an effect over a picked photo in a GraffitiView, erase or undo strokes, and
 * save the result as a JPEG before moving on to the ASave screen. onCreate takes the image URI
 * from the "FromGallery" extra or from preferences, lays out the menus and hands the URI to
 * loadImage, which starts LoadImageTask to build the GraffitiView off the UI thread. Taps reach
 * onClick, which ignores every button while state is STATE_SAVING or STATE_SAVED. Saving runs
 * startSave, processSave, writeSavedImage and onSaveFinished in turn on the UI thread.
 * onSaveFinished then opens ASave directly, or shows an interstitial ad whose close listener opens
 * ASave.
 */
package blur.photo.android.app.addquick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AEdit extends Activity implements View.OnClickListener {
	
	/**
	 * Container that LoadImageTask adds the GraffitiView to; setImageSize later resizes it to the
	 * view's size.
	 */
	private RelativeLayout editLayout;
	/**
	 * Null until LoadImageTask builds it. The seek bar listeners, the dialogs and onDestroy check
	 * for null before touching it.
	 */
	private GraffitiView graffitiView;
	/**
	 * Spinner used by LoadImageTask; UndoRedoTask declares its own field with the same name, which
	 * hides this one inside that task.
	 */
	ProgressDialog progressDialog;
	
	private Uri sourceUri;
	private Uri imageUri;
	/**
	 * Image captured for the last save. It is recycled before the next capture and again in
	 * onDestroy.
	 */
	private Bitmap bitmap;
	String savePath;
	/**
	 * Count read from preferences; onSaveFinished opens the rating variant of ASave when it is
	 * nonzero and leaves remainder 3 when divided by 4.
	 */
	private int savedCount;
	
	//広告用
	private final boolean adEnabled = true;
	private final boolean adDisabled = false;
	private final boolean bannerEnabled = true; //バナーの使用・不使用
	private InterstitialAd interstitialAd;
	private AdView bannerAd;
	/**
	 * False between onPause and onResume; a save that finishes while the activity is not resumed
	 * skips navigation and only resets state.
	 */
	private boolean resumed = true;
	private boolean askRatings = true;
	
	/**
	 * View IDs of the highlighted main menu image and text, plus the visible sub menu.
	 * selectMenuButtons un-highlights these before it stores new IDs, so they must always hold
	 * valid view IDs.
	 */
	private int selectedMenuImg, selectedMenuTxt, selectedSubMenu;
	private final int STATE_EDIT = 12, STATE_SAVING = 13, STATE_SAVED = 14;
	private int state = STATE_EDIT;
	private final int DIALOG_EXIT = 22, DIALOG_CLEAR = 23;
	private final int REQUEST_PICK = 111, REQUEST_SAVE = 222;
	/**
	 * Chooses which of the three effect seek bars is visible; selectEffectType switches between
	 * them.
	 */
	private final int TYPE_SIZE = 0, TYPE_POWER = 1, TYPE_OFFSET = 2;
	private int selectedType = TYPE_SIZE;
	/**
	 * Last progress for each bar, put back onto the bar when its type is selected again.
	 * offsetValue is raw progress, with the centre at max/2, and offsetStep is the dead zone
	 * around that centre.
	 */
	private int sizeValue = 50, powerValue = 128, offsetValue = 50, offsetStep = 5;


	/**
	 * DIALOG_EXIT opens ATop and finishes this activity. DIALOG_CLEAR wipes the drawing and dims
	 * both undo and redo. In both dialogs the negative button passes a null listener, so it only
	 * closes the dialog.
	 */
	private void showConfirmDialog(int DIALOG) {
		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
		if (Build.VERSION.SDK_INT >= 14) {
			alertDlgBuilder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
		}else{
			alertDlgBuilder = new AlertDialog.Builder(this);
		}
		switch (DIALOG) {
		case DIALOG_EXIT:
			alertDlgBuilder.setMessage(getString(R.string.really_tfinish));
			alertDlgBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(getBaseContext(), ATop.class));
							finish();
						}
					});
			alertDlgBuilder.setNegativeButton(getString(R.string.no), null);
			break;
		case DIALOG_CLEAR:
			alertDlgBuilder.setMessage(getString(R.string.really_clearall));
			alertDlgBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (graffitiView != null) {
								graffitiView.clearAll();
							}
							setButtonTint(R.id.effect_img_redo, false);
							setButtonTint(R.id.effect_img_undo, false);
						}
					});
			alertDlgBuilder.setNegativeButton(getString(R.string.no), null);
			break;
		}
		alertDlgBuilder.create();
		alertDlgBuilder.show();
	}

	/**
	 * true clears the color filter; false overlays the black77 color so the button looks dimmed.
	 */
	private void setButtonTint(int btnViewId, boolean enabled) {
		if (enabled) {
			((ImageView) findViewById(btnViewId)).clearColorFilter();
		}else{
			((ImageView) findViewById(btnViewId)).setColorFilter(ContextCompat.getColor(this, R.color.black77));
		}
	}
	
	/**
	 * Accepts null and already recycled bitmaps, recycling only a live one. It requests a GC in
	 * every case.
	 */
	private void recycleBitmap(Bitmap bmp) {
		if (null != bmp) {
			if (!bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		/* ガービィレクタを動作させてゴミメモリを回収 */
		System.gc();
	}

	private void setImageUri(Uri uri) {
		imageUri = uri;
	}

	/**
	 * The two loops cover the first and second halves of the list and apply the same width, so
	 * every ID gets it. For a list of 5, the loops handle indices 0-1 and then 2-4.
	 */
	private void setViewWidths(ArrayList<Integer> viewId, int width) {
		int count = viewId.size();
		for (int i = 0; i < count / 2; i++) {
			ViewGroup.LayoutParams imgParam = findViewById(viewId.get(i)).getLayoutParams();
			imgParam.width = width;
			findViewById(viewId.get(i)).setLayoutParams(imgParam);
		}
		for (int i = count / 2; i < count; i++) {
			ViewGroup.LayoutParams txtParam = findViewById(viewId.get(i)).getLayoutParams();
			txtParam.width = width;
			findViewById(viewId.get(i)).setLayoutParams(txtParam);
		}
	}
 
	/**
	 * Registers this activity as the click listener for all menu buttons and wires the four seek
	 * bars. Each listener does nothing until graffitiView exists, so the stored values stay at
	 * their defaults before an image loads.
	 */
	private void initViews() {
		editLayout = (RelativeLayout) findViewById(R.id.layout_edit);
		
		findViewById(R.id.m_img_effect).setOnClickListener(this);
		findViewById(R.id.m_img_eraser).setOnClickListener(this);
		findViewById(R.id.m_img_save).setOnClickListener(this);
		findViewById(R.id.m_txt_effect).setOnClickListener(this);
		findViewById(R.id.m_txt_eraser).setOnClickListener(this);
		findViewById(R.id.m_txt_save).setOnClickListener(this);
		findViewById(R.id.effect_img_undo).setOnClickListener(this);
		findViewById(R.id.effect_img_redo).setOnClickListener(this);
		findViewById(R.id.effect_txt_undo).setOnClickListener(this);
		findViewById(R.id.effect_txt_redo).setOnClickListener(this);
		findViewById(R.id.txt_type_size).setOnClickListener(this);
		findViewById(R.id.txt_type_power).setOnClickListener(this);
		findViewById(R.id.txt_type_offset).setOnClickListener(this);
		findViewById(R.id.edit_to_addquick).setOnClickListener(this);
		
		SeekBar sb = (SeekBar) findViewById(R.id.seekbar_effect_size);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (graffitiView != null) {
					// Progress 0 becomes a size of 1.0f so the stroke never has zero width.
					// sizeValue keeps the raw 0 so the bar returns to the same spot later.
					graffitiView.setPathSizeM(progress == 0 ? 1.0f : progress);
					sizeValue = progress;
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		SeekBar sb2 = (SeekBar) findViewById(R.id.seekbar_effect_power);
		sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (graffitiView != null) {
					// Caps the value at 255, the largest paint alpha; powerValue stores the capped
					// value.
					if (progress >= 255) {
						progress = 255;
					}
					graffitiView.setPaintAlpha(progress);
					powerValue = progress;
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		SeekBar sb3 = (SeekBar) findViewById(R.id.seekbar_effect_offset);
		sb3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (graffitiView != null) {
					// Converts progress into a signed offset around the bar's centre, with a dead
					// zone. If max were 100, progress 53 gives 3, which is below offsetStep and
					// becomes 0, so setOffset(0) and offsetValue 50. Progress 70 gives 20, so
					// setOffset(40) and offsetValue 70.
					int offset = progress - seekBar.getMax() / 2;
					if (Math.abs(offset) < offsetStep) {
						offset = 0;
					}
					graffitiView.setOffset(offset * 2);
					offsetValue = offset + seekBar.getMax() / 2;
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		SeekBar sb4 = (SeekBar) findViewById(R.id.seekbar_effect_eraser_size);
		sb4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (graffitiView != null) {
					// Eraser size 0 is raised to 1, the same guard as the effect size bar.
					if (progress == 0) {
						progress = 1;
					}
					graffitiView.setPathSizeE(progress);
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}
	
	/**
	 * The first switch restores the old type's label to white and hides its bar. The second shows
	 * the new bar, puts its stored progress back and colors its label. Choosing the current type
	 * again hides and then re-shows the same bar.
	 */
	private void selectEffectType(int type) {
		switch (selectedType) {
		case TYPE_SIZE:
			((TextView) findViewById(R.id.txt_type_size)).setTextColor(ContextCompat.getColor(this, R.color.white));
			findViewById(R.id.seekbar_effect_size).setVisibility(View.GONE);
			break;
		case TYPE_POWER:
			((TextView) findViewById(R.id.txt_type_power)).setTextColor(ContextCompat.getColor(this, R.color.white));
			findViewById(R.id.seekbar_effect_power).setVisibility(View.GONE);
			break;
		case TYPE_OFFSET:
			((TextView) findViewById(R.id.txt_type_offset)).setTextColor(ContextCompat.getColor(this, R.color.white));
			findViewById(R.id.seekbar_effect_offset).setVisibility(View.GONE);
			break;
		}
		switch (type) {
		case TYPE_SIZE:
			findViewById(R.id.seekbar_effect_size).setVisibility(View.VISIBLE);
			((SeekBar) findViewById(R.id.seekbar_effect_size)).setProgress(sizeValue);
			((TextView) findViewById(R.id.txt_type_size)).setTextColor(ContextCompat
					.getColor(this, R.color.type_size));
			selectedType = TYPE_SIZE;
			break;
		case TYPE_POWER:
			findViewById(R.id.seekbar_effect_power).setVisibility(View.VISIBLE);
			((SeekBar) findViewById(R.id.seekbar_effect_power)).setProgress(powerValue);
			((TextView) findViewById(R.id.txt_type_power)).setTextColor(ContextCompat
					.getColor(this, R.color.type_power));
			selectedType = TYPE_POWER;
			break;
		case TYPE_OFFSET:
			findViewById(R.id.seekbar_effect_offset).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txt_type_offset)).setTextColor(ContextCompat
					.getColor(this, R.color.type_offset));
			selectedType = TYPE_OFFSET;
			((SeekBar) findViewById(R.id.seekbar_effect_offset)).setProgress(offsetValue);
			break;
		}
	}
	
	/**
	 * Animates only a real change between GONE and VISIBLE; a view that is already in the target
	 * state, or is INVISIBLE, is left alone.
	 */
	private void animateViewVisibility(int visibleView, int targetVisibility) {
		View view = findViewById(visibleView);
		if (targetVisibility == View.VISIBLE) {
			if (view.getVisibility() == View.GONE) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.y_in_animation);
				view.setAnimation(anim);
				view.setVisibility(View.VISIBLE);
			}
		}else if (targetVisibility == View.GONE) {
			if (view.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.y_out_animation);
				view.setAnimation(anim);
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the GraffitiView on a background thread, then on the UI thread adds it to editLayout,
	 * sizes the layout to it and dismisses the spinner. context and progressDialog are cleared
	 * afterwards so the task no longer holds them.
	 */
	public class LoadImageTask extends AsyncTask<Uri, Integer, Long> {

		Context context;

		public LoadImageTask(Context context) {
			this.context = context;
		}

		@Override
		protected Long doInBackground(Uri... args) {
			// Assigns the outer field directly; the view is only attached to the layout later, in
			// onPostExecute.
			graffitiView = new GraffitiView(context, args[0]);
			return null;
		}
 
		@Override
		protected void onProgressUpdate(Integer... values) { 
		}
		
		@Override
		protected void onPostExecute(Long result) {
			editLayout.addView(graffitiView);
			setImageSize((int) graffitiView.getViewW(), (int) graffitiView.getViewH());
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			graffitiView.invalidate();
			context = null;
			progressDialog = null;
		}
		
		@SuppressLint("InlinedApi")
		@Override
		protected void onPreExecute() {
			// A failure while creating or showing the spinner is swallowed, so loading goes on
			// without it. onPostExecute checks for null before dismissing.
			try {
				if (Build.VERSION.SDK_INT >= 11) {
					progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
				}else{
					progressDialog = new ProgressDialog(context);
				}
				progressDialog.setCancelable(false);
				progressDialog.setMessage(AEdit.this.getString(R.string.loading));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				try {
					if (progressDialog != null && !progressDialog.isShowing()) {
						progressDialog.show();
					}
				} catch (final Exception e) {
					e.getMessage();
				}
			} catch (final Exception e) {
				e.getMessage();
			}
		}
	}
	
	/**
	 * Argument 0 runs undo and 1 runs redo. The code returned by GraffitiView decides which
	 * buttons are tinted. A modal spinner, which the user cannot cancel, shows while the step
	 * runs.
	 */
	public class UndoRedoTask extends AsyncTask<Integer, Integer, Long> {
		final String TAG = "MyAsyncTask";
		Context context;
		int resultCode = 0;
		ProgressDialog progressDialog;

		public UndoRedoTask(Context context) {
			this.context = context;
		}

		@Override
		protected Long doInBackground(Integer... args) {

			// onPreExecute, doInBackground and onPostExecute all require a nonempty list. Only
			// then is the dialog created, the step run and the dialog dismissed.
			if (graffitiView.getListSize() != 0) {
				try {
					switch (args[0]) {
					case 0:
						resultCode = graffitiView.undo();
						break;
					case 1:
						resultCode = graffitiView.redo();
						break;
					}
				}catch(final Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Long result) {
			if (graffitiView.getListSize() != 0) {
				// 10 enables redo; 20 dims undo; 21 enables redo and dims undo; 30 enables undo;
				// 40 dims redo and enables undo. Any other code, including the initial 0, leaves
				// both tints unchanged.
				switch (resultCode) {
				case 10:
					setButtonTint(R.id.effect_img_redo, true);
					break;
				case 20:
					setButtonTint(R.id.effect_img_undo, false);
					break;
				case 21:
					setButtonTint(R.id.effect_img_redo, true);
					setButtonTint(R.id.effect_img_undo, false);
					break;
				case 30:
					setButtonTint(R.id.effect_img_undo, true);
					break;
				case 40:
					setButtonTint(R.id.effect_img_redo, false);
					setButtonTint(R.id.effect_img_undo, true);
					break;
				}
				progressDialog.dismiss();
				graffitiView.invalidate();
				context = null;
				progressDialog = null;
			}
		}

		@SuppressLint("InlinedApi")
		@Override
		protected void onPreExecute() {
			if (graffitiView.getListSize() != 0) {
				if (Build.VERSION.SDK_INT >= 11) {
					progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
				}else{
					progressDialog = new ProgressDialog(context);
				}
				progressDialog.setCancelable(false);
				progressDialog.setMessage(AEdit.this.getString(R.string.wait));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
		}
	}
	
	/**
	 * Decodes a trial bitmap through BitmapLoader to check that the URI is readable. On success it
	 * reloads the existing view, or starts LoadImageTask for the first image. On failure it shows
	 * an error and reopens the picker. Exceptions are swallowed.
	 */
	private void loadImage(Uri imgUri) {
		try {
			if (imgUri != null) {
				Bitmap loadImg = BitmapLoader.loadBitmap(this, imgUri, 200.0f);
				if (loadImg != null) {
					if (graffitiView != null) { // 画像がある
						graffitiView.reloadImage(imgUri);
					}else{
						new LoadImageTask(this).execute(imgUri);
					}
				}else{
					Toast.makeText(this, getResources().getString(R.string.error_img_to_bmp),
							Toast.LENGTH_SHORT).show();
					pickImage();
				}
				if(!loadImg.isRecycled()){
					loadImg.recycle();
					}
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
	/**
	 * A picked image is loaded with both history buttons dimmed, the effect tool reselected and
	 * the effect menu shown. A cancelled first pick returns to ATop. For REQUEST_SAVE, RESULT_OK
	 * returns to ATop. Any other result rereads the save counter and rating flag from preferences
	 * and resets the save state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_PICK:
			if (resultCode == RESULT_OK && data != null) {
				Uri imgUri = data.getData();
				loadImage(imgUri);
				setButtonTint(R.id.effect_img_redo, false);
				setButtonTint(R.id.effect_img_undo, false);
				if (selectedMenuImg == R.id.m_img_eraser) {
					selectMenuButtons(R.id.m_img_effect, R.id.m_txt_effect);
				}
				if (selectedSubMenu != R.id.sub_effect_menu) {
					skipSelection(selectedMenuImg);
					animateViewVisibility(selectedSubMenu, View.GONE);
					selectedSubMenu = R.id.sub_effect_menu;
					animateViewVisibility(selectedSubMenu, View.VISIBLE);
					selectMenuButtons(R.id.m_img_effect, R.id.m_txt_effect);
				}
				findViewById(R.id.effect_menu).setVisibility(View.VISIBLE);
			}else if (resultCode == RESULT_CANCELED) {
				if (graffitiView == null) {
					returnToTop();
				}
			}
			break;
		case REQUEST_SAVE:
			if (resultCode == RESULT_OK) {
				returnToTop();
			}else{
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
				try {
					savedCount = pref.getInt(getString(R.string.set_saved_count), 0);
					askRatings = pref.getBoolean(getString(R.string.set_ask_ratings), true);
				} catch (Exception e) {
				}
				resetSaveState();
			}
			break;
		}
	}
 
	private void skipSelection(int id) { // 別のボタンを選択した
	}
	
	/**
	 * Every case below is skipped while saving or saved. Effect and eraser switch GraffitiView's
	 * recover mode and highlight their own buttons; only the effect tool shows the effect menu.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (state != STATE_SAVED && state != STATE_SAVING) {
			switch (id) {
			case R.id.m_img_effect:
			case R.id.m_txt_effect:
				graffitiView.setRecoverMode(0);
				if (selectedMenuImg == R.id.m_img_eraser) { // 消しゴムから変更
					selectMenuButtons(R.id.m_img_effect, R.id.m_txt_effect);
				}
				if (selectedSubMenu != R.id.sub_effect_menu) {
					skipSelection(selectedMenuImg);
					animateViewVisibility(selectedSubMenu, View.GONE);
					selectedSubMenu = R.id.sub_effect_menu;
					animateViewVisibility(selectedSubMenu, View.VISIBLE);
					selectMenuButtons(R.id.m_img_effect, R.id.m_txt_effect);
				}
				findViewById(R.id.effect_menu).setVisibility(View.VISIBLE);
				break;
			case R.id.m_img_eraser:
			case R.id.m_txt_eraser:
				graffitiView.setRecoverMode(2); // Eraser
				if (selectedMenuImg == R.id.m_img_effect) { // ブラシから変更
					selectMenuButtons(R.id.m_img_eraser, R.id.m_txt_eraser);
				}
				if (selectedSubMenu != R.id.sub_effect_menu) {
					skipSelection(selectedMenuImg);
					animateViewVisibility(selectedSubMenu, View.GONE);
					selectedSubMenu = R.id.sub_effect_menu;
					animateViewVisibility(selectedSubMenu, View.VISIBLE);
					selectMenuButtons(R.id.m_img_eraser, R.id.m_txt_eraser);
				}
				findViewById(R.id.effect_menu).setVisibility(View.GONE);
				break;
			case R.id.m_img_save:
			case R.id.m_txt_save: {
				if (graffitiView != null) {
					// restoreTransform runs before startSave, so the image captured by processSave
					// comes after that call.
					graffitiView.restoreTransform();
					startSave();
				}
				break;
			}
			case R.id.effect_img_undo:
			case R.id.effect_txt_undo: {
				// Undo runs while the back count is below the list size, and redo runs while the
				// back count is above 0. With 3 entries and a back count of 1, both run; with 3
				// and 3, only redo runs.
				if (graffitiView != null && 
						graffitiView.getbackSize() < graffitiView.getListSize()) {
					new UndoRedoTask(this).execute(0);
				}
				break;
			}
			case R.id.txt_type_size: {
				selectEffectType(TYPE_SIZE);
				break;
			}
			case R.id.txt_type_power: {
				selectEffectType(TYPE_POWER);
				break;
			}
			case R.id.txt_type_offset: {
				selectEffectType(TYPE_OFFSET);
				break;
			}
			case R.id.effect_img_redo:
			case R.id.effect_txt_redo: {
				if (graffitiView != null && graffitiView.getbackSize() > 0) {
					new UndoRedoTask(this).execute(1);
				}
				break;
			}
			case R.id.edit_to_addquick: {
				System.gc();
				// Opens the URL stored in the addquick_url resource in whatever app handles
				// ACTION_VIEW.
				Intent msgViewIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(getString(R.string.addquick_url))); // URLを指定。
				startActivity(msgViewIntent);
				break;
			}
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window flag is added before setContentView, so the layout is shown fullscreen from
		// the start.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aedit);
		
		sourceUri = null;
		try {
			// A missing extras bundle throws here; the exception is swallowed and sourceUri stays
			// null.
			sourceUri = (Uri) getIntent().getExtras().get("FromGallery");
		} catch (Exception e) {
		}
		if (sourceUri == null) { // ギャラリーから受け取ったURIがない場合は
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			try {
				// 設定に保存された画像のURIを変数に読み込む
				sourceUri = Uri.parse(pref.getString(getString(R.string.set_img_uri), 
						getString(R.string.setvalue_no_uri)));
			} catch (Exception e) {
			}
			try {
				savedCount = pref.getInt(getString(R.string.set_saved_count), 0);
				askRatings = pref.getBoolean(getString(R.string.set_ask_ratings), true);
			} catch (Exception e) {
			}
			// For a locale other than Japan, false is written back to preferences, so later
			// launches read false and skip this branch.
			if (askRatings) {
				if (!Locale.getDefault().equals(Locale.JAPAN)) { // 日本以外は表示しない
					askRatings = false;
					try {
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean(getString(R.string.set_ask_ratings), askRatings);
						editor.apply();
					} catch (Exception e) {
					}
				}
			}
		}
		initViews();
		if (bannerEnabled && adEnabled) {
			initBanner();
		}
		initInterstitial(); // 広告を準備
		// The selected IDs must be set before selectMenuButtons, because it first resets the
		// buttons these fields name.
		selectedSubMenu = R.id.sub_effect_menu;
		selectedMenuImg = R.id.m_img_effect;
		selectedMenuTxt = R.id.m_txt_effect;
		selectMenuButtons(R.id.m_img_effect, R.id.m_txt_effect);
		layoutMenus();
		if (sourceUri != null) {
			if (sourceUri.toString().equals(getString(R.string.setvalue_no_uri))) {
				Toast.makeText(AEdit.this, getResources().getString(R.string.error_img_pick),
						Toast.LENGTH_LONG).show();
				pickImage();
			}else{
				loadImage(sourceUri);
			}
		}else if (graffitiView == null) {
			pickImage(); // 画像選択画面を表示
		}
		// Both history buttons start dimmed, because there is nothing to undo or redo yet.
		setButtonTint(R.id.effect_img_redo, false);
		setButtonTint(R.id.effect_img_undo, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycleBitmap(bitmap);
		bitmap = null;
		if (graffitiView != null) {
			graffitiView.release();
			graffitiView = null;
		}
		if (bannerAd != null) {
			bannerAd.destroy();
		}
		editLayout.removeAllViews();
		editLayout = null;
		System.gc();
		try {
			cleanupView(findViewById(R.id.activity_aedit));
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Recurses depth-first over every child. It drops the image, background and click, long-click
	 * and key listeners of each view so they no longer hold drawables or this activity. A null
	 * view throws.
	 */
	public static final void cleanupView(View view) {
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			imageView.setImageDrawable(null);
			imageView.setContentDescription(null);
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				cleanupView(viewGroup.getChildAt(i));
			}
		}
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
		view.setOnKeyListener(null);
	}
 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (state) {
			case STATE_EDIT:
				showConfirmDialog(DIALOG_EXIT);
				break;
			case STATE_SAVING:
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
				}else{
					resetSaveState();
				}
				break;
			case STATE_SAVED:
				resetSaveStateDone();
				break;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Gives editLayout the GraffitiView's own width and height so the container matches the drawn
	 * image.
	 */
	public void setImageSize(int w, int h) {
		ViewGroup.LayoutParams lp = editLayout.getLayoutParams();
		lp.width = w;
		lp.height = h;
		editLayout.setLayoutParams(lp);
	}
	 
	/**
	 * Adds the written file to the media store as a JPEG so galleries can list it; no completion
	 * callback is passed.
	 */
	public void scanSavedFile(String path) {
		MediaScannerConnection.scanFile(this, new String[] { path }, new String[] { "image/jpeg" }, null);
	}

	public void setUndoEnabled(boolean isEnabled) {
		if (isEnabled) {
			setButtonTint(R.id.effect_img_undo, false);
		}else{
			setButtonTint(R.id.effect_img_undo, true);
			setButtonTint(R.id.effect_img_redo, false);
		}
	}
	
	private void setViewWidth(int viewId, int width) {
		ViewGroup.LayoutParams imgParam = findViewById(viewId).getLayoutParams();
		imgParam.width = width;
		findViewById(viewId).setLayoutParams(imgParam);
	}

	/**
	 * Sizes the menus from the display width stored in preferences, which defaults to 200. The
	 * main buttons get width/3. History buttons get width/5 clamped to 66..120. The effect and
	 * eraser menus get the rest, and each type label gets a quarter of that rest. For 1080:
	 * buttons 360, history 120, menus 840, labels 210. For 200: buttons 66, history 66, menus 68,
	 * labels 17.
	 */
	private void layoutMenus() {
		int maxDisplayWidth = 0;
		Resources res = getResources();
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			maxDisplayWidth = pref.getInt(res.getString(R.string.set_disp_width), 200);
		} catch (Exception e) {
		}
		// Upper limit for the history button width, used when width/5 exceeds 120.
		int buttonW = 120;
		ArrayList<Integer> viewId = new ArrayList<Integer>();
		viewId.clear();
		viewId.add(R.id.m_img_effect);
		viewId.add(R.id.m_img_eraser);
		viewId.add(R.id.m_img_save);
		viewId.add(R.id.m_txt_effect);
		viewId.add(R.id.m_txt_eraser);
		viewId.add(R.id.m_txt_save);
		setViewWidths(viewId, maxDisplayWidth / 3);
		viewId.clear();
		viewId.add(R.id.effect_img_undo);
		viewId.add(R.id.effect_img_redo);
		viewId.add(R.id.effect_txt_undo);
		viewId.add(R.id.effect_txt_redo);
		int wWidth = maxDisplayWidth / 5; // 面倒なので5個あると仮定
		if (wWidth <= 120) {
			if (wWidth < 66) {
				wWidth = 66;
			}
		}else{
			wWidth = buttonW;
		}
		setViewWidths(viewId, wWidth);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.effect_menu);
		ViewGroup.LayoutParams imgParam = rl.getLayoutParams();
		imgParam.width = maxDisplayWidth - (wWidth * 2);
		rl.setLayoutParams(imgParam);
		rl = (RelativeLayout) findViewById(R.id.effect_eraser_menu);
		imgParam.width = maxDisplayWidth - (wWidth * 2);
		rl.setLayoutParams(imgParam);
		wWidth = (maxDisplayWidth - (wWidth * 2)) / 4;
		setViewWidth(R.id.txt_type_size, wWidth);
		setViewWidth(R.id.txt_type_power, wWidth);
		setViewWidth(R.id.txt_type_offset, wWidth);
	}

	/**
	 * Resets the previously highlighted image and text to the base colors, then stores the new IDs
	 * and tints both with the selected background and the save color.
	 */
	private void selectMenuButtons(int imgId, int txtId) {
		// 確定済のボタンのステータスを戻す
		findViewById(selectedMenuImg).setBackgroundColor(ContextCompat
				.getColor(this, R.color.btn_base_color));
		findViewById(selectedMenuTxt).setBackgroundColor(ContextCompat
				.getColor(this, R.color.btn_base_color));
		((ImageView) findViewById(selectedMenuImg)).clearColorFilter();
		((TextView) findViewById(selectedMenuTxt)).setTextColor(ContextCompat
				.getColor(this, R.color.btncolor));
		// 新しく選択されたボタンのステータスを変える
		selectedMenuImg = imgId;
		selectedMenuTxt = txtId;
		findViewById(selectedMenuImg).setBackgroundColor(ContextCompat
				.getColor(this, R.color.btn_selected_color));
		findViewById(selectedMenuTxt).setBackgroundColor(ContextCompat
				.getColor(this, R.color.btn_selected_color));
		((ImageView) findViewById(selectedMenuImg)).setColorFilter(ContextCompat
				.getColor(this, R.color.btn_save_color));
		((TextView) findViewById(selectedMenuTxt)).setTextColor(ContextCompat
				.getColor(this, R.color.btn_save_color));
	}

	private void startSaveActivity(boolean showRating) {
		Intent intent = new Intent(this, ASave.class);
		intent.putExtra("SEND_IMAGE_URI", "file://" + imageUri);
		intent.putExtra("SEND_AKE_RATING", showRating);
		startActivityForResult(intent, REQUEST_SAVE);
		overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
	}
	
	private void startSave() {
		// Runs synchronously on the UI thread; onSaveFinished sets state back to STATE_EDIT before
		// this returns.
		state = STATE_SAVING;
		processSave();
	}
	
	/**
	 * Order matters. The previous bitmap is recycled before the save image replaces it, and
	 * releaseBitmap runs after writing. Any exception here ends the save as failed.
	 */
	private void processSave() {
		try {
			recycleBitmap(bitmap);
			bitmap = graffitiView.getSaveImg();
			writeSavedImage();
			releaseBitmap();
		} catch (Exception e) {
			onSaveFinished(false);
		}
	}
	
	/**
	 * Compresses the whole image into memory as a JPEG at quality 100, then writes those bytes to
	 * a new timestamped path. An exception from compress propagates to processSave; an I/O failure
	 * is reported through onSaveFinished(false).
	 */
	private void writeSavedImage() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memState = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memState);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		savePath = createOutputPath();
		// imageUri is set before the write, and startSaveActivity later builds its extra from it.
		setImageUri(Uri.parse(savePath));
		boolean isSaved = true;
		try {
			// A file of the same name, saved within the same second, is replaced. The media scan
			// runs only after a successful close, so the gallery lists only complete files.
			FileOutputStream fileStream = new FileOutputStream(savePath, false);
			try {
				fileStream.write(outputStream.toByteArray());
			} finally {
				fileStream.close();
			}
			scanSavedFile(savePath);
		} catch (Exception e) {
			isSaved = false;
		}
		onSaveFinished(isSaved);
	}
	
	/**
	 * Recycles the save image unless the get_img_uri preference holds "photo"; a missing
	 * preference reads as "save", so the bitmap is recycled.
	 */
	private void releaseBitmap() {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		if (!preference.getString(getResources().getString(R.string.get_img_uri), 
				"save").equals("photo")) {
			bitmap.recycle();
		}
	}
	
	/**
	 * Builds the folder path from external storage and the app_name_folder string, and the file
	 * name as app name, underscore, timestamp and ".jpg". The pattern is yyyyMMdd_HHmmss for the
	 * Japan locale and MMMddyyyy_HHmmss with English month names otherwise. It also creates the
	 * folder as a side effect. mkdir creates only the last level, and its result is ignored.
	 */
	public String createOutputPath() {
		long currentTimeMills = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTimeMills);
		SimpleDateFormat simpleDateFormat;
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
		}else{
			simpleDateFormat = new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
		}
		String outputPath = Environment.getExternalStorageDirectory().getPath() + "/"
				+ getString(R.string.app_name_folder);
		String outFileName = getString(R.string.app_name) + "_" + simpleDateFormat.format(calendar.getTime())
				+ ".jpg";
		outputPath = outputPath + "/" + outFileName;
		// Same folder path as above without the file name; it is used only for the existence
		// check.
		String outputFilePath = Environment.getExternalStorageDirectory().getPath() + "/"
				+ getString(R.string.app_name_folder);
		File folder = new File(outputFilePath);
		if (!folder.exists()) {
			if (!folder.mkdir()) {
			}
		}
		return outputPath;
	}
	
	/**
	 * On success while resumed, askRatings with savedCount 3, 7, 11 and so on opens ASave with the
	 * rating flag. A count of 0 or 4 takes the other branch: it shows a loaded interstitial, or
	 * else opens ASave directly. On failure it shows only an error toast.
	 */
	private void onSaveFinished(boolean saved) {
		if (saved) {
			if (resumed) {
				// savedCount is not changed here, so the same count keeps giving the same choice
				// until it is reread from preferences.
				if (askRatings && savedCount != 0 && savedCount % 4 == 3) {
					startSaveActivity(true);
					Toast.makeText(AEdit.this, 
							getString(R.string.saved), Toast.LENGTH_SHORT).show();
				}else{
					if (adEnabled && interstitialAd != null && interstitialAd.isLoaded()) { // 広告が表示でき
						interstitialAd.show();
					}else{
						startSaveActivity(false);
						Toast.makeText(AEdit.this, 
								getString(R.string.saved), Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				resetSaveState();
			}
		}else{
			Toast.makeText(AEdit.this, getString(R.string.error_saved),
					Toast.LENGTH_LONG).show();
		}
		state = STATE_EDIT;
	}
	
	private void resetSaveState() {
		// Returns to editing and clears GraffitiView's save-time flag.
		state = STATE_EDIT;
		if (graffitiView != null) {
			graffitiView.setSaveTime(false);
		}
	}
	 
	/**
	 * Same steps as resetSaveState; used by the back key in STATE_SAVED.
	 */
	private void resetSaveStateDone() {
		state = STATE_EDIT;
		if (graffitiView != null) {
			graffitiView.setSaveTime(false);
		}
	}
	
	/**
	 * The chosen image comes back through onActivityResult under REQUEST_PICK.
	 */
	private void pickImage() {
		if (android.os.Build.VERSION.SDK_INT < 19) { //Android 4.4 KitKat
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK);
	    }else{
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK);
		}
	}
	
	/**
	 * The CALL_TOP extra is sent along to ATop, and this activity finishes so Back does not return
	 * to it.
	 */
	private void returnToTop() {
		Intent intent = new Intent(this, ATop.class);
		intent.putExtra("CALL_TOP", true);
		startActivity(intent);
		finish();
	}

	/**
	 * After this, bannerAd is non-null, so onPause, onResume and onDestroy forward their calls to
	 * it.
	 */
	private void initBanner() {
		bannerAd = (AdView) findViewById(R.id.edit_adView_banner);
		// AdRequestのビルダーを使用してリクエストを構築します。
		AdRequest adRequest = new AdRequest.Builder().build();
		bannerAd.loadAd(adRequest);
	}
	
	/**
	 * Closing the ad loads the next one and opens ASave without the rating flag. This is the route
	 * to ASave after an ad shown by onSaveFinished or by the back key. The first ad is requested
	 * right away.
	 */
	private void initInterstitial() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.ad_edit_inter_id));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				loadInterstitial();
				startSaveActivity(false);
			}
		});
		loadInterstitial();
	}
	
	private void loadInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}
	
	@Override
	protected void onPause() {
		// Pauses the banner and clears resumed, so a save finishing in the background does not
		// start another screen.
		if (bannerAd != null) {
			bannerAd.pause();
		}
		resumed = false;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Resumes the banner and sets resumed again, letting onSaveFinished navigate.
		super.onResume();
		if (bannerAd != null) {
			bannerAd.resume();
		}
		resumed = true;
	}
}
