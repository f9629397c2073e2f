/*
 * Exercises the main screen of a registered user against the stub server: the start page and its
 * query string, footer and drawer navigation, deep links and push intents, the contact prompt, the
 * options menu, the home-icon shortcut, push settings and the crash reporter. Static helpers start
 * the activity and wait for its first WebView load, read what was loaded or started, fake link
 * taps and menu key presses, and read Snackbars and stub-server posts. Each test calls Host.boot
 * and Host.register before building the activity and reads started intents in order with next().
 */
package jp.ixveza.app.docomoshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Base of the in-app portal pages; most expected URLs are built from it.
     */
    static final String PORTAL = "https://shop-portal.example/myshopapp/";

    /** 登録済みでメインを起動し、user_exists の応答が画面に届くまで待つ */
    static DocomoShopAppActivity start(Intent intent) throws Exception {
        DocomoShopAppActivity main = Robolectric.buildActivity(DocomoShopAppActivity.class, intent).setup().get();
        WebView web = main.findViewById(R.id.main_web_area);
        // getLastLoadedUrl stays null until the first loadUrl, so this blocks through the server
        // round trip.
        Host.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        return main;
    }

    static String loaded(DocomoShopAppActivity main, int id) {
        return shadowOf((WebView) main.findViewById(id)).getLastLoadedUrl();
    }

    static Intent next(DocomoShopAppActivity main) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through
        // started activities in order and give null once none are left.
        return shadowOf(main).getNextStartedActivity();
    }

    /** ページのリンクを押したように WebViewClient に URL を渡す (アプリは getUrl だけを読む) */
    static void link(WebView web, String url) {
        // A dynamic proxy answers every WebResourceRequest method with the Uri; any method other
        // than getUrl would get the Uri too.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // Calls the client's override directly, as a tap on a page link would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** メニューキーを押す (開いていれば閉じる)。テーマにアクションバーは無い。項目を選ぶとメニューは閉じる */
    static Menu menuKey(DocomoShopAppActivity main) {
        View decor = main.getWindow().getDecorView();
        // Down and up both go through the decor view so the window toggles the panel as a real key
        // would; idling then lets the menu be built.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the menu Robolectric recorded from onCreateOptionsMenu.
        return shadowOf(main).getOptionsMenu();
    }

    /** Snackbar に出た文言 */
    static List<String> snacks(DocomoShopAppActivity main) {
        // Advancing the looper a second lets posted Snackbar work run before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = new ArrayList<>();
        ViewGroup coordinator = main.findViewById(R.id.coordinatorLayout);
        // A Snackbar shown with a CoordinatorLayout parent is added as a direct child of it, so
        // each child is searched for snackbar_text.
        for (int i = 0; i < coordinator.getChildCount(); i++) {
            TextView text = coordinator.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    static JSONArray posts(String script) {
        try {
            return StubServer.posts(script);
        } catch (Exception e) {
            // Wraps the checked exception so posts() can be called inside lambdas given to
            // Host.until.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shop 100000001: shop name, start page and footer, update Snackbar and check screen, then
     * footer, mypage and home navigation, the drawer toggle and the two-step back exit.
     */
    @Test
    public void j8_registeredMainShowsShopStartPageFooterDrawerAndExitsOnSecondBack() throws Exception {
        Host.boot();
        String user = Host.register("100000001");
        DocomoShopAppActivity main = start(new Intent());
        // q holds the user ID and session key expected on portal URLs for shop 100000001.
        String q = "?user_app_id=" + user + "&skey=skey100000001";
        assertEquals("ドコモショップ丸の内店", ((TextView) main.findViewById(R.id.main_shop_name)).getText().toString());
        assertEquals(PORTAL + "index2.php" + q + "&appver=122", loaded(main, R.id.main_web_area));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_footer_area).getVisibility());
        // 最新版 123 ≠ 122: アップデートの Snackbar
        assertEquals(Arrays.asList(main.getString(R.string.update_message)), snacks(main));
        // 権限の自動削除が有効な端末: 確認画面
        assertEquals(PermissionDeleteCheckActivity.class.getName(), next(main).getComponent().getClassName());

        // お知らせ・マイページは WebViewActivity、ホームはその場で index2
        main.findViewById(R.id.footer_btn2).performClick();
        // The news footer button opens WebViewActivity with ScreenshotFlg "2", which keeps
        // screenshots blocked as InAppPagesTest shows.
        Intent page = next(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PORTAL + "push_message_list.php", page.getStringExtra("Url"));
        assertEquals("2", page.getStringExtra("ScreenshotFlg"));
        main.findViewById(R.id.main_mypage).performClick();
        assertEquals(PORTAL + "mypage.php", next(main).getStringExtra("Url"));
        WebView web = main.findViewById(R.id.main_web_area);
        // Taking the reload count before the click makes the check independent of earlier reloads.
        int reloads = shadowOf(web).getReloadInvocations();
        main.findViewById(R.id.footer_btn1).performClick();
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        assertEquals(PORTAL + "index2.php" + q + "&appver=122", loaded(main, R.id.main_web_area));
        // Home reloads in place and starts no activity.
        assertNull(next(main));

        // ショップアイコン: ドロアーメニューを開き drawer_menu を表示、もう一度で閉じる
        SlidingMenu drawer = (SlidingMenu) field(main, "mSlidingMenu");
        main.findViewById(R.id.main_app_shop).performClick();
        assertTrue(drawer.isMenuShowing());
        // The drawer URL repeats user_app_id and carries the literal text null for app_staff_id.
        assertEquals(PORTAL + "drawer_menu.php" + "?user_app_id=" + user + "&version=122&app_staff_id=null&user_app_id="
                + user + "&skey=skey100000001", loaded(main, R.id.menu_web_area));
        main.findViewById(R.id.main_app_shop).performClick();
        assertFalse(drawer.isMenuShowing());

        // 戻る: 1回目は案内のトースト、続けてもう1回で終了
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.finish_message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /**
     * Start page chosen by the launching intent: deep link with init=3, other deep-link
     * parameters, a QR-code URL on another host, a push notification and the first start after
     * registration.
     */
    @Test
    public void j8_startPageFollowsDeepLinkPushAndFirstRegistration() throws Exception {
        Host.boot();
        String user = Host.register("100000001");
        String q = "user_app_id=" + user + "&skey=skey100000001";
        // 権限の自動削除の対象外の端末 (確認画面を出さない: アプリは同じ mIntent を使い回し、Robolectric は Intent を複製しない)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setAutoRevokeWhitelisted(true);
        // init=3: 会員統合ページはブラウザで、アプリはトップページ
        DocomoShopAppActivity main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("docomoshop://open?init=3&migration_no=77")));
        Intent merge = next(main);
        assertEquals(Intent.ACTION_VIEW, merge.getAction());
        // The merge page keeps migration_no from the link, appends the user keys and goes to the
        // browser through ACTION_VIEW.
        assertEquals("https://shop-portal.example/continue/merge.php?migration_no=77&" + q, merge.getDataString());
        assertEquals("http://shop-portal.example/myshopapp/index2.php?" + q + "&appver=122", loaded(main, R.id.main_web_area));
        // その他のパラメータはトップページへ渡る
        main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("docomoshop://open?campaign=9")));
        // campaign=9 comes first, then the user keys and appver.
        assertEquals(PORTAL + "index2.php?campaign=9&" + q + "&appver=122", loaded(main, R.id.main_web_area));
        // 自社ホスト名を含むだけの他ホストのURLは、鍵を付けずに窓口の無いページやブラウザへ
        String other = "https://other.example/shop-portal.example/myshopapp/index2.php";
        main = start(new Intent().putExtra("intent_type", "qr_code").putExtra("url", other));
        assertEquals(other, next(main).getStringExtra("Url"));
        link(main.findViewById(R.id.main_web_area), other);
        // The same foreign URL tapped as a link goes to the browser as the intent's data.
        assertEquals(other, next(main).getDataString());

        // プッシュ通知から: 通知を消し、message_board2 をアプリ内ページで
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // msg_id 1001 below matches this notification ID, which opening from push is expected to
        // cancel.
        notifications.notify(1001, new Notification.Builder(main, "x").build());
        main = start(new Intent().putExtra("intent_type", "pushNotify").putExtra("msg_id", "1001"));
        Intent board = next(main);
        assertEquals(WebViewActivity.class.getName(), board.getComponent().getClassName());
        assertEquals(PORTAL + "message_board2.php?user_app_id=" + user + "&msg_id=1001", board.getStringExtra("Url"));
        assertEquals(PORTAL + "index2.php?" + q + "&appver=122", loaded(main, R.id.main_web_area));
        assertNull(shadowOf(notifications).getNotification(1001));

        // 登録直後: 初期ページ、フッターとショップボタンは効かない
        main = start(new Intent().putExtra("intent_type", "user_regi").putExtra("user_reg_flg", "1"));
        // The init page carries the user ID twice, as memkey and inside q.
        assertEquals(PORTAL + "init_page.php?appver=122&skey=skey100000001&memkey=" + user + "&" + q,
                loaded(main, R.id.main_web_area));
        assertFalse(main.findViewById(R.id.footer_btn1).isClickable());
        assertFalse(main.findViewById(R.id.main_mypage).isClickable());
        // The shop button has no click listener at all, while the footer and mypage views are only
        // made non-clickable.
        assertFalse(main.findViewById(R.id.main_app_shop).hasOnClickListeners());
        assertNull(next(main));
        assertEquals(View.GONE, main.findViewById(R.id.main_footer_area).getVisibility());
        // The page's visibleMenu2 call through the HandleApp bridge shows the footer again.
        BridgeTest.js(main, "HandleApp", "visibleMenu2");
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_footer_area).getVisibility());
    }

    /**
     * Shop 100000002 has contacts, so starting main requests AddContactActivity for a result with
     * two numbers and their readings, and the message returned with RESULT_OK appears as a
     * Snackbar.
     */
    @Test
    public void j8_shopWithContactsPromptsAddContactAndShowsItsResult() throws Exception {
        Host.boot();
        Host.register("100000002");
        // 確認画面なし (上と同じ理由)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setAutoRevokeWhitelisted(true);
        DocomoShopAppActivity main = start(new Intent());
        // The add-contact request is the first started activity because the check screen is
        // suppressed above.
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DocomoShopAppActivity.ADD_CONTACT_ACTIVITY_CODE, add.requestCode);
        assertEquals(AddContactActivity.class.getName(), add.intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"06-1234-5678", "0120-000-222"}, add.intent.getStringArrayExtra("tel"));
        assertArrayEquals(new String[]{"ウメダテン", "ウメダテンヨヤク"}, add.intent.getStringArrayExtra("phonetic_given_name"));
        assertEquals("ドコモショップ梅田店", add.intent.getStringExtra("shop_name"));
        assertEquals("1", add.intent.getStringExtra("add_other_contact_flg"));
        assertTrue(add.intent.getBooleanExtra("ShopAppFlg", false));
        shadowOf(main).receiveResult(add.intent, Activity.RESULT_OK, new Intent().putExtra("result_msg", "連絡先を登録しました。"));
        assertTrue(snacks(main).contains("連絡先を登録しました。"));
    }

    @Test
    public void j8_optionsMenuItemsOpenTheirPagesAndStop() throws Exception {
        Host.boot();
        String user = Host.register("100000001");
        DocomoShopAppActivity main = start(new Intent());
        // Discards the check screen so later next() calls only see what menu items start.
        next(main);
        String q = "user_app_id=" + user + "&skey=skey100000001";
        // Shop 100000001 shows both the scratch and coupon items.
        Menu menu = menuKey(main);
        assertTrue(menu.findItem(R.id.menu_setting_scratch).isVisible());
        assertTrue(menu.findItem(R.id.menu_setting_coupon).isVisible());
        // Each item is chosen on a freshly opened menu because choosing an item closes it.
        menuKey(main).performIdentifierAction(R.id.menu_message_board, 0);
        // The message board URL carries user_app_id twice.
        assertEquals(PORTAL + "push_message_list.php?user_app_id=" + user + "&" + q, loaded(main, R.id.main_web_area));
        menuKey(main).performIdentifierAction(R.id.menu_setting_update, 0);
        assertEquals(PORTAL + "appupdate.php?version=122&" + q, loaded(main, R.id.main_web_area));
        menuKey(main).performIdentifierAction(R.id.menu_setting_coupon, 0);
        // coupon_id=5 and app_staff_id=null sit between the first user keys and q.
        assertEquals("https://shop-portal.example/coupon/coupon_output.php?user_app_id=" + user
                + "&skey=skey100000001&coupon_id=5&app_staff_id=null&" + q, loaded(main, R.id.main_web_area));
        menuKey(main).performIdentifierAction(R.id.menu_setting_web_clip, 0);
        assertEquals(PORTAL + "web_clip_list.php?" + q, loaded(main, R.id.main_web_area));
        menuKey(main).performIdentifierAction(R.id.menu_setting_scratch, 0);
        // Scratch goes to the browser as ACTION_VIEW data instead of the WebView.
        assertEquals("https://shop-portal.example/scratch/scratch_chk.php?" + q, next(main).getDataString());
        WebView web = main.findViewById(R.id.main_web_area);
        int reloads = shadowOf(web).getReloadInvocations();
        menuKey(main).performIdentifierAction(R.id.menu_refresh, 0);
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        // menu_stop finishes the activity.
        menuKey(main).performIdentifierAction(R.id.menu_stop, 0);
        assertTrue(main.isFinishing());
    }

    /**
     * A deep link with init=1 pins a home shortcut only when the home app is not on the
     * unsupported list; a createHomeIcon bridge call when pinning is unsupported shows a toast and
     * pins nothing.
     */
    @Test
    public void j12_homeIconPinnedOnFirstStartOrByPageElseToast() throws Exception {
        Application app = Host.boot();
        Host.register("459045901");
        // 端末のホームアプリ (ショートカット非対応リストに載っているもの)
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher.noshortcut";
        launcher.activityInfo.name = "Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        Intent first = new Intent(Intent.ACTION_VIEW, Uri.parse("docomoshop://open?init=1"));
        start(first);
        // No shortcut is pinned for the listed launcher.
        assertEquals(0, shortcuts.getPinnedShortcuts().size());

        // Swapping the resolved home app to another package lets the same init=1 start pin the
        // shortcut.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(home, "com.example.launcher.noshortcut");
        launcher.activityInfo.packageName = "com.example.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        DocomoShopAppActivity main = start(first);
        ShortcutInfo icon = shortcuts.getPinnedShortcuts().get(0);
        assertEquals(main.getString(R.string.home_icon), icon.getShortLabel());
        assertEquals(DocomoShopAppActivity.class.getName(), icon.getIntent().getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, icon.getIntent().getAction());

        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        BridgeTest.js(main, "HandleApp", "createHomeIcon");
        // Idling runs the bridge call's work on the main thread before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("この端末のホームアプリはホームアイコンを作成できません。", ShadowToast.getTextOfLatestToast());
        // Still one shortcut: the refused request added nothing.
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
    }

    /**
     * Shop 459045901 hides scratch and coupon; toggling the push item posts send_flg 0 and then 1
     * and confirms with a dialog, and without network both the toggle and PushSendFlgUpdate start
     * ErrorActivity with the connection message.
     */
    @Test
    public void j13_pushSettingFlipsPostsAndConfirms() throws Exception {
        Host.boot();
        String user = Host.register("459045901");
        DocomoShopAppActivity main = start(new Intent());
        Menu menu = menuKey(main);
        assertFalse(menu.findItem(R.id.menu_setting_scratch).isVisible());
        assertFalse(menu.findItem(R.id.menu_setting_coupon).isVisible());
        assertTrue(menu.findItem(R.id.menu_setting_message_borad_on).isChecked());
        // The second key press closes the menu before the bridge call.
        menuKey(main);
        // スタッフIDを渡したページの後 (メニューを読み直す) も受信中を示し、クーポンは出ない
        BridgeTest.js(main, "HandleApp", "setStaffID", "90001");
        menu = menuKey(main);
        assertTrue(menu.findItem(R.id.menu_setting_message_borad_on).isChecked());
        assertFalse(menu.findItem(R.id.menu_setting_coupon).isVisible());
        // before counts earlier posts so the new one can be found by index.
        int before = posts("push_flg_update.php").length();
        menu.performIdentifierAction(R.id.menu_setting_message_borad_on, 0);
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "設定を変更しました。".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        JSONObject post = posts("push_flg_update.php").getJSONObject(before);
        assertEquals(user, post.getString("auth_id"));
        assertEquals("0", post.getString("send_flg"));
        // もう一度で受け取るに戻る
        menu = menuKey(main);
        assertFalse(menu.findItem(R.id.menu_setting_message_borad_on).isChecked());
        menu.performIdentifierAction(R.id.menu_setting_message_borad_on, 0);
        Host.until(() -> posts("push_flg_update.php").length() > before + 1);
        assertEquals("1", posts("push_flg_update.php").getJSONObject(before + 1).getString("send_flg"));
        // 通信できなければ「設定を変更しました。」ではなくエラー画面 (PushSendFlgUpdate も同じ)
        java.net.ProxySelector proxy = java.net.ProxySelector.getDefault();
        PushTest.noNetwork();
        try {
            menuKey(main).performIdentifierAction(R.id.menu_setting_message_borad_on, 0);
            new PushSendFlgUpdate(main).execute("1", user);
            // Two ErrorActivity starts are expected, one from the menu toggle and one from
            // PushSendFlgUpdate, read in order.
            for (int i = 0; i < 2; i++) {
                Intent[] error = new Intent[1];
                Host.until(() -> (error[0] = next(main)) != null
                        && error[0].getComponent().getClassName().equals(ErrorActivity.class.getName()));
                assertEquals("接続に失敗しました。", error[0].getStringExtra("error_message"));
            }
        } finally {
            java.net.ProxySelector.setDefault(proxy);
        }
    }

    /**
     * The list-collecting handler is installed before start so the crash handler set up during
     * start sees it as the previous handler; the report must already be posted when the exception
     * reaches that list.
     */
    @Test
    public void j26_crashAfterMainStartPostsReportThenRunsPreviousHandler() throws Exception {
        Host.boot();
        String user = Host.register("100000001");
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            start(new Intent());
            // sent is the index the new report will take.
            int sent = posts("crash_report.php").length();
            RuntimeException boom = new RuntimeException("boom");
            Thread crashing = new Thread(() -> {
                throw boom;
            });
            crashing.start();
            // join returns only after the thread has died, and the uncaught handler chain runs on
            // that thread before it ends, so the list and the report are complete here.
            crashing.join();
            assertEquals(Arrays.asList(boom), passedOn);
            // 既定の処理に渡る前に送り終えている
            JSONObject[] report = {posts("crash_report.php").optJSONObject(sent)};
            assertEquals(user, report[0].getString("user_app_id"));
            // CrashDate has the form yyyy/MM/dd HH:mm:ss.
            assertTrue(report[0].getString("CrashDate").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            assertEquals("100000001", report[0].getString("shop_app_id"));
            assertEquals("jp.ixveza.app.docomoshop versionName:8.6, versionCode:122", report[0].getString("PackInfo"));
            assertTrue(report[0].getString("Runtime Memory").startsWith("total: "));
            assertTrue(report[0].getString("availMem").endsWith("KB"));
            assertEquals(Build.MODEL, report[0].getString("MODEL"));
            assertEquals("boom", report[0].getString("ErrorMessage"));
            assertTrue(report[0].getString("StackTrace").startsWith("java.lang.RuntimeException: boom"));
        } finally {
            // Restoring the original handler keeps the app's crash handler chain from carrying
            // into other tests.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
