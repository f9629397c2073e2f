package jp.ixveza.app.docomoshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 起動例: 端末 (ホスト) の役目だけをする。ランチャーとして SplashActivity を起こし、アプリが自分で開く画面を
 * 順に追いながら、画面ごとに表示内容 (文字、WebView の URL、ダイアログ、トースト、通知) を書き出す。
 * 新規インストールで開くプライバシーポリシーでは 同意する をタップし、権限の要求には許可で答える。
 * -Dshop=店舗ID があれば、登録画面でその ID を入力して 登録 → はい をタップし、続くメイン画面を書き出す。
 * 実行: mvn -B -q test -Dtest=Start [-Dshop=100000001]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Set<String> shown = new HashSet<>();

    @Test
    public void launch() throws Exception {
        Application app = Host.boot();
        String shop = System.getProperty("shop", "");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        for (int screens = 0; activity != null && screens < 10; screens++) {
            System.out.println("== " + activity.getClass().getSimpleName());
            shown.removeIf(line -> line.startsWith("  "));
            settle();
            print(activity);
            String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                    : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            if (asked != null && !activity.isFinishing()) {
                // 利用者が許可をタップする
                System.out.println("permissions granted: " + Arrays.toString(asked));
                shadowOf(app).grantPermissions(asked);
                int[] results = new int[asked.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(1, asked, results);
            } else if (activity instanceof PolicyDialogActivity) {
                // 利用者がポリシーを読んで 同意する をタップする
                System.out.println("tapped 同意する");
                activity.findViewById(R.id.agree_button).performClick();
            } else if (activity instanceof RegistUserActivity && !shop.isEmpty() && !activity.isFinishing()) {
                // 利用者が店舗IDを入力して 登録 → はい をタップする
                System.out.println("typed shop ID: " + shop);
                ((TextView) activity.findViewById(R.id.regist_inp_shop_id)).setText(shop);
                settle();
                activity.findViewById(R.id.btn_regist_shop).performClick();
                settle();
                print(activity);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shop = "";
            }
            activity = next(app);
        }
    }

    /** アプリが開いた次の画面を、端末がするように作って前に出す */
    private Activity next(Application app) throws Exception {
        for (int i = 0; i < 150; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(c, intent).setup().get();
            } else if (intent != null) {
                System.out.println("started outside the app: " + intent);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return null;
    }

    /** タイマーとサーバーの応答が届くまでメインルーパーを回す */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private void print(Activity activity) {
        walk(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            once("dialog: ", dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : dialog.toString());
        }
        once("toast: ", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            once("notification: ", n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private void walk(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            once("  web: ", shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            once("  text: ", ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void once(String label, CharSequence text) {
        if (text != null && text.length() > 0 && shown.add(label + text)) {
            System.out.println(label + text);
        }
    }
}
