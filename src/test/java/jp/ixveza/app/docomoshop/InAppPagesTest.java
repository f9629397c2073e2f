/*
 * Tests two standalone screens. WebViewActivity loads its Url extra, handles back against its
 * history and keeps FLAG_SECURE unless ScreenshotFlg is "1". PermissionDeleteCheckActivity is
 * opened by the main screen on a registered start, explains automatic permission removal, links to
 * the system setting and is not shown again.
 */
package jp.ixveza.app.docomoshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppPagesTest {

    /**
     * Builds and fully starts a WebViewActivity for the given intent.
     */
    static WebViewActivity page(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void j30_webViewActivityShowsUrlAndIsSecureUnlessScreenshotAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        String url = "https://shop-portal.example/myshopapp/link.php";
        WebViewActivity page = page(new Intent(app, WebViewActivity.class).putExtra("Url", url).putExtra("ScreenshotFlg", "2"));
        // The WebView is taken as the first child of the content frame rather than found by ID.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // ScreenshotFlg "2" keeps FLAG_SECURE set.
        assertTrue(shadowOf(page.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE));
        // 戻る: 履歴があれば戻り、無ければ閉じる
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(url + "?p=2");
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());

        // Without ScreenshotFlg the window is also secure; only "1" clears the flag.
        assertTrue(shadowOf(page(new Intent(app, WebViewActivity.class).putExtra("Url", url)).getWindow())
                .getFlag(WindowManager.LayoutParams.FLAG_SECURE));
        assertFalse(shadowOf(page(new Intent(app, WebViewActivity.class).putExtra("Url", url).putExtra("ScreenshotFlg", "1"))
                .getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE));
    }

    /**
     * A registered start shows the check screen, which sets isAutoRevoke_flg to 1, opens the app's
     * auto-revoke setting and finishes; the flag then keeps it from appearing on the next start.
     */
    @Test
    public void j31_autoRevokeCheckExplainsOpensSettingAndShowsOnce() throws Exception {
        Host.boot();
        Host.register("100000001");
        DocomoShopAppActivity main = MainScreenTest.start(new Intent());
        Intent check = MainScreenTest.next(main);
        assertEquals(PermissionDeleteCheckActivity.class.getName(), check.getComponent().getClassName());

        PermissionDeleteCheckActivity screen = Robolectric.buildActivity(PermissionDeleteCheckActivity.class, check).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Reads the first TextView of the first child layout, so the check depends on that view
        // order.
        assertTrue(((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString().contains("自動的に削除"));
        // The flag is already 1 right after the screen is created, before any button press.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(screen).getInt("isAutoRevoke_flg", 0));
        screen.findViewById(R.id.permission_delete_setting_button).performClick();
        Intent setting = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_AUTO_REVOKE_PERMISSIONS, setting.getAction());
        // The settings intent targets this app's own package through a package: URI.
        assertEquals("package:jp.ixveza.app.docomoshop", setting.getDataString());
        assertTrue(screen.isFinishing());

        // 次の起動では出ない
        main = MainScreenTest.start(new Intent());
        // next() returns null because no activity was started this time.
        assertNull(MainScreenTest.next(main));
    }
}
