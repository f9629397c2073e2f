/*
 * Drives first-run registration under Robolectric by building each next screen from the intent the
 * previous one started. The chain runs launcher, then the policy page, then the permission answer,
 * then the registration form. Results are checked against the default SharedPreferences, row 1 of
 * the Preference table, and the forms StubServer recorded. Those forms are shared with other
 * tests, so lookups match on auth_id or on a unique mark. Dialogs are read through
 * ShadowAlertDialog's latest dialog, so the order of clicks matters.
 */
package jp.ixveza.app.docomoshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.time.Duration;

/** J2〜J7: 初回ゲート、プライバシーポリシー、店舗ID・デモ店・紹介・前回店舗での登録 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void j2_unregisteredMainOpensRegistration() throws Exception {
        Host.boot();
        // With no registered user, setup of the main screen starts registration and finishes
        // itself.
        DocomoShopAppActivity main = Robolectric.buildActivity(DocomoShopAppActivity.class).setup().get();
        assertEquals(RegistUserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void j3_freshInstallShowsPolicyPageAndAgreeOpensRegistration() throws Exception {
        Application app = Host.boot();
        // The registration screen opened by the launcher goes straight on to the policy page,
        // which follow builds.
        Activity policy = follow(Robolectric.buildActivity(RegistUserActivity.class, launch()).setup().get());
        WebView page = policy.findViewById(R.id.main_web_area);
        assertEquals("http://app.example/myshopapp/privacy_policy.php?package=jp.ixveza.app.docomoshop",
                shadowOf(page).getLastLoadedUrl());
        policy.findViewById(R.id.agree_button).performClick();
        // Agreeing records policy_flg as 1 and then returns to a fresh registration screen.
        assertEquals(1, prefs(app).getInt("policy_flg", 0));
        assertTrue(follow(policy) instanceof RegistUserActivity);
    }

    @Test
    public void j4_typedShopIdRegistersAndOpensMain() throws Exception {
        Application app = Host.boot();
        RegistUserActivity form = passPermissions(app, new Intent(app, RegistUserActivity.class));
        EditText shopId = form.findViewById(R.id.regist_inp_shop_id);
        shopId.setText("100000001");
        ((EditText) form.findViewById(R.id.regist_inp_staff_id)).setText("10001");
        // 入力中の店舗名検索 (shop_check) が確認文に出る
        Host.until(() -> "ドコモショップ丸の内店".equals(field(form, "mShopName")));
        // The confirm dialog shows the shop name found while typing, so the wait above must finish
        // first.
        form.findViewById(R.id.btn_regist_shop).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ドコモショップ丸の内店で登録します。\nよろしいですか？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertOpensMainRegistered(app, form, "100000001");
        // The stub server holds posts from every test, so the form is picked by this install's
        // user_app_id.
        JSONObject user = lastPost("user_regist.php", prefs(app).getString("user_app_id", ""));
        assertEquals("10001", user.getString("staff_id"));
        assertEquals("100000001", user.getString("shop_app_id"));
    }

    @Test
    public void j4_fieldErrorsForEmptyUnknownShopAndUnknownStaff() throws Exception {
        Application app = Host.boot();
        RegistUserActivity form = passPermissions(app, new Intent(app, RegistUserActivity.class));
        EditText shopId = form.findViewById(R.id.regist_inp_shop_id);
        EditText staffId = form.findViewById(R.id.regist_inp_staff_id);

        // Each error is cleared before the next attempt. registAndWait stops at the first non-null
        // error, so a stale one would be returned at once.
        assertEquals("店舗IDが入力されていません。", registAndWait(form, shopId));
        shopId.setError(null);
        shopId.setText("999999999");
        assertEquals("店舗IDが違っているようです。", registAndWait(form, shopId));
        shopId.setError(null);
        shopId.setText("100000001");
        staffId.setText("99999");
        assertEquals("スタッフIDが違っているようです。", registAndWait(form, staffId));
        // Only the staff field is marked when the shop ID is valid.
        assertNull(shopId.getError());

        assertNull(shadowOf(form).peekNextStartedActivity());
        // init_flg staying "0" shows that none of the three attempts registered.
        assertEquals("0", preferenceRow(app)[1]);
    }

    @Test
    public void j5_demoShopButtonRegistersWithDemoShop() throws Exception {
        Application app = Host.boot();
        RegistUserActivity form = passPermissions(app, new Intent(app, RegistUserActivity.class));
        // 通信できなければ登録せず、この画面に残る
        ProxySelector proxy = ProxySelector.getDefault();
        try {
            PushTest.noNetwork();
            form.findViewById(R.id.btn_no_shop).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The loading dialog turning INVISIBLE marks the end of the failed request, after
            // which nothing should have started.
            Host.until(() -> ((LoadingDialog) field(form, "mLoading")).mDialog.getVisibility() == View.INVISIBLE);
        } finally {
            ProxySelector.setDefault(proxy);
        }
        assertNull(shadowOf(form).peekNextStartedActivity());
        assertEquals("0", preferenceRow(app)[1]);

        // The same button now succeeds because the network is back.
        form.findViewById(R.id.btn_no_shop).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("デモ店で登録します。\nよろしいですか？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertOpensMainRegistered(app, form, "459045901");
        assertEquals("459045901", lastPost("user_regist.php", prefs(app).getString("user_app_id", "")).getString("shop_app_id"));
    }

    @Test
    public void j6_referralBroadcastRegistersWithShopAndStaff() throws Exception {
        Application app = Host.boot();
        // A nanoTime mark makes utm_source unique, so the search below can only match a post sent
        // by this test.
        String mark = String.valueOf(System.nanoTime());
        Intent start = referral(app, "shop_id=100000001,staff_id=10002,utm_source=" + mark);
        assertEquals(RegistUserActivity.class.getName(), start.getComponent().getClassName());
        // The broadcast receiver opens registration with proc set to registShop.
        assertEquals("registShop", start.getStringExtra("proc"));

        RegistUserActivity form = passPermissions(app, start);
        assertOpensMainRegistered(app, form, "100000001");
        JSONObject user = lastPost("user_regist.php", prefs(app).getString("user_app_id", ""));
        assertEquals("100000001", user.getString("shop_app_id"));
        assertEquals("10002", user.getString("staff_id"));
        // 残りの組は店舗確認に添えて送られる
        JSONArray checks = StubServer.posts("install_refarrer_shop_check.php");
        boolean sent = false;
        for (int i = 0; i < checks.length(); i++) {
            sent |= mark.equals(checks.getJSONObject(i).optString("utm_source"));
        }
        assertTrue(sent);
    }

    @Test
    public void j6_referralErrorsMarkFieldsAndBadReferrersStartNothing() throws Exception {
        Application app = Host.boot();
        RegistUserActivity shopNg = passPermissions(app, referral(app, "shop_id=999999999,staff_id=10002"));
        EditText shopId = shopNg.findViewById(R.id.regist_inp_shop_id);
        // Registration runs on its own from the referral, so the test waits for the field error
        // instead of clicking.
        Host.until(() -> shopId.getError() != null);
        assertEquals("店舗IDが違っているようです。", shopId.getError().toString());
        assertEquals("999999999", shopId.getText().toString());
        assertEquals("10002", ((EditText) shopNg.findViewById(R.id.regist_inp_staff_id)).getText().toString());

        // 権限は済んでいるので 2 回目の紹介はそのまま登録に進む
        RegistUserActivity staffNg = Robolectric.buildActivity(RegistUserActivity.class,
                referral(app, "shop_id=100000001,staff_id=99999")).setup().get();
        EditText staffId = staffNg.findViewById(R.id.regist_inp_staff_id);
        Host.until(() -> staffId.getError() != null);
        assertEquals("スタッフIDが違っているようです。", staffId.getError().toString());
        assertNull(((EditText) staffNg.findViewById(R.id.regist_inp_shop_id)).getError());
        assertNull(shadowOf(shopNg).peekNextStartedActivity());
        assertNull(shadowOf(staffNg).peekNextStartedActivity());

        // リファラー無し、key=value の組が無いものは何も開かない
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "abc,a=b=c"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void j6_playInstallReferrerRegistersWithShopAndStaff() throws Exception {
        Application app = Host.boot();
        // The fake store service is set up before the form is built, so it is in place when the
        // form asks for the referrer.
        playStoreReferrer(app, "shop_id=100000001,staff_id=10001");
        RegistUserActivity form = passPermissions(app, new Intent(app, RegistUserActivity.class));
        assertOpensMainRegistered(app, form, "100000001");
        JSONObject user = lastPost("user_regist.php", prefs(app).getString("user_app_id", ""));
        assertEquals("100000001", user.getString("shop_app_id"));
        assertEquals("10001", user.getString("staff_id"));
    }

    @Test
    public void j7_launcherOffersRestoredShopAndYesRegistersWithIt() throws Exception {
        Application app = Host.boot();
        // バックアップから戻った前回の店舗 (restore_flg は未設定)
        prefs(app).edit().putString("shop_app_id", "100000002").commit();
        // Going through launch() covers the launcher path, where the restored shop ID is filled
        // into the field.
        RegistUserActivity form = passPermissions(app, launch());
        assertEquals("100000002", ((EditText) form.findViewById(R.id.regist_inp_shop_id)).getText().toString());
        // The offer dialog appears asynchronously, after the restored shop's name is looked up.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("前回登録した「ドコモショップ梅田店」で登録しますか？", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Answering yes sets prev_store_flg to 1 before registration completes.
        assertEquals(1, prefs(app).getInt("prev_store_flg", 0));

        assertOpensMainRegistered(app, form, "100000002");
    }

    @Test
    public void j7_declinedOfferIsNotRepeated() throws Exception {
        Application app = Host.boot();
        prefs(app).edit().putString("shop_app_id", "100000001").commit();
        RegistUserActivity form = passPermissions(app, new Intent(app, RegistUserActivity.class));
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining also sets prev_store_flg to 1, and this is what the second screen must
        // respect.
        assertEquals(1, prefs(app).getInt("prev_store_flg", 0));
        // The shadow's dialog record is cleared so that any new offer would be detected below.
        ShadowAlertDialog.reset();

        Robolectric.buildActivity(RegistUserActivity.class).setup();
        // The sleep and idle give any asynchronous lookup time to post a dialog before the null
        // check.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(form).peekNextStartedActivity());
    }

    /** ランチャーが SplashActivity を起こし、100 ms 後のメイン画面が開いた登録画面の Intent を返す */
    private static Intent launch() throws Exception {
        // SplashActivity is started with a launcher intent. Idling 100 ms lets its delayed start
        // of the main screen run.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Activity main = follow(splash);
        Intent regist = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistUserActivity.class.getName(), regist.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return regist;
    }

    /** from が開いて閉じた次の画面を、端末がするように作る */
    private static Activity follow(Activity from) throws Exception {
        // Asserts that from has finished, then builds the started screen with its own intent,
        // loading the class by its component name.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(from.isFinishing());
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** 新規の登録画面が開くポリシーで 同意する をタップし、初回の権限要求に端末が全て許可で答え、再起動した登録画面を返す */
    private static RegistUserActivity passPermissions(Application app, Intent intent) throws Exception {
        // A new registration screen first opens the policy page. After agree, the restarted screen
        // asks for permissions with request code 1.
        Activity policy = follow(Robolectric.buildActivity(RegistUserActivity.class, intent).setup().get());
        policy.findViewById(R.id.agree_button).performClick();
        RegistUserActivity first = (RegistUserActivity) follow(policy);
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // Permissions are granted in the shadow before the answer, so the restarted screen sees
        // them held. new int[n] is all zeros, and 0 is PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        first.onRequestPermissionsResult(1, request.requestedPermissions, new int[request.requestedPermissions.length]);
        Intent restart = shadowOf(first).getNextStartedActivity();
        assertEquals(RegistUserActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(first.isFinishing());
        // 権限要求の画面 (端末側) の Intent も捨てる
        while (shadowOf(first).getNextStartedActivity() != null) {
        }
        return Robolectric.buildActivity(RegistUserActivity.class, restart).setup().get();
    }

    /** Play ストアの紹介ブロードキャストを送り、受信側が開く画面の Intent を返す */
    private static Intent referral(Application app, String referrer) {
        // The main looper is idled so the receiver runs before the started intent is read. The
        // result is null when nothing was started.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** 端末側: Play ストア (紹介サービスのある 8.3.73 以降) が入っていて、そのサービスが referrer を答える */
    private static void playStoreReferrer(Application app, String referrer) {
        // Installs a store package that declares the referrer service, then binds a stub to the
        // service's bind intent.
        ComponentName name = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ServiceInfo service = new ServiceInfo();
        service.packageName = name.getPackageName();
        service.name = name.getClassName();
        PackageInfo store = new PackageInfo();
        store.packageName = name.getPackageName();
        store.versionCode = 80837300;
        store.services = new ServiceInfo[]{service};
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(name), name,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        return details;
                    }
                });
    }

    /**
     * Clicks register and confirms the dialog, then polls until errorField has an error and
     * returns its text.
     */
    private static String registAndWait(RegistUserActivity form, EditText errorField) throws Exception {
        form.findViewById(R.id.btn_regist_shop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> errorField.getError() != null);
        return errorField.getError().toString();
    }

    /**
     * Waits for the form to start a screen. It then checks for the main screen with user_reg_flg
     * "1", that the form finished, and that the shop is stored in the table row (with init_flg
     * "1") and in preferences.
     */
    private static void assertOpensMainRegistered(Application app, RegistUserActivity form, String shop) throws Exception {
        Host.until(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent main = shadowOf(form).getNextStartedActivity();
        assertEquals(DocomoShopAppActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("1", main.getStringExtra("user_reg_flg"));
        assertTrue(form.isFinishing());
        assertEquals(shop, preferenceRow(app)[0]);
        assertEquals("1", preferenceRow(app)[1]);
        assertEquals(shop, prefs(app).getString("shop_app_id", ""));
    }

    /** Preference テーブル行 1 の shop_app_id, init_flg */
    private static String[] preferenceRow(Application app) {
        // A fresh helper is opened and closed on each call. The cursor closes first through
        // try-with-resources, then the database in finally.
        SQLiteDatabase db = new DatabaseOpenHelper(app).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT shop_app_id, init_flg FROM Preference WHERE id = ?", new String[]{"1"})) {
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1)};
        } finally {
            db.close();
        }
    }

    /** script が受け取ったその auth_id の最後のフォーム (サーバーは他のテストと共有) */
    private static JSONObject lastPost(String script, String authId) throws Exception {
        JSONArray posts = StubServer.posts(script);
        // Walks backwards, so the newest post for authId wins. If none matches, an AssertionError
        // names the script and the ID.
        for (int i = posts.length() - 1; i >= 0; i--) {
            if (authId.equals(posts.getJSONObject(i).optString("auth_id"))) {
                return posts.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + script + " for " + authId);
    }

    private static SharedPreferences prefs(Application app) {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static Object field(Object target, String name) {
        try {
            // Reads only fields declared on RegistUserActivity itself. Reflection failures become
            // AssertionError, so callers need no checked exceptions.
            Field f = RegistUserActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
