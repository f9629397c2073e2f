/*
 * Runs a shop portal app in two WebViews: a main content view and a drawer menu view inside a
 * sliding menu, with a footer of icon buttons below. On each launch or new intent, Initialize
 * rebuilds the screen and reads the registration row from SQLite. An unregistered device is sent
 * to registration; otherwise the device ids are posted to a user-check endpoint, and the JSON
 * reply fills the fields that choose the first page, the footer state, the contact prompt and the
 * menu items. Navigation goes through webkitStart, MyWebView, MenuWebView and the two
 * WebViewClients, which move shop-host URLs to https, append the user id and session key, choose
 * an in-app view, WebViewActivity or an outside app, and set FLAG_SECURE per URL. Pages call back
 * through the launchApp, HandleApp and FileDownLoad bridges, and most activity launches share the
 * one mIntent field.
 */
package jp.ixveza.app.docomoshop;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Initialize runs from both onCreate and onNewIntent, so most fields are reassigned for each
 * incoming intent. Some are not reset there and carry over from the earlier intent: mAuthFlg,
 * mMessageID, mStartUrl and mStaffId.
 */
public class DocomoShopAppActivity extends AppCompatActivity
{
    /**
     * Matched in onRequestPermissionsResult. A grant under this code finishes the activity after
     * starting either the registration screen or a fresh copy of this activity. A denial shows the
     * helper's alert dialog.
     */
    public static final int READ_PHONE_PERMISSION_REQUEST_CODE = 1;

    /**
     * Results under this code are walked by index together with PERMISSION_NAME. A request made
     * with it must therefore list permissions in the same order as that array, and no more than
     * its two entries.
     */
    public static final int OTHER_PERMISSION_REQUEST_CODE = 2;

    public static final int CONTACTS_PERMISSION_REQUEST_CODE = 3;

    /**
     * Results under this code only report. When any listed permission is denied, a snackbar says
     * location-based delivery is turned off, and nothing else changes.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 4;

    private AlertDialog.Builder  mAlertDialogBuilder;
    private AlertDialog mDialog;
    /**
     * Overlay wrapped around the content view in Initialize. CustomWebViewClient shows it when a
     * main-page load starts and hides it when the load finishes or reports an error.
     */
    private LoadingDialog mLoading;

    /**
     * Default shared preferences: the contact prompt flags and the auto-revoke flag are read from
     * them, and the registered shop_app_id is written to them.
     */
    private SharedPreferences sharedPref;

    private ImageView mHomeIcon;
    private ImageView mInfoIcon;
    private ImageView mEventIcon;
    private ImageView mContentsIcon;
    private ImageView mMypageIcon;

    private RelativeLayout mFooterArea;
    private RelativeLayout mFooter;

    private AppCompatTextView mShopName;

    /**
     * An ImageView cannot report which drawable it shows, so these two fields record the current
     * footer_nav2 and footer_nav3 variant. setInfoIcon, setEventIcon and setNewMarkIcon compare
     * against them to keep the new mark and the selected look independent of each other.
     */
    private int mLastInfoIconResourceId;
    private int mLastEventIconResourceId;

    /**
     * Request code for the error, registration and token-task launches. onActivityResult reacts to
     * those only through the shared RESULT_FIRST_USER check, which finishes this activity.
     */
    private final int mRequestCode = 0;
    /**
     * Copied from init_flg of the Preference row with id 1. The value 1 means setup is done; any
     * other value routes to RegistUserActivity, including the field's default 0 when no row
     * exists.
     */
    private int mInitFlg;
    /**
     * Parsed from the reply's versioncode. It is 0 when the key is absent, which suppresses the
     * update snackbar because that check needs a nonzero value.
     */
    private int mLatestVersionCode;
    /**
     * Shared intent reused for the ErrorActivity, RegistUserActivity, AddContactActivity,
     * WebViewActivity and PermissionDeleteCheckActivity launches. It is recreated only in
     * Initialize, onOptionsItemSelected and the phone-permission branch. Class names, flags and
     * extras set by one launch therefore stay on it for the next launch unless overwritten.
     */
    private Intent mIntent;
    /**
     * Shared by the token task, DownLoadTask and the web clip callbacks. The two task classes
     * clear it in onPreExecute, and a non-null value after their work is what leads to
     * ErrorActivity.
     */
    private String mErrorMessage;
    /**
     * Holds the user_reg_flg extra of a user_regi intent. While it is non-null, an OK status from
     * the server does not select mode 2, so the init page is used instead.
     */
    private String mUserRegiFlg;
    private String mPackageNameToBind;
    private String mOfficialShopName;

    /**
     * Push message id, taken first from a pushNotify intent and otherwise from a non-empty msg_id
     * in the server reply. When set, the start URL becomes the message board and the status-bar
     * notification with that numeric id is cancelled. Initialize does not clear it, so an id from
     * an earlier intent remains.
     */
    private String mMessageID;

    private int mVersionCode;
    private PackageManager mPackageManager;

    /**
     * Launcher packages split from the comma-separated shortcut_non_setting_pkg value. When the
     * default launcher is in this list, mode 1 skips the home shortcut request.
     */
    private String[] mShortcutNonList;
    private String mShopAppId;

    /**
     * mSkey is the session key from the reply's skey. It is appended as skey to the shop-host URLs
     * that the page loaders and link handlers build.
     */
    private String mSkey,mObjectId;
    /**
     * The scratch menu item is shown only when mShopScratchFlg is 1, and the coupon item is hidden
     * when mShopCouponId is 0. Both default to the string 0 when the reply omits them, and the
     * menu code needs them non-null.
     */
    private String mShopScratchFlg,mShopCouponId;

    private String mStatus;

    private String mDeviceToken;
    /**
     * Push receiving setting, with 1 meaning on. onPrepareOptionsMenu checks the matching menu
     * item from it, and onOptionsItemSelected flips it and sends it to the server.
     */
    private String mPushSendFlg;

    /**
     * Screen densityDpi, sent as density in the web clip request body.
     */
    private int mDensity;
    private SlidingMenu mSlidingMenu ;

    private WebView mWebView;
    private WebView mMenuWebView;

    /**
     * mAuthId is the device id, sent as auth_id and as user_app_id. mAuthFlg selects the start
     * page: 0 opens the init page with the footer disabled, and 3 opens the migration page with
     * mMigrationNo. 1 behaves like 2 but also requests a home shortcut, and 2 or any other value
     * opens the normal start URL.
     */
    private String mAuthId,mAuthSts,mAuthFlg,mMigrationNo;

    /**
     * Page chosen at startup. A qr_code intent sets it directly, and Initialize does not reset it,
     * so the default-page branch reuses a URL kept from an earlier intent when it is non-empty.
     */
    private String mStartUrl;

    /**
     * True when the start URL is handed to webkitStart rather than loaded straight into the main
     * WebView. A qr_code intent or a push message id sets it, and the top of Initialize resets it.
     */
    private boolean mWebkitStartFlg;

    /**
     * mStaffId comes from the page through setStaffID and is appended as app_staff_id to the
     * drawer, coupon and shop message board URLs; a non-empty value makes onPrepareOptionsMenu
     * reinflate the menu. The two flags come from add_contact_flg and add_other_contact_flg in the
     * reply, with 0 meaning no prompt.
     */
    private String mStaffId,mAddContactFlg,mAddOtherContactFlg;

    private CustomTabsSession mCustomTabsSession;
    private CustomTabsClient mCustomTabsClient;
    private CustomTabsServiceConnection mConnection;
    /**
     * Time in milliseconds of the back press that last showed the exit toast, or 0 before any.
     * onKeyDown finishes the activity when the next press comes within five seconds of it.
     */
    private long mBackBtnPressDate = 0;
    /**
     * String values of the user-check reply, keyed by JSON key. The two contact lists are excluded
     * because they are parsed into arrays instead.
     */
    private final HashMap<String, String> mResponseData = new HashMap<>();
    /**
     * Decoded values from the web clip and file download replies; the web clip callbacks clear it
     * before filling it. The sts, size, icon, title, url, data and file_ext entries are read back
     * from it by key.
     */
    private final HashMap<String, byte[]>  mResponse_byte = new HashMap<String, byte[]>();
    private OkHttpClient mClient;
    /**
     * Screenshot policy, from the reply's screen_shot_flg (default 2) or from a page through
     * setScreenshotFlg. Policy 1 lets the page loaders clear FLAG_SECURE on any URL, and while it
     * is null onResume leaves the window flags alone.
     */
    private String mScreenshotFlg;
    /**
     * Mirrors the window's secure state: 2 when FLAG_SECURE was added and 1 when it was cleared.
     * onStart reads it to add the flag again before the activity becomes visible.
     */
    private String mScreenshotStateFlg;
    private BackupManager mBackupManager;
    private ImageView mQaIcon;
    /**
     * Contacts parsed from contact_list and other_contact_list. Each stays null when the reply
     * lacks its key. When either startup prompt condition holds, entries from both arrays are
     * passed to AddContactActivity together.
     */
    private ContactObject[] mContact = null;
    private ContactObject[] mOtherContact = null;

    /**
     * Request code for the image chooser. filePathCallback holds the WebView's pending callback
     * until onActivityResult answers it with the picked URIs or null.
     */
    private static final int REQUEST_SELECT_FILE_CODE = 11;
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Request code for AddContactActivity; on RESULT_OK the returned result_msg is shown in a
     * snackbar.
     */
    public static final int ADD_CONTACT_ACTIVITY_CODE = 10;

    public static String[] PERMISSION_CONTACTS = {
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS };

    /**
     * Display names for OTHER_PERMISSION_REQUEST_CODE results, looked up by the same index as the
     * permissions array. A request with that code may therefore list at most two permissions.
     */
    String[] PERMISSION_NAME = {
            "位置情報","位置情報" };

    /**
     * Background job that waits, fetches the current Firebase Messaging token and posts it with
     * the device id to the shop server. It follows the AsyncTask shape: onPreExecute and
     * doInBackground run on a one-off worker thread, and onPostExecute is posted to the main
     * looper.
     */
    public class updateRegistrationIdTask {

        /**
         * Each call gets a new single-thread executor. Calling shutdown right after submit still
         * lets the submitted runnable finish, and the thread then ends instead of idling.
         */
        public void execute(){
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Runnable runnable = new AsyncRunnable();
            executor.submit(runnable);
            executor.shutdown();
        }

        private class AsyncRunnable implements Runnable{
            private Integer result;
            Handler handler = new Handler(Looper.getMainLooper());
            @Override
            public void run()
            {
                // Runs on the worker thread, not the main thread, which works here because it only
                // clears mErrorMessage.
                onPreExecute();
                result = doInBackground();
                // Handed to the main looper because onPostExecute may start an activity.
                handler.post(() -> onPostExecute(result));
            }
        }

        void onPreExecute(){
            // エラーメッセージを初期化する
            mErrorMessage = null;
        }

