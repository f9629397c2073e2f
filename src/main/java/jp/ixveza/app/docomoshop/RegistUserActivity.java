/*
 * Registers the device user against a shop on the server, then opens the main app activity.
 * onCreate seeds default preferences and collects a shop and staff ID from launch extras or the
 * Play install referrer. It sends first-time users to the policy screen and through a one-time
 * permission request that relaunches this activity; otherwise it waits for typed IDs or the
 * no-shop choice. Each path starts a RegistTask, which checks the IDs over HTTP on a worker
 * thread, posts the registration and saves the shop ID to preferences and the local database. Back
 * on the main thread, onPostExecute shows field errors or moves on, reading the outcome from
 * shared fields such as mRegistType, mShopCheck, mStaffCheck and mInstallErrorStatus.
 */
package jp.ixveza.app.docomoshop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistUserActivity extends AppCompatActivity {

    /**
     * The current registration run; every trigger builds a new RegistTask and replaces this
     * reference before calling execute.
     */
    private RegistTask mRegistTask;

    /**
     * Wraps the main layout in a loading overlay; RegistTask shows it in onPreExecute and hides it
     * at the end of onPostExecute.
     */
    private LoadingDialog mLoading;

    /**
     * Full-screen popup built by openPopupWindow; onConfigurationChanged reads it to decide
     * whether to rebuild the popup.
     */
    private PopupWindow mPopupWindow;

    /**
     * Editing the shop field fires getShopName; RegistTask reads both fields for typed
     * registration and refills them after a failed referrer or no-shop run.
     */
    private EditText InpShopId, InpStaffId;

    /**
     * Starts as the launch intent, so its extras travel along whenever it is retargeted to the
     * policy screen, the relaunch after permissions or ErrorActivity.
     */
    private Intent mIntent;

    /**
     * Results of the latest checks; mShopName is filled by getShopName and by the typed shop
     * check, and feeds the confirm dialog's message.
     */
    private String mShopAppId, mStaffId, mStaffName, mShopName, mMigrationNo, mErrorMessage;

    /**
     * mRegistType selects the doInBackground path: 1 for typed IDs, 2 for IDs from extras or the
     * referrer, 3 for the no-shop button, 4 for a direct registration. The check codes are 0 for
     * passed, 1 for empty shop ID, 2 for an NG reply and 9 for a network failure.
     */
    private int mRegistType, mShopCheck, mStaffCheck;

    /**
     * Holds the no-shop confirmation dialog so its positive button can dismiss it.
     */
    private AlertDialog mNoShopDialog;

    /**
     * Shared by every confirmation dialog in this class; each dialog builds a fresh one and
     * overwrites this field.
     */
    private AlertDialog.Builder mAlertDialogBuilder;

    /**
     * Launch extras other than proc, shop_id and staff_id; they are forwarded as form fields to
     * the referrer shop check and put back on the relaunch intent.
     */
    private HashMap<String, String> mRequest = new HashMap<>();

    private HashMap<String, String> mShopResponse = new HashMap<>();

    /**
     * Shop and staff IDs taken from launch extras or the install referrer; a non-null shop ID
     * starts a type 2 registration.
     */
    private String mInstallShopId, mInstallStaffId;

    /**
     * mInstallReferrer is true only when launched with proc=registShop and decides what the
     * relaunch after permissions carries; mInstallErrorStatus marks a failed run so onPostExecute
     * keeps the user here.
     */
    private Boolean mInstallReferrer, mInstallErrorStatus;

    /**
     * The server's "error" value from a failed check or registration; onPostExecute matches
     * SHOPID-ERROR and STAFFID-ERROR against it.
     */
    private String mInstallErrorString;

    /**
     * Default preferences holding the one-time flags and the saved shop_app_id.
     */
    private SharedPreferences sharedPref;

    /**
     * Last popup texts, kept so the popup can be rebuilt with the same content after a
     * configuration change.
     */
    private String mDialogTitle, mDialogBody;

    String[] CHECK_PERMISSIONS = {};
    /**
     * PERMISSIONS is requested on first run. SKIP_PERMISSIONS lists those whose denial does not
     * block; it holds every requested permission, so a denial never clears isGranted.
     * PERMISSION_NAME gives a display name per result index.
     */
    String[] PERMISSIONS;
    String[] PERMISSION_NAME;
    String[] SKIP_PERMISSIONS;

    /**
     * Builds the screen, then picks a start path in fixed order: launch extras, policy check,
     * one-time permission request, registration or previous-store offer, install referrer lookup,
     * button wiring. The policy and permission branches return early, so the buttons are only
     * wired when neither branch fires.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = getLayoutInflater();
        View mainLayout = inflater.inflate(R.layout.regist_user, null);
        mLoading = new LoadingDialog(RegistUserActivity.this, getLayoutInflater());

        // Because the content view is the loading wrapper around the inflated layout, findViewById
        // below still finds the ID fields inside it.
        setContentView(mLoading.getLoadingView(mainLayout));
        mLoading.hidden();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // restore_flg is 0 on a fresh install and is written back to 0 after each successful
        // registration. The next start here then resets the policy, permission and contact flags
        // and sets restore_flg to 1, so the reset runs once.
        int restoreFlg = sharedPref.getInt("restore_flg", 0);

        if (restoreFlg == 0) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("restore_flg", 1);
            editor.putInt("prev_store_flg", 0);
            editor.putInt("policy_flg", 0);
            editor.putInt("add_contact_flg", -1);
            editor.putInt("add_contact_other_flg", -1);
            editor.putInt("permission_flg", 0);
            editor.putInt("isAutoRevoke_flg", 0);
            editor.apply();
        }

        getWindow().setStatusBarColor(Color.BLACK);

        // From Android 13 (TIRAMISU) notifications need a runtime grant, so the request list gains
        // POST_NOTIFICATIONS as a fifth entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PERMISSIONS = new String[5];
            PERMISSIONS[0] = Manifest.permission.WRITE_CONTACTS;
            PERMISSIONS[1] = Manifest.permission.READ_CONTACTS;
            PERMISSIONS[2] = Manifest.permission.ACCESS_FINE_LOCATION;
            PERMISSIONS[3] = Manifest.permission.ACCESS_COARSE_LOCATION;
            PERMISSIONS[4] = Manifest.permission.POST_NOTIFICATIONS;

            SKIP_PERMISSIONS = new String[5];
            SKIP_PERMISSIONS[0] = Manifest.permission.WRITE_CONTACTS;
            SKIP_PERMISSIONS[1] = Manifest.permission.READ_CONTACTS;
            SKIP_PERMISSIONS[2] = Manifest.permission.ACCESS_FINE_LOCATION;
            SKIP_PERMISSIONS[3] = Manifest.permission.ACCESS_COARSE_LOCATION;
            SKIP_PERMISSIONS[4] = Manifest.permission.POST_NOTIFICATIONS;

            // Indexed in parallel with the permissions array of the result; contacts and location
            // appear twice because each is covered by two permissions.
            PERMISSION_NAME = new String[5];
            PERMISSION_NAME[0] = "連絡先";
            PERMISSION_NAME[1] = "連絡先";
            PERMISSION_NAME[2] = "位置情報";
            PERMISSION_NAME[3] = "位置情報";
            PERMISSION_NAME[4] = "通知";
        } else {
            PERMISSIONS = new String[4];
            PERMISSIONS[0] = Manifest.permission.WRITE_CONTACTS;
            PERMISSIONS[1] = Manifest.permission.READ_CONTACTS;
            PERMISSIONS[2] = Manifest.permission.ACCESS_FINE_LOCATION;
            PERMISSIONS[3] = Manifest.permission.ACCESS_COARSE_LOCATION;

            SKIP_PERMISSIONS = new String[4];
            SKIP_PERMISSIONS[0] = Manifest.permission.WRITE_CONTACTS;
            SKIP_PERMISSIONS[1] = Manifest.permission.READ_CONTACTS;
            SKIP_PERMISSIONS[2] = Manifest.permission.ACCESS_FINE_LOCATION;
            SKIP_PERMISSIONS[3] = Manifest.permission.ACCESS_COARSE_LOCATION;

            PERMISSION_NAME = new String[5];
            PERMISSION_NAME[0] = "連絡先";
            PERMISSION_NAME[1] = "連絡先";
            PERMISSION_NAME[2] = "位置情報";
            PERMISSION_NAME[3] = "位置情報";
        }

        SharedPreferences.Editor editor;

        // The saved shop ID, or "" when none; it prefills the field and feeds the previous-store
        // offer below.
        String shopId = sharedPref.getString("shop_app_id", "");

        // Copies the WebView user agent into http.agent; every request in this class sends that
        // value as its User-Agent header.
        String userAgent = new WebView(this).getSettings().getUserAgentString();
        System.setProperty("http.agent", userAgent);

        InpShopId = (EditText) findViewById(R.id.regist_inp_shop_id);
        // Each edit looks up the whole current text, so typing "123" sends three lookups, for "1",
        // "12" and "123".
        InpShopId.addTextChangedListener(
                new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        getShopName(s.toString());
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        /* do nothing */
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
        // Set after the listener is attached, so a saved ID also triggers a name lookup.
        InpShopId.setText(shopId);

        InpStaffId = (EditText) findViewById(R.id.regist_inp_staff_id);

        // Cleared before reading extras so only a registShop launch counts as a referrer start.
        mInstallReferrer = false;
        mIntent = getIntent();

        // ReferrerReceiver, and the restart after the permission request, pass proc=registShop with
        // each referrer pair as an extra.
        if (Objects.equals(mIntent.getStringExtra("proc"), "registShop")) {
            mInstallReferrer = true;
            // getExtras() is non-null here because the proc extra was just found.
            for (String key : mIntent.getExtras().keySet()) {
                if (key.equals("shop_id")) {
                    mInstallShopId = mIntent.getStringExtra(key);
                } else if (key.equals("staff_id")) {
                    mInstallStaffId = mIntent.getStringExtra(key);
                } else if (!key.equals("proc")) {
                    mRequest.put(key, mIntent.getStringExtra(key));
                }
            }
        }

        int policyFlg = sharedPref.getInt("policy_flg", 0);

        // Until the policy is agreed, PolicyDialogActivity opens instead, carrying this start's
        // extras, and its agree button brings them back here.
        if (policyFlg == 0) {
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop." + CommonConst.APP_POLICY_DIALOG);
            startActivity(mIntent);
            // finish and return keep the permission, registration and referrer steps from running
            // in this instance.
            finish();
            return;
        }

        int permissionFlg = sharedPref.getInt("permission_flg", 0);

        // The flag is stored before asking, so the request is made at most once per reset. Runtime
        // permissions start at Android 6 (M); older versions fall through to registration.
        if (permissionFlg == 0) {
            editor = sharedPref.edit();
            editor.putInt("permission_flg", 1);
            editor.apply();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 1 is the one onRequestPermissionsResult checks. Returning here
                // leaves the buttons unwired until that callback relaunches the activity.
                requestPermissions(PERMISSIONS, 1);
                return;
            }
        }

        // As in the referrer lookup below, registration runs only when a shop_id was passed.
        // Otherwise the saved shop is offered while prev_store_flg is still 0.
        if (mInstallShopId != null) {
            // Type 2 sends mInstallShopId, plus mInstallStaffId when present, to the referrer shop
            // check.
            mRegistType = 2;
            mRegistTask = new RegistTask();
            mRegistTask.execute();
        } else if (!shopId.equals("") && sharedPref.getInt("prev_store_flg", 0) == 0) {
            startPrevStoreDialog(shopId);
        }

        // The lookup is asynchronous, so the listener runs after onCreate has finished. A shop_id
        // or staff_id found here overwrites the value taken from the extras.
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerString = response.getInstallReferrer();

                            HashMap<String, String> referrerList = new HashMap<>();

                            String[] referrers;

                            // The referrer is split on commas into key=value pairs; for example
                            // "shop_id=12,staff_id=7" yields two entries. A pair like "a=b=c"
                            // splits into three parts and "a=" into one, so both are dropped.
                            if (referrerString.indexOf(",") != -1) {
                                referrers = referrerString.split(",");
                            } else {
                                referrers = new String[1];
                                referrers[0] = referrerString;
                            }

                            if (referrers.length > 0) {
                                for (int i = 0; i < referrers.length; i++) {
                                    String items[] = referrers[i].split("=");
                                    if (items.length == 2) {
                                        referrerList.put(items[0], items[1]);
                                    }
                                }
                            }

                            // Only shop_id and staff_id are read; other referrer keys are not
                            // added to mRequest.
                            if (referrerList.size() != 0) {
                                Iterator keys = referrerList.keySet().iterator();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    if (key.equals("shop_id")) {
                                        mInstallShopId = referrerList.get(key);
                                    } else if (key.equals("staff_id")) {
                                        mInstallStaffId = referrerList.get(key);
                                    }
                                }
                            }

                            // Same start as in onCreate; it only runs when the referrer or the
                            // extras supplied a shop ID.
                            if (mInstallShopId != null) {
                                mRegistType = 2;
                                mRegistTask = new RegistTask();
                                mRegistTask.execute();
                            }

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                // Closed after any response code, so the referrer is read at most once per start.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });

        // The confirm message names the shop only when a lookup for the current text has set
        // mShopName.
        Button registShopBtn = (Button) findViewById(R.id.btn_regist_shop);
        registShopBtn.setClickable(true);
        registShopBtn.setOnClickListener(v -> {

            String message;
            if (mShopName == null || mShopName.equals("")) {
                message = "登録してよろしいですか？";
            } else {
                message = mShopName + "で登録します。\nよろしいですか？";
            }

            mAlertDialogBuilder = new AlertDialog.Builder(RegistUserActivity.this);
            mAlertDialogBuilder
                    .setMessage(message);
            mAlertDialogBuilder.setPositiveButton(
                    "はい",
                    (dialog, which) -> {
                        //OK ボタン押下時の処理
                        mRegistType = 1;
                        mRegistTask = new RegistTask();
                        mRegistTask.execute();
                    });

            mAlertDialogBuilder.setNegativeButton(
                    "いいえ",
                    (dialog, which) -> {
                        //NG ボタン押下時の処理
                    });
            mAlertDialogBuilder.show();

        });

        Button noShopBtn = (Button) findViewById(R.id.btn_no_shop);
        noShopBtn.setClickable(true);
        // The no-shop path registers with a fixed shop ID and no staff ID.
        noShopBtn.setOnClickListener(v -> {

            mAlertDialogBuilder = new AlertDialog.Builder(RegistUserActivity.this);
            mAlertDialogBuilder
                    .setMessage("デモ店で登録します。\nよろしいですか？");
            mAlertDialogBuilder.setPositiveButton(
                    "はい",
                    (dialog, which) -> {
                        //OK ボタン押下時の処理
                        mNoShopDialog.dismiss();
                        mRegistType = 3;
                        mRegistTask = new RegistTask();
                        mRegistTask.execute();

                    });

            mAlertDialogBuilder.setNegativeButton(
                    "いいえ",
                    (dialog, which) -> {
                        //NG ボタン押下時の処理
                    });
            // The dialog returned by show() is kept in mNoShopDialog so the positive button can dismiss it
            // before the task starts.
            mNoShopDialog = mAlertDialogBuilder.show();

        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            openPopupWindow(mDialogTitle, mDialogBody);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(resultCode == 1) {
            finish();
        }
    }

    /**
     * Looks up the shop name for the typed ID so the confirm dialog can show it. mShopName is
     * cleared first, so the dialog uses the generic message until a lookup for the current text
     * succeeds; empty text sends no request.
     */
    private void getShopName(String shop_id) {

        mShopName = "";

        if (shop_id.length() != 0) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("shop_app_id", shop_id);
            builder.add("carrier", "1");
            RequestBody requestBody = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://shop-api.example/myshopapp/comm/shop_check.php");
            requestBuilder.header("User-Agent", System.getProperty("http.agent"));
            requestBuilder.post(requestBody);

            Request request = requestBuilder.build();

            // A new client is built for every lookup; nothing is shared between calls.
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient = okHttpClient.newBuilder().build();

            HashMap<String, String> mResponse = new HashMap<>();

            Call call = okHttpClient.newCall(request);
            // Runs on an OkHttp worker thread. Failures are ignored, and mShopName is only set
            // when sts is "OK" and the ID is still the one in the field.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Every JSON value is read with getString, so the map holds strings
                        // whatever the JSON types are.
                        JSONObject json = new JSONObject(response.body().string());
                        Iterator keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            String value = json.getString(key);
                            mResponse.put(key, value);
                        }

                        if (mResponse.size() != 0) {
                            // 入力中の ID への応答だけを使う (古い検索の応答は後から届くことがある)
                            if (Objects.equals(mResponse.get("sts"), "OK") && shop_id.equals(InpShopId.getText().toString())) {
                                mShopName = mResponse.get("shop_name");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
        }
    }

    /**
     * Checks the saved shop ID and, if the server answers OK, offers to register with it again. A
     * failure, an NG reply or unparsable JSON shows nothing and leaves prev_store_flg at 0, so the
     * offer is tried again on the next start.
     */
    private void startPrevStoreDialog(String shop_id) {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("shop_app_id", shop_id);
        builder.add("carrier", "1");
        RequestBody requestBody = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://shop-api.example/myshopapp/comm/shop_check.php");
        requestBuilder.header("User-Agent", System.getProperty("http.agent"));
        requestBuilder.post(requestBody);

        Request request = requestBuilder.build();

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient = okHttpClient.newBuilder().build();

        HashMap<String, String> mResponse = new HashMap<>();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            // OkHttp calls onResponse on a worker thread, so the dialog is shown through this
            // main-looper handler.
            final Handler mainHandler = new Handler(Looper.getMainLooper());

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    Iterator keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next().toString();
                        String value = json.getString(key);
                        mResponse.put(key, value);
                    }

                    if (mResponse.size() != 0) {
                        if (Objects.equals(mResponse.get("sts"), "OK")) {

                            String message = "前回登録した「" + mResponse.get("shop_name") + "」で登録しますか？";

                            mAlertDialogBuilder = new AlertDialog.Builder(RegistUserActivity.this);
                            mAlertDialogBuilder
                                    .setMessage(message);
                            mAlertDialogBuilder.setPositiveButton(
                                    "はい",
                                    (dialog, which) -> {
                                        // Either answer sets prev_store_flg so the offer is not
                                        // repeated. "Yes" also fills the field, which fires
                                        // another name lookup, and starts a typed registration
                                        // with that ID.
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putInt("prev_store_flg", 1);
                                        editor.apply();

                                        InpShopId.setText(shop_id);
                                        mRegistType = 1;
                                        mRegistTask = new RegistTask();
                                        mRegistTask.execute();
                                    });

                            mAlertDialogBuilder.setNegativeButton(
                                    "いいえ",
                                    (dialog, which) -> {
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putInt("prev_store_flg", 1);
                                        editor.apply();
                                    });

                            mainHandler.post(() -> mAlertDialogBuilder.show());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Shows a full-screen popup with a title, body and close button. The texts are stored first so
     * onConfigurationChanged can rebuild the popup with them; the size is the display width and
     * the display height minus 30 pixels.
     */
    private void openPopupWindow(String title, String body) {

        this.mDialogTitle = title;
        this.mDialogBody = body;

        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup, null);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int maxX = size.x;
        int maxY = size.y;

        mPopupWindow = new PopupWindow(
                popupView,
                maxX,
                maxY - 30,
                true);

        mPopupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        RelativeLayout container = popupView.findViewById(R.id.container);
        // Alpha 140 of 255 gives a black backdrop at about 55 percent opacity.
        container.setBackgroundColor(Color.argb(140, 0, 0, 0));

        TextView popupTitle = popupView.findViewById(R.id.popup_title);
        popupTitle.setText(mDialogTitle);

        TextView popupBody = popupView.findViewById(R.id.popup_body);
        popupBody.setText(mDialogBody);

        ImageView closeButton = popupView.findViewById(R.id.close_button);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(closeButtonClickListener);
    }

    /**
     * Dismisses whichever popup mPopupWindow currently points to.
     */
    private final View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults is empty when the request was interrupted, and then nothing happens.
        if (requestCode == 1 && grantResults.length > 0) {
            boolean isGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                String permissionName = PERMISSION_NAME[i];

                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                } else {
                    boolean skip = false;
                    for(String skipPermission: SKIP_PERMISSIONS) {
                        if(Objects.equals(permission, skipPermission)) {
                            skip = true;
                            break;
                        }
                    }
                    if(!skip) {
                        isGranted = false;
                        if (RuntimePermissionUtils.shouldShowRequestPermissionRationale(this, permission)) {
                            Toast.makeText(this, "初回登録の為に、" + permissionName + "の権限が必須となります。", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // Posted so the dialog is shown after this callback returns.
                            new Handler().post(() -> RuntimePermissionUtils.showAlertDialog(getSupportFragmentManager(), permissionName));
                        }
                    }
                }
            }

            // The relaunch re-enters onCreate with permission_flg now 1, so it moves past the
            // request to registration and the referrer lookup.
            if(isGranted) {
                if(mInstallReferrer) {
                    // Puts proc=registShop, the IDs and the remaining extras back so the
                    // relaunched onCreate treats the start as a referrer start again.
                    mIntent.putExtra("proc", "registShop");
                    if (mInstallShopId != null) {
                        mIntent.putExtra("shop_id", mInstallShopId);
                    }
                    if (mInstallStaffId != null) {
                        mIntent.putExtra("staff_id", mInstallStaffId);
                    }
                    if (mRequest.size() != 0) {
                        Iterator keys = mRequest.keySet().iterator();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            mIntent.putExtra(key, mRequest.get(key));
                        }
                    }
                } else {
                    // permission_check does not match registShop, so the relaunch takes the normal
                    // start path.
                    mIntent.putExtra("proc", "permission_check");
                }
                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.RegistUserActivity");
                startActivity(mIntent);
                finish();
            }
        }
    }

    /**
     * Runs one registration the way an AsyncTask would. execute submits the background work to a
     * new single-thread executor and shows the loading overlay. The worker runs doInBackground and
     * posts onPostExecute to the main looper. Results travel through the activity's fields rather
     * than the return value.
     */
    private class RegistTask {
        /**
         * Parsed reply of the most recent request; each request builds a new map.
         */
        HashMap<String, String> mResponse;

        public void execute() {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(new AsyncRunnable());
            // shutdown lets the executor's thread end once this one task completes; it does not
            // cancel the task.
            executorService.shutdown();
            onPreExecute();
        }

        private class AsyncRunnable implements Runnable {
            Handler handler;
            private boolean result;

            AsyncRunnable() {
                this.handler = new Handler(Looper.getMainLooper());
            }

            public void run() {
                result = doInBackground();
                // onPostExecute must touch the views, so it is posted to the main looper instead
                // of running on the worker.
                handler.post(() -> onPostExecute(result));
            }
        }

        /**
         * Resetting mStaffCheck to 0 makes an empty staff field count as passing, since the typed
         * path only sets it when a staff ID was entered.
         */
        public void onPreExecute() {
            mStaffCheck = 0;
            mLoading.setMessage("処理中です...");
            mLoading.view();
        }

        /**
         * Each path produces stsMessage; only "OK" leads to the registration request. Every return
         * is true. Failures are reported through mShopCheck, mStaffCheck, mInstallErrorStatus and
         * mInstallErrorString, or by opening ErrorActivity and finishing.
         */
        public Boolean doInBackground() {
            // Cleared per run so an earlier failure does not carry into this one.
            mInstallErrorStatus = false;
            mErrorMessage = null;

            RequestBody requestBody;
            String stsMessage = "";
            // Type 2 sends the install shop ID, the staff ID only when one was given, and every
            // extra from mRequest to the referrer shop check.
            if(mRegistType == 2) {
                mShopAppId = mInstallShopId;
                if (mInstallStaffId != null) {
                    mStaffId = mInstallStaffId;
                }

                FormBody.Builder builder = new FormBody.Builder();
                builder.add("shop_app_id", mShopAppId);
                if (mInstallStaffId != null) {
                    builder.add("staff_id", mStaffId);
                }
                builder.add("carrier", "1");

                if (mRequest.size() != 0) {
                    Iterator keys = mRequest.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        builder.add(key, mRequest.get(key));
                    }
                }
                requestBody = builder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url("https://shop-api.example/myshopapp/comm/install_refarrer_shop_check.php");
                requestBuilder.header("User-Agent", System.getProperty("http.agent"));

                requestBuilder.post(requestBody);

                Request request = requestBuilder.build();

                mResponse = new HashMap<>();

                OkHttpClient okHttpClient = new OkHttpClient();
                okHttpClient = okHttpClient.newBuilder().build();

                try {
                    Response response = okHttpClient.newCall(request).execute();

                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        Iterator keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            String value = json.getString(key);
                            mResponse.put(key, value);
                        }

                        // An empty JSON object sets the error message, which opens ErrorActivity.
                        // stsMessage stays "", so the status check below then flags the error and
                        // returns.
                        if (mResponse != null) {
                            if (mResponse.size() != 0) {
                                stsMessage = mResponse.get("sts");
                            } else {
                                mErrorMessage = "登録処理に失敗しました。";
                            }
                            if (mErrorMessage != null) {
                                mErrorMessage = "登録処理に失敗しました。";
                                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                                mIntent.putExtra("error_message", mErrorMessage);
                                startActivity(mIntent);
                                finish();
                            }

                            // Any status other than "OK", including a missing sts, stops here with
                            // the server's error code, before registration.
                            if (!Objects.equals(stsMessage, "OK")) {
                                mInstallErrorStatus = true;
                                mInstallErrorString = mResponse.get("error");
                                return true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mErrorMessage = "登録処理に失敗しました。";
                        mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                        mIntent.putExtra("error_message", mErrorMessage);
                        startActivity(mIntent);
                        finish();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // With stsMessage still "", the registration step is skipped and onPostExecute
                    // refills the fields.
                    mInstallErrorStatus = true;
                }

            } else if(mRegistType == 3) {
                // Type 3 runs the same referrer shop check with this fixed shop ID and no staff
                // ID. A non-OK status does not return early, but stsMessage then fails the "OK"
                // test, so registration is skipped.
                mShopAppId = "459045901";

                FormBody.Builder builder = new FormBody.Builder();
                builder.add("shop_app_id", mShopAppId);
                builder.add("carrier", "1");

                requestBody = builder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url("https://shop-api.example/myshopapp/comm/install_refarrer_shop_check.php");
                requestBuilder.header("User-Agent", System.getProperty("http.agent"));

                requestBuilder.post(requestBody);

                Request request = requestBuilder.build();

                mResponse = new HashMap<>();

                OkHttpClient okHttpClient = new OkHttpClient();
                okHttpClient = okHttpClient.newBuilder().build();

                try {
                    Response response = okHttpClient.newCall(request).execute();

                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        Iterator keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            String value = json.getString(key);
                            mResponse.put(key, value);
                        }

                        if (mResponse != null) {
                            if (mResponse.size() != 0) {
                                stsMessage = mResponse.get("sts");
                            } else {
                                mErrorMessage = "登録処理に失敗しました。";
                            }
                            if (mErrorMessage != null) {
                                mErrorMessage = "登録処理に失敗しました。";
                                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                                mIntent.putExtra("error_message", mErrorMessage);
                                startActivity(mIntent);
                                finish();
                            }

                            if (!Objects.equals(stsMessage, "OK")) {
                                mInstallErrorStatus = true;
                                mInstallErrorString = mResponse.get("error");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mErrorMessage = "登録処理に失敗しました。";
                        mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                        mIntent.putExtra("error_message", mErrorMessage);
                        startActivity(mIntent);
                        finish();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mInstallErrorStatus = true;
                }
            } else if(mRegistType == 4) {
                // Type 4 makes no check request and sets the status to OK directly, so
                // registration runs with this literal shop ID.
                mShopAppId = "%%SHOP_ID%%";
                stsMessage = "OK";
            } else {
                EditText inpShopId = (EditText) findViewById(R.id.regist_inp_shop_id);
                mShopAppId = inpShopId.getText().toString();

                // An empty shop ID sets check code 1 without a request; the staff check below
                // still runs if a staff ID was typed.
                if (mShopAppId.length() == 0) {
                    mShopCheck = 1;
                    stsMessage = "INPUTERROR";
                } else {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("shop_app_id", mShopAppId);
                    builder.add("carrier", "1");
                    requestBody = builder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url("https://shop-api.example/myshopapp/comm/shop_check.php");
                    requestBuilder.header("User-Agent", System.getProperty("http.agent"));

                    requestBuilder.post(requestBody);

                    Request request = requestBuilder.build();

                    OkHttpClient okHttpClient = new OkHttpClient();
                    okHttpClient = okHttpClient.newBuilder().build();

                    mResponse = new HashMap<>();

                    try {
                        Response response = okHttpClient.newCall(request).execute();

                        try {
                            JSONObject json = new JSONObject(response.body().string());
                            Iterator keys = json.keys();
                            while (keys.hasNext()) {
                                String key = keys.next().toString();
                                String value = json.getString(key);
                                mResponse.put(key, value);
                            }

                            if (mResponse == null) {
                                mErrorMessage = "登録処理に失敗しました。";
                                stsMessage = "OK";
                            } else {
                                // A reply without sts leaves stsMessage null, which later fails
                                // the "OK" test.
                                stsMessage = mResponse.get("sts");
                            }
                            if (mErrorMessage != null) {
                                mErrorMessage = "登録処理に失敗しました。";
                                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                                mIntent.putExtra("error_message", mErrorMessage);
                                startActivity(mIntent);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mErrorMessage = "登録処理に失敗しました。";
                            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                            mIntent.putExtra("error_message", mErrorMessage);
                            startActivity(mIntent);
                            finish();
                        }

                        // Only an explicit NG marks the shop ID wrong; any other status clears
                        // mShopCheck and copies shop_name into mShopName.
                        if (Objects.equals(stsMessage, "NG")) {
                            mShopCheck = 2;
                            stsMessage = "INPUTERROR";
                        } else {
                            mShopName = mResponse.get("shop_name");
                            mShopCheck = 0;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Code 9 makes onPostExecute show the network error on the shop field.
                        mShopCheck = 9;
                        stsMessage = "INPUTERROR";
                    }
                }

                EditText inpStaffId = (EditText) findViewById(R.id.regist_inp_staff_id);
                mStaffId = inpStaffId.getText().toString();

                // The staff ID is checked together with the shop ID, so it is validated against
                // that shop; an empty staff field skips this request.
                if (mStaffId.length() != 0) {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("shop_app_id", mShopAppId);
                    builder.add("staff_id", mStaffId);
                    builder.add("carrier", "1");
                    requestBody = builder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url("https://shop-api.example/myshopapp/comm/staff_check.php");
                    requestBuilder.header("User-Agent", System.getProperty("http.agent"));
                    requestBuilder.post(requestBody);

                    Request request = requestBuilder.build();

                    OkHttpClient okHttpClient = new OkHttpClient();
                    okHttpClient = okHttpClient.newBuilder().build();

                    mResponse = new HashMap<>();

                    try {
                        Response response = okHttpClient.newCall(request).execute();

                        try {
                            JSONObject json = new JSONObject(response.body().string());

                            Iterator keys = json.keys();
                            while (keys.hasNext()) {
                                String key = keys.next().toString();
                                String value = json.getString(key);
                                mResponse.put(key, value);
                            }

                            if (mResponse == null || mResponse.size() == 0) {
                                mErrorMessage = "登録処理に失敗しました。";
                            } else {
                                stsMessage = mResponse.get("sts");
                            }
                            if (mErrorMessage != null) {
                                mErrorMessage = "登録処理に失敗しました。";
                                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                                mIntent.putExtra("error_message", mErrorMessage);
                                startActivity(mIntent);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mErrorMessage = "登録処理に失敗しました。";
                            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                            mIntent.putExtra("error_message", mErrorMessage);
                            startActivity(mIntent);
                            finish();
                        }

                        // Only NG marks the staff ID wrong; otherwise staff_name is kept and
                        // mStaffCheck stays 0.
                        if (Objects.equals(stsMessage, "NG")) {
                            mStaffCheck = 2;
                            stsMessage = "INPUTERROR";
                        } else {
                            mStaffName = mResponse.get("staff_name");
                            mStaffCheck = 0;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        mStaffCheck = 9;
                        stsMessage = "INPUTERROR";
                    }
                }
                // スタッフの確認結果で店舗の確認結果を上書きしない
                if (mShopCheck != 0) {
                    stsMessage = "INPUTERROR";
                }
            }

            // Registration sends the shop and staff IDs, two device IDs from IdGeneration (sent as
            // "" when null), the carrier value and the app's version code.
            if(Objects.equals(stsMessage, "OK")) {
                IdGeneration idGeneration = new IdGeneration(RegistUserActivity.this);
                String id = idGeneration.getID();
                String id2 = idGeneration.getID2();

                FormBody.Builder builder = new FormBody.Builder();

                if (mShopAppId != null) {
                    builder.add("shop_app_id", mShopAppId);
                }

                if (mStaffId != null) {
                    builder.add("staff_id", mStaffId);
                }

                if (id != null) {
                    builder.add("auth_id", id);
                } else {
                    builder.add("auth_id", "");
                }

                if (id2 != null) {
                    builder.add("auth_id2", id2);
                } else {
                    builder.add("auth_id2", "");
                }

                builder.add("carrier", "1");

                PackageManager packageManager = RegistUserActivity.this.getPackageManager();
                PackageInfo packageInfo;
                try {
                    packageInfo = packageManager.getPackageInfo(RegistUserActivity.this.getPackageName(), PackageManager.GET_ACTIVITIES);
                    // If the package lookup fails, appver is left out of the form.
                    builder.add("appver", String.valueOf(packageInfo.versionCode));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                requestBody = builder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url("https://shop-api.example/myshopapp/comm/user_regist.php");
                requestBuilder.header("User-Agent", System.getProperty("http.agent"));
                requestBuilder.post(requestBody);

                Request request = requestBuilder.build();

                OkHttpClient okHttpClient = new OkHttpClient();
                okHttpClient = okHttpClient.newBuilder().build();

                mResponse = new HashMap<>();

                try {
                    Response response = okHttpClient.newCall(request).execute();

                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        Iterator keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            String value = json.getString(key);
                            mResponse.put(key, value);
                        }

                        // An NG status or an empty reply sets the error message, which opens
                        // ErrorActivity and finishes this screen.
                        stsMessage = mResponse.get("sts");
                        if (mResponse != null) {
                            if (mResponse.size() != 0) {
                                if (Objects.equals(mResponse.get("sts"), "NG")) {
                                    mErrorMessage = "登録処理に失敗しました。";
                                }
                            } else {
                                mErrorMessage = "登録処理に失敗しました。";
                            }

                            if (mErrorMessage != null) {
                                mErrorMessage = "登録処理に失敗しました。";
                                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                                mIntent.putExtra("error_message", mErrorMessage);
                                startActivity(mIntent);
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mErrorMessage = "登録処理に失敗しました。";
                        mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                        mIntent.putExtra("error_message", mErrorMessage);
                        startActivity(mIntent);
                        finish();
                    }

                    // A failed registration or a server-side input error stops before anything is
                    // saved locally. onPostExecute maps the error code onto the fields.
                    if (mErrorMessage != null || Objects.equals(mResponse.get("sts"), "INPUTERROR")) {
                        mInstallErrorStatus = true;
                        mInstallErrorString = mResponse.get("error");
                        return true;
                    }

                    // On success restore_flg goes back to 0, so the next start here resets the
                    // one-time flags as traced in onCreate. The shop ID is saved for prefilling
                    // and the previous-store offer.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("restore_flg", 0);
                    editor.putInt("add_contact_flg", -1);
                    editor.putInt("add_contact_other_flg", -1);
                    editor.putString("shop_app_id", mShopAppId);
                    editor.apply();

                    String dbPath = getDatabasePath(CommonConst.DB_NAME).getPath();
                    // OPEN_READWRITE without the create flag needs the database file to exist
                    // already. The update writes to row id 1 of the Preference table and changes
                    // nothing if that row is missing.
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);

                    ContentValues values = new ContentValues();
                    values.put("shop_app_id", mShopAppId);
                    values.put("init_flg", "1");

                    db.update("Preference", values, "id=?", new String[]{"1"});
                    db.close();

                } catch (IOException e) {
                    // For a typed registration, code 9 shows the network error on the shop field;
                    // for types 2 and 3 the error status refills the fields.
                    mInstallErrorStatus = true;
                    mShopCheck = 9;
                    e.printStackTrace();
                }
            }
            return true;
        }

        /**
         * Runs on the main thread. Types 2 and 3 either refill the fields with the install IDs and
         * mark the field named by the error code, or open the main activity. The typed path maps
         * each check code to a field error.
         */
        protected void onPostExecute(Boolean result) {
            if(mRegistType == 2 || mRegistType == 3) {
                if(mInstallErrorStatus) {
                    InpShopId.setText(mInstallShopId);
                    InpStaffId.setText(mInstallStaffId);
                    if(Objects.equals(mInstallErrorString, "SHOPID-ERROR")) {
                        InpShopId.setError("店舗IDが違っているようです。");
                        InpShopId.requestFocus();
                    }
                    if(Objects.equals(mInstallErrorString, "STAFFID-ERROR")) {
                        InpStaffId.setError("スタッフIDが違っているようです。");
                        InpStaffId.requestFocus();
                    }
                } else {
                    // A fresh intent is used, so the launch extras are not passed to the main
                    // activity; only intent_type and user_reg_flg are.
                    mIntent = new Intent();
                    mIntent.setClassName(
                            "jp.ixveza.app.docomoshop",
                            "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
                    mIntent.putExtra("intent_type", "user_regi");
                    mIntent.putExtra("user_reg_flg", "1");
                    startActivity(mIntent);
                    finish();
                }
            } else {
                // When several errors are set, the last requestFocus wins, so a staff error takes
                // the focus from a shop error.
                if (mShopCheck == 1) {
                    InpShopId.setError("店舗IDが入力されていません。");
                    InpShopId.requestFocus();
                }
                if (mShopCheck == 2) {
                    InpShopId.setError("店舗IDが違っているようです。");
                    InpShopId.requestFocus();
                }
                if (mShopCheck == 9) {
                    // A pending error message is shown once on the shop field and then cleared,
                    // without moving focus.
                    if (mErrorMessage != null && !mErrorMessage.equals("")) {
                        InpShopId.setError(mErrorMessage);
                        mErrorMessage = "";
                    } else {
                        InpShopId.setError("通信エラーです。時間を置いてからお試しして下さい。");
                        InpShopId.requestFocus();
                    }
                }
                if (mStaffCheck == 2) {
                    InpStaffId.setError("スタッフIDが違っているようです。");
                    InpStaffId.requestFocus();
                }
                if (mStaffCheck == 9) {
                    // A failed staff check over the network is reported on the shop field, not the
                    // staff field.
                    InpShopId.setError("通信エラーです。時間を置いてからお試しして下さい。");
                    InpShopId.requestFocus();
                }

                // Continues only when both checks passed and the registration went through. Any
                // field error set above keeps the user on this screen.
                if (mShopCheck == 0 && mStaffCheck == 0 && !mInstallErrorStatus) {
                    mIntent = new Intent();
                    mIntent.setClassName(
                            "jp.ixveza.app.docomoshop",
                            "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
                    mIntent.putExtra("intent_type", "user_regi");
                    mIntent.putExtra("user_reg_flg", "1");
                    startActivity(mIntent);
                    finish();
                }
            }

            // Hidden on every path, including after finish, so the overlay never stays up once a
            // run completes.
            mLoading.hidden();
        }
    }
}
