/*
 * Start screen: it records the display and layout sizes in the default shared preferences, and on
 * API 23 and above it asks for the write-external-storage permission. Once storage is granted it
 * either forwards an image stream handed in by another app to AEdit or shows a PhotoListFragment.
 * Clicks lead to the image grid, the camera or AInfo. A camera result is stored as a URI string in
 * preferences before AEdit opens. The flags storageGranted and cameraGranted gate each path:
 * onCreate sets them on older APIs, and the permission checks and callbacks set them otherwise.
 * The static currentActivity lets other screens finish this one, and it is set only for launches
 * that did not come from the gallery.
 */
package blur.photo.android.app.addquick;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

public class ATop extends FragmentActivity implements View.OnClickListener {

    /**
     * Assigned in onCreate only when the launch did not come from the gallery, and cleared in
     * onDestroy under the same condition. ImageDetailActivity reads it to finish this screen.
     */
    public static Activity currentActivity;    //　現在起動中のアクティビティ

    private float displayWidth;                //　ディスプレイサイズ
    private float displayHeight;

    private AdView adView;                  //  バナー広告ビューを保持する変数

    private final boolean selectEnabled = true;                     //　画像選択の有効フラグ
    private final boolean cameraEnabled = false;                    //　カメラ起動の有効フラグ
    /**
     * These request codes are final fields with constant initializers, so they are constant
     * variables. That is what lets storageRequestCode, cameraRequestCode and settingsRequestCode
     * appear as case labels in the switches below, and removing final would stop those switches
     * from compiling.
     */
    private final int storageRequestCode = 1003;                    //　ストレージアクセス許可要求のリクエストコード
    private final int cameraRequestCode = 1004;                     //　カメラ許可要求のリクエストコード
    /**
     * Stays false until checkStoragePermission or the permission callback confirms the grant, or
     * onCreate runs below API 23. It decides whether the fragment is shown and whether the select
     * buttons respond.
     */
    private boolean storageGranted = false;                         //　ストレージアクセス許可の有効フラグ
    private boolean cameraGranted = false;                          //　カメラアクセス許可の有効フラグ
    private final int settingsRequestCode = 2222;                   //　アプリ詳細設定であるアプリケーション設定画面を起動する際のリクエストコード