        /**
         * Returns 1 as soon as the token request has been issued. The upload itself happens later,
         * in the token listener and the OkHttp callback, so the returned value does not reflect
         * whether registration succeeded.
         */
        Integer doInBackground(){
            // 少し待ってからトークンを登録する
            try
            {
                // Pauses the worker thread for 10 * 1000 = 10,000 ms. An interrupt is only
                // printed, and registration continues without the rest of the wait.
                Thread.sleep(10 * 1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            //サーバのURL
            String url = "https://shop-portal.example/myshopapp/comm/regist_objectid.php";

            //FirebaseのRegIDを取得してサーバに登録する
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // A failed token lookup is logged and nothing is sent; no retry is
                        // scheduled here.
                        if (!task.isSuccessful()) {
                            Log.w("FIREBASE", "getInstanceId failed.", task.getException());
                            return;
                        }

                        // A null token is sent as the literal text empty rather than skipping the
                        // request.
                        String token = task.getResult() == null ? "empty" : task.getResult();

                        FormBody.Builder builder = new FormBody.Builder();
                        builder.add("device_token", token);
                        // user_app_id and object_id both carry mAuthId, which Initialize sets
                        // before it starts this task.
                        builder.add("user_app_id",  mAuthId);
                        builder.add("object_id" , mAuthId);
                        builder.add("os_flg" , "1");

                        // FORMでPOST用のユーザエージェントを付与します
                        RequestBody body = builder.build();

                        // The User-Agent comes from the http.agent system property, which
                        // Initialize sets to the WebView's agent string, so this request expects
                        // Initialize to have run first.
                        Request request = new Request.Builder()
                                .url(url)
                                .header("User-Agent", System.getProperty("http.agent"))
                                .post(body)
                                .build();

                        // Replaces the shared mClient field with a new client. Other requests in
                        // this activity do the same, so the field holds whichever client was
                        // created last.
                        mClient = new OkHttpClient();
                        mClient.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Closes the response to release its connection; the reply body is
                                // not inspected.
                                response.close();
                            }
                        });
                    });

            return 1;
        }

        /**
         * Runs on the main thread. When result is 0 and a message is set, it opens ErrorActivity
         * through the shared mIntent; otherwise it does nothing.
         */
        void onPostExecute(Integer result){
            // 非同期処理が終わった後の処理
            if(result == 0){
                // エラーダイアログを表示
                if (mErrorMessage != null){
                    System.out.println("mErrorMessage=" + mErrorMessage);
                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                    mIntent.putExtra("error_message", mErrorMessage);
                    startActivityForResult(mIntent,mRequestCode);
                }
            }
        }
    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before the setContentView call in Initialize, because window features can only
        // be requested before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // アプリの起動を制御
        Initialize(getIntent());
    }

    /**
     * Reuses the running activity for a new launch intent and runs the whole of Initialize again
     * with it. getIntent() keeps returning the first intent, because setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // アプリの起動を制御
        Initialize(intent);
    }

    /**
     * Builds the screen, checks registration, asks the server about the user and then picks the
     * first page. The network reply arrives on an OkHttp thread: parsing and the start-URL choice
     * happen there, and view changes are posted to the main looper. Because onNewIntent calls this
     * again, each new intent recreates the layout, the sliding menu and the WebView settings, and
     * clears the WebView caches.
     */
    public void Initialize(Intent intent){
        View vActivity = View.inflate(DocomoShopAppActivity.this, R.layout.main, null); // アクティビティのView階層
        mLoading = new LoadingDialog(DocomoShopAppActivity.this,getLayoutInflater());
        mLoading.setMessage("Now Loading...");
        // The loading dialog wraps the inflated layout and returns the view to install, so
        // mLoading must exist before setContentView. It is hidden at once so nothing covers the
        // screen until a main-page load starts.
        vActivity = mLoading.getLoadingView(vActivity);
        setContentView(vActivity);
        mLoading.hidden();

        // Used at the end of a successful user check to ask the system to schedule a backup pass.
        mBackupManager = new BackupManager(this);

        // 設定値の読み込み
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        getWindow().setStatusBarColor(Color.BLACK);

        // User-Agentを取得する
        WebView webView = new WebView(this);
        // A throwaway WebView supplies its user agent string. Storing it as the http.agent
        // property lets the OkHttp requests in this activity send the same agent as the pages.
        String ua = webView.getSettings().getUserAgentString();
        System.setProperty("http.agent", ua);

        // キャッチされない例外が発生した場合のハンドラクラスを指定する
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(DocomoShopAppActivity.this));

        // Googleヘルパー
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        // Checked here but used only at the end of Initialize: without Play services, the
        // PushRegistrationID alarm is scheduled.
        int googleStatus = googleApi.isGooglePlayServicesAvailable(this);
        boolean googlePlayServicesAvailable = false;
        if(googleStatus==ConnectionResult.SUCCESS) {
            googlePlayServicesAvailable = true;
        }

        // SlidingMenuの設定
        mSlidingMenu = new SlidingMenu(DocomoShopAppActivity.this);
        // set the Behind View
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        // enable mode of touch
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        // Set the Shadow
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);

        // Set the Behind Offset
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);

        // where to fade the Behind
        mSlidingMenu.setFadeDegree(0.35f);

        // attach to corresponding activity
        mSlidingMenu.attachToActivity(DocomoShopAppActivity.this, SlidingMenu.SLIDING_CONTENT);

        //  Set the menu layout
        mSlidingMenu.setMenu(R.layout.slidingmenumain);

        // Overrides the fullscreen touch mode set above, so the drawer cannot be swiped open. It
        // opens from the shop button and closes from that button or from closeMenu.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        //  WebViewの設定（ドロアーメニュー）
        mMenuWebView = findViewById(R.id.menu_web_area);
        // The cache and its disk files are cleared on each Initialize, for the drawer here and the
        // main view below.
        mMenuWebView.clearCache(true);
        //  スクロールバーを消す
        mMenuWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // リロード時のチラつきを防止
        mMenuWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //  WebViewの設定（メイン）
        mWebView = findViewById(R.id.main_web_area);
        mWebView.clearCache(true);
        //  スクロールバーを消す
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // リロード時のチラつきを防止
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        // Both footer trackers start at the plain variants, which setInfoIcon and setEventIcon
        // treat as neither new nor selected.
        mLastInfoIconResourceId = R.drawable.footer_nav2;
        mLastEventIconResourceId = R.drawable.footer_nav3;

        // ユーザ登録処理フラグ
        mUserRegiFlg = null;
        // Reset here because onNewIntent reuses the activity; only a qr_code intent or a push
        // message id sets it again.
        mWebkitStartFlg = false;

        // アラートダイアログ
        mAlertDialogBuilder = new AlertDialog.Builder(DocomoShopAppActivity.this);

        // アラートダイアログ
        mDialog = mAlertDialogBuilder.create();

        // Dispatches on intent_type: user_regi keeps the registration flag, pushNotify keeps the
        // message id, and qr_code routes its url through webkitStart. Unknown types and a missing
        // extra change nothing.
        if(intent.getStringExtra("intent_type")!=null){
            if(intent.getStringExtra("intent_type").equals("user_regi")){
                mUserRegiFlg = intent.getStringExtra("user_reg_flg");
            }
            if(intent.getStringExtra("intent_type").equals("pushNotify")){
                mMessageID = intent.getStringExtra("msg_id");
            }
            if(intent.getStringExtra("intent_type").equals("qr_code")){
                mWebkitStartFlg = true;
                mStartUrl = intent.getStringExtra("url");
            }
        }

        // Starts in the secure state, so onStart adds FLAG_SECURE until a page loader decides
        // screenshots are allowed.
        mScreenshotStateFlg = "2";

        // A fresh shared intent for this run, which drops extras left by launches made under the
        // previous intent.
        mIntent = new Intent();

        mPackageManager = this.getPackageManager();

        try
        {
            // アプリのversionCodeを取得
            PackageInfo packageInfo = mPackageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            // A failed lookup only prints the stack trace and leaves mVersionCode at its previous
            // value, which is 0 on first creation. The value is sent as appver and compared with
            // the server's latest version.
            mVersionCode = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // densityDpi is a value such as 480 on an xxhdpi screen; it is later sent as density in
        // web clip requests.
        mDensity = metrics.densityDpi;

        DatabaseOpenHelper helper = new DatabaseOpenHelper(DocomoShopAppActivity.this);
        SQLiteDatabase db_r = helper.getReadableDatabase();
        // Only the row with id 1 is read. If it is missing, mInitFlg and mShopAppId keep their
        // previous values, which are 0 and null on first creation.
        Cursor cursor = db_r.rawQuery("SELECT * FROM Preference WHERE id = 1", null);
        if (cursor.moveToFirst()) {
            int initFlgIndex = cursor.getColumnIndex("init_flg");
            int shopAppIdIndex = cursor.getColumnIndex("shop_app_id");
            mInitFlg = cursor.getInt(initFlgIndex);
            mShopAppId = cursor.getString(shopAppIdIndex);
        }
        // The cursor and database are closed before any network work, so the helper is not held
        // open across the async request.
        cursor.close();
        db_r.close();

        //  ショップバッジのクリア
        ShortcutBadger.removeCount(DocomoShopAppActivity.this);

        // 初期設定が済んでいない場合は、ユーザ登録画面を開く
        if (mInitFlg != 1){

            // Unregistered devices go to RegistUserActivity with empty shop and user ids. This
            // activity then finishes and returns, so no user check, token upload or alarm runs.
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.RegistUserActivity");
            mIntent.putExtra("shop_id", "");
            mIntent.putExtra("user_id", "");
            startActivityForResult(mIntent, mRequestCode);
            finish();
            return;
        }

        // 登録済みの行だけを書き写す (未登録では復元された前回の店舗を残す)
        SharedPreferences.Editor editor = sharedPref.edit();
        // Reached only for registered devices, because of the return above. apply writes in the
        // background and does not report failure.
        editor.putString("shop_app_id", mShopAppId);
        editor.apply();

        // AuthID生成＆ユーザ確認ゲート
        IdGeneration idGeneration = new IdGeneration(DocomoShopAppActivity.this);
        // mAuthId and the second id are sent as auth_id and auth_id2 to the user check. mAuthId
        // also becomes user_app_id and memkey in page URLs.
        mAuthId = idGeneration.getID();
        String authId2 = idGeneration.getID2();
        mFooterArea = findViewById(R.id.main_footer_area);
        mFooter = findViewById(R.id.footer);

        // フッターボタン
        mHomeIcon = findViewById(R.id.footer_btn1);
        mHomeIcon.setClickable(true);
        // Home selects footer slot 1 and passes the index2 page to webkitStart, which loads it in
        // the main WebView rather than in WebViewActivity.
        mHomeIcon.setOnClickListener(v -> {
            // ホーム
            setFooterIcon(1);
            webkitStart("http://shop-portal.example/myshopapp/index2.php");
        });

        mInfoIcon = findViewById(R.id.footer_btn2);
        mInfoIcon.setClickable(true);
        // Notices selects slot 2 and clears its new mark before opening the list; webkitStart
        // sends this non-index URL to WebViewActivity.
        mInfoIcon.setOnClickListener(v -> {
            // お知らせ
            setFooterIcon(2);
            setNewMarkIcon(2, "0");
            webkitStart("http://shop-portal.example/myshopapp/push_message_list.php");
        });

        mEventIcon = findViewById(R.id.footer_btn3);
        mEventIcon.setClickable(true);
        // Calendar follows the same order as notices. Its URL carries zoom=on, so the page loaders
        // enable pinch zoom.
        mEventIcon.setOnClickListener(v -> {
            // カレンダー
            setFooterIcon(3);
            setNewMarkIcon(3, "0");
            webkitStart("http://shop-portal.example/myshopapp/calendar.php?zoom=on");
        });

        mContentsIcon = findViewById(R.id.footer_btn4);
        mContentsIcon.setClickable(true);
        // Selects slot 4 and opens its page without touching any new mark.
        mContentsIcon.setOnClickListener(v -> {
            setFooterIcon(4);

            webkitStart("http://shop-portal.example/myshopapp/raiten.php");
        });


        // マイページ
        mMypageIcon = findViewById(R.id.main_mypage);
        mMypageIcon.setClickable(true);
        // The mypage icon clears its own new mark but leaves the footer selection unchanged.
        mMypageIcon.setOnClickListener(v ->
        {
            setNewMarkMypage("0");
            webkitStart("http://shop-portal.example/myshopapp/mypage.php");
        });

        // Form for the user check. shop_app_id is omitted when the Preference row had none, and
        // appver carries the installed versionCode.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("auth_id", mAuthId);
        builder.add("auth_id2", authId2);
        if(mShopAppId != null){
            builder.add("shop_app_id", mShopAppId);
        }
        builder.add("product" , Build.PRODUCT);
        builder.add("model" , Build.MODEL);
        builder.add("version" , Build.VERSION.RELEASE);
        builder.add("bf_relation_id" , "");
        builder.add("appver" , String.valueOf(mVersionCode));

        // FORMでPOST用のユーザエージェントを付与します
        RequestBody body = builder.build();

        // The endpoint's reply is read as a flat JSON object whose values are taken as strings
        // below.
        Request request = new Request.Builder()
                .url("https://shop-portal.example/myshopapp/comm/user_exists.php")
                .header("User-Agent", System.getProperty("http.agent"))
                .post(body)
                .build();

        mClient = new OkHttpClient();
        // Enqueued so the main thread is not blocked; both callbacks run on an OkHttp worker
        // thread.
        mClient.newCall(request).enqueue(new Callback() {

            // Main-looper handler used at the end of onResponse to run the view changes on the UI
            // thread.
            final Handler mainHandler = new Handler(Looper.getMainLooper());

            // Any network failure opens ErrorActivity with the connection error text and finishes
            // this activity; this runs on the OkHttp thread.
            @Override
            public void onFailure(Call call, IOException e) {
                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                mIntent.putExtra("error_message", getResources().getString(R.string.error_message_connect));
                startActivityForResult(mIntent,mRequestCode);
                finish();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Each top-level key is handled once. json.getString returns the nested
                    // contact arrays as JSON text, which is why they are parsed again below.
                    JSONObject json = new JSONObject(response.body().string());
                    Iterator<?> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next().toString();
                        String value = json.getString(key);

                        if(key.equals("contact_list")){
                            // The array text is parsed again. Each item must have all six keys: a
                            // missing one throws JSONException, and the whole reply then takes the
                            // error path below.
                            JSONArray items = new JSONArray(value);
                            mContact = new ContactObject[items.length()];

                            for( int i = 0 ; i < items.length() ; i++ ){
                                JSONObject item = items.getJSONObject(i);
                                mContact[i] = new ContactObject();
                                mContact[i].setFamilyName(item.get("family_name").toString());
                                mContact[i].setGivenName(item.get("given_name").toString());
                                mContact[i].setPFamilyName(item.get("phonetic_family_name").toString());
                                mContact[i].setPGivenName(item.get("phonetic_given_name").toString());
                                mContact[i].setTel(item.get("tel").toString());
                                mContact[i].setEmail(item.get("email").toString());
                            }

                        }else if(key.equals("other_contact_list")){
                            // Same layout as contact_list, stored separately so that
                            // AddContactActivity receives these entries after the main contacts.
                            JSONArray items = new JSONArray(value);
                            mOtherContact = new ContactObject[items.length()];

                            for( int i = 0 ; i < items.length() ; i++ ){
                                JSONObject item = items.getJSONObject(i);
                                mOtherContact[i] = new ContactObject();
                                mOtherContact[i].setFamilyName(item.get("family_name").toString());
                                mOtherContact[i].setGivenName(item.get("given_name").toString());
                                mOtherContact[i].setPFamilyName(item.get("phonetic_family_name").toString());
                                mOtherContact[i].setPGivenName(item.get("phonetic_given_name").toString());
                                mOtherContact[i].setTel(item.get("tel").toString());
                                mOtherContact[i].setEmail(item.get("email").toString());
                            }

                        }else{
                            // Every other key is kept as text, nested objects included, for the
                            // lookups that follow.
                            mResponseData.put(key, value);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON, or a contact item lacking a key, opens ErrorActivity and
                    // finishes. Nothing below runs, so no start URL is chosen.
                    e.printStackTrace();
                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                    mIntent.putExtra("error_message", getResources().getString(R.string.error_message_connect));
                    startActivityForResult(mIntent,mRequestCode);
                    finish();
                    return;
                }
                // 認証結果
                mAuthSts  = mResponseData.get("sts");
                // sts, read just above, drives the mode choice below. skey, shop_name and
                // push_send_flg are copied as given and are null when absent.
                mSkey      = mResponseData.get("skey");
                mOfficialShopName = mResponseData.get("shop_name");
                mPushSendFlg = mResponseData.get("push_send_flg");

                // Optional keys fall back to string defaults so later equals calls on them have a
                // value: 0 for scratch and coupon, and 2 for the screenshot policy.
                if(mResponseData.get("shop_scratch_flg") != null) {
                    mShopScratchFlg = mResponseData.get("shop_scratch_flg");
                }else{
                    mShopScratchFlg = "0";
                }

                if(mResponseData.get("shop_coupon_id") != null) {
                    mShopCouponId = mResponseData.get("shop_coupon_id");
                }else{
                    mShopCouponId = "0";
                }

                if(mResponseData.get("screen_shot_flg") != null) {
                    mScreenshotFlg = mResponseData.get("screen_shot_flg");
                }else{
                    mScreenshotFlg = "2";
                }

                String strLatestVersionCode = mResponseData.get("versioncode");
                // An absent versioncode becomes 0, which turns off the update check.
                if(strLatestVersionCode == null){
                    mLatestVersionCode = 0;
                } else {
                    mLatestVersionCode = Integer.parseInt(strLatestVersionCode);
                }

                // ショートカット作成がサポートされていないパッケージ
                String shortcutSetting = null;
                mShortcutNonList = null;

                shortcutSetting = mResponseData.get("shortcut_non_setting_pkg");
                if(shortcutSetting != null){
                    // Entries are not trimmed. A value of a,b gives two entries, but a, b gives a
                    // second entry with a leading space that no launcher package matches.
                    mShortcutNonList = shortcutSetting.split(",");
                }

                // プッシュ通知のメッセージID（起動元がステータスバーのプッシュメッセージの場合）
                String msgId = mResponseData.get("msg_id");
                // An id from a pushNotify intent takes priority. The server's msg_id is used only
                // when no id came with the intent and the server value is non-empty.
                if(mMessageID == null){
                    if(msgId != null && !msgId.equals("")){
                        mMessageID = msgId;
                    }
                }

                // マイページ登録した連絡先登録を促すフラグ
                String reg_contact_flg = mResponseData.get("add_contact_flg");
                // A missing prompt flag becomes 0, meaning no contact prompt for that list.
                if(reg_contact_flg == null){
                    mAddContactFlg = "0";
                } else {
                    mAddContactFlg = reg_contact_flg;
                }

                // 連絡先登録を促すフラグ
                String reg_other_contact_flg = mResponseData.get("add_other_contact_flg");
                if(reg_other_contact_flg == null){
                    mAddOtherContactFlg = "0";
                } else {
                    mAddOtherContactFlg = reg_other_contact_flg;
                }

                // Holds the query parameters of a VIEW intent's URI, which are later appended to
                // the default start page.
                final HashMap<String, String> paramMap = new HashMap<>();

                String action = intent.getAction();
                if(Intent.ACTION_VIEW.equals(action)) {
                    String url = intent.getDataString();
                    String[] urlParts = url.split("//");

                    if(urlParts.length == 2) {

                        String[] queryPairs = urlParts[1].split("&");
                        if(queryPairs.length != 0){
                            for(String param: queryPairs){
                                String[] keyValue = param.split("=");
                                if(keyValue.length == 2){
                                    String[] keyParts = keyValue[0].split("\\?");
                                    if(keyParts.length == 2){
                                        keyValue[0] = keyParts[1];
                                    }
                                    paramMap.put(keyValue[0],keyValue[1]);
                                }
                            }
                        }

                        mAuthFlg = paramMap.get("init");

                        // A VIEW link without init gets 999, which falls through to the default
                        // start page just like mode 2.
                        if(mAuthFlg == null){
                            mAuthFlg = "999";
                        }

                        // Mode 3 needs migration_no from the same link; without it, the merge URL
                        // ends in migration_no=null.
                        if(mAuthFlg.equals("3")){
                            mMigrationNo = paramMap.get("migration_no");
                        }
                    }
                } else if(mAuthSts.equals("OK") && mUserRegiFlg == null){
                    // For launches that are not links, an OK status with no registration flag
                    // gives mode 2. Any other status, or a launch right after registration, gives
                    // mode 0 and the init page.
                    mAuthFlg = "2";
                } else {
                    mAuthFlg = "0";
                }

                // Reached with null only when a VIEW link could not be split into two parts and no
                // earlier value remained; such launches are treated as mode 2.
                if(mAuthFlg == null){
                    mAuthFlg = "2";
                }

                if(mAuthFlg.equals("0")){
                    // The init page URL carries appver, skey and memkey. For versionCode 12 and
                    // skey K it reads init_page.php?appver=12&skey=K&memkey= followed by the
                    // device id.
                    mStartUrl = "http://shop-portal.example/myshopapp/init_page.php" + "?appver=" + mVersionCode + "&skey=" + mSkey + "&"
                            + "memkey=" + mAuthId;

                } else if(mAuthFlg.equals("3")){
                    mStartUrl = "http://shop-portal.example/continue/merge.php" + "?migration_no=" + mMigrationNo ;
                } else {
                    if (mMessageID != null) {

                        // The message id doubles as the notification id to cancel, so it must be
                        // numeric. The message board page then opens through webkitStart because
                        // mWebkitStartFlg is set.
                        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // 指定したIDのステータスバーの通知を消去
                        mgr.cancel(Integer.parseInt(mMessageID));

                        mStartUrl = "http://shop-portal.example/myshopapp/message_board2.php?user_app_id="
                                + mAuthId.toString() + "&msg_id=" + mMessageID.toString() ;

                        mWebkitStartFlg = true;

                    }else{

                        if(mAuthFlg.equals("1")){

                            // In mode 1 on Android 8.0 and later, a pinned home shortcut is
                            // requested unless the default launcher is in mShortcutNonList. A null
                            // launcher matches no entry, so the request still goes out.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                String launcherPkg = getLauncherPackageName(DocomoShopAppActivity.this);
                                boolean exists = false;

                                if(mShortcutNonList != null){
                                    for(String shortCutPkg : mShortcutNonList){
                                        if(shortCutPkg.equals(launcherPkg)){
                                            exists = true;
                                            break;
                                        }
                                    }
                                }

                                if(launcherPkg != null && exists){
                                    // 処理なし
                                } else {
                                    // ホームアイコン作成
                                    makeAppShortCut(DocomoShopAppActivity.this);

                                }
                            }
                        }

                        // Default start page, used when no qr_code URL was kept: index2 plus the
                        // link's parameters re-joined. For example, the map init=1, shop=5 gives
                        // index2.php?init=1&shop=5, in the map's own order. An empty map leaves
                        // index2 bare.
                        if(mStartUrl == null || mStartUrl.equals("")){
                            mStartUrl  = "http://shop-portal.example/myshopapp/index2.php";

                            StringBuilder params = new StringBuilder();

                            for(Map.Entry<String, String> entry : paramMap.entrySet()){
                                if(!params.toString().equals("")) params.append("&");
                                params.append(entry.getKey()).append("=").append(entry.getValue());
                            }

                            if(!params.toString().equals("")){
                                mStartUrl = mStartUrl + "?" + params;
                            }
                        }
                    }
                }

                // View work is posted to the main thread, since everything above ran on the OkHttp
                // thread.
                mainHandler.post(() -> {
                    // Init mode disables every footer button and the mypage icon; the next
                    // Initialize makes them clickable again.
                    if(mAuthFlg.equals("0")){
                        mHomeIcon.setClickable(false);
                        mInfoIcon.setClickable(false);
                        mEventIcon.setClickable(false);
                        mContentsIcon.setClickable(false);
                        mMypageIcon.setClickable(false);
                    }
                    // ショップ名
                    mShopName = findViewById(R.id.main_shop_name);

                    // A missing or empty shop name leaves the layout's text and color unchanged.
                    if (mOfficialShopName != null && !mOfficialShopName.equals(""))
                    {
                        mShopName.setText(mOfficialShopName);
                        mShopName.setTextColor(getResources().getColor(R.color.mainShopColor));
                    }

                    ImageView mainAppShopView = findViewById(R.id.main_app_shop);

                    // The drawer button is wired only outside init mode. Each opening builds a new
                    // MenuWebView, which reapplies the settings, client and bridges before loading
                    // the drawer page.
                    if (!mAuthFlg.equals("0"))
                    {
                        // アプリショップボタン
                        mainAppShopView.setClickable(true);
                        mainAppShopView.setOnClickListener(v ->  {
                            // ドロアーメニュー制御
                            if(mSlidingMenu.isMenuShowing()) {
                                mSlidingMenu.showContent(true);
                            }else {
                                new MenuWebView("http://shop-portal.example/myshopapp/drawer_menu.php?user_app_id=" +
                                        mAuthId.toString() + "&version=" + mVersionCode + "&app_staff_id=" + mStaffId + "").showWebView();
                                mSlidingMenu.showMenu(true);
                            }
                        });
                    }

                    // WebViewを表示
                    if(mWebkitStartFlg){
                        // runOnUiThread runs the action at once here, because this code is already
                        // on the main thread. For non-index URLs, webkitStart opens
                        // WebViewActivity on top, and the check below loads index2 behind it when
                        // the main WebView has no URL yet.
                        runOnUiThread(() -> webkitStart(mStartUrl));

                        // WebViewの訪問履歴が無かったら、トップページにする
                        if(mWebView.getUrl() == null){
                            new MyWebView("http://shop-portal.example/myshopapp/index2.php").showWebView();
                        }
                    } else {
                        // httpの起動処理
                        new MyWebView(mStartUrl).showWebView();
                    }

                    // アプリアップデートの通知表示
                    if(mInitFlg == 1 && mLatestVersionCode != 0) {
                        // Any difference triggers the snackbar, so a server value lower than the
                        // installed code also shows it.
                        if (mVersionCode != mLatestVersionCode )
                        {
                            Snackbar.make(findViewById(R.id.coordinatorLayout),
                                    R.string.update_message, Snackbar.LENGTH_LONG).show();
                        }
                    }

                    // 連絡先登録処理
                    int contact_flg = sharedPref.getInt("add_contact_flg", 0);
                    // The preferences default to 0 for the main flag and -1 for the other flag,
                    // and a prompt needs -1. With nothing stored, only the other-contact condition
                    // can pass, and when it does, entries from both arrays are collected.
                    int contact_flg_other = sharedPref.getInt("add_contact_other_flg", -1);

                    // No contact prompt is shown in init mode or when opening a push message.
                    if (!mAuthFlg.equals("0") && mMessageID == null){
                        ArrayList<String> familyNames = new ArrayList<>();
                        ArrayList<String> givenNames = new ArrayList<>();
                        ArrayList<String> pFamilyNames = new ArrayList<>();
                        ArrayList<String> pGivenNames = new ArrayList<>();
                        ArrayList<String> tels = new ArrayList<>();
                        ArrayList<String> emails = new ArrayList<>();

                        if ( (contact_flg == -1 && !mAddContactFlg.equals("0")) ||
                                (contact_flg_other == -1 && !mAddOtherContactFlg.equals("0"))
                        ) {
                            if(mContact != null && mContact.length >= 1){
                                for( ContactObject contactobj : mContact ){
                                    familyNames.add(contactobj.familyName);
                                    givenNames.add(contactobj.givenName);
                                    pFamilyNames.add(contactobj.pfamilyName);
                                    pGivenNames.add(contactobj.pgivenName);
                                    tels.add(contactobj.tel);
                                    emails.add(contactobj.email);
                                }
                            }

                            if(mOtherContact != null && mOtherContact.length >= 1){
                                for( ContactObject contactobj : mOtherContact ){
                                    familyNames.add(contactobj.familyName);
                                    givenNames.add(contactobj.givenName);
                                    pFamilyNames.add(contactobj.pfamilyName);
                                    pGivenNames.add(contactobj.pgivenName);
                                    tels.add(contactobj.tel);
                                    emails.add(contactobj.email);
                                }
                            }
                        }

                        // Parallel arrays go to AddContactActivity: index i of each array
                        // describes the same contact, with main contacts first and then other
                        // contacts.
                        if(familyNames.size() >= 1){
                            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.AddContactActivity");

                            String[] ar_f_name = familyNames.toArray( new String[0] );
                            String[] ar_g_name = givenNames.toArray( new String[0] );
                            String[] ar_pf_name = pFamilyNames.toArray( new String[0] );
                            String[] ar_pg_name = pGivenNames.toArray( new String[0] );
                            String[] ar_tel = tels.toArray( new String[0] );
                            String[] ar_email = emails.toArray( new String[0] );

                            mIntent.putExtra("family_name", ar_f_name);
                            mIntent.putExtra("given_name", ar_g_name);
                            mIntent.putExtra("phonetic_family_name", ar_pf_name);
                            mIntent.putExtra("phonetic_given_name", ar_pg_name);
                            mIntent.putExtra("tel", ar_tel);
                            mIntent.putExtra("email", ar_email);

                            mIntent.putExtra("shop_name", mOfficialShopName);

                            // 連絡先回線追加フラグ
                            mIntent.putExtra("ShopAppFlg", true);
                            mIntent.putExtra("add_contact_flg", mAddContactFlg);
                            mIntent.putExtra("add_other_contact_flg", mAddOtherContactFlg);

                            startActivityForResult(mIntent, ADD_CONTACT_ACTIVITY_CODE);

                        }
                    }

                    // 権限の自動削除が有効な場合は確認画面を表示する
                    boolean isAutoRevoke = false;
                    // A nonzero isAutoRevoke_flg in preferences suppresses the check below.
                    int autoRevokePref = sharedPref.getInt("isAutoRevoke_flg", 0);

                    if(autoRevokePref == 0){
                        if(!mAuthFlg.equals("0")){
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){

                                // On Android 11 and later, an app not exempt from automatic
                                // permission removal gets PermissionDeleteCheckActivity through
                                // the shared mIntent. Earlier versions never reach it, because
                                // isAutoRevoke stays false.
                                if(!mPackageManager.isAutoRevokeWhitelisted()){
                                    isAutoRevoke = true;
                                }

                            }

                            if(isAutoRevoke){

                                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.PermissionDeleteCheckActivity");
                                startActivity(mIntent);
                                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_keep);
                            }
                        }
                    }

                    // backup
                    Log.d("Backup", "dataChanged...");
                    // Tells the backup service that app data changed, so a backup pass is
                    // scheduled after each successful user check.
                    mBackupManager.dataChanged();


                });
            }
        });

        // 新FCMトークン操作
        new updateRegistrationIdTask().execute();

        // The token task above starts without waiting for the user check, using mAuthId set
        // earlier. Without Play services, an alarm for PushRegistrationID is also set
        // CommonConst.GOOGLEPLAYSTORE_WAKE_TIME milliseconds ahead.
        if(!googlePlayServicesAvailable){
            setAlermManager(CommonConst.GOOGLEPLAYSTORE_WAKE_TIME);
        }
    }

    @Override
    public void onStart()
    {
        // Adds FLAG_SECURE before the window is shown again when the last page decision left the
        // secure state. A cleared state leaves the flag as it was.
        if(mScreenshotStateFlg.equals("2")){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        super.onStart();
    }

    @Override
    public void onResume()
    {
        // Runs only after the server policy is known and a page is loaded. Under policy 2, a URL
        // containing any SCREENSHOT_OFF_URL_LIST entry turns the secure flag back on, and an ss=ng
        // parameter does so under any policy. Nothing here clears the flag.
        if(mScreenshotFlg != null){
            if(mWebView.getUrl() != null){

                for(int i=0; i < CommonConst.SCREENSHOT_OFF_URL_LIST.length; i++) {
                    if(mWebView.getUrl().contains(CommonConst.SCREENSHOT_OFF_URL_LIST[i])){
                        if(mScreenshotFlg.equals("2")){
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                            mScreenshotStateFlg = "2";
                            break;
                        }
                    }
                }
                // スクリーンショットパラメータ
                if(mWebView.getUrl().contains("ss=ng")){
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    mScreenshotStateFlg = "2";
                }
            }
        }

        super.onResume();
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * キーイベントを処理するメソッド.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the main WebView's history. At the start of history, the first press
        // shows the exit toast and records the time, and a second press within five seconds
        // finishes. Presses at 1,000 and 3,000 ms finish; presses at 1,000 and 6,000 ms show the
        // toast again, since 1,000 + 5,000 <= 6,000. A recorded time later than now, after a clock
        // change, also restarts the cycle.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(mWebView.canGoBack()){
                mWebView.goBack();
                return true;
            }
            long time = System.currentTimeMillis();
            if(mBackBtnPressDate == 0 || mBackBtnPressDate >= time || mBackBtnPressDate + 5 * 1000 <= time){
                Toast toast = Toast.makeText(this,R.string.finish_message,Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
                mBackBtnPressDate = time;
                return false;
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_FIRST_USER from any child finishes this activity whatever the request code; the
        // checks below still run.
        if(resultCode == RESULT_FIRST_USER){
            finish();
        }

        if(requestCode==ADD_CONTACT_ACTIVITY_CODE){
            if(resultCode==RESULT_OK){
                // On RESULT_OK, data is expected to carry result_msg, which is shown as a short
                // snackbar.
                String nMsg = data.getStringExtra("result_msg");
                Snackbar.make(findViewById(R.id.coordinatorLayout), nMsg, Snackbar.LENGTH_SHORT).show();
            }
        }

        // Every chooser result must reach the WebView's callback, with null on cancel, before the
        // page can open another chooser. The field is then cleared so the same callback is not
        // answered twice.
        if (requestCode == REQUEST_SELECT_FILE_CODE) {
            if (this.filePathCallback != null) {
                if(resultCode==RESULT_OK) {
                    Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                    filePathCallback.onReceiveValue(result);
                }else{
                    this.filePathCallback.onReceiveValue(null);
                }
            }
            this.filePathCallback = null;
        }
    }

    // フッターアイコンの処理
    private void setFooterIcon(int index)
    {
        // While the footer is hidden, icons and trackers are left unchanged, so calls made before
        // the footer is shown have no effect.
        if(mFooterArea.getVisibility() != View.VISIBLE) {
            return;
        }

        // Indexes 1 to 4 select that slot and deselect the others. Any other value, such as 9 from
        // the drawer client, selects home.
        if (index == 1)
        {
            mHomeIcon.setImageResource(R.drawable.footer_nav1_sel);

            setInfoIcon(1);
            setEventIcon(1);
            mContentsIcon.setImageResource(R.drawable.footer_nav4);
        }
        else if(index == 2)
        {
            mHomeIcon.setImageResource(R.drawable.footer_nav1);

            setInfoIcon(2);
            setEventIcon(2);
            mContentsIcon.setImageResource(R.drawable.footer_nav4);
        }
        else if(index == 3)
        {
            mHomeIcon.setImageResource(R.drawable.footer_nav1);

            setInfoIcon(3);
            setEventIcon(3);
            mContentsIcon.setImageResource(R.drawable.footer_nav4);
        }
        else if(index == 4)
        {
            mHomeIcon.setImageResource(R.drawable.footer_nav1);

            setInfoIcon(4);
            setEventIcon(4);

            mContentsIcon.setImageResource(R.drawable.footer_nav4_sel);
        }
        else
        {

            mHomeIcon.setImageResource(R.drawable.footer_nav1_sel);

            // その他はホーム画面
            setInfoIcon(1);
            setEventIcon(1);
            mContentsIcon.setImageResource(R.drawable.footer_nav4);
        }
    }

    /**
     * A four-state machine over plain, selected, new and new-selected. For another slot,
     * new-selected becomes new, plain or selected become plain, and new stays. For slot 2, new
     * becomes new-selected, plain or selected become selected, and new-selected stays. Tapping
     * notices while it has an unread mark therefore keeps the mark and shows the selection.
     */
    private void setInfoIcon(int menuIndex)
    {
        if(menuIndex != 2)
        {
            // ホーム
            if(mLastInfoIconResourceId == R.drawable.footer_nav2_new_sel)
            {
                mInfoIcon.setImageResource(R.drawable.footer_nav2_new);
                mLastInfoIconResourceId = R.drawable.footer_nav2_new;
            }
            else if(mLastInfoIconResourceId != R.drawable.footer_nav2_new)
            {
                mInfoIcon.setImageResource(R.drawable.footer_nav2);
                mLastInfoIconResourceId = R.drawable.footer_nav2;
            }
        }
        else
        {
            // お知らせ
            if(mLastInfoIconResourceId == R.drawable.footer_nav2_new)
            {
                mInfoIcon.setImageResource(R.drawable.footer_nav2_new_sel);
                mLastInfoIconResourceId = R.drawable.footer_nav2_new_sel;
            }
            else if(mLastInfoIconResourceId != R.drawable.footer_nav2_new_sel)
            {
                mInfoIcon.setImageResource(R.drawable.footer_nav2_sel);
                mLastInfoIconResourceId = R.drawable.footer_nav2_sel;
            }
        }
    }

    /**
     * Same state machine as setInfoIcon, applied to the calendar icon and slot 3.
     */
    private void setEventIcon(int menuIndex)
    {
        if(menuIndex != 3)
        {
            // ホーム
            if(mLastEventIconResourceId == R.drawable.footer_nav3_new_sel)
            {
                mEventIcon.setImageResource(R.drawable.footer_nav3_new);
                mLastEventIconResourceId = R.drawable.footer_nav3_new;
            }
            else if(mLastEventIconResourceId != R.drawable.footer_nav3_new)
            {
                mEventIcon.setImageResource(R.drawable.footer_nav3);
                mLastEventIconResourceId = R.drawable.footer_nav3;
            }
        }
        else
        {
            // カレンダー
            if(mLastEventIconResourceId == R.drawable.footer_nav3_new)
            {
                mEventIcon.setImageResource(R.drawable.footer_nav3_new_sel);
                mLastEventIconResourceId = R.drawable.footer_nav3_new_sel;
            }
            else if(mLastEventIconResourceId != R.drawable.footer_nav3_new_sel)
            {
                mEventIcon.setImageResource(R.drawable.footer_nav3_sel);
                mLastEventIconResourceId = R.drawable.footer_nav3_sel;
            }
        }
    }

    //  マイページアイコンの新着マーク設定
    private void setNewMarkMypage(String strMarkIcon)
    {
        // Only 1 and 0 change the icon; any other string is ignored.
        if(strMarkIcon.equals("1")) {
             mMypageIcon.setImageResource(R.drawable.ic_mypage_new);
        }else if(strMarkIcon.equals("0")) {
            mMypageIcon.setImageResource(R.drawable.ic_mypage);
        }
    }


    // 新着マーク設定（フッターアイコン）
    private void setNewMarkIcon(int menuIndex, String strMarkIcon)
    {
        // For slots 2 and 3, 1 adds the new mark and keeps selection, so selected becomes
        // new-selected. 0 removes the mark, so new-selected becomes selected. Any other value
        // flips selection on marked icons, new to new-selected and back. Plain icons ignore 0 and
        // other values, marked icons ignore 1, and other slots are ignored.
        if(menuIndex == 2)
        {
            if(strMarkIcon.equals("1")) {
                // ホーム
                if (mLastInfoIconResourceId == R.drawable.footer_nav2) {

                    mInfoIcon.setImageResource(R.drawable.footer_nav2_new);
                    mLastInfoIconResourceId = R.drawable.footer_nav2_new;

                } else if (mLastInfoIconResourceId == R.drawable.footer_nav2_sel) {

                    mInfoIcon.setImageResource(R.drawable.footer_nav2_new_sel);
                    mLastInfoIconResourceId = R.drawable.footer_nav2_new_sel;
                }
            }else {
                if(strMarkIcon.equals("0")){
                    // ホーム
                    if(mLastInfoIconResourceId == R.drawable.footer_nav2_new)
                    {
                        mInfoIcon.setImageResource(R.drawable.footer_nav2);
                        mLastInfoIconResourceId = R.drawable.footer_nav2;
                    }
                    else if(mLastInfoIconResourceId == R.drawable.footer_nav2_new_sel)
                    {
                        mInfoIcon.setImageResource(R.drawable.footer_nav2_sel);
                        mLastInfoIconResourceId = R.drawable.footer_nav2_sel;
                    }
                }else{
                    if(mLastInfoIconResourceId == R.drawable.footer_nav2_new)
                    {
                        mInfoIcon.setImageResource(R.drawable.footer_nav2_new_sel);
                        mLastInfoIconResourceId = R.drawable.footer_nav2_new_sel;
                    }
                    else if(mLastInfoIconResourceId == R.drawable.footer_nav2_new_sel)
                    {
                        mInfoIcon.setImageResource(R.drawable.footer_nav2_new);
                        mLastInfoIconResourceId = R.drawable.footer_nav2_new;
                    }
                }
            }
        }else if(menuIndex == 3){
            if(strMarkIcon.equals("1")) {
                // ホーム
                if (mLastEventIconResourceId == R.drawable.footer_nav3) {

                    mEventIcon.setImageResource(R.drawable.footer_nav3_new);
                    mLastEventIconResourceId = R.drawable.footer_nav3_new;

                } else if (mLastEventIconResourceId == R.drawable.footer_nav3_sel) {

                    mEventIcon.setImageResource(R.drawable.footer_nav3_new_sel);
                    mLastEventIconResourceId = R.drawable.footer_nav3_new_sel;
                }
            }else {
                if(strMarkIcon.equals("0")){
                    // ホーム
                    if(mLastEventIconResourceId == R.drawable.footer_nav3_new)
                    {
                        mEventIcon.setImageResource(R.drawable.footer_nav3);
                        mLastEventIconResourceId = R.drawable.footer_nav3;
                    }
                    else if(mLastEventIconResourceId == R.drawable.footer_nav3_new_sel)
                    {
                        mEventIcon.setImageResource(R.drawable.footer_nav3_sel);
                        mLastEventIconResourceId = R.drawable.footer_nav3_sel;
                    }
                }else{
                    if(mLastEventIconResourceId == R.drawable.footer_nav3_new)
                    {
                        mEventIcon.setImageResource(R.drawable.footer_nav3_new_sel);
                        mLastEventIconResourceId = R.drawable.footer_nav3_new_sel;
                    }
                    else if(mLastEventIconResourceId == R.drawable.footer_nav3_new_sel)
                    {
                        mEventIcon.setImageResource(R.drawable.footer_nav3_new);
                        mLastEventIconResourceId = R.drawable.footer_nav3_new;
                    }
                }
            }
        }
    }

    /**
     * Shortcut that relaunches this activity with ACTION_MAIN, labeled with the home_icon string
     * and showing the launcher icon.
     */
    public static void makeAppShortCut(Context context)
    {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(context, "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
        String title = context.getResources().getString(R.string.home_icon);
        int iconResourceId = R.mipmap.ic_launcher;	// アイコン画像の指定
        // ショートカット作成
        makeShortCut(context, shortcutIntent, title, iconResourceId);
    }

    /**
     * ショートカット作成処理
     */
    private static void makeShortCut(Context context, Intent shortcutIntent, String title, int iconResourceId)
    {
        // Android 8.0 and later ask ShortcutManager to pin the shortcut, using the title as its
        // id, so requests with the same title share one id. On a launcher without pin support a
        // toast is shown through a cast to Activity, so context must be an activity on that path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if(shortcutManager.isRequestPinShortcutSupported()){
                Icon shortcutIcon = Icon.createWithResource(context, iconResourceId);
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(context.getApplicationContext(), title)
                                .setShortLabel(title)
                                .setLongLabel(title)
                                .setIcon(shortcutIcon)
                                .setIntent(shortcutIntent)
                                .build();

                // No callback is passed, so whether the user confirms the pin is not reported
                // back.
                shortcutManager.requestPinShortcut(pinShortcutInfo, null);
            }else{
                ((Activity)context).runOnUiThread(() ->
                        Toast.makeText(context,"この端末のホームアプリはホームアイコンを作成できません。",Toast.LENGTH_SHORT).show()
                );
            }
        }else{

            // ショートカットを作成するIntent
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // 必須：起動アプリケーションのIntent
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            // Before Android 8.0, the launcher install broadcast carries the launch intent, a
            // resource icon and the name. duplicate set to false asks the launcher not to add a
            // second identical shortcut.
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context, iconResourceId));
            // 必須：ショートカットの名前
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

            // Intentがすでに作成されている場合、Intentを作成しない
            intent.putExtra("duplicate", false);
            // ショートカット作成を促すBroadcast
            context.sendBroadcast(intent);
        }
    }

    /**
     * Home shortcut that opens url with ACTION_VIEW, used for web clips; the bitmap becomes its
     * icon.
     */
    public static void makeWebPageShortCut(Context context, String title, String url, Bitmap bitmap) {
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        shortcutIntent.setData(Uri.parse(url));

        makeShortCut2(context, shortcutIntent, title, url, bitmap);
    }

    //  WEBクリップ作成処理
    private static void makeShortCut2(Context context, Intent shortcutIntent, String title, String url, Bitmap bitmap)
    {
        // Same pin flow as makeShortCut, but with a bitmap icon. The title is again the shortcut
        // id, so two clips with the same title share one id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if(shortcutManager.isRequestPinShortcutSupported()){
                Icon shortcutIcon = Icon.createWithBitmap(bitmap);
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(context.getApplicationContext(), title)
                                .setShortLabel(title)
                                .setLongLabel(title)
                                .setIcon(shortcutIcon)
                                .setIntent(shortcutIntent)
                                .build();

                shortcutManager.requestPinShortcut(pinShortcutInfo, null);
            }else{
                ((Activity)context).runOnUiThread(() ->
                        Toast.makeText(context,"この端末のホームアプリはWEBクリップを作成できません。",Toast.LENGTH_SHORT).show()
                );
            }
        }else{
            // ショートカットを作成するIntent
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // 必須：起動アプリケーションのIntent
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            // Pre-8.0 broadcasts carry the bitmap itself as the icon extra instead of a resource.
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON,bitmap);
            // 必須：ショートカットの名前
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

            // Intentがすでに作成されている場合、Intentを作成しない
            intent.putExtra("duplicate", false);
            // ショートカット作成を促すBroadcast
            context.sendBroadcast(intent);
        }
    }

    private static void removeAppShortCut(Context context)
    {
        // Sends uninstall broadcasts for shortcuts to MainActivity and to this activity; both are
        // identified by the home_icon title and their launch intent.
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(context, "jp.ixveza.app.docomoshop.MainActivity");

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        String title = context.getResources().getString(R.string.home_icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

        intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        context.sendBroadcast(intent);

        Intent shortcutIntent2 = new Intent(Intent.ACTION_MAIN);
        shortcutIntent2.setClassName(context, "jp.ixveza.app.docomoshop.DocomoShopAppActivity");

        Intent intent2 = new Intent();
        intent2.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent2);

        String title2 = context.getResources().getString(R.string.home_icon);
        intent2.putExtra(Intent.EXTRA_SHORTCUT_NAME, title2);
        intent2.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");

        context.sendBroadcast(intent2);
    }

    // 現在のデフォルトランチャーのパッケージ名を取得する
    public static String getLauncherPackageName(Context context)
    {
        // Resolves the default handler for HOME. It returns null when nothing resolves to an
        // activity, or when the framework package android answers, which is what resolution gives
        // when no default home app is chosen.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        if (res.activityInfo == null) {
            return null;
        }

        if (res.activityInfo.packageName.equals("android")) {
            return null;
        } else {
            return res.activityInfo.packageName;
        }
    }





    // 自社ホストのURLはhttpsで開く
    private static String toHttpsUrl(String url)
    {
        // A null URL passes through. Only http URLs whose host equals the shop host, ignoring
        // case, change: the scheme becomes https and the path and query stay, so an http link to
        // myshopapp/link.php?a=1 on that host comes back identical except for https. Other hosts
        // and schemes are returned unchanged.
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if ("http".equalsIgnoreCase(uri.getScheme()) && "shop-portal.example".equalsIgnoreCase(uri.getHost())) {
            return uri.buildUpon().scheme("https").build().toString();
        }
        return url;
    }

    // 自社ホストのURLか (ホスト名を含むだけの他ホストのURLは除く)
    private static boolean isShopHost(String url)
    {
        // Compares the parsed host, so a URL that only mentions the shop host in its path or query
        // returns false. A URL without a host also gives false.
        return "shop-portal.example".equalsIgnoreCase(Uri.parse(url).getHost());
    }

    /**
     * Routes one page. A shop-host index or index2 URL loads in the main WebView, and a URL with
     * windows=on opens outside the app in a new task. Anything else opens WebViewActivity through
     * the shared mIntent, with Url, Skey and ScreenshotFlg extras and a slide-down transition.
     */
    private void webkitStart(String url)
    {
        url = toHttpsUrl(url);

        if(isShopHost(url) && (url.contains("shop-portal.example/myshopapp/index2.php") || url.contains("shop-portal.example/myshopapp/index.php"))){
            new MyWebView(url).showWebView();
        } else {
            if(url.contains("windows=on")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                // SINGLE_TOP and CLEAR_TOP reuse a running WebViewActivity instead of stacking
                // another one. The flags stay on mIntent for later launches made with it.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.WebViewActivity");
                mIntent.putExtra("Url", url);
                mIntent.putExtra("Skey", mSkey);
                mIntent.putExtra("ScreenshotFlg", mScreenshotFlg);
                startActivity(mIntent);
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_keep);
            }
        }
    }

    /**
     * Uses the same index check as webkitStart. Other URLs open in a Custom Tab with the title,
     * slide animations and the shop-color toolbar, built on whatever mCustomTabsSession holds.
     * Without a browser to handle it, ActivityNotFoundException becomes a short failure toast.
     */
    private void customTabStart(String url)
    {
        url = toHttpsUrl(url);
        if(isShopHost(url) && (url.contains("shop-portal.example/myshopapp/index2.php") || url.contains("shop-portal.example/myshopapp/index.php"))){
            new MyWebView(url).showWebView();
        } else {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(mCustomTabsSession);
            // Title表示
            builder.setShowTitle(true);
            builder.setStartAnimations(this, R.anim.slide_in_down, R.anim.slide_keep);
            builder.setExitAnimations(this, R.anim.slide_keep, R.anim.slide_out_down);
            CustomTabColorSchemeParams params = new CustomTabColorSchemeParams
                    .Builder()
                    .setToolbarColor(getResources().getColor(R.color.mainShopColor))
                    .build();
            builder.setDefaultColorSchemeParams(params);
            builder.setDefaultColorSchemeParams(params);
            CustomTabsIntent customTabsIntent = builder.build();
            try {
                customTabsIntent.launchUrl(this, Uri.parse(url));
            } catch (ActivityNotFoundException ex) {
                // この場合はCustomTabsがインストールされていないと思われる
                Toast.makeText(this, "失敗しました。", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Opens the push message list in the main WebView with user_app_id; MyWebView then adds its
     * own parameters on top.
     */
    public void dispPushMEssage()
    {
        String url = "http://shop-portal.example/myshopapp/push_message_list.php";
        url = url + "?user_app_id=" + mAuthId;

        new MyWebView(url).showWebView();
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Reads mShopScratchFlg and mShopCouponId, so the menu must not be built before the
        // user-check reply has set them.
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.options_menu, menu);

        // スクラッチ設定メニュー
        MenuItem menuScratch = menu.findItem(R.id.menu_setting_scratch);

        if(!mShopScratchFlg.equals("1"))
        {
            menuScratch.setVisible(false);
        }

        if(mShopCouponId.equals("0")){
            MenuItem menuCoupon = menu.findItem(R.id.menu_setting_coupon);
            menuCoupon.setVisible(false);
        }

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // A new shared intent on every selection drops the extras and flags left by earlier
        // launches.
        mIntent = new Intent();

        boolean blnRet = true;

        int itemId = item.getItemId();

        if (itemId == R.id.menu_back)
        {
            mWebView.goBack();
        }
        else if (itemId == R.id.menu_forward)
        {
            mWebView.goForward();
        }
        else if (itemId == R.id.menu_refresh)
        {
            mWebView.reload();
        }
        else if (itemId == R.id.menu_message_board)
        {
            // プッシュメッセージをアプリ内で表示
            dispPushMEssage();
        }
        // 設定 - アップデート
        else if (itemId == R.id.menu_setting_update)
        {
            new MyWebView("http://shop-portal.example/myshopapp/appupdate.php?version=" +
                    mVersionCode).showWebView();
        }
        // 設定 - メッセージボード（ショップ）
        else if (itemId == R.id.menu_setting_message_borad_shop)
        {
            new MyWebView("http://shop-portal.example/myshopapp/mb_shop_login.php?app_staff_id=" + mStaffId + "").showWebView();
        }
        // 設定 - リンクリスト
        else if (itemId == R.id.menu_setting_link_list)
        {
            new MyWebView("http://shop-portal.example/myshopapp/link.php").showWebView();
        }
        // 設定 - Webクリップ
        else if (itemId == R.id.menu_setting_web_clip)
        {
            new MyWebView("http://shop-portal.example/myshopapp/web_clip_list.php").showWebView();
        }
        // 設定 - 会員統合
        else if (itemId == R.id.menu_setting_member_marge)
        {
            new MyWebView("http://shop-portal.example/continue/mem_merge.php?user_app_id=" + mAuthId).showWebView();
        }
        // 設定 - スクラッチ
        else if (itemId == R.id.menu_setting_scratch)
        {
            // Scratch opens outside the app, with user_app_id and skey in an https URL.
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://shop-portal.example/scratch/scratch_chk.php?user_app_id=" + mAuthId + "&skey=" + mSkey + ""));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        else if (itemId == R.id.menu_setting_coupon)
        {
            new MyWebView("http://shop-portal.example/coupon/coupon_output.php?user_app_id=" + mAuthId +
                    "&skey=" + mSkey + "&coupon_id=" + mShopCouponId + "&app_staff_id=" + mStaffId + "").showWebView();
        }
        // 設定 - プッシュ通知受信設定
        else if (itemId == R.id.menu_setting_message_borad_on)
        {
            // Flips the checkbox, stores 1 or 0, and then sends the flag and mAuthId to
            // updatePushSendFlg in that order.
            if(item.isChecked()){
                item.setChecked(false);
                mPushSendFlg = "0";

            }else{
                item.setChecked(true);
                mPushSendFlg = "1";
            }

            new updatePushSendFlg(this).execute(new String[]{mPushSendFlg, mAuthId});
        }
        // 終了
        else if (itemId == R.id.menu_stop)
        {
            finish();
        }
        else
        {
            blnRet = super.onOptionsItemSelected(item);
        }
        return (blnRet);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // With a staff id set, the menu is rebuilt each time it is prepared, which reapplies
        // scratch and coupon visibility. The push item is then checked from mPushSendFlg, which
        // must already be set.
        if (mStaffId != null && !mStaffId.equals(""))
        {
            menu.clear();
            getMenuInflater().inflate(R.menu.options_menu, menu);

            // スクラッチ設定メニュー
            MenuItem menuScratch = menu.findItem(R.id.menu_setting_scratch);

            if(!mShopScratchFlg.equals("1"))
            {
                menuScratch.setVisible(false);
            }

            if(mShopCouponId.equals("0")){
                MenuItem menuCoupon = menu.findItem(R.id.menu_setting_coupon);
                menuCoupon.setVisible(false);
            }
        }
        MenuItem menuItemPushSetting = menu.findItem(R.id.menu_setting_message_borad_on);
        menuItemPushSetting.setChecked(mPushSendFlg.equals("1") ? true : false);
        return super.onPrepareOptionsMenu(menu);
    }

    // PushRegistrationIDを呼び出すアラームを設定する
    public void setAlermManager(int delay)
    {
        // Broadcast to PushRegistrationID with retry_cnt 1. Request code 0 and the same component
        // let cancelAlermManager build a matching PendingIntent, since extras are not part of the
        // match.
        Intent intent = new Intent(this, PushRegistrationID.class);
        intent.putExtra("retry_cnt", 1);
        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The trigger time is now plus delay milliseconds, so a delay of 60,000 fires about a
        // minute later. set() on a wakeup clock may be delivered late.
        long triggerAt = calendar.getTimeInMillis() + delay;
        // On Android 12 and later, nothing is scheduled when exact alarms are not permitted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if(alarmManager.canScheduleExactAlarms()){
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            }
        }else{
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    // PushRegistrationIDのアラームを解除する
    public void cancelAlermManager()
    {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), PushRegistrationID.class);
        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Cancels both the PendingIntent and any alarm that holds it, so a pending
        // PushRegistrationID wake-up does not fire.
        if(pendingIntent != null){
            pendingIntent.cancel();
        }
        alarmManager.cancel(pendingIntent);
    }

    // ドロワーメニュー用WebViewClient
    class MenuCustomWebViewClient extends WebViewClient
    {
        /**
         * Handles each link tapped in the drawer and returns true, so the drawer itself never
         * navigates. Shop links load in the main WebView and close the drawer; other links open in
         * outside apps.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Any drawer link also resets the footer to home, through the default case of
            // setFooterIcon.
            String url = toHttpsUrl(request.getUrl().toString());

            // コンテンツのメニューのアイコンをオフに
            setFooterIcon(9);

            WebSettings mWebSettings = mMenuWebView.getSettings();
            mWebSettings.setBuiltInZoomControls(false);
            mWebSettings.setSupportZoom(false);
            mWebSettings.setLoadWithOverviewMode(false);
            mWebSettings.setUseWideViewPort(false);

            // The scheme is the text before the first colon, for example tel for tel:0123. Schemes
            // not in URL_SCHEME_LIST go straight to an ACTION_VIEW intent.
            String[] param = url.split(":");

            if(Arrays.asList(CommonConst.URL_SCHEME_LIST ).contains(param[0])){
                if(isShopHost(url)){
                    // Shop-host links get user_app_id and skey, and index pages also get appver.
                    // link.php becomes link.php?user_app_id=A&skey=K, and index2.php?x=1 becomes
                    // index2.php?x=1&user_app_id=A&skey=K&appver=12.
                    if(url.contains("?")){
                        url = url + "&user_app_id=" + mAuthId;
                    }else{
                        url = url + "?user_app_id=" + mAuthId;
                    }

                    url = url + "&skey=" + mSkey;

                    if(url.contains("shop-portal.example/myshopapp/index2.php") || url.contains("shop-portal.example/myshopapp/index.php") ){
                        url = url + "&appver=" + mVersionCode;
                    }

                    // 自社ホストのURLでも外部ブラウザで起動する場合
                    boolean executeExternal = false;

                    // Precedence: a STD_BROWSER_LIST match or windows=on sends the link out of the
                    // app, and windows=off overrides both to keep it inside.
                    for(int i = 0 ; i < CommonConst.STD_BROWSER_LIST.length; i++){
                        if(url.contains(CommonConst.STD_BROWSER_LIST[i])){
                            executeExternal = true;
                            break;
                        }
                    }

                    if(url.contains("windows=on")){
                        executeExternal = true;
                    }

                    // windows=offの場合はアプリ内で表示する
                    if(url.contains("windows=off")){
                        executeExternal = false;
                    }

                    if(executeExternal){// 外部ブラウザとして起動する
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }else{
                        // ドロアーメニュを外す
                        mSlidingMenu.showContent(true);

                        // コンテンツのメニューを選択されたURLを開く（内部のウェブブラウザ）
                        mWebView.loadUrl(url);
                    }
                }else{
                    // Listed schemes on other hosts open in an outside app with SINGLE_TOP.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }else{
                Uri uri = Uri.parse(url);
                Intent intent= new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);

        }

        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);
        }
    }

    // ドロワーメニュー用WebChromeClient
    class MenuCustomChromeViewClient extends WebChromeClient {

        /**
         * Drawer progress is ignored; the loading overlay only follows the main WebView.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
        }
    }

    // ドロワーメニュー表示用クラス
    public class MenuWebView
    {

        private String mUrl;

        /**
         * Configures the drawer WebView and builds its URL at construction; showWebView only loads
         * it. Shop URLs gain user_app_id, skey and, for index pages, appver. Any other URL is
         * opened outside the app, and the drawer falls back to index2 with all three parameters.
         */
        public MenuWebView(String url)
        {
            this.mUrl = toHttpsUrl(url);

            WebSettings mWebSettings = mMenuWebView.getSettings();
            mWebSettings.setJavaScriptEnabled(true);
            mWebSettings.setBuiltInZoomControls(false);
            mWebSettings.setSupportZoom(false);
            mWebSettings.setLoadWithOverviewMode(false);
            mWebSettings.setUseWideViewPort(false);

            mMenuWebView.setWebViewClient(new MenuCustomWebViewClient());

            // This test is a substring match, unlike isShopHost, so any URL containing the host
            // text counts as a shop URL here.
            if(mUrl.contains("shop-portal.example")){
                if(mUrl.contains("?")){
                    mUrl = mUrl + "&user_app_id=" + mAuthId;
                }else{
                    mUrl = mUrl + "?user_app_id=" + mAuthId;
                }

                mUrl = mUrl + "&skey=" + mSkey;

                if(mUrl.contains("shop-portal.example/myshopapp/index2.php") || mUrl.contains("shop-portal.example/myshopapp/index.php") ){
                    mUrl = mUrl + "&appver=" + mVersionCode;
                }

            }else{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                mUrl  = "http://shop-portal.example/myshopapp/index2.php";
                mUrl = mUrl + "?user_app_id=" + mAuthId + "&skey=" + mSkey + "&appver=" + mVersionCode;

            }

            // One history step back is taken before loading, when one is available.
            if(mMenuWebView.canGoBack()){
                mMenuWebView.goBack();
            }

            // Javascriptとの通信設定
            launchApp launch = new launchApp();
            // The three bridges are registered on every construction under fixed names; pages can
            // use them from the next load on.
            mMenuWebView.addJavascriptInterface(launch, "launchApp");

            HandleApp handle = new HandleApp();
            mMenuWebView.addJavascriptInterface(handle, "HandleApp");

            FileDownLoad download = new FileDownLoad();
            mMenuWebView.addJavascriptInterface(download, "FileDownLoad");

        }

        public void showWebView()
        {
            mMenuWebView.reload();
            mMenuWebView.loadUrl(mUrl);
        }
    }

    // コンテンツのメニュー用WebViewClient
    class CustomWebViewClient extends WebViewClient
    {
        /**
         * Handles each navigation in the main WebView and returns true, loading shop links itself
         * with the added parameters. Before routing, it resets the zoom and screenshot settings
         * for the target URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            String url = toHttpsUrl(request.getUrl().toString());

            WebSettings mWebSettings = mWebView.getSettings();

            // ズーム設定
            boolean blnzoom = false;

            // Zoom is on when the URL contains a WEB_VIEW_ZOOM_URL_LIST entry. zoom=on or zoom=off
            // in the URL then overrides that, with zoom=off winning when both appear.
            for(int i=0; i < CommonConst.WEB_VIEW_ZOOM_URL_LIST.length; i++) {
                if(url.contains(CommonConst.WEB_VIEW_ZOOM_URL_LIST[i])){
                    blnzoom = true;
                    break;
                }
            }

            Window window = getWindow();
            // スクリーンショット設定
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            // The window is made secure first and cleared only if allowed, so a URL that fails
            // every test stays protected.
            mScreenshotStateFlg  = "2";

            // blnSS starts true. A SCREENSHOT_OFF_URL_LIST match sets it false, ss=ok sets it
            // true, and ss=ng sets it false, with ng winning. Policy 1 clears the flag regardless;
            // otherwise blnSS decides. Under policy 2, a listed URL without ss keeps the flag set,
            // and adding ss=ok clears it.
            boolean blnSS= true;
            for(int i=0; i < CommonConst.SCREENSHOT_OFF_URL_LIST.length; i++) {

                if(url.contains(CommonConst.SCREENSHOT_OFF_URL_LIST[i])){
                    blnSS = false;
                    break;
                }
            }

            if(url.contains("ss=ok")){
                blnSS = true;
            }
            if(url.contains("ss=ng")){
                blnSS = false;
            }

            if(mScreenshotFlg != null){
                if(mScreenshotFlg.equals("1") || blnSS){
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    mScreenshotStateFlg = "1";
                }
            }else{
                if(blnSS){
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    mScreenshotStateFlg = "1";
                }
            }

            if(url.contains("zoom=on")){
                blnzoom = true;
            }

            if(url.contains("zoom=off")){
                blnzoom = false;
            }

            // Zoom on also enables overview mode and the wide viewport so pages fit the screen.
            // Zoom works by gesture only, since the on-screen controls are hidden.
            if(blnzoom){
                mWebSettings.setBuiltInZoomControls(true);
                mWebSettings.setDisplayZoomControls(false);
                mWebSettings.setSupportZoom(true);
                mWebSettings.setLoadWithOverviewMode(true);
                mWebSettings.setUseWideViewPort(true);
            }else{
                mWebSettings.setBuiltInZoomControls(false);
                mWebSettings.setSupportZoom(false);
                mWebSettings.setLoadWithOverviewMode(false);
                mWebSettings.setUseWideViewPort(false);
            }

            String[] param = url.split(":");

            if(Arrays.asList(CommonConst.URL_SCHEME_LIST ).contains(param[0])){
                if(isShopHost(url)){
                    if(url.contains("?")){
                        url = url + "&user_app_id=" + mAuthId;
                    }else{
                        url = url + "?user_app_id=" + mAuthId;
                    }

                    url = url + "&skey=" + mSkey;

                    if(url.contains("shop-portal.example/myshopapp/index2.php") || url.contains("shop-portal.example/myshopapp/index.php") ){
                        url = url + "&appver=" + mVersionCode;
                    }

                    // 自社ホストのURLでも外部ブラウザで起動する場合
                    boolean executeExternal = false;

                    for(int i = 0 ; i < CommonConst.STD_BROWSER_LIST.length; i++){
                        if(url.contains(CommonConst.STD_BROWSER_LIST[i])){
                            executeExternal = true;
                            break;
                        }
                    }

                    if(url.contains("windows=on")){
                        executeExternal = true;
                    }

                    // windows=offの場合はアプリ内で表示する
                    if(url.contains("windows=off")){
                        executeExternal = false;
                    }

                    // On the in-app path the URL is loaded by hand, because returning true cancels
                    // the WebView's own navigation.
                    if(executeExternal){// 外部ブラウザとして起動する
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }else{
                        // コンテンツのメニューを選択されたURLを開く（内部のウェブブラウザ）
                        mWebView.loadUrl(url);
                    }

                }else{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }else{
                Uri uri = Uri.parse(url);
                Intent intent= new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);
            // The overlay shows at each page start; onPageFinished and onReceivedError hide it.
            mLoading.view();
        }

        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            mLoading.hidden();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);
            // onReceivedError also fires for failed subresources, so a broken image can hide the
            // overlay before the page finishes.
            mLoading.hidden();
        }
    }

    // コンテンツのメニュー用WebChromeClient
    class CustomChromeViewClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
        }

        /**
         * Returning true promises that the callback will be answered, which showFileChooser and
         * onActivityResult do.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            showFileChooser(filePathCallback, fileChooserParams);
            return true;
        }
    }

    // コンテンツのメニュー表示用クラス
    public class MyWebView{

        private String mUrl;

        /**
         * Prepares the main WebView and the URL at construction; showWebView loads it. Unlike the
         * drawer, non-shop URLs stay in the app unless windows=on is present. The zoom and
         * screenshot rules match CustomWebViewClient, except that zoom here leaves overview mode
         * and the wide viewport unchanged.
         */
        public MyWebView(String url)
        {
            this.mUrl = toHttpsUrl(url);

            WebSettings mWebSettings = mWebView.getSettings();
            mWebSettings.setJavaScriptEnabled(true);

            // ズーム設定
            boolean blnzoom = false;

            for(int i=0; i < CommonConst.WEB_VIEW_ZOOM_URL_LIST.length; i++) {
                if(mUrl.contains(CommonConst.WEB_VIEW_ZOOM_URL_LIST[i])){
                    blnzoom = true;
                    break;
                }
            }

            Window window = getWindow();
            // スクリーンショット設定
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            mScreenshotStateFlg  = "2";

            boolean blnSS= true;
            for(int i=0; i < CommonConst.SCREENSHOT_OFF_URL_LIST.length; i++) {

                if(mUrl.contains(CommonConst.SCREENSHOT_OFF_URL_LIST[i])){
                    blnSS = false;
                    break;
                }
            }

            if(mUrl.contains("ss=ok")){
                blnSS = true;
            }
            if(mUrl.contains("ss=ng")){
                blnSS = false;
            }

            if(mScreenshotFlg != null){
                if(mScreenshotFlg.equals("1") || blnSS){
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    mScreenshotStateFlg = "1";
                }
            }else{
                if(blnSS){
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    mScreenshotStateFlg = "1";
                }
            }


            if(mUrl.contains("zoom=on")){
                blnzoom = true;
            }

            if(mUrl.contains("zoom=off")){
                blnzoom = false;
            }

            if(blnzoom){
                mWebSettings.setSupportZoom(true);
                mWebSettings.setBuiltInZoomControls(true);
                mWebSettings.setDisplayZoomControls(false);
            }else{
                mWebSettings.setBuiltInZoomControls(false);
                mWebSettings.setSupportZoom(false);
                mWebSettings.setLoadWithOverviewMode(false);
                mWebSettings.setUseWideViewPort(false);
            }

            // WebViewClientの設定
            mWebView.setWebViewClient(new CustomWebViewClient());

            // New clients are installed on each construction, so the main WebView's link handling
            // and file chooser follow CustomWebViewClient and CustomChromeViewClient from here on.
            mWebView.setWebChromeClient(new CustomChromeViewClient());

            boolean executeExternal = false;

            // Shop-host URLs gain user_app_id, skey and, for index pages, appver, and a
            // STD_BROWSER_LIST match marks them external. Other hosts are loaded as given, without
            // these parameters.
            if(isShopHost(mUrl)){
                if(mUrl.contains("?")){
                    mUrl = mUrl + "&user_app_id=" + mAuthId;
                }else{
                    mUrl = mUrl + "?user_app_id=" + mAuthId;
                }

                mUrl = mUrl + "&skey=" + mSkey;

                if(mUrl.contains("shop-portal.example/myshopapp/index2.php") || mUrl.contains("shop-portal.example/myshopapp/index.php") ){
                    mUrl = mUrl + "&appver=" + mVersionCode;
                }

                for(int i = 0 ; i < CommonConst.STD_BROWSER_LIST.length; i++){
                    if(mUrl.contains(CommonConst.STD_BROWSER_LIST[i])){
                        executeExternal = true;
                        break;
                    }
                }
            }

            if(mUrl.contains("windows=on")){
                executeExternal = true;
            }

            // windows=offの場合はアプリ内で表示する
            if(mUrl.contains("windows=off")){
                executeExternal = false;
            }

            // After an outside launch, the main WebView loads index2 with user_app_id, skey and
            // appver instead.
            if(executeExternal){// 外部ブラウザとして起動する
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                mUrl  = "http://shop-portal.example/myshopapp/index2.php";
                mUrl = mUrl + "?user_app_id=" + mAuthId + "&skey=" + mSkey + "&appver=" + mVersionCode;
            }

            if(mWebView.canGoBack()){
                mWebView.goBack();
            }



            // Javascriptとの通信設定
            launchApp launch = new launchApp();
            mWebView.addJavascriptInterface(launch, "launchApp");

            HandleApp handle = new HandleApp();
            mWebView.addJavascriptInterface(handle, "HandleApp");

            FileDownLoad download = new FileDownLoad();
            mWebView.addJavascriptInterface(download, "FileDownLoad");

            // フッターボタンの表示/非表示制御
            if(mUrl.contains("shop-portal.example/myshopapp/index2.php") || mUrl.contains("shop-portal.example/myshopapp/index.php") ){
                // フッターを表示させる
                if(mFooterArea.getVisibility() != View.VISIBLE) {
                    // Loading an index page makes the footer visible; other pages leave its
                    // visibility as it was.
                    mFooterArea.setVisibility(View.VISIBLE);
                    mFooter.setVisibility(View.VISIBLE);
                }
            }
        }

        public void showWebView()
        {
            mWebView.reload();
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * Bridge exposed to pages as launchApp. Its methods run on a WebView background thread, so the
     * one that touches views posts its work to the UI thread.
     */
    private class launchApp {

        @JavascriptInterface
        public void startApp(String url)
        {
            runOnUiThread(() -> {
                // アプリショップ内で起動するURL
                webkitStart(url);
            });
        }

        @JavascriptInterface
        public void startBrowser(String url)
        {
            // 外部ブラウザとして起動
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The outside browser gets NEW_TASK and CLEAR_TOP, unlike HandleApp.startBrowser,
            // which uses SINGLE_TOP.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        @JavascriptInterface
        public void startCustomTab(String url)
        {
            // 標準ブラウザとして起動
            customTabStart(url);
        }
    }

    /**
     * Bridge exposed as HandleApp. It lets pages launch apps and settings screens, change footer
     * icons, create shortcuts, add contacts and navigate. Several methods post their view work to
     * the UI thread.
     */
    private class HandleApp {
        /**
         * Result of the last isApp lookup, kept between calls.
         */
        ApplicationInfo applicationInfo;

        @JavascriptInterface
        public boolean isApp(String packagename)
        {
            boolean flg;
            // An app counts as installed when the lookup succeeds and the package name is
            // non-empty; an unknown package returns false.
            try {
                applicationInfo = mPackageManager.getApplicationInfo(packagename,PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }

            if(applicationInfo.packageName != null){
                if(!applicationInfo.packageName.equals("")){
                    flg = true;
                }else{
                    flg = false;
                }
            }else{
                flg = false;
            }

            return flg;
        }

        @JavascriptInterface
        public void lanchApp(String packagename)
        {
            Intent launchIntent = new Intent();

            // If installed, the first launcher activity of that package is started, and nothing
            // happens if none is found. If not installed, an intent carrying the market details
            // URI for the package is started.
            if(isApp(packagename)){

                Intent mainIntent = new Intent();
                mainIntent.setAction(Intent.ACTION_MAIN);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> appList = mPackageManager.queryIntentActivities(mainIntent, 0);
                Iterator<ResolveInfo> iterator = appList.iterator();
                while(iterator.hasNext()) {
                    ResolveInfo resolveInfo = iterator.next();
                    if(resolveInfo.activityInfo.packageName.equals(packagename)){
                        launchIntent.setClassName(packagename, resolveInfo.activityInfo.name);
                        DocomoShopAppActivity.this.startActivity(launchIntent);
                        break;
                    }
                }

            }else{
                launchIntent.setData(Uri.parse("market://details?id=" + packagename)); // Google Playで該当アプリを開く
                DocomoShopAppActivity.this.startActivity(launchIntent);
            }
        }

        @JavascriptInterface
        public void startApp(String url)
        {
            runOnUiThread(() -> {
                // アプリショップ内で起動するURL
                webkitStart(url);
            });
        }

        @JavascriptInterface
        public void startBrowser(String url)
        {
            // 外部ブラウザとして起動
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            DocomoShopAppActivity.this.startActivity(intent);
        }

        @JavascriptInterface
        public void startCustomTab(String url)
        {
            // 標準ブラウザとして起動
            customTabStart(url);
        }

        @JavascriptInterface
        public void startIntent(String intent)
        {
            // Starts an intent with only the given action set.
            Intent intentExec = new Intent();
            intentExec.setAction(intent);
            DocomoShopAppActivity.this.startActivity(intentExec);
        }

        @JavascriptInterface
        public void startDial(String tel_no)
        {
            // Opens the dialer with the number filled in, without placing a call.
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel_no));
            DocomoShopAppActivity.this.startActivity(i);
        }

        @JavascriptInterface
        public void startMail(String mail_adr)
        {
            // Opens a mailto intent addressed to the given address.
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail_adr));
            DocomoShopAppActivity.this.startActivity(i);
        }

        @JavascriptInterface
        public void startActivity(String activity)
        {
            // パッケージ名 + ',' + クラス名
            String packege_name="";
            String activitycls = null;

            // The format is package or package,class. For pkg,cls both parts are used. For pkg
            // alone, the first launcher activity of that package is looked up. a,b,c has three
            // parts and is treated as package a only. When no class is found, the alert dialog is
            // shown.
            String[] activity_strings = activity.split(",");

            if(activity_strings.length == 2) {
                // クラス名を指定する場合
                packege_name =  activity_strings[0];
                activitycls = activity_strings[1];
            }
            else {
                // パッケージ名のみの場合はメインアクティビティを取得する
                packege_name =  activity_strings[0];

                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                List<ResolveInfo> appList = mPackageManager.queryIntentActivities(intent, 0);

                if(appList != null)
                {
                    Iterator<ResolveInfo> iterator = appList.iterator();

                    while (iterator.hasNext())
                    {
                        ResolveInfo app = iterator.next();
                        if(app.activityInfo.packageName.equals(packege_name))
                        {
                            activitycls = app.activityInfo.name;
                            break;
                        }
                    }
                }
            }

            if((packege_name != null) && (activitycls != null))
            {
                Intent launchIntent = new Intent();
                // The explicit component is started with ACTION_VIEW.
                launchIntent.setAction(Intent.ACTION_VIEW);
                launchIntent.setClassName(packege_name,activitycls);
                DocomoShopAppActivity.this.startActivity(launchIntent);
            }
            else
            {
                alert("アプリの起動に失敗しました。");
            }
        }

        // フッターメニュー表示
        @JavascriptInterface
        public void visibleMenu(int icon_no)
        {
            // Shows the footer, selects slot icon_no and opens FOOTER_MENU_URL at that index;
            // numbers above 4 fall back to entry 1.
            runOnUiThread(() -> {

                mFooterArea.setVisibility(View.VISIBLE);

                setFooterIcon(icon_no);

                mFooter.setVisibility(View.VISIBLE);

                String url = "";

                if(icon_no > 4){
                    url = CommonConst.FOOTER_MENU_URL[1];
                }else{
                    url = CommonConst.FOOTER_MENU_URL[icon_no];
                }

                webkitStart(url);

            });

        }

        // フッターメニュー表示
        @JavascriptInterface
        public void visibleMenu2()
        {
            // Shows the footer without changing the selection or the page.
            runOnUiThread(() -> {

                mFooterArea.setVisibility(View.VISIBLE);

                mFooter.setVisibility(View.VISIBLE);

            });

        }

        // お知らせの新着アイコン制御
        @JavascriptInterface
        public void changeShopInfoIcon(String flg)
        {
            // Same as changeFooterIcon with slot 2.
            runOnUiThread(() -> setNewMarkIcon(2, flg));
        }

        // フッターアイコンの新着マーク制御
        @JavascriptInterface
        public void changeFooterIcon(int type,String flg)
        {
            // type is the footer slot, 2 or 3, and flg follows the rules of setNewMarkIcon.
            runOnUiThread(() -> setNewMarkIcon(type, flg));
        }

        // マイページの新着マーク制御
        @JavascriptInterface
        public void changeMypageIcon(String flg)
        {
            runOnUiThread(() -> setNewMarkMypage(flg));
        }

        // メニュークローズ
        @JavascriptInterface
        public void closeMenu()
        {
            // ドロアーメニュ制御
            if(mSlidingMenu.isMenuShowing()) {
                mSlidingMenu.showContent(true);
            }
        }

        // ホームアイコン作成
        @JavascriptInterface
        public void createHomeIcon()
        {
            // Requests the app home shortcut; on a launcher without pin support, makeShortCut
            // shows its toast through runOnUiThread.
            makeAppShortCut(DocomoShopAppActivity.this);
        }

        //  WEBクリップ作成処理
        @JavascriptInterface
        public void createWebClip(String UrlString,String id)
        {

            // Posts user_app_id, skey, density and the clip ids to the URL given by the page, then
            // creates one shortcut per returned icon. At the same time it opens web_clip_download
            // through webkitStart, without waiting for the reply.
            FormBody.Builder builder = new FormBody.Builder();

            builder.add("user_app_id", mAuthId);
            builder.add("skey", mSkey);
            builder.add("density",  String.valueOf(mDensity));
            builder.add("webclip_ids" , id);

            // FORMでPOST用のユーザエージェントを付与します
            RequestBody body = builder.build();

            Request request = new Request.Builder()
                    .url(UrlString)
                    .header("User-Agent", System.getProperty("http.agent"))
                    .post(body)
                    .build();

            mClient = new OkHttpClient();
            mClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                    mIntent.putExtra("error_message", getResources().getString(R.string.error_message_connect));
                    startActivityForResult(mIntent,mRequestCode);
                    finish();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        mResponse_byte.clear();
                        Iterator<?> iterator = json.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next().toString();
                            if(key.contains("icon")){
                                // Each reply value is Base64-decoded into mResponse_byte. Keys
                                // containing icon pass the text's bytes to the decoder, and the
                                // others pass the text itself.
                                mResponse_byte.put(key, Base64.decode(json.getString(key).getBytes()));
                            }else{
                                mResponse_byte.put(key, Base64.decode(json.getString(key)));
                            }
                        }

                        // 処理ステータス
                        if(mResponse_byte.size() == 0){
                            mErrorMessage =  "Webクリップ作成の作成に失敗しました。";
                        }else{
                            mStatus = new String(mResponse_byte.get("sts"));

                            if(mStatus.equals("NG")){
                                mErrorMessage =  "Webクリップ作成の作成に失敗しました。";
                            }
                        }

                        // エラーダイアログを表示
                        if (mErrorMessage != null){
                            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                            mIntent.putExtra("error_message", mErrorMessage);
                            startActivityForResult(mIntent,mRequestCode);
                            finish();
                            return;
                        }

                        // size is the clip count. For size 2, the entries icon1, title1, url1 and
                        // icon2, title2, url2 are read, and a missing or empty icon skips that
                        // clip.
                        int icon_size = Integer.parseInt(new String(mResponse_byte.get("size")));

                        for(int i=1;i<=icon_size;i++){

                            byte[] iconBytes = mResponse_byte.get("icon" + i);

                            if(iconBytes != null && iconBytes.length != 0){
                                Bitmap bitMap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);

                                String title = new String(mResponse_byte.get("title" + i));
                                String url = new String(mResponse_byte.get("url" + i));

                                // Each shortcut opens its url with ACTION_VIEW and shows the
                                // decoded bitmap.
                                makeWebPageShortCut(DocomoShopAppActivity.this,title,url,bitMap);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                        mIntent.putExtra("error_message", getResources().getString(R.string.error_message_connect));
                        startActivityForResult(mIntent,mRequestCode);
                        finish();
                        return;
                    }
                }
            });

            // Opens the download page through webkitStart on the UI thread right away, in parallel
            // with the POST.
            runOnUiThread(() -> {
                String strUrl = "http://shop-portal.example/myshopapp/web_clip_download.php";
                strUrl = strUrl + "?user_app_id=" + mAuthId;
                strUrl = strUrl + "&webclip_ids=" + id;
                strUrl = strUrl + "&skey=" + mSkey;

                webkitStart(strUrl);
            });
        }

        //  WEBクリップ作成処理
        @JavascriptInterface
        public void createWebClip2(String UrlString,String id)
        {

            // Same request and shortcut creation as createWebClip, but without opening the
            // download page.
            FormBody.Builder builder = new FormBody.Builder();

            builder.add("user_app_id", mAuthId);
            builder.add("skey", mSkey);
            builder.add("density",  String.valueOf(mDensity));
            builder.add("webclip_ids" , id);

            // FORMでPOST用のユーザエージェントを付与します
            RequestBody body = builder.build();

            Request request = new Request.Builder()
                    .url(UrlString)
                    .header("User-Agent", System.getProperty("http.agent"))
                    .post(body)
                    .build();

            mClient = new OkHttpClient();
            mClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                    mIntent.putExtra("error_message", getResources().getString(R.string.error_message_connect));
                    startActivityForResult(mIntent,mRequestCode);
                    finish();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        mResponse_byte.clear();
                        Iterator<?> iterator = json.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next().toString();
                            if(key.contains("icon")){
                                mResponse_byte.put(key, Base64.decode(json.getString(key).getBytes()));
                            }else{
                                mResponse_byte.put(key, Base64.decode(json.getString(key)));
                            }
                        }

                        // 処理ステータス
                        if(mResponse_byte.size() == 0){
                            mErrorMessage =  "Webクリップ作成の作成に失敗しました。";
                        }else{
                            mStatus = new String(mResponse_byte.get("sts"));

                            if(mStatus.equals("NG")){
                                mErrorMessage =  "Webクリップ作成の作成に失敗しました。";
                            }
                        }

                        // エラーダイアログを表示
                        if (mErrorMessage != null){
                            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                            mIntent.putExtra("error_message", mErrorMessage);
                            startActivityForResult(mIntent,mRequestCode);
                            finish();
                            return;
                        }

                        int icon_size = Integer.parseInt(new String(mResponse_byte.get("size")));

                        for(int i=1;i<=icon_size;i++){

                            byte[] iconBytes = mResponse_byte.get("icon" + i);

                            if(iconBytes != null && iconBytes.length != 0){
                                Bitmap bitMap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);

                                String title = new String(mResponse_byte.get("title" + i));
                                String url = new String(mResponse_byte.get("url" + i));

                                makeWebPageShortCut(DocomoShopAppActivity.this,title,url,bitMap);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                        mIntent.putExtra("error_message", getResources().getString(R.string.error_message_connect));
                        startActivityForResult(mIntent,mRequestCode);
                        finish();
                        return;
                    }
                }
            });
        }

        @JavascriptInterface
        public void setStaffID(String id)
        {
            // Null or empty ids are ignored, so a page cannot clear a staff id once it is set.
            if(id != null){
                if(!id.equals("")){
                    mStaffId = id;
                }
            }
        }

        @JavascriptInterface
        public void alert(String mes)
        {
            // Dialog titled with the app name text, with a close button that only dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(DocomoShopAppActivity.this);
            builder.setTitle("ショップアプリ");
            builder.setMessage(mes);
            builder.setNegativeButton("閉じる", (dialog, id) -> {
            });

            builder.setCancelable(true);
            builder.create().show();
        }

        // スクリーンショットパラメータ
        @JavascriptInterface
        public void setScreenshotFlg(String flg)
        {
            // Null leaves the policy unchanged; a new value applies to the next page load or
            // onResume check.
            if(flg != null){
                mScreenshotFlg = flg;
            }
        }

        // 連絡先追加
        @JavascriptInterface
        public void addContact(String f_name, String g_name, String pf_name, String pg_name, String tel, String email)
        {
            // Wraps a single contact in one-element arrays so AddContactActivity gets the same
            // extras as the startup prompt, with both prompt flags set to 0.
            String[] ar_f_name = new String[1];
            ar_f_name[0] = f_name;

            String[] ar_g_name = new String[1];
            ar_g_name[0] = g_name;

            String[] ar_pf_name = new String[1];
            ar_pf_name[0] = pf_name;

            String[] ar_pg_name = new String[1];
            ar_pg_name[0] = pg_name;

            String[] ar_tel = new String[1];
            ar_tel[0] = tel;

            String[] ar_email = new String[1];
            ar_email[0] = email;

            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.AddContactActivity");
            mIntent.putExtra("family_name", ar_f_name);
            mIntent.putExtra("given_name", ar_g_name);
            mIntent.putExtra("phonetic_family_name", ar_pf_name);
            mIntent.putExtra("phonetic_given_name", ar_pg_name);
            mIntent.putExtra("tel", ar_tel);
            mIntent.putExtra("email", ar_email);
            mIntent.putExtra("ShopAppFlg", true);
            mIntent.putExtra("add_contact_flg", "0");
            mIntent.putExtra("add_other_contact_flg", "0");

            startActivityForResult(mIntent, ADD_CONTACT_ACTIVITY_CODE);
        }

        // アプリショップ再起動
        @JavascriptInterface
        public void appRestart()
        {
            // Starts a new copy of this activity in a new task and finishes the current one, so
            // Initialize runs from scratch.
            Intent intent = new Intent();
            intent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DocomoShopAppActivity.this.startActivity(intent);
            finish();
        }

        // 設定画面を起動する
        @JavascriptInterface
        public void setting(String paramSetting)
        {
            // Maps the given name to a Settings action. The names are distinct, so at most one
            // branch matches. Unknown names, and version-gated names on older Android, leave the
            // intent without an action. Application details also gets this app's package URI.
            Intent intent = new Intent();

            if(paramSetting.equals("ACTION_ACCESSIBILITY_SETTINGS")){
                intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            }

            if(paramSetting.equals("ACTION_ADD_ACCOUNT")){
                intent.setAction(Settings.ACTION_ADD_ACCOUNT);
            }

            if(paramSetting.equals("ACTION_AIRPLANE_MODE_SETTINGS")){
                intent.setAction(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            }

            if(paramSetting.equals("ACTION_APN_SETTINGS")){
                intent.setAction(Settings.ACTION_APN_SETTINGS);
            }

            if(paramSetting.equals("ACTION_APPLICATION_DETAILS_SETTINGS")){
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            }

            if(paramSetting.equals("ACTION_APPLICATION_DEVELOPMENT_SETTINGS")){
                intent.setAction(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            }

            if(paramSetting.equals("ACTION_APPLICATION_SETTINGS")){
                intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (paramSetting.equals("ACTION_BATTERY_SAVER_SETTINGS")) {
                    intent.setAction(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                }
            }

            if(paramSetting.equals("ACTION_BLUETOOTH_SETTINGS")){
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            }

            if(paramSetting.equals("ACTION_CAPTIONING_SETTINGS")){
                intent.setAction(Settings.ACTION_CAPTIONING_SETTINGS);
            }

            if(paramSetting.equals("ACTION_CAST_SETTINGS")){
                intent.setAction(Settings.ACTION_CAST_SETTINGS);
            }

            if(paramSetting.equals("ACTION_DATA_ROAMING_SETTINGS")){
                intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
            }

            if(paramSetting.equals("ACTION_DATE_SETTINGS")){
                intent.setAction(Settings.ACTION_DATE_SETTINGS);
            }

            if(paramSetting.equals("ACTION_DEVICE_INFO_SETTINGS")){
                intent.setAction(Settings.ACTION_DEVICE_INFO_SETTINGS);
            }

            if(paramSetting.equals("ACTION_DISPLAY_SETTINGS")){
                intent.setAction(Settings.ACTION_DISPLAY_SETTINGS);
            }

            if(paramSetting.equals("ACTION_DREAM_SETTINGS")){
                intent.setAction(Settings.ACTION_DREAM_SETTINGS);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (paramSetting.equals("ACTION_HARD_KEYBOARD_SETTINGS")) {
                    intent.setAction(Settings.ACTION_HARD_KEYBOARD_SETTINGS);
                }
            }

            if(paramSetting.equals("ACTION_HOME_SETTINGS")){
                intent.setAction(Settings.ACTION_HOME_SETTINGS);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (paramSetting.equals("ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS")) {
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                }
            }

            if(paramSetting.equals("ACTION_INPUT_METHOD_SETTINGS")){
                intent.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);
            }

            if(paramSetting.equals("ACTION_INPUT_METHOD_SUBTYPE_SETTINGS")){
                intent.setAction(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS);
            }

            if(paramSetting.equals("ACTION_INTERNAL_STORAGE_SETTINGS")){
                intent.setAction(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            }

            if(paramSetting.equals("ACTION_LOCALE_SETTINGS")){
                intent.setAction(Settings.ACTION_LOCALE_SETTINGS);
            }

            if(paramSetting.equals("ACTION_LOCATION_SOURCE_SETTINGS")){
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            }

            if(paramSetting.equals("ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS")){
                intent.setAction(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
            }

            if(paramSetting.equals("ACTION_MANAGE_APPLICATIONS_SETTINGS")){
                intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            }

            if(paramSetting.equals("ACTION_MEMORY_CARD_SETTINGS")){
                intent.setAction(Settings.ACTION_MEMORY_CARD_SETTINGS);
            }

            if(paramSetting.equals("ACTION_NETWORK_OPERATOR_SETTINGS")){
                intent.setAction(Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
            }

            if(paramSetting.equals("ACTION_NFCSHARING_SETTINGS")){
                intent.setAction(Settings.ACTION_NFCSHARING_SETTINGS);
            }

            if(paramSetting.equals("ACTION_NFC_SETTINGS")){
                intent.setAction(Settings.ACTION_NFC_SETTINGS);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (paramSetting.equals("ACTION_NOTIFICATION_LISTENER_SETTINGS")) {
                    intent.setAction("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(paramSetting.equals("ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS")){
                    intent.setAction("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                }
            }

            if(paramSetting.equals("ACTION_PRINT_SETTINGS")){
                intent.setAction("android.settings.ACTION_PRINT_SETTINGS");
            }

            if(paramSetting.equals("ACTION_PRIVACY_SETTINGS")){
                intent.setAction(Settings.ACTION_PRIVACY_SETTINGS);
            }

            if(paramSetting.equals("ACTION_QUICK_LAUNCH_SETTINGS")){
                intent.setAction(Settings.ACTION_QUICK_LAUNCH_SETTINGS);
            }

            if(paramSetting.equals("ACTION_SEARCH_SETTINGS")){
                intent.setAction(Settings.ACTION_SEARCH_SETTINGS);
            }

            if(paramSetting.equals("ACTION_SECURITY_SETTINGS")){
                intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
            }

            if(paramSetting.equals("ACTION_SETTINGS")){
                intent.setAction(Settings.ACTION_SETTINGS);
            }

            if(paramSetting.equals("ACTION_SOUND_SETTINGS")){
                intent.setAction(Settings.ACTION_SOUND_SETTINGS);
            }

            if(paramSetting.equals("ACTION_SYNC_SETTINGS")){
                intent.setAction(Settings.ACTION_SYNC_SETTINGS);
            }

            if(paramSetting.equals("ACTION_USAGE_ACCESS_SETTINGS")){
                intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            }

            if(paramSetting.equals("ACTION_USER_DICTIONARY_SETTINGS")){
                intent.setAction(Settings.ACTION_USER_DICTIONARY_SETTINGS);
            }

            if(paramSetting.equals("ACTION_VOICE_INPUT_SETTINGS")){
                intent.setAction(Settings.ACTION_VOICE_INPUT_SETTINGS);
            }

            if(paramSetting.equals("ACTION_WIFI_IP_SETTINGS")){
                intent.setAction(Settings.ACTION_WIFI_IP_SETTINGS);
            }

            if(paramSetting.equals("ACTION_WIFI_SETTINGS")){
                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
            }

            if(paramSetting.equals("ACTION_WIRELESS_SETTINGS")){
                intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
            }
            
            // Starts whatever intent the checks above produced.
            DocomoShopAppActivity.this.startActivity(intent);
        }

        // 戻る
        @JavascriptInterface
        public void go_back()
        {
            // History navigation must run on the UI thread, which is why these calls are posted.
            runOnUiThread(() -> mWebView.goBack());
        }

        // 進む
        @JavascriptInterface
        public void go_forward()
        {
            runOnUiThread(() -> mWebView.goForward());
        }

        // 更新
        @JavascriptInterface
        public void go_reload()
        {
            runOnUiThread(() -> mWebView.reload());
        }

        // 終了
        @JavascriptInterface
        public void app_stop()
        {
            // アプリショップ終了
            finish();
        }
    }

    /**
     * Downloads a push message attachment into the public Downloads folder, then opens the
     * push_file_open page. execute shows a progress dialog on the calling thread, runs the
     * download on a one-off worker, and posts the result to the main looper.
     */
    public class DownLoadTask
    {
        private ProgressDialog mProgressDialog;
        private Activity mActivity;
        private String mMsgID;

        public void execute(Activity activity,String msgId) {

            mActivity = activity;
            mMsgID = msgId;

            onPreExecute();

            ExecutorService executor = Executors.newSingleThreadExecutor();
            Runnable runnable = new AsyncRunnable();
            executor.submit(runnable);
            executor.shutdown();
        }

        private class AsyncRunnable implements Runnable{
            private Integer result;
            Handler handler = new Handler(Looper.getMainLooper());
            @Override
            public void run()
            {
                result = doInBackground();
                handler.post(() -> onPostExecute(result));
            }
        }

        void onPreExecute(){
            // UIの準備（ここではダウンロード中ダイアログの表示）をする
            mErrorMessage = null;

            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("ダウンロード中です...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        /**
         * Makes a blocking POST of auth_id, skey and msg_id, decodes the reply values into
         * mResponse_byte and checks the status. The data is then written to shop_info plus msg_id
         * plus file_ext in Downloads. Returns 1 once the file is written and 0 otherwise.
         */
        Integer doInBackground(){

            byte[] data_byte;
            String fileExt;

            try {

                String strPostUrl = "https://shop-portal.example/myshopapp/comm/push_file_download.php";

                FormBody.Builder builder = new FormBody.Builder();
                builder.add("auth_id", mAuthId);
                builder.add("skey", mSkey);
                builder.add("msg_id" , mMsgID);

                // FORMでPOST用のユーザエージェントを付与します
                RequestBody body = builder.build();

                Request request = new Request.Builder()
                        .url(strPostUrl)
                        .header("User-Agent", System.getProperty("http.agent"))
                        .post(body)
                        .build();

                mClient = new OkHttpClient().newBuilder().build();

                // execute blocks this worker thread until the reply arrives; an IOException lands
                // in the outer catch.
                Response response = mClient.newCall(request).execute();

                try {
                    JSONObject json = new JSONObject(response.body().string());
                    Iterator<?> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next().toString();
                        if(key.contains("data")){
                            // Values are Base64-decoded. Keys containing data pass the text's
                            // bytes to the decoder, and the rest pass the text.
                            mResponse_byte.put(key, Base64.decode(json.getString(key).getBytes()));
                        }else{
                            mResponse_byte.put(key, Base64.decode(json.getString(key)));
                        }
                    }

                    // 処理ステータス
                    if(mResponse_byte.size() == 0){
                        mErrorMessage =  "ファイルのダウンロードに失敗しました。";
                    }else {
                        mStatus = new String(mResponse_byte.get("sts"));
                        if (mStatus.equals("NG")) {
                            mErrorMessage =  "ファイルのダウンロードに失敗しました。";
                        }
                    }

                } catch (JSONException e) {

                    e.printStackTrace();

                    System.out.println("JSONException e" + e.getMessage());

                    mErrorMessage =  "ファイルのダウンロードに失敗しました。";

                    return 0;
                }

                // エラーの場合
                if(mErrorMessage != null){
                    return 0;
                }

                // Only OK continues. A status other than OK or NG returns 0 with no message, so
                // onPostExecute skips the error screen and opens the file page.
                if(!mStatus.equals("OK")){
                    return 0;
                }

                data_byte = mResponse_byte.get("data");
                fileExt = new String(mResponse_byte.get("file_ext"));

            }catch (Exception e){
                e.printStackTrace();
                mErrorMessage =  "ファイルのダウンロードに失敗しました。。";
                return 0;
            }

            String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

            // For msg_id 12 and file_ext pdf the path is Downloads/shop_info12.pdf; an existing
            // file of that name is overwritten.
            String file = downloadDir + "/shop_info" + mMsgID + "." + fileExt;
            File newFile = new File(file);
            // Both streams close automatically. A write failure sets the message and returns 0.
            try (FileOutputStream output = new FileOutputStream(newFile);
                 BufferedOutputStream boutput = new BufferedOutputStream(output)) {
                boutput.write(data_byte);
                boutput.flush();

            }catch (IOException e){
                e.printStackTrace();
                mErrorMessage =  "ファイルのダウンロードに失敗しました。";
                return 0;
            }

           return 1;
        }

        /**
         * When the result is 0 and a message is set, ErrorActivity opens and the dialog closes.
         * Otherwise the main WebView loads push_file_open for the message id.
         */
        void onPostExecute(Integer result){
            // 非同期処理が終わった後の処理
            if(result == 0){
                // エラーダイアログを表示
                if (mErrorMessage != null){
                    System.out.println("mErrorMessage=" + mErrorMessage);
                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                    mIntent.putExtra("error_message", mErrorMessage);
                    startActivityForResult(mIntent,mRequestCode);
                    mProgressDialog.dismiss();
                    return;
                }
            }

            new MyWebView("http://shop-portal.example/myshopapp/push_file_open.php?msg_id=" + mMsgID).showWebView();

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    //   ファイルダウンロード処理
    private class FileDownLoad {

        /**
         * Page entry point for downloading a push attachment by message id.
         */
        @JavascriptInterface
        public void download(String msgID)
        {
            // ダウンロード処理
            new DownLoadTask().execute(DocomoShopAppActivity.this,msgID);
        }

        /**
         * Opens a file in Downloads by name. The MIME type comes from the name's extension, so
         * shop_info12.pdf gives application/pdf. The file is shared through FileProvider with the
         * package name plus .fileprovider as the authority, and the receiving app gets read
         * permission on that URI.
         */
        @JavascriptInterface
        public void open(String fileName)
        {
            // オープン処理
            String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

            String file = downloadDir + "/" +fileName;

            String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            Intent intent = new Intent(Intent.ACTION_VIEW);

            // 他のアプリへは file: ではなく content: のURIで渡す
            intent.setDataAndType(FileProvider.getUriForFile(DocomoShopAppActivity.this, getPackageName() + ".fileprovider", new File(file)), mime);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    /** ファイル選択ダイアログを表示. */
    private void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        System.out.println("showFileChooser start");

        // Any pending callback is answered with null first, since the WebView waits for one answer
        // per chooser. The new callback is then stored, and a chooser limited to images opens; its
        // result returns in onActivityResult under REQUEST_SELECT_FILE_CODE.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;

        Intent contentSelectionIntent = new Intent();
        contentSelectionIntent.setType("image/*");
        contentSelectionIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(contentSelectionIntent, "画像の選択"), REQUEST_SELECT_FILE_CODE);
    }

    /** Android6.0以上のパーミッション許可ダイアログのレスポンス. */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 電話のパーミッション
        if (requestCode == READ_PHONE_PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            // Any denial shows the helper's dialog after this callback returns. A grant opens
            // RegistUserActivity when setup is not done, or starts a fresh copy of this activity
            // otherwise, and finishes this one.
            if(!RuntimePermissionUtils.checkGrantResults(grantResults)){
                // A handler on the main looper defers the dialog until the permission callback has
                // returned.
                Handler handler = new Handler();
                handler.post(() -> RuntimePermissionUtils.showAlertDialog(getSupportFragmentManager(), "電話"));
            } else {
                if (mInitFlg != 1){

                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.RegistUserActivity");
                    mIntent.putExtra("shop_id", "");
                    mIntent.putExtra("user_id", "");
                    startActivityForResult(mIntent, mRequestCode);
                    // Setting requestCode to 0 keeps the location and other-permission branches
                    // below from matching.
                    requestCode = mRequestCode;
                } else {
                    mIntent = new Intent();
                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
                    startActivity(mIntent);
                }
                finish();
            }
        }

        // ジオロケーション
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            // Location counts as granted only if every result is granted; a single denial shows
            // the snackbar.
            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // パーミッションエラー
            if(!granted){
                Snackbar.make(findViewById(R.id.coordinatorLayout), "位置情報を使った配信を受け取らないに設定しました。", Snackbar.LENGTH_SHORT).show();

            }
        }

        // その他
        if (requestCode == OTHER_PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            // Other permissions are checked one by one, each with a name from PERMISSION_NAME at
            // the same index. A denial for which the helper reports a rationale shows a snackbar
            // and finishes; otherwise the helper's dialog is shown.
            for(int i = 0 ; i < permissions.length ; i++){
                String permission = permissions[ i ];
                int result = grantResults[ i ];
                String name = PERMISSION_NAME[ i ];

                if (result != PackageManager.PERMISSION_GRANTED) {
                    if (RuntimePermissionUtils.shouldShowRequestPermissionRationale(DocomoShopAppActivity.this, permission)) {
                        // 権限の付与を促す
                        Snackbar.make(findViewById(R.id.coordinatorLayout), name + "の権限を付与して下さい。", Snackbar.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // エラー内容を表示させる
                        Handler handler = new Handler();
                        handler.post(() -> RuntimePermissionUtils.showAlertDialog(getSupportFragmentManager(), name));
                    }
                }
            }
        }
    }
}
