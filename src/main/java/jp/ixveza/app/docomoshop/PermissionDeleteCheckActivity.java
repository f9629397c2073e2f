/*
 * Shows the permission_delete_check layout without a title bar and records in the default
 * SharedPreferences that this notice has been shown. The settings button opens the system screen
 * for this package's unused-app permission removal and then closes this screen. The stored flag is
 * set as soon as the screen is created, whether or not the button is pressed.
 */
package jp.ixveza.app.docomoshop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * 権限の自動削除確認Activity
 * 未使用時に権限が削除される旨を説明し、アプリの自動削除設定画面を開く。
 */
public class PermissionDeleteCheckActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; called after content is set, the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.permission_delete_check);

        // 確認画面は登録ごとに一度だけ表示する(RegistUserActivityで0に戻る)
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("isAutoRevoke_flg", 1);
        // commit writes synchronously, so the flag is already stored even if the user leaves
        // without pressing the button.
        editor.commit();

        // 設定ボタンクリック時処理
        Button settingBtn = (Button) findViewById(R.id.permission_delete_setting_button);
        settingBtn.setOnClickListener((View v) -> {
            // 権限の自動削除設定画面を起動する
            Intent intent = new Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            finish();
        });
    }
}
