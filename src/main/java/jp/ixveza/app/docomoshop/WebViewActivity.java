/*
 * Creates the WebView in code rather than from a layout, turns JavaScript on, and keeps followed
 * links inside it. The Back key steps through its history before it closes the screen.
 */
package jp.ixveza.app.docomoshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * アプリ内ページ表示Activity
 * Url extraのページをWebViewで表示する(ScreenshotFlgが"1"以外はスクリーンショット不可)。
 */
public class WebViewActivity extends Activity {

    private WebView mWebView;                           // WebView

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        String url = intent.getStringExtra("Url");
        String screenshotFlg = intent.getStringExtra("ScreenshotFlg");

        // スクリーンショット設定
        if (!"1".equals(screenshotFlg)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // リンク先もこのWebViewで表示する
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the WebView history first and finishes only when no earlier page remains.
            // Returning true consumes the key in both cases.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
