/*
 * Checks the receiver that handles package replacement. For this app's own package, it broadcasts
 * launcher uninstall requests for two older shortcut targets and pins one launcher shortcut to the
 * main activity. For another package it does nothing. When the launcher cannot pin shortcuts, it
 * shows a toast instead. replaced() plays the system's part by finding the single matching
 * receiver and calling onReceive directly.
 */
package jp.ixveza.app.docomoshop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final String MAIN = "jp.ixveza.app.docomoshop.DocomoShopAppActivity";

    @Test
    public void j24_packageReplacedRemovesOldShortcutsAndPinsTheAppShortcut() throws Exception {
        Application app = Host.boot();
        replaced(app, app.getPackageName());

        List<String> removed = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.UNINSTALL_SHORTCUT".equals(sent.getAction())) {
                Intent target = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                // Each removal is recorded as name:target class, in broadcast order.
                removed.add(sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + ":" + target.getComponent().getClassName());
            }
        }
        assertEquals(List.of("ショップアプリ:jp.ixveza.app.docomoshop.MainActivity", "ショップアプリ:" + MAIN), removed);

        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("ショップアプリ", pinned.get(0).getShortLabel().toString());
        assertEquals(Intent.ACTION_MAIN, pinned.get(0).getIntent().getAction());
        assertEquals(MAIN, pinned.get(0).getIntent().getComponent().getClassName());
    }

    @Test
    public void otherPackagesAreIgnoredAndALauncherWithoutPinningGetsAToast() throws Exception {
        Application app = Host.boot();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        replaced(app, "com.example.other");
        // Zero broadcasts and zero pins show that the package check comes before any shortcut
        // work.
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());
        assertEquals(0, shortcuts.getPinnedShortcuts().size());

        // Turning pinning support off sends the same own-package event down the toast path.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        replaced(app, app.getPackageName());
        assertEquals("このホームアプリはホームアイコンを作成できません。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shortcuts.getPinnedShortcuts().size());
    }

    /** 端末の役: マニフェストでこの通知を受けるレシーバーへ届ける */
    private static void replaced(Application app, String pkg) {
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg));
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(replaced);
        // Exactly one receiver must match, so a second registration for this action would fail
        // both tests.
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(app, replaced);
        // Idling the main looper runs anything the receiver posted there before the asserts read
        // the results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
