/*
 * Shows a privacy policy page in a WebView and, when the agree button is tapped, records agreement
 * in the default shared preferences and opens the user registration screen. onCreate and
 * onNewIntent both run Initialize, which rebuilds the whole screen, so a new intent replaces the
 * view, the WebView setup and the extras passed onward. MyWebView picks zoom settings from the
 * start URL and does the first load. CustomWebViewClient makes the same zoom choice again for each
 * later navigation inside the WebView. Both inner classes work on the shared mWebView field, so it
 * must be assigned before either is built.
 */
package jp.ixveza.app.docomoshop;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * 新規登録フロー Activity
 *
 */
public class PolicyDialogActivity extends AppCompatActivity {

    /** メンバー定義 */
    private SharedPreferences sharedPref;               // プリファレンス
    private Intent mIntent;                             // インテント
    private Button mAgreeBtn;                           // 同意する
    private WebView mWebView;                           // WebView
    private OkHttpClient mClient;                       // HttpClient
    private LoadingDialog mLoading;
    private DatabaseOpenHelper mHelper;                 //データベースヘルパー
    private HashMap<String, String> mResponseData = new HashMap<>();
    private int mVersionCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any content is set, and Initialize calls
        // setContentView, so this call must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Initialize(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Initialize(intent);
    }

    public void Initialize(Intent intent){
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.privacy_policy, null);
        mLoading = new LoadingDialog(this, getLayoutInflater());
        View loadingDialog = mLoading.getLoadingView(layout);
        // The layout is inflated without a parent and placed inside the loading view from
        // LoadingDialog. The findViewById calls below search this content, so agree_button and
        // main_web_area can be found only after this line.
        setContentView(loadingDialog);
        //ローディングPOPを非表示に設定
        mLoading.hidden();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the extras of the incoming intent are copied into a fresh intent. The click handler
        // later sets its target class, so these extras reach RegistUserActivity.
        mIntent = new Intent().putExtras(intent);

        mAgreeBtn = (Button) findViewById(R.id.agree_button);
        mAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("policy_flg", 1);
                // commit writes synchronously, so policy_flg is already stored as 1 when the next
                // screen starts and this one finishes.
                editor.commit();
                // ユーザー情報登録画面に遷移
                mIntent.setClassName("jp.ixveza.app.docomoshop",
                        "jp.ixveza.app.docomoshop.RegistUserActivity");
                startActivity(mIntent);
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_keep);
                // Finishing removes the policy screen from the back stack, so Back from
                // registration does not return here.
                finish();
            }
        });
        mWebView = (WebView) findViewById(R.id.main_web_area);
        // clearCache(true) also drops cached files on disk, so the policy page is fetched again on
        // every Initialize.
        mWebView.clearCache(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // プライバシーポリシーを表示
        String url = "http://app.example/myshopapp/privacy_policy.php?package=" + getPackageName();

        // The URL carries this app's package name in the package query parameter. MyWebView must
        // be built after mWebView is assigned, because its constructor configures that WebView.
        MyWebView view = new MyWebView(url);
        view.showWebView();

        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            // If the package lookup throws, mVersionCode keeps its previous value, which is 0 on
            // the first run.
            mVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //リクエスト結果
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Holds the start URL, applies zoom settings chosen from it, and installs CustomWebViewClient
     * on the shared WebView.
     */
    public class MyWebView {

        private String mUrl;

        public MyWebView(String url) {
            mUrl = url;
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            boolean flg = false;

            // flg becomes true if the URL contains any entry of WEB_VIEW_ZOOM_URL_LIST.
            for (int i = 0; i < CommonConst.WEB_VIEW_ZOOM_URL_LIST.length; i++) {
                if (mUrl.contains(CommonConst.WEB_VIEW_ZOOM_URL_LIST[i])) {
                    flg = true;
                    break;
                }
            }

            // URLのzoom指定を優先する
            if (mUrl.contains("zoom=on")) {
                flg = true;
            }

            // The zoom=off check runs last, so it beats both the list match and zoom=on: a URL
            // containing both "zoom=on" and "zoom=off" ends with zoom disabled. When zoom is
            // enabled, this constructor leaves overview mode and wide viewport unchanged, whereas
            // CustomWebViewClient turns both on.
            if (mUrl.contains("zoom=off")) {
                flg = false;
            }

            // ズームを有効にする場合
            if (flg) {
                // 拡大・縮小の操作を有効に設定
                settings.setSupportZoom(true);
                // ズーム機能を有効に設定
                settings.setBuiltInZoomControls(true);
                // ズームコントロールを表示しない
                settings.setDisplayZoomControls(false);
            }
            // ズームを無効にする場合
            else {
                // ズーム機能を無効に設定
                settings.setBuiltInZoomControls(false);
                // 拡大・縮小の操作を無効に設定
                settings.setSupportZoom(false);
                //ページのすべての内容に合うように画面を設定しない
                settings.setLoadWithOverviewMode(false);
                //ワイドビューポートを使用しない
                settings.setUseWideViewPort(false);
            }

            // From here on, every link followed inside the page goes through CustomWebViewClient,
            // which sets zoom again for the new URL.
            mWebView.setWebViewClient(new CustomWebViewClient());
            // When the WebView already has history, it steps back one page before the start URL is
            // loaded.
            if (mWebView.canGoBack()){
                mWebView.goBack();
            }

        }

        public void showWebView(){
            mWebView.reload();
            // reload is called first, but loadUrl then replaces that request with mUrl.
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * Handles navigation inside the policy WebView, applying the same URL-based zoom rule for each
     * new page.
     */
    class CustomWebViewClient extends WebViewClient {

        public CustomWebViewClient() {
        }

        /**
         * The zoom settings are changed before mWebView.loadUrl(url) runs, and returning true
         * tells the WebView that this method has handled the navigation itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            String url = request.getUrl().toString();

            WebSettings settings = mWebView.getSettings();

            boolean flg = false;

            for (int i = 0; i < CommonConst.WEB_VIEW_ZOOM_URL_LIST.length; i++) {
                if (url.contains(CommonConst.WEB_VIEW_ZOOM_URL_LIST[i])) {
                    flg = true;
                    break;
                }
            }
            // FLAG_SECURE is added to the window on the first followed link and stays for the life
            // of this window. It blocks screenshots and hides the content in the recent-apps view.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

            // URLのzoom指定を優先する
            if (url.contains("zoom=on")) {
                flg = true;
            }

            if (url.contains("zoom=off")) {
                flg = false;
            }

            // ズームを有効にする場合
            if (flg) {
                // ズーム機能を有効に設定
                settings.setBuiltInZoomControls(true);
                // ズームコントロールを表示しない
                settings.setDisplayZoomControls(false);
                // 拡大・縮小の操作を有効に設定
                settings.setSupportZoom(true);
                //ページのすべての内容に合うように画面を設定
                settings.setLoadWithOverviewMode(true);
                //ワイドビューポートを使用する
                settings.setUseWideViewPort(true);
            }
            // ズームを無効にする場合
            else {
                // ズーム機能を無効に設定
                settings.setBuiltInZoomControls(false);
                // 拡大・縮小の操作を無効に設定
                settings.setSupportZoom(false);
                //ページのすべての内容に合うように画面を設定しない
                settings.setLoadWithOverviewMode(false);
                //ワイドビューポートを使用しない
                settings.setUseWideViewPort(false);
            }

            mWebView.loadUrl(url);
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }
}
