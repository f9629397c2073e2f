/*
 * Shows the splash layout with no title bar and, after a 100 ms delay, starts the shop's main
 * activity, which is looked up by class name at run time. The splash then finishes itself. If that
 * class cannot be loaded, an error activity is opened with a fixed message instead.
 */
package jp.ixveza.app.docomoshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

/**
 * スプラッシュ画面を制御する
 */
public class SplashActivity extends Activity {

    private Handler mHandler;
    private String mActivityName = null;
    private Class mActivityClass;
    private Intent mIntent;

    private ImageView mImg;

    /*
     * オーバーライド 初期処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // スプラッシュ画面レイアウト
        setContentView(R.layout.splash);

        // スプラッシュ画面非表示ハンドラ
        mHandler = new Handler();
        // The Handler is created on the main thread in onCreate, so splashHandler.run executes
        // there after 100 ms, once the layout has been set.
        mHandler.postDelayed(new splashHandler(), 100);
    }

    /**
     * スプラッシュ画面非表示クラス
     */
    class splashHandler implements Runnable {
        public void run() {
            //////////////////////////////////////
            // クラス名指定
            //////////////////////////////////////
            try {
                mActivityName = "jp.ixveza.app.docomoshop.DocomoShopAppActivity";

                // Loading the class by its name means a missing class shows up here as a
                // ClassNotFoundException, which is handled by the fallback below.
                mActivityClass = Class.forName(mActivityName);
                mIntent = new Intent(getApplication(), mActivityClass);
                startActivity(mIntent);

                SplashActivity.this.finish(); // MainActiviyへ移動後、閉じる（戻るボタンで表示されない）
            }catch (ClassNotFoundException e) {
                e.printStackTrace();
                // The fallback intent names the error activity by explicit package and class
                // strings and passes the text in the "error_message" extra.
                mIntent = new Intent();
                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                mIntent.putExtra("error_message", "起動に失敗しました");
                startActivity(mIntent);
                SplashActivity.this.finish();
            }
        }
    }
}
