/*
 * Exercises the objects the main screen exposes to page JavaScript as launchApp, HandleApp and
 * FileDownLoad. Their @JavascriptInterface methods are called by reflection, as a page would call
 * them, and the tests check the intents, icons, dialogs, shortcuts and files that result. Each
 * test starts from a registered user with the auto-revoke notice already taken. The web clip and
 * download tests also drive failure paths that must open ErrorActivity without an exception
 * escaping on the response thread.
 */
package jp.ixveza.app.docomoshop;

import static jp.ixveza.app.docomoshop.MainScreenTest.PORTAL;
import static jp.ixveza.app.docomoshop.MainScreenTest.field;
import static jp.ixveza.app.docomoshop.MainScreenTest.next;
import static jp.ixveza.app.docomoshop.MainScreenTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /** ページの JavaScript が name.method(args) を呼ぶように呼ぶ (@JavascriptInterface のものだけ) */
    static Object js(DocomoShopAppActivity main, int webId, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf((WebView) main.findViewById(webId)).getJavascriptInterface(name);
        // A method is called only if its name, argument count and annotation all match. Overloads
        // are told apart by count alone, so two with the same count resolve to whichever
        // getDeclaredMethods lists first.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        // A method without the annotation is reported as missing, just as a page could not reach
        // it.
        throw new NoSuchMethodException(name + "." + method);
    }

    static Object js(DocomoShopAppActivity main, String name, String method, Object... args) throws Exception {
        // Defaults to the main content WebView.
        return js(main, R.id.main_web_area, name, method, args);
    }

    static int icon(DocomoShopAppActivity main, int id) {
        // Returns the drawable resource id the ImageView's current image was created from, so icon
        // states are compared as R.drawable ids.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static DocomoShopAppActivity registeredMain(String shopId) throws Exception {
        Host.boot();
        Host.register(shopId);
        DocomoShopAppActivity main = start(new Intent());
        // This first next() call takes the notice, leaving later calls to return what the bridge
        // starts.
        next(main); // 権限の自動削除の確認画面
        return main;
    }

    @Test
    public void j9_pageStartsAppsBrowsersAndScreensThroughBothWebViews() throws Exception {
        DocomoShopAppActivity main = registeredMain("100000001");
        // 同じ3つの窓口がドロアーメニューにも入る
        main.findViewById(R.id.main_app_shop).performClick();
        // Class identity, not instance identity, is compared, so the drawer may hold its own
        // bridge objects.
        for (String name : new String[]{"launchApp", "HandleApp", "FileDownLoad"}) {
            assertSame(shadowOf((WebView) main.findViewById(R.id.main_web_area)).getJavascriptInterface(name).getClass(),
                    shadowOf((WebView) main.findViewById(R.id.menu_web_area)).getJavascriptInterface(name).getClass());
        }

        js(main, R.id.menu_web_area, "launchApp", "startApp", "http://shop-portal.example/myshopapp/link.php");
        Intent page = next(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The Url extra is compared against PORTAL plus the page name, not against the URL that
        // was passed in.
        assertEquals(PORTAL + "link.php", page.getStringExtra("Url"));
        js(main, "launchApp", "startBrowser", "https://www.example.com/");
        Intent view = next(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/", view.getDataString());
        // startBrowser differs by bridge: launchApp adds NEW_TASK and CLEAR_TOP, while HandleApp
        // sets only SINGLE_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, view.getFlags());
        js(main, "HandleApp", "startBrowser", "https://www.example.com/a");
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, next(main).getFlags());
        js(main, "launchApp", "startCustomTab", "http://shop-portal.example/myshopapp/coupon.php");
        Intent tab = next(main);
        assertEquals(PORTAL + "coupon.php", tab.getDataString());
        // The session extra marks the intent as a Custom Tabs launch rather than a plain view
        // intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        // Each HandleApp launcher is checked through the intent it starts: a raw action, tel: and
        // mailto: data, and the package: URI of this app's details page.
        js(main, "HandleApp", "startIntent", Settings.ACTION_WIFI_SETTINGS);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next(main).getAction());
        js(main, "HandleApp", "startDial", "0312345678");
        Intent dial = next(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());
        js(main, "HandleApp", "startMail", "a@shop.example");
        Intent mail = next(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@shop.example", mail.getDataString());
        js(main, "HandleApp", "setting", "ACTION_APPLICATION_DETAILS_SETTINGS");
        Intent details = next(main);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:jp.ixveza.app.docomoshop", details.getDataString());

        // インストール済みのアプリは起動画面へ、無いものはストアのページへ
        assertEquals(true, js(main, "HandleApp", "isApp", "jp.ixveza.app.docomoshop"));
        assertEquals(false, js(main, "HandleApp", "isApp", "com.example.none"));
        // For this app's own package the launch intent resolves to SplashActivity; an absent
        // package falls back to a market details URI.
        js(main, "HandleApp", "lanchApp", "jp.ixveza.app.docomoshop");
        assertEquals(SplashActivity.class.getName(), next(main).getComponent().getClassName());
        js(main, "HandleApp", "lanchApp", "com.example.none");
        assertEquals("market://details?id=com.example.none", next(main).getDataString());
        // The argument is "package,class". A value that names no launchable activity ends in the
        // failure alert.
        js(main, "HandleApp", "startActivity", "jp.ixveza.app.docomoshop,jp.ixveza.app.docomoshop.MemoActivity");
        assertEquals(MemoActivity.class.getName(), next(main).getComponent().getClassName());
        js(main, "HandleApp", "startActivity", "com.example.none");
        assertEquals("アプリの起動に失敗しました。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The six string arguments become one-element array extras, one per field, with ShopAppFlg
        // set as in the main screen's own offer.
        js(main, "HandleApp", "addContact", "山田", "花子", "ヤマダ", "ハナコ", "090-1111-2222", "h@shop.example");
        Intent add = next(main);
        assertEquals(AddContactActivity.class.getName(), add.getComponent().getClassName());
        assertArrayEquals(new String[]{"090-1111-2222"}, add.getStringArrayExtra("tel"));
        assertArrayEquals(new String[]{"ハナコ"}, add.getStringArrayExtra("phonetic_given_name"));
        assertTrue(add.getBooleanExtra("ShopAppFlg", false));

        // appRestart starts a fresh main activity and finishes the current one.
        js(main, "HandleApp", "appRestart");
        Intent restart = next(main);
        assertEquals(DocomoShopAppActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void j9_pageDrivesFooterMarksMenuStaffScreenshotAndHistory() throws Exception {
        DocomoShopAppActivity main = registeredMain("100000001");
        // お知らせの新着マークはホームやカレンダーへ移っても残り、お知らせを開くと消える
        js(main, "HandleApp", "changeShopInfoIcon", "1");
        assertEquals(R.drawable.footer_nav2_new, icon(main, R.id.footer_btn2));
        main.findViewById(R.id.footer_btn1).performClick();
        assertEquals(R.drawable.footer_nav1_sel, icon(main, R.id.footer_btn1));
        assertEquals(R.drawable.footer_nav2_new, icon(main, R.id.footer_btn2));
        // changeFooterIcon takes a footer position and a flag. visibleMenu then selects that
        // footer, which gives the combined new-and-selected icon while footer 2 keeps its new
        // mark.
        js(main, "HandleApp", "changeFooterIcon", 3, "1");
        assertEquals(R.drawable.footer_nav3_new, icon(main, R.id.footer_btn3));
        js(main, "HandleApp", "visibleMenu", 3);
        assertEquals(R.drawable.footer_nav3_new_sel, icon(main, R.id.footer_btn3));
        assertEquals(R.drawable.footer_nav2_new, icon(main, R.id.footer_btn2));
        // Selecting footer 3 also starts the calendar page, which next() takes before the later
        // checks.
        assertEquals("http://service.example/myshopapp/calendar.php?zoom=on", next(main).getStringExtra("Url"));
        main.findViewById(R.id.footer_btn2).performClick();
        assertEquals(R.drawable.footer_nav2_sel, icon(main, R.id.footer_btn2));
        assertEquals(R.drawable.footer_nav3_new, icon(main, R.id.footer_btn3));
        // Footer 2 likewise starts a page; taking it here keeps later next() calls aligned.
        next(main);
        js(main, "HandleApp", "changeMypageIcon", "1");
        assertEquals(R.drawable.ic_mypage_new, icon(main, R.id.main_mypage));

        // スタッフIDはドロアーメニューのURLに、閉じるはメニューを閉じる
        js(main, "HandleApp", "setStaffID", "10001");
        main.findViewById(R.id.main_app_shop).performClick();
        // The staff id shows up in drawer URLs built after setStaffID, so the drawer is opened
        // after the call.
        assertTrue(shadowOf((WebView) main.findViewById(R.id.menu_web_area)).getLastLoadedUrl().contains("&app_staff_id=10001&"));
        js(main, R.id.menu_web_area, "HandleApp", "closeMenu");
        // mSlidingMenu is private, so its state is read through MainScreenTest.field.
        assertFalse(((SlidingMenu) field(main, "mSlidingMenu")).isMenuShowing());

        // スクリーンショット許可はアプリ内ページへ引き継がれる
        js(main, "HandleApp", "setScreenshotFlg", "1");
        js(main, "HandleApp", "startApp", "http://shop-portal.example/myshopapp/link.php");
        // The "1" stored by setScreenshotFlg is copied into the ScreenshotFlg extra, which
        // WebViewActivity reads to allow screenshots.
        assertEquals("1", next(main).getStringExtra("ScreenshotFlg"));

        js(main, "HandleApp", "alert", "お知らせです");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("お知らせです", shadowOf(alert).getMessage().toString());

        WebView web = main.findViewById(R.id.main_web_area);
        // Two history entries give the WebView a page to go back to; the shadow counts calls
        // rather than moving through history.
        shadowOf(web).pushEntryToHistory(PORTAL + "a.php");
        shadowOf(web).pushEntryToHistory(PORTAL + "b.php");
        js(main, "HandleApp", "go_back");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        js(main, "HandleApp", "go_forward");
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        // Reloads are compared against a baseline because earlier page loads may already have
        // added to the count.
        int reloads = shadowOf(web).getReloadInvocations();
        js(main, "HandleApp", "go_reload");
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        js(main, "HandleApp", "app_stop");
        assertTrue(main.isFinishing());
    }

    @Test
    public void j10_webClipsPinOneShortcutPerIconAndNgShowsError() throws Exception {
        // 応答を受けたスレッドで落ちた例外 (端末ではアプリが落ちる) を集める
        List<Throwable> crashes = new ArrayList<>();
        // The original handler is kept so that the last line can restore it.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        DocomoShopAppActivity main = registeredMain("100000001");
        ShortcutManager shortcuts = main.getSystemService(ShortcutManager.class);
        // Pinning is switched on before the call so that both clip ids can be pinned.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        String user = new IdGeneration(main).getID();
        js(main, "HandleApp", "createWebClip", "https://shop-portal.example/myshopapp/comm/web_clip_check.php", "1,2");
        // The download page URL carries the user id from IdGeneration, the comma-separated clip
        // ids and the shop's skey.
        assertEquals(PORTAL + "web_clip_download.php?user_app_id=" + user + "&webclip_ids=1,2&skey=skey100000001",
                next(main).getStringExtra("Url"));
        // Ids "1,2" yield two pinned shortcuts; the one checked below has an id equal to its
        // label.
        Host.until(() -> shortcuts.getPinnedShortcuts().size() == 2);
        ShortcutInfo clip = shortcuts.getPinnedShortcuts().stream().filter(s -> s.getId().equals("来店予約")).findFirst().get();
        assertEquals("来店予約", clip.getShortLabel());
        assertEquals(Intent.ACTION_VIEW, clip.getIntent().getAction());
        assertEquals("http://shop-portal.example/myshopapp/raiten.php", clip.getIntent().getDataString());

        // 成功の直後の空の応答 (無いスクリプトの {}) も NG も、エラー画面だけを開く
        for (String script : new String[]{"no_such_script.php", "web_clip_check.php"}) {
            js(main, "HandleApp", "createWebClip2", "https://shop-portal.example/myshopapp/comm/" + script, "3");
            Host.until(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent error = next(main);
            assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
            assertEquals("Webクリップ作成の作成に失敗しました。", error.getStringExtra("error_message"));
            // The pause gives any second, unwanted start time to appear, so the following null
            // check catches a duplicate error screen.
            Thread.sleep(300);
            assertNull(next(main));
        }
        // The failure path also finishes the main screen, and the two clips pinned earlier remain.
        assertTrue(main.isFinishing());
        assertEquals(2, shortcuts.getPinnedShortcuts().size());
        // An empty list means no exception escaped on the response thread.
        assertEquals(new ArrayList<Throwable>(), crashes);
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void j11_downloadSavesPushFileOpensItsPageAndNgShowsError() throws Exception {
        DocomoShopAppActivity main = registeredMain("100000001");
        String user = new IdGeneration(main).getID();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "shop_info1003.txt");
        // download shows a dialog at once. Once the file is saved, the main page moves to
        // push_file_open for that message.
        js(main, "FileDownLoad", "download", "1003");
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        Host.until(() -> MainScreenTest.loaded(main, R.id.main_web_area).contains("push_file_open"));
        assertEquals(PORTAL + "push_file_open.php?msg_id=1003&user_app_id=" + user + "&skey=skey100000001",
                MainScreenTest.loaded(main, R.id.main_web_area));
        // The saved name is shop_info plus the message id, and its bytes are checked as UTF-8
        // text.
        assertEquals("料金プラン一覧", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        // 端末では公開フォルダは外部ストレージの下にある
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        js(main, "FileDownLoad", "open", "shop_info1003.txt");
        Intent open = next(main);
        // open serves the file through the app's FileProvider authority under the download path,
        // with a text/plain type and a read grant for the receiving app.
        assertEquals("content://jp.ixveza.app.docomoshop.fileprovider/download/shop_info1003.txt", open.getDataString());
        assertEquals("text/plain", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // 書き込めないときも、他店のお知らせのファイル (NG) も、エラー画面を開きダイアログを閉じる
        assertTrue(saved.delete() && saved.mkdir());
        for (String msgId : new String[]{"1003", "1006"}) {
            js(main, "FileDownLoad", "download", msgId);
            Host.until(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent error = next(main);
            assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
            assertEquals("ファイルのダウンロードに失敗しました。", error.getStringExtra("error_message"));
            // Each failure also dismisses the dialog shown when the download began.
            assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        }
    }
}
