/*
 * Reacts to the package-replaced broadcast for this app's own package by removing old home-screen
 * shortcuts and then requesting a new one. On Android O and later, the new shortcut is requested
 * as a pinned shortcut through ShortcutManager. Older versions send the launcher's
 * install-shortcut broadcast. Removal is done only through the launcher's uninstall-shortcut
 * broadcast, sent once for each of two activity names. Each removal intent carries a launch intent
 * and a name built the same way as at creation, so that a launcher can match it to an existing
 * shortcut.
 */
package jp.ixveza.app.docomoshop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.widget.Toast;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        //読み込み対象ファイルパラメータ
        String action=intent.getAction();
        String data=intent.getDataString();
        // Only ACTION_PACKAGE_REPLACED is handled; any other action delivered here does nothing.
        if(Intent.ACTION_PACKAGE_REPLACED.equals(action)){
            //check the package name
            if (data.equals("package:" + context.getPackageName())) {
                // Old shortcuts are removed first, and then a new one is requested.
                removeAppShortCut(context);
                makeAppShortCut(context);
            }
        }
    }
    //ショートカット用のインテントを生成する
    private static void makeAppShortCut(Context context) {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        //ここでショートカットをタップした時に起動すべきActivityのクラスを指定して下さい。
        shortcutIntent.setClassName(context, "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
        // The R.string.home_icon text is used both as the shortcut's name and, on O and later, as
        // its ID; removeAppShortCut uses the same string so that its names match.
        makeShortCut(context, shortcutIntent, context.getResources().getString(R.string.home_icon), R.mipmap.ic_launcher);
    }
    /**
     * ショートカットを作成する。
     * @param context
     * @param intent
     * @param shortcutName
     * @param shortcutIconResourceId
     */
    private static void makeShortCut(Context context
            , Intent intent
            , String shortcutName
            , int shortcutIconResourceId){
        // Build.VERSION_CODES.O is API level 26, where ShortcutManager pin requests are available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            // When the current launcher cannot pin shortcuts, only a toast is shown and no
            // shortcut is created.
            if (shortcutManager.isRequestPinShortcutSupported()) {
                Icon icon = Icon.createWithResource(context, shortcutIconResourceId);
                // The shortcut ID equals shortcutName, so requesting again with the same name
                // refers to the same shortcut ID.
                ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context.getApplicationContext(), shortcutName)
                        .setShortLabel(shortcutName)
                        .setLongLabel(shortcutName)
                        .setIcon(icon)
                        .setIntent(intent)
                        .build();
                // With a null callback, the app gets no notification when the user accepts the
                // pin.
                shortcutManager.requestPinShortcut(pinShortcutInfo, null);
            } else {
                // Show the app does not support the pinned shortcut.
                Toast.makeText(context, "このホームアプリはホームアイコンを作成できません。", Toast.LENGTH_SHORT).show();
            }
        } else {
            //ショートカット追加インテントを生成する。
            Intent shortcutAddIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            //ホーム画面に作成するショートカットのインテントを設定する。
            shortcutAddIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            //ショートカットのアイコンを設定する。（リソース経由）
            shortcutAddIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE
                    , Intent.ShortcutIconResource.fromContext(context
                            , shortcutIconResourceId));
            //ショートカットのタイトルを設定する。
            shortcutAddIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            //ショートカットの重複作成を抑制する。
            shortcutAddIntent.putExtra("duplicate", false);
            //ショートカットをホーム画面に作成するインテントを発行する。
            context.sendBroadcast(shortcutAddIntent);
        }
    }
    //ショートカットを削除する
    private static void removeAppShortCut(Context context) {
        // One uninstall broadcast is built for each possible launch target, because a shortcut is
        // matched by its launch intent as well as its name.
        Intent removalIntent;
        Intent shortcutIntent;

        // ショートカットを作る時のIntentに指定したActivity名をここでも設定
        shortcutIntent = new Intent(Intent.ACTION_MAIN);
        // The first broadcast targets shortcuts that launch MainActivity.
        shortcutIntent.setClassName(context, "jp.ixveza.app.docomoshop.MainActivity");
        removalIntent = new Intent();
        removalIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        removalIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.home_icon));
        removalIntent.putExtra("duplicate", false);
        removalIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        context.sendBroadcast(removalIntent);

        // ショートカットを作る時のIntentに指定したActivity名をここでも設定
        shortcutIntent = new Intent(Intent.ACTION_MAIN);
        // The second broadcast targets shortcuts that launch DocomoShopAppActivity, the same
        // target makeAppShortCut uses.
        shortcutIntent.setClassName(context, "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
        removalIntent = new Intent();
        removalIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        removalIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.home_icon));
        removalIntent.putExtra("duplicate", false);
        removalIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        context.sendBroadcast(removalIntent);
    }

}