    /**
     * Used with request code 10002. It is saved in onSaveInstanceState so onActivityResult can
     * still build the file URI if the activity is recreated while the camera is in front.
     */
    private File cameraFile = null;           // カメラが保存したファイル（API 19以上用）
    /**
     * Used with request code 10001, where the MediaStore row is inserted before the camera runs.
     * It is also saved across recreation.
     */
    private Uri cameraImageUri;               // カメラが保存したファイルのURI（API 18以下用）
    /**
     * Set by readStreamIntent. It chooses between opening AEdit and showing the fragment after
     * storage is granted, and it decides whether onDestroy touches the static currentActivity.
     */
    private boolean fromGallery = false;      // ギャラリーアプリからの呼び出しか否か
    private Uri streamUri;                    // ギャラリーアプリから渡された画像ファイルのパス


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atop);
        Log.e("test", "test ATop activity is onCreate");
        // The camera's output, when the process was killed while the camera app was in front.
        if (savedInstanceState != null) {
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
        }

        // Initialises the ads SDK with the app id from resources before loadAdBanner requests a
        // banner at the end of onCreate.
        MobileAds.initialize(this.getApplicationContext(), this.getString(R.string.app_id));

        // アプリのストレージアクセス許可を確認し、必要なら許可をリクエストする　※API 23以上の場合のみチェック
        // API 22以下ではすでに許可済み扱いにする
        if (Build.VERSION.SDK_INT >= 23) {
            // When the permission is already held, this sets storageGranted and commits the
            // fragment right away. Otherwise the answer arrives later in
            // onRequestPermissionsResult, so storageGranted is still false for the rest of
            // onCreate.
            checkStoragePermission();
        }
            else {
                // Below API 23 these permissions are granted at install time, so both flags are
                // set without asking.
                storageGranted = true;
                cameraGranted = true;
            }

        // ディスプレイ幅、高さを取得し保持＆アプリ内で利用可能な高さを求める　※早めに実行しておく（レイアウト調整の要素になる）
        loadDisplayConfig();

        //　このアプリがギャラリーアプリから呼び出されたか確認：呼び出し元からPathが渡されているか
        //　ここでフラグに保持し次のロジックでフラグを参照しストレージアクセス許可フラグがあればギャラリーアプリ処理に遷移する
        fromGallery = readStreamIntent();
            // openEditWithImage calls finish(), but onCreate keeps going: listeners and the ad
            // banner are still set up, and only the fragment and currentActivity are skipped
            // through the !fromGallery test.
            if (storageGranted && fromGallery) openEditWithImage();  // ギャラリーアプリから開くときはストレージアクセス許可が得られていれば、
                //ここでAEditに遷移する。
                //まだ許可が得られていない場合は許可が得られるまで何もしない

        // ボタン類のリスナをセットする
        bindClickListeners();

        // AdMobの広告バナー表示処理
        loadAdBanner();

        //ギャラリーアプリから開くときはFragmentの呼び出しをしない、そしてcurrentActivityにも参照しない
        if (!fromGallery) {
            // フラグメントの表示　showFragmentIfReady()メソッド内でstorageGrantedフラグを確認している
            showFragmentIfReady();
            currentActivity = this;
        }
    }


    //　各種ボタン類にリスナをセットする
    private void bindClickListeners() {
        // Every id in this array must exist in activity_atop. A missing view makes findViewById
        // return null, and the setOnClickListener call then throws.
        final int id_list[] = {R.id.topicon, R.id.top_txt_to_select, R.id.top_img_to_select,
                R.id.top_txt_to_camera, R.id.top_img_to_camera, R.id.top_txt_to_info, R.id.top_img_to_info,
                R.id.permission_back_btn, R.id.permission_setting_btn, R.id.permission_finish_btn};
        for (int id: id_list) {findViewById(id).setOnClickListener(this);}
    }


    //　Uri文字列をPreferenceに保存する
    private void saveImageUri(String uriStr) {
        // Writes under the set_img_uri key with apply(), which commits asynchronously. Any
        // exception is swallowed, so a failure leaves the previous value in place.
        try {
            Resources res = getResources();
            SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(this).edit();
            sp.putString(res.getString(R.string.set_img_uri), uriStr);
            sp.apply();
        }
        catch (Exception e) {}
    }


    //　グリッド画面に遷移する
    private void openImageGrid() {
        Intent intent = new Intent(this, ImageGridActivity.class);
        startActivity(intent);
        // The activity finishes so that back from the grid does not return here; the grid's
        // openTopMenu starts a fresh ATop instead.
        finish();
    }


    //　このアクティビティ画面に固有のディスプレイサイズ、レイアウトサイズ情報をPreferenceに保存する
    private void loadDisplayConfig() {
        // ディスプレイ幅、高さを取得し保持＆アプリ内で利用可能な高さを求める
        if (Build.VERSION.SDK_INT > 13) {  // Android4.0以上
            try {
                // On API 14 and above the size comes from Display.getSize. If that throws, the
                // catch falls back to the deprecated getWidth and getHeight, as the older-API
                // branch does.
                Display disp = getWindowManager().getDefaultDisplay();
                Point p = new Point();
                disp.getSize(p);
                displayWidth = p.x;
                displayHeight = p.y;
            }
            catch (Exception e) {
                Display disp = getWindowManager().getDefaultDisplay();
                displayWidth = disp.getWidth();
                displayHeight = disp.getHeight();
            }
        } else {   // それ以前
            Display disp = getWindowManager().getDefaultDisplay();
            displayWidth = disp.getWidth();
            displayHeight = disp.getHeight();
        }
            // フラグメント部分の表示可能縦幅を求めて保持しておく
            float fragmentMargin = 0;
            // These defaults, 500 by 600, are stored only if a dimension lookup below throws. In
            // that case fragmentMargin stays 0.
            float viewWidth = 500;
            float viewHeight = 600;
            // Fetched outside the try so the saving block below can use it even when the dimension
            // lookup fails.
            Resources res = getResources();
            try {
                float menuHeight = getResources().getDimension(R.dimen.main_menu_height) + getResources().getDimension(R.dimen.sub_menu_height);
                // getDimension returns pixels, so this is the screen height minus the banner and
                // the two menu bars. For example, 1920 - (150 + 300) gives 1470 as both the
                // maximum and the view height.
                fragmentMargin = displayHeight - (getResources().getDimension(R.dimen.ad_banner_height) + menuHeight);
                viewWidth = displayWidth;
                viewHeight = fragmentMargin;
            }
            catch (Exception e) {}

        // 得られた設定値をPreferenceに保存
        try {
            SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // The float sizes are truncated to int by the casts; for example, 1470.6 is stored as
            // 1470.
            sp.putInt(res.getString(R.string.set_disp_width), (int)displayWidth);
            sp.putInt(res.getString(R.string.set_disp_height), (int)displayHeight);
            sp.putInt(res.getString(R.string.set_max_height), (int)fragmentMargin);
            sp.putInt(res.getString(R.string.set_view_width), (int)viewWidth);
            sp.putInt(res.getString(R.string.set_view_height), (int)viewHeight);

            // Stores whatever BitmapLoader.getImageUri returns for this context, under the
            // get_img_uri key.
            sp.putString(res.getString(R.string.get_img_uri), BitmapLoader.getImageUri(this));

            sp.apply();
        }
        catch (Exception e) {}
    }


    private void showFragmentIfReady() {
        // Does nothing until storage is granted. The permission callback and
        // checkStoragePermission call it again once the grant arrives.
        if (storageGranted) {
            try{
                // フラグメントの重複出現を抑制する
                if (getSupportFragmentManager().findFragmentByTag("ATop") == null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.top_fragment, PhotoListFragment.newInstance(-1, "", true, 0, 0), "ATop");
                    // Any exception here is swallowed, such as a commit attempted after the state
                    // has been saved. In that case no fragment appears.
                    ft.commit();
                }
            }
            catch (Exception e) {}
        }
    }


    //　ギャラリーから呼ばれたかどうかのチェック：もし呼ばれていたらstreamUriに呼び出し元から渡されたuriを保持する
    private boolean readStreamIntent() {
        streamUri = null;
        try {
            // A launch with no extras makes getExtras() return null, and a missing EXTRA_STREAM
            // makes get() return null. Either case throws NullPointerException and the method
            // returns false. Otherwise the parsed value is non-null and the method returns true.
            streamUri = Uri.parse(getIntent().getExtras().get(Intent.EXTRA_STREAM).toString());
        }
        catch (NullPointerException ne) {  // 渡されないときにはここの例外に落ちると思う
            ne.printStackTrace();
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return streamUri != null;
    }


    //　ギャラリーアプリからActivityが呼ばれたときの処理
    //　Uriが渡されていることを確認した上で呼び出すこと
    private void openEditWithImage() {
        Intent intent = new Intent(this, AEdit.class);
        // The shared URI travels to AEdit as the FromGallery extra. The activity finishes, so back
        // does not return here.
        intent.putExtra("FromGallery",streamUri);
        startActivity(intent);
        finish();
    }


    // カメラアプリを起動し、その結果を受け取る（APIレベルの違いによる挙動の違いを吸収して処理）
    private void launchCamera() {
        if (!cameraGranted) {
            // ここに処理を通すまでに許可確認を行っているので基本的にここに飛んでくることはない
            String test = "CAMERA 拒否　test4";
            Toast.makeText(this, test, Toast.LENGTH_SHORT).show();
        }
        else {
            // The millisecond clock gives a unique name per shot, for example 1700000000000.jpg.
            String cameraFileName = System.currentTimeMillis() + ".jpg";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= 19) { // 外部ストレージのDCIMフォルダ内にファイル保存
                // From API 19 the camera writes to a file in the public DCIM directory, passed as
                // a file URI. onActivityResult rebuilds the URI from cameraFile when code 10002
                // returns.
                File outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                cameraFile = new File(outDir, cameraFileName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                startActivityForResult(intent, 10002);
            } else { // ～API Level 18まで　MediaStoreにUriを要求し、そこに保存する
                ContentValues camIntentcv = new ContentValues();
                camIntentcv.put(MediaStore.Images.Media.TITLE, cameraFileName);
                camIntentcv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // Up to API 18 a MediaStore row is inserted first and its URI is given to the
                // camera. This is why a cancelled capture under code 10001 deletes the row.
                cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, camIntentcv);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                startActivityForResult(intent, 10001);
            }
        }
    }


    /**
     * Starts AEdit without extras. onActivityResult has already saved the picture's URI string in
     * preferences before calling this.
     */
    private void openEditor() {
        Intent intent = new Intent(this, AEdit.class);
        startActivity(intent);
        finish();
    }


    //　アプリケーション詳細設定　アプリが持っているアクセス許可を確認、修正する画面を開く
    private void openAppSettings() {
        // The package: URI opens this app's own details page. The result comes back to
        // onActivityResult under settingsRequestCode, where storage is checked again.
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        startActivityForResult(intent, settingsRequestCode);
    }


    //　ストレージアクセス許可の付与状態を確認、未付与であれば付与要求処理を開始する
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {  //　アプリが受け取っているアクセス許可を問い合わせる
            requestStoragePermission();  //　まだアクセス許可を取得していなければこのScopeに飛んでくる
        }
        else {
            storageGranted = true;
            showFragmentIfReady();
        }
    }


    //　※このメソッドはcheckStoragePermissionで許可なしの場合に呼ばれる
    private void requestStoragePermission() {
        // Both branches make the same request. The rationale branch only adds a toast when the
        // user has already denied once. The answer is handled in onRequestPermissionsResult under
        // storageRequestCode.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String requestText = getString(R.string.per_storage_not_toast);
            Toast.makeText(this, requestText, Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);  //　過去に拒否された状態
        }
        else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);  //　初回のリクエスト、または「次から聞かない」
        }
    }


    //　カメラアクセス許可の付与状態を確認、未付与であれば付与要求処理を開始する
    private void checkCameraPermission() {
        // When the permission is already held, the camera launches at once. Otherwise launchCamera
        // runs from onRequestPermissionsResult after a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        }
        else {
            cameraGranted = true;
            launchCamera();
        }
    }


    //　※このメソッドはcheckCameraPermissionで許可なしの場合に呼ばれる
    private void requestCameraPermission() {
        // Both branches issue the same request, and the answer lands in the cameraRequestCode
        // case.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, cameraRequestCode);  //　※一度拒否された場合
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);  // 初回または「次からは聞かない」
        }
    }


    //　カメラのアクセス許可が拒否され、再度の確認が表示されない状態の時に呼び出される
    private void showCameraDeniedDialog() {
        AlertDialog.Builder builder;
        // From API 14 the dialog is built on the DeviceDefault light dialog theme, and older
        // versions use the activity's own context.
        if (Build.VERSION.SDK_INT >= 14) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        }
        else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(getString(R.string.per_camera_ever_deny_title));
        builder.setMessage(getString(R.string.per_camera_ever_deny_massage));
        builder.setPositiveButton(getString(R.string.per_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                openAppSettings();
            }
        });
        // A null listener means the neutral button only dismisses the dialog.
        builder.setNeutralButton(getString(R.string.back), null);
        builder.create();
        builder.show();
    }


    //　Admob 広告バナーの表示リクエストを発行する
    private void loadAdBanner() {
        // The view must exist in activity_atop, and it is kept so the pause, resume and destroy
        // callbacks can reach it.
        adView = (AdView)findViewById(R.id.top_adView_banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    //ActivityResultを受け取る
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 10002:
            case 10001:  // カメラから戻ってきた場合
                // A result other than RESULT_OK under 10001 deletes the MediaStore row inserted
                // before launch, because the camera may have left an empty entry. Under 10002 only
                // the URI field is cleared, and the DCIM file path is not touched.
                if (resultCode != RESULT_OK) {  // 処理を途中でキャンセルしたような場合
                    if (requestCode == 10001) {  // ～API Level 18：ファイルが作成されている場合があるのでMediaStoreから削除
                        if (cameraImageUri != null) {
                            getContentResolver().delete(cameraImageUri, null, null);
                            cameraImageUri = null;
                        }
                    }
                    else if (requestCode == 10002) {  // API Level 19以降
                        cameraImageUri = null;
                    }
                    break;
                }

                if (resultCode == RESULT_CANCELED) {
                    break;
                }
                    // The starting value is a parsed empty string, so a code that sets nothing
                    // still ends in the error toast.
                    Uri camUri = Uri.parse("");
                    if (requestCode == 10001) {
                        // Without data.getData() the picture is the one at the output that was given.
                        camUri = data == null || data.getData() == null ? cameraImageUri: data.getData();
                    }
                    if (requestCode == 10002) {
                        // cameraFile may have been restored from the saved state if the process
                        // was recreated while the camera was open.
                        camUri = Uri.fromFile(cameraFile);
                    }

                // If code 10001 returns with no data and cameraImageUri is null, camUri is null
                // and the error toast is shown instead of opening the editor.
                if (camUri == null || camUri.equals("") || camUri.toString().isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.error_get_camera_img), Toast.LENGTH_SHORT).show();
                } else {
                    // The URI is saved before openEditor, so the string is already in preferences
                    // when AEdit starts.
                    saveImageUri(camUri.toString());
                    openEditor();
                }
                break;

            case settingsRequestCode:   // アプリケーション詳細設定から戻ってきたら
                // Coming back from settings, storage is checked again; if it is still denied,
                // another request is made. The ever-deny layout is hidden in every case, and a new
                // denial in the callback can show it again.
                if (Build.VERSION.SDK_INT >= 23) {
                    checkStoragePermission();
                }
                (findViewById(R.id.permission_ever_deny_layout)).setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }


    @Override
    public void onClick(View view) {
        // Clicks are handled in two stages. The first switch handles the permission buttons. The
        // second stage runs for every click but acts only while permission_deny_layout is hidden.
        int i = view.getId();
        switch (i) {

            //　アクセス許可に伴うボタン処理
            case R.id.permission_back_btn:   //　新規アクセス許可要求の画面からボタンが押された場合
                // The deny layout is hidden before the check, so a new refusal can show it again
                // through the callback.
                findViewById(R.id.permission_deny_layout).setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= 23) {
                    checkStoragePermission();
                }
                break;

            case R.id.permission_setting_btn:  //　一度拒否された状態での画面からボタンが押された場合
                openAppSettings();
                break;

            case R.id.permission_finish_btn:
                this.finish();
                break;

            default:
                break;
        }

        // Select buttons need storageGranted as well, while the camera and info buttons only need
        // the deny layout to be hidden. Permission button ids fall through to default here.
        if ((findViewById(R.id.permission_deny_layout)).getVisibility() == View.GONE) {
            if (storageGranted) {
                switch (i) {

                    case R.id.topicon:
                    case R.id.top_img_to_select:
                    case R.id.top_txt_to_select:
                        openImageGrid();
                        break;
                }
            }

                switch (i) {
                    case R.id.top_img_to_camera:
                    case R.id.top_txt_to_camera:
                        // Below API 23 the camera permission is treated as granted and the camera
                        // opens directly.
                        if (Build.VERSION.SDK_INT >= 23) {
                            checkCameraPermission();
                        } else {
                            cameraGranted = true;
                            launchCamera();
                        }
                        break;

                    case R.id.top_img_to_info:
                    case R.id.top_txt_to_info:
                        Intent intent = new Intent(this, AInfo.class);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            }
        }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case storageRequestCode:   //　ストレージ許可を要求、その結果を受け取った
                // An empty grantResults, which is what an interrupted request returns, is treated
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {   //　許可された
                    (findViewById(R.id.permission_deny_layout)).setVisibility(View.GONE);
                    storageGranted = true;
                    // A gallery launch goes straight to AEdit with the stream URI. A normal launch
                    // shows the photo list.
                    if (fromGallery) {
                        openEditWithImage();   // ギャラリーから起動されたとき
                    }
                    else {
                        showFragmentIfReady();  // コンテンツ部分のフラグメントを表示
                    }
                }
                else {  //　拒否された
                    // If the rationale can still be shown, the deny layout appears and its back
                    // button asks again. If not, the ever-deny layout appears and points to app
                    // settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // 「次回から聞かない」が選ばれずに拒否された場合 → 付与要求レイアウト表示
                        (findViewById(R.id.permission_deny_layout)).setVisibility(View.VISIBLE);
                    }
                    else {
                        // 「次回から聞かない」が選ばれて拒否された場合 → 詳細設定を促すレイアウト表示
                        (findViewById(R.id.permission_ever_deny_layout)).setVisibility(View.VISIBLE);
                    }
                }

                //　自分で解除されている可能性あり
                if (storageGranted) {  // アプリケーションはストレージアクセス許可が得られていると認識している時
                    // システム上の実際の許可状態を確認する
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        (findViewById(R.id.permission_deny_layout)).setVisibility(View.VISIBLE);
                        // The flag is checked against the system's actual state: if the system
                        // reports the permission as not granted, the flag is reset and the deny
                        // layout is shown again.
                        storageGranted = false;
                    }
                }
                break;


            case cameraRequestCode:  // カメラアクセス許可を要求、その結果を受け取った
                // A grant sets the flag and opens the camera at once.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {   //　許可された
                    cameraGranted = true;
                    launchCamera();
                }
                else {  // 拒否された
                    cameraGranted = false;
                    // A denial that can still be asked again gets a toast. One that cannot gets a
                    // dialog whose positive button opens app settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        // 「次回から聞かない」が選ばれずに拒否された場合
                        String toastText = getString(R.string.per_camera_deny_massage);
                        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // 「次回から聞かない」で拒否されている状態の時 → 詳細設定画面を開くよう促すダイアログ表示
                        showCameraDeniedDialog();
                    }
                }

                // As with storage, the flag is checked against the real system state before the
                // case ends.
                if (cameraGranted) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        cameraGranted = false;
                        String toastText = getString(R.string.per_camera_deny_massage);
                        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }


    // Activity破棄時の処理
    @Override
    protected void onDestroy() {
        // The static may hold another ATop instance. Destroying an ATop that was not opened from
        // the gallery finishes that instance; one opened from the gallery leaves it alone.
        if (!fromGallery) {
            if (currentActivity != null) {
                currentActivity.finish();
            }
            currentActivity = null;
        }
        if (adView != null) {
            // Releases the banner's resources along with the activity.
            adView.destroy();
        }
        Log.e("test", "test ATop activity is onDestoy");
        super.onDestroy();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable and Uri is Parcelable, so both fit in the bundle. Null values are
        // stored as null, and onCreate reads them back the same way.
        outState.putSerializable("cameraFile", cameraFile);
        outState.putParcelable("cameraImageUri", cameraImageUri);
    }


    // Activity一時停止時の処理
    @Override
    protected void onPause() {
        if (adView != null) {
            // The banner is paused before super.onPause, and resumed in onResume after
            // super.onResume.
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


}
