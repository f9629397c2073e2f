/*
 * Test helper that plays the device: boot starts the stub server and installs the content
 * providers the app needs, until polls a condition while draining the main looper, and register
 * performs the server registration and writes the local state of a registered user. Tests call
 * boot first and usually register next, before building any activity.
 */
package jp.ixveza.app.docomoshop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * テスト用: 端末 (ホスト) の役目。マニフェストのプロバイダを入れ、ショップサーバーの代役を起こす。
 */
class Host {

    static Application boot() throws Exception {
        // The stub server has to be up before any activity or register() makes a request.
        StubServer.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        // 端末のランタイムが起動時に決める User-Agent
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        // カスタムタブ対応ブラウザの無い端末
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        // WorkManager と FirebaseApp はサンドボックス内で前のテストから残る
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider.class, "jp.ixveza.app.docomoshop.androidx-startup");
        }
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.ixveza.app.docomoshop.firebaseinitprovider");
        }
        // Registers host.ContactsProvider under ContactsContract.AUTHORITY so contact queries from
        // the app resolve to it.
        Robolectric.setupContentProvider(host.ContactsProvider.class, ContactsContract.AUTHORITY);
        return app;
    }

    /** メインルーパーを回しながら done まで待つ (サーバーの応答は別スレッドから届く) */
    static void until(BooleanSupplier done) throws InterruptedException {
        // 15-second deadline; each pass idles the main looper, checks done, then sleeps 20 ms so
        // background threads can deliver responses.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** 登録済みの端末にする (RegistUserActivity が登録後に残す状態)。user_app_id を返す */
    static String register(String shopId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IdGeneration ids = new IdGeneration(app);
        // Posts the registration form with both IDs from IdGeneration so the stub server knows
        // this user before any screen asks about it.
        URL url = new URL("http://127.0.0.1/myshopapp/comm/user_regist.php");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("shop_app_id=" + shopId + "&auth_id=" + ids.getID()
                + "&auth_id2=" + ids.getID2() + "&carrier=1&appver=122&staff_id=").getBytes());
        // Reading the whole body makes the request complete before the local state is written.
        connection.getInputStream().readAllBytes();
        connection.disconnect();
        SQLiteDatabase db = new DatabaseOpenHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("shop_app_id", shopId);
        values.put("init_flg", 1);
        // Row 1 gets the shop ID and init_flg 1, and the shop ID also goes into prefs, which is
        // the state kept after registration.
        db.update("Preference", values, "id=?", new String[]{"1"});
        db.close();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("shop_app_id", shopId).commit();
        return ids.getID();
    }
}
