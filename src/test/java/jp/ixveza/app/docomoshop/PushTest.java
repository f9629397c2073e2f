/*
 * Exercises push handling under Robolectric: the notice board screen, pushes in flat-bundle and
 * JSON-string form, token registration, the popup and dialog screens, location-triggered notices
 * and the registration retry alarm. The device is simulated through shadows, and network
 * conditions through the JVM default ProxySelector, which noNetwork, throughProxy and one test
 * replace. restore puts back the selector and time zone captured at construction. Server traffic
 * is checked by counting the forms StubServer recorded per script, and asynchronous results are
 * awaited through Host.until in notification, started and direct calls.
 */
package jp.ixveza.app.docomoshop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** J15–J19, J22, J23: お知らせ画面、プッシュ受信、トークン登録、ポップアップ、ダイアログ、位置通知、登録リトライ */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Shop coordinates used by every payload and alarm; fix moves only the latitude away from them
     * to place the device near or far.
     */
    private static final double SHOP_LAT = 35.681, SHOP_LON = 139.767;
    /**
     * Captured when the test instance is built, before any test swaps them, so restore can reset
     * these JVM-wide defaults and keep them from leaking into later tests.
     */
    private final ProxySelector mProxy = ProxySelector.getDefault();
    private final TimeZone mZone = TimeZone.getDefault();
    private Application app;
    /**
     * The id this install reports; server forms are expected to carry it as auth_id, user_app_id
     * and object_id.
     */
    private String authId;

    @Before
    public void boot() throws Exception {
        app = Host.boot();
        authId = new IdGeneration(app).getID();
    }

    @After
    public void restore() {
        ProxySelector.setDefault(mProxy);
        TimeZone.setDefault(mZone);
    }

    @Test
    public void j15_messageBoardShowsShopNameTitleHtmlBodyAndCloses() throws Exception {
        Dialog d = boardDialog("1001");
        assertEquals("丸の内店からのお知らせ", text(d.findViewById(R.id.mb_shop_name)));
        assertEquals("新機種入荷のお知らせ", text(d.findViewById(R.id.message_title)));
        ShadowWebView.LoadData body = shadowOf((WebView) d.findViewById(R.id.mb_message)).getLastLoadData();
        assertEquals("<b>新機種</b>が入荷しました。", body.data);
        assertEquals("text/html", body.mimeType);
        // detail_flg 空: 閉じるだけのボタンエリア
        assertEquals(View.INVISIBLE, d.findViewById(R.id.message_board_button_area).getVisibility());
        d.findViewById(R.id.negative_button2).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(d.isShowing());

        // 応答より先に画面が裏に回っても (状態保存済み)、戻ったときにダイアログが出る。通信は裏に回るまで止めておく
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // Each connection attempt blocks on the latch, so no response can arrive until the
        // activity has been paused, state-saved and stopped.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, java.io.IOException e) {
            }
        });
        org.robolectric.android.controller.ActivityController<MessageBoardActivity> board = Robolectric.buildActivity(
                MessageBoardActivity.class, new Intent(app, MessageBoardActivity.class).putExtra("msg_id", "1001")).setup();
        // Releasing the latch only after stop makes the response land while instance state is
        // saved, and the dialog fragment must still be added there and shown once the activity
        // resumes.
        board.pause().saveInstanceState(new Bundle()).stop();
        hold.countDown();
        Host.until(() -> board.get().getFragmentManager().findFragmentByTag("dialog") != null);
        board.start().resume();
        assertTrue(((DialogFragment) board.get().getFragmentManager().findFragmentByTag("dialog")).getDialog().isShowing());
    }

    @Test
    public void j15_detailButtons_expiredFinishes_ngOrNoNetworkShowsError() throws Exception {
        Dialog d = boardDialog("1002");
        // For 1002 the second button area is hidden, and pressing the positive button dismisses
        // the dialog.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.message_board_button_area2).getVisibility());
        d.findViewById(R.id.positive_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(d.isShowing());

        // 1004 makes the board finish with no dialog and without starting any screen.
        MessageBoardActivity expired = board("1004");
        Host.until(expired::isFinishing);
        assertNull(expired.getFragmentManager().findFragmentByTag("dialog"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // 9999 makes the board open the error screen with the id-fetch failure text and then
        // finish.
        MessageBoardActivity ng = board("9999");
        Intent error = started();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("プッシュ通知IDの取得に失敗しました。", error.getStringExtra("error_message"));
        Host.until(ng::isFinishing);

        // With connections sent to a closed port, the same 1001 that loaded above now gives the
        // connect-error string.
        noNetwork();
        board("1001");
        error = started();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(app.getString(R.string.error_message_connect), error.getStringExtra("error_message"));
    }

    @Test
    public void j16_pushPostsUserInfoSetsBadgeAndNotifiesFetchedMessage() throws Exception {
        // The badge broadcast needs a launcher declaring a receiver for it, so one is registered
        // before any push.
        launcher();
        // Baseline counts of earlier forms, so later checks can tell whether a push added new
        // posts.
        int userInfo = posted("set_user_info.php", "auth_id", authId, "and_alert_sts", "1", "appver", "122");
        int fetched = posted("notification_message.php", "auth_id", authId, "msg_id", "1003");
        // search_distance の無いメッセージは送らず表示もしない
        Bundle noDistance = payload("1003", "店", "題");
        noDistance.remove("search_distance");
        receiveFlat(noDistance);

        // The notification uses the server-fetched shop and title rather than the payload's, and
        // its id is the numeric msg_id.
        receiveFlat(payload("1001", "ペイロード店", "ペイロードの題"));
        Notification n = notification(1001);
        assertEquals("ドコモショップ丸の内店からのお知らせ", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新機種入荷のお知らせ", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.layout.status_bar, n.contentView.getLayoutId());
        View bar = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("ドコモショップ丸の内店からのお知らせ", text(bar.findViewById(R.id.status_title)));
        assertEquals("新機種入荷のお知らせ", text(bar.findViewById(R.id.status_body)));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DocomoShopAppActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("pushNotify", tap.getStringExtra("intent_type"));
        assertEquals("1001", tap.getStringExtra("msg_id"));
        // A user-info post beyond the baseline shows this push sent the user info again.
        Host.until(() -> posted("set_user_info.php", "auth_id", authId, "and_alert_sts", "1", "appver", "122") > userInfo);
        Intent badge = broadcast("android.intent.action.BADGE_COUNT_UPDATE");
        assertEquals(1, badge.getIntExtra("badge_count", 0));
        assertEquals("host.launcher", badge.getPackage());
        // 画面が点いていれば通知だけ
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(nm()).getNotification(1003));
        // The payload without search_distance produced no notification and no fetch post.
        assertEquals(fetched, posted("notification_message.php", "auth_id", authId, "msg_id", "1003"));

        // 同じサービスが続けて受ける: 取得が NG だったメッセージの後も通知する
        GCMIntentService svc = Robolectric.setupService(GCMIntentService.class);
        java.util.function.BiConsumer<String, String> push = (id, title) -> svc.handleIntent(
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(payload(id, "店", title)));
        // Waits until the failing 9999 fetch has been posted, then pauses so its handling settles
        // before 1002 arrives on the same service.
        int ng = posted("notification_message.php", "msg_id", "9999");
        push.accept("9999", "題");
        Host.until(() -> posted("notification_message.php", "msg_id", "9999") > ng);
        Thread.sleep(300);
        push.accept("1002", "題");
        assertEquals("ご来店予約のご案内", notification(1002).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // 取得の終わらないうちに次が届き、回線が切れる: どちらも自分のペイロードで通知する
        try (ServerSocket stuck = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            // The listening socket never accepts or answers, so both fetches hang through the
            // proxy until the try block closes it.
            throughProxy(stuck.getLocalPort());
            push.accept("2001", "一通目");
            push.accept("2002", "二通目");
        }
        // Each notification falls back to its own payload title, so the second push arriving
        // mid-fetch does not overwrite the first.
        assertEquals("一通目", notification(2001).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("二通目", notification(2002).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void j16_screenOffMethod1OpensPopupOrDialogInBackgroundAndMainInForeground() throws Exception {
        // Screen off together with cached process importance is the condition under which the JSON
        // pushes below open a screen directly.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        background(true);
        // The popup gets every field as a string extra, including the auth id and the main
        // activity class to start afterwards.
        Intent popup = openedByJsonPush("1001");
        assertEquals(MessagePopUpActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("1001", popup.getStringExtra("MSG_ID"));
        assertEquals("新機種入荷のお知らせ", popup.getStringExtra("SUBJECT"));
        assertEquals("<b>新機種</b>が入荷しました。", popup.getStringExtra("MESSAGE"));
        assertEquals("ドコモショップ丸の内店", popup.getStringExtra("SHOP_NAME"));
        assertEquals("skey100000001", popup.getStringExtra("SKEY"));
        assertEquals("2", popup.getStringExtra("SCREEN_SHOT_FLG"));
        assertEquals(authId, popup.getStringExtra("AUTHID"));
        assertEquals(DocomoShopAppActivity.class.getName(), popup.getStringExtra("STARTACTIVITY"));

        // 1002 carries detail flag 1 and opens the dialog screen instead of the popup.
        Intent dialog = openedByJsonPush("1002");
        assertEquals(MessageDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("1", dialog.getStringExtra("MSG_DETAIL"));

        // With the process in the foreground, the push starts the main screen with the message id
        // instead.
        background(false);
        Intent main = openedByJsonPush("1005");
        assertEquals(DocomoShopAppActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("pushNotify", main.getStringExtra("intent_type"));
        assertEquals("1005", main.getStringExtra("msg_id"));

        // notify_msg_method 2 は通知だけ
        receiveFlat(payload("1003", "店", "題"));
        notification(1003);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void j16_fetchFailureNotifiesFromPayload_offlinePushWaitsForNetwork() throws Exception {
        // With no network the fetch fails, so title and text come from the payload and the tap
        // still opens the message by id.
        noNetwork();
        receiveFlat(payload("1002", "ペイロード店", "ペイロードの題"));
        Notification n = notification(1002);
        assertEquals("ペイロード店からのお知らせ", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ペイロードの題", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("pushNotify", tap.getStringExtra("intent_type"));
        assertEquals("1002", tap.getStringExtra("msg_id"));
        // The real selector is back but the active network is null, so the next push has to wait
        // for connectivity.
        ProxySelector.setDefault(mProxy);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        receiveFlat(payload("1001", "ペイロード店", "ペイロードの題"));
        // The offline push leaves exactly one NetworkConnectionReceiver registered; a broadcast
        // while still offline keeps it there, and only after wifi returns is it removed.
        assertEquals(1, waiting());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, waiting());
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(0, waiting());
        // The last broadcast aimed at GPSLocationReceiver carries the payload as typed extras:
        // longs for distance and times and a double for latitude, with no notification yet.
        Intent handed = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(GPSLocationReceiver.class.getName())) {
                handed = i;
            }
        }
        assertEquals("1001", handed.getStringExtra("msg_id"));
        assertEquals(500L, handed.getLongExtra("search_distance", 0));
        assertEquals(3600000L, handed.getLongExtra("expiration_time", 0));
        assertEquals(600000L, handed.getLongExtra("location_interval_time", 0));
        assertEquals(SHOP_LAT, handed.getDoubleExtra("shop_lat", 0), 1e-9);
        assertEquals("ペイロードの題", handed.getStringExtra("title"));
        assertNull(shadowOf(nm()).getNotification(1001));
    }

    @Test
    public void j17_newTokenRegisteredWithUserIdAndDataMessageSchedulesWorker() throws Exception {
        // A per-run token, so posts from other tests cannot match the count.
        String token = "token-" + System.nanoTime();
        Robolectric.setupService(GCMIntentService.class)
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        Host.until(() -> posted("regist_objectid.php", "device_token", token) == 1);
        // The single post for this token also carries the auth id as both user and object id and
        // os_flg 1.
        assertEquals(1, posted("regist_objectid.php", "device_token", token, "user_app_id", authId, "object_id", authId, "os_flg", "1"));

        String tag = MyFirebaseMessagingService.MyWorker.class.getName();
        // A data message must enqueue exactly one worker tagged with the worker class name,
        // compared with the count taken just before.
        int before = WorkManager.getInstance(app).getWorkInfosByTag(tag).get().size();
        Bundle data = new Bundle();
        data.putString("msg_id", "1001");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        assertEquals(before + 1, WorkManager.getInstance(app).getWorkInfosByTag(tag).get().size());
    }

    @Test
    public void j17_mainStartAsksFcmForTokenAndLogsWhenNoneIsHanded() throws Exception {
        Host.register("459045901");
        AddContactTest.seenAutoRevokeNotice(app);
        Robolectric.buildActivity(DocomoShopAppActivity.class).setup();
        // メインは 10 秒待ってからトークンを求める。Play 開発者サービスの無い端末では FCM がトークンを渡さない
        long end = System.currentTimeMillis() + 40000;
        // Polls the looper for up to 40 seconds, covering the main screen's delay, until the
        // FIREBASE tag logs something; the first entry must be the failure message.
        while (ShadowLog.getLogsForTag("FIREBASE").isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("getInstanceId failed.", ShadowLog.getLogsForTag("FIREBASE").get(0).msg);
    }

    @Test
    public void j18_popupShowsMessageBoardPageSubjectBridgeAndCloses() throws Exception {
        // The wallpaper theme passed as THEME is checked through FLAG_SHOW_WALLPAPER on the
        // window.
        Intent i = new Intent(app, MessagePopUpActivity.class)
                .putExtra("THEME", android.R.style.Theme_Wallpaper_NoTitleBar)
                .putExtra("MSG_ID", "1001").putExtra("SUBJECT", "新機種入荷のお知らせ")
                .putExtra("AUTHID", authId).putExtra("SKEY", "skey100000001").putExtra("SCREEN_SHOT_FLG", "2");
        MessagePopUpActivity popup = Robolectric.buildActivity(MessagePopUpActivity.class, i).setup().get();
        assertEquals("新機種入荷のお知らせ", text(popup.findViewById(R.id.popup_subject_id)));
        // 渡されたテーマ (壁紙の上に出す) が画面に効く
        assertTrue((popup.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
        WebView web = popup.findViewById(R.id.popup_web);
        // The page url carries the user id, message id and back_btn=off and ends with the skey
        // from the intent.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://app-server.example/myshopapp/message_board2.php?user_app_id=" + authId + "&msg_id=1001&back_btn=off"));
        assertTrue(url, url.endsWith("&skey=skey100000001"));
        // 自社ページへのリンクは https で鍵を付けて開く
        MainScreenTest.link(web, "http://app-server.example/myshopapp/a.php");
        assertEquals("https://app-server.example/myshopapp/a.php?user_app_id=" + authId + "&skey=skey100000001",
                shadowOf(web).getLastLoadedUrl());
        // Bridge methods are called by reflection as page script would; dial and mail each start
        // an activity whose data is the given URI.
        call(shadowOf(web).getJavascriptInterface("HandleApp"), "startDial", "tel:0312345678");
        assertEquals("tel:0312345678", shadowOf(app).getNextStartedActivity().getDataString());
        call(shadowOf(web).getJavascriptInterface("HandleApp"), "startMail", "mailto:a@shop.example");
        assertEquals("mailto:a@shop.example", shadowOf(app).getNextStartedActivity().getDataString());

        // addContact starts AddContactActivity for result with request code 10, passing each field
        // as a one-element string array and setting ShopAppFlg.
        call(shadowOf(web).getJavascriptInterface("HandleApp"), "addContact",
                "ドコモショップ", "丸の内店", "ドコモショップ", "マルノウチテン", "03-0000-1111", "m@shop.example");
        ShadowActivity.IntentForResult add = shadowOf(popup).getNextStartedActivityForResult();
        assertEquals(AddContactActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(10, add.requestCode);
        assertEquals("03-0000-1111", add.intent.getStringArrayExtra("tel")[0]);
        assertEquals("マルノウチテン", add.intent.getStringArrayExtra("phonetic_given_name")[0]);
        assertTrue(add.intent.getBooleanExtra("ShopAppFlg", false));
        // 連絡先の権限がある端末で はい → 書き込んで結果を返す
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AddContactActivity adder = Robolectric.buildActivity(AddContactActivity.class, add.intent).setup().get();
        // Waits for the confirmation dialog, whose positive button writes the contact and sets the
        // result message.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("連絡先に追加しました。", shadowOf(adder).getResultIntent().getStringExtra("result_msg"));

        // Close finishes the popup, yet the launchApp bridge still starts the main screen with the
        // URL as a qr_code intent.
        popup.findViewById(R.id.button_close).performClick();
        assertTrue(popup.isFinishing());
        call(shadowOf(web).getJavascriptInterface("launchApp"), "startApp", "http://shop-portal.example/myshopapp/index2.php");
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(DocomoShopAppActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("qr_code", main.getStringExtra("intent_type"));
        assertEquals("http://shop-portal.example/myshopapp/index2.php", main.getStringExtra("url"));
        // サーバー名を含むだけの他ホストへのリンクは、鍵を付けずにメインへ渡す
        MainScreenTest.link(web, "https://other.example/?app-server.example");
        assertEquals("https://other.example/?app-server.example", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void j19_dialogOpenPostsOpenUpdateStartsMainWithUrlAndCancelsNotification() throws Exception {
        // A notification with the message's id is posted first so the test can see the dialog
        // cancel it.
        nm().notify(1005, new Notification.Builder(app, "c").setSmallIcon(R.drawable.notification_icon).build());
        MessageDialogActivity d = dialog("1005", "http://shop-portal.example/myshopapp/index2.php", "");
        // The subject is the app name plus a fixed suffix, and the body comes from the MESSAGE
        // extra.
        assertEquals(app.getString(R.string.app_name) + "からのお知らせ", text(d.findViewById(R.id.dialog_subject_id)));
        assertEquals("お知らせ本文", text(d.findViewById(R.id.dialog_message_id)));
        int before = posted("push_open_update.php", "auth_id", authId, "msg_id", "1005");
        // Open starts main with MSG_URL, adds one open post for this message, cancels notification
        // 1005 and finishes.
        d.findViewById(R.id.button_open).performClick();
        Intent main = started();
        assertEquals(DocomoShopAppActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("qr_code", main.getStringExtra("intent_type"));
        assertEquals("http://shop-portal.example/myshopapp/index2.php", main.getStringExtra("url"));
        assertEquals(before + 1, posted("push_open_update.php", "auth_id", authId, "msg_id", "1005"));
        Host.until(() -> shadowOf(nm()).getNotification(1005) == null);
        assertTrue(d.isFinishing());
    }

    @Test
    public void j19_detailPages_noLinkHidesOpen_postFailureOpensMessageById() throws Exception {
        // With no MSG_URL the detail flag picks the page, 1 for message_detail.php and 3 for
        // push_file.php, with mode equal to the flag and the user id repeated as memkey.
        dialog("1002", "", "1").findViewById(R.id.button_open).performClick();
        assertEquals("https://app-server.example/myshopapp/message_detail.php?mode=1&msg_id=1002&user_app_id="
                + authId + "&memkey=" + authId, started().getStringExtra("url"));
        dialog("1003", "", "3").findViewById(R.id.button_open).performClick();
        assertEquals("https://app-server.example/myshopapp/push_file.php?mode=3&msg_id=1003&user_app_id="
                + authId + "&memkey=" + authId, started().getStringExtra("url"));

        // No url and no detail flag removes the open button (GONE), and close only finishes.
        MessageDialogActivity plain = dialog("1001", "", "");
        assertEquals(View.GONE, plain.findViewById(R.id.button_open).getVisibility());
        plain.findViewById(R.id.button_close).performClick();
        assertTrue(plain.isFinishing());

        // When the open post cannot reach the server, the dialog starts main with the message id
        // as a pushNotify intent.
        noNetwork();
        dialog("1002", "", "1").findViewById(R.id.button_open).performClick();
        Intent main = started();
        assertEquals(DocomoShopAppActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("pushNotify", main.getStringExtra("intent_type"));
        assertEquals("1002", main.getStringExtra("msg_id"));
    }

    @Test
    public void j22_alarmWithFixNearShopFetchesNotifiesAndOpensDialog() throws Exception {
        // Location permissions, location and the GPS provider are all enabled before the alarm
        // fires.
        LocationManager lm = locationHost();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        background(true);
        int before = posted("notification_message.php", "auth_id", authId, "msg_id", "1002", "appver", "122");
        // The alarm starts a location request, and a fix within the 500 m search distance leads to
        // fetch, notification and, with the screen off and the app in the background, the dialog.
        new GPSLocationReceiver().onReceive(app, alarm("1002", System.currentTimeMillis()));
        shadowOf(lm).simulateLocation(fix(SHOP_LAT + 0.001));   // 約110 m
        Notification n = notification(1002);
        assertEquals("ドコモショップ丸の内店からのお知らせ", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.layout.status_bar, n.contentView.getLayoutId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("pushNotify", tap.getStringExtra("intent_type"));
        assertEquals("1002", tap.getStringExtra("msg_id"));
        Intent dialog = started();
        assertEquals(MessageDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("1002", dialog.getStringExtra("MSG_ID"));
        assertEquals("ご来店予約のご案内", dialog.getStringExtra("SUBJECT"));
        // Exactly one new fetch post carrying appver 122.
        assertEquals(before + 1, posted("notification_message.php", "auth_id", authId, "msg_id", "1002", "appver", "122"));
    }

    @Test
    public void j22_unknownMessageOpensErrorScreenAndPostsNoNotification() throws Exception {
        LocationManager lm = locationHost();
        // Unknown 9999 near the shop opens the error screen with the fetch-failure text.
        new GPSLocationReceiver().onReceive(app, alarm("9999", System.currentTimeMillis()));
        shadowOf(lm).simulateLocation(fix(SHOP_LAT + 0.001));
        Intent error = started();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("お知らせの取得に失敗しました。\n時間を置いてから再度実行して下さい。", error.getStringExtra("error_message"));
        // 直近の位置 (いまの fix) が店の近くなら、それで取得する。同じくエラー画面だけ
        new GPSLocationReceiver().onReceive(app, alarm("9999", System.currentTimeMillis()));
        assertEquals(ErrorActivity.class.getName(), started().getComponent().getClassName());
        // After a pause and a looper drain there is still no notification and no further screen.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void j22_unpermittedOrExpiredDoesNothing_fixFarAwayReArmsAfterInterval() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        LocationManager lm = app.getSystemService(LocationManager.class);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Before permission is granted the alarm does nothing; after granting, a send_date 1 ms
        // past the 3600000 ms expiry also gives no GPS request and no alarm.
        new GPSLocationReceiver().onReceive(app, alarm("1001", System.currentTimeMillis()));
        locationHost();
        new GPSLocationReceiver().onReceive(app, alarm("1001", System.currentTimeMillis() - 3600001));
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertNull(shadowOf(am).peekNextScheduledAlarm());

        // For both exact-alarm settings, a fix about 1.1 km away re-arms a single alarm one
        // interval later that carries the original extras, including the same send_date.
        for (String msgId : new String[]{"1001", "1002"}) {
            long t = System.currentTimeMillis();
            // 1001 は正確なアラームの権限の無い端末 (API 31 以降の既定)。権限の要らないアラームで続く
            ShadowAlarmManager.setCanScheduleExactAlarms(msgId.equals("1002"));
            new GPSLocationReceiver().onReceive(app, alarm(msgId, t));
            shadowOf(lm).simulateLocation(fix(SHOP_LAT + 0.01));   // 約1.1 km
            shadowOf(getMainLooper()).idle();
            ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
            assertEquals(1, shadowOf(am).getScheduledAlarms().size());
            // Time passes during the call, so the trigger must lie between t and now, each plus
            // the 600000 ms interval.
            assertTrue(next.triggerAtTime >= t + 600000 && next.triggerAtTime <= System.currentTimeMillis() + 600000);
            Intent again = shadowOf(next.operation).getSavedIntent();
            assertEquals(GPSLocationReceiver.class.getName(), again.getComponent().getClassName());
            assertEquals(msgId, again.getStringExtra("msg_id"));
            assertEquals(t, again.getLongExtra("send_date", 0));
            assertEquals(500L, again.getLongExtra("search_distance", 0));
            assertEquals(SHOP_LON, again.getDoubleExtra("shop_lon", 0), 1e-9);
        }
        assertNull(shadowOf(nm()).getNotification(1001));
    }

    @Test
    public void j23_withoutPlayServicesRetriesIn2hOr12hFrom21AndStopsAt100thTry() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // At 10:30 local time the first failure schedules retry 1 two hours ahead, 7200000 ms,
        // within 2 s.
        localTime(10, 30);
        long t = System.currentTimeMillis();
        new PushRegistrationID().onReceive(app, new Intent(app, PushRegistrationID.class));
        ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(t + 7200000, next.triggerAtTime, 2000);
        Intent fired = shadowOf(next.operation).getSavedIntent();
        assertEquals(1, fired.getIntExtra("retry_cnt", 0));

        // From 21:00 the delay becomes 12 hours, 43200000 ms, and retry_cnt rises to 2.
        localTime(21, 0);
        t = System.currentTimeMillis();
        new PushRegistrationID().onReceive(app, fired);
        next = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(t + 43200000, next.triggerAtTime, 2000);
        assertEquals(2, shadowOf(next.operation).getSavedIntent().getIntExtra("retry_cnt", 0));

        // A count of 99 makes this the 100th try: nothing is scheduled and the earlier alarm's
        // PendingIntent is cancelled.
        new PushRegistrationID().onReceive(app, new Intent(app, PushRegistrationID.class).putExtra("retry_cnt", 99));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(next.operation).isCanceled());
    }

    // ---- 端末 (ホスト) の役目と読み取り ----

    private MessageBoardActivity board(String msgId) {
        // Runs the board for msgId through setup and returns it without waiting for its fetch.
        return Robolectric.buildActivity(MessageBoardActivity.class,
                new Intent(app, MessageBoardActivity.class).putExtra("msg_id", msgId)).setup().get();
    }

    /**
     * Waits for the fragment tagged dialog, then returns its dialog and fails if it is not
     * showing.
     */
    private Dialog boardDialog(String msgId) throws Exception {
        MessageBoardActivity a = board(msgId);
        Host.until(() -> a.getFragmentManager().findFragmentByTag("dialog") != null);
        Dialog d = ((DialogFragment) a.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /**
     * Builds the dialog screen with a fixed body, screenshot flag and main activity class; only
     * id, url and detail vary per test.
     */
    private MessageDialogActivity dialog(String msgId, String url, String detail) {
        Intent i = new Intent(app, MessageDialogActivity.class)
                .putExtra("THEME", android.R.style.Theme_Wallpaper_NoTitleBar)
                .putExtra("MSG_ID", msgId).putExtra("MSG_URL", url).putExtra("MSG_DETAIL", detail)
                .putExtra("MESSAGE", "お知らせ本文").putExtra("SCREEN_SHOT_FLG", "1")
                .putExtra("STARTACTIVITY", DocomoShopAppActivity.class.getName());
        return Robolectric.buildActivity(MessageDialogActivity.class, i).setup().get();
    }

    /** プッシュの平たい形 (値はすべて文字列) */
    private static Bundle payload(String msgId, String shopName, String title) {
        Bundle b = new Bundle();
        b.putString("msg_id", msgId);
        // send_date is now, so the 3600000 ms expiry has not passed when the push is handled.
        b.putString("send_date", String.valueOf(System.currentTimeMillis()));
        b.putString("expiration_time", "3600000");
        b.putString("search_distance", "500");
        b.putString("location_interval_time", "600000");
        b.putString("shop_lat", String.valueOf(SHOP_LAT));
        b.putString("shop_lon", String.valueOf(SHOP_LON));
        b.putString("msg_title", title);
        b.putString("msg_body", "本文");
        b.putString("shop_name", shopName);
        return b;
    }

    private static void receiveFlat(Bundle payload) {
        // Each call uses a fresh service instance and the RECEIVE action path.
        Robolectric.setupService(GCMIntentService.class)
                .handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(payload));
    }

    /** JSON 文字列ひとつの形で onMessageReceived に届け、開かれた画面を返す */
    private Intent openedByJsonPush(String msgId) throws Exception {
        Bundle flat = payload(msgId, "店", "題");
        JSONObject json = new JSONObject();
        // Every flat key becomes a string field of one JSON object stored under a single data key.
        for (String key : flat.keySet()) {
            json.put(key, flat.getString(key));
        }
        Bundle data = new Bundle();
        data.putString("com.nifty.Data", json.toString());
        Robolectric.setupService(GCMIntentService.class).onMessageReceived(new RemoteMessage(data));
        // Waits for the notification first, then for the screen the same push starts.
        notification(Integer.parseInt(msgId));
        return started();
    }

    private Intent alarm(String msgId, long sendDate) {
        // The same values as payload but typed: longs for times and distance, doubles for
        // coordinates.
        return new Intent(app, GPSLocationReceiver.class).putExtra("msg_id", msgId)
                .putExtra("send_date", sendDate).putExtra("expiration_time", 3600000L)
                .putExtra("search_distance", 500L).putExtra("location_interval_time", 600000L)
                .putExtra("shop_lat", SHOP_LAT).putExtra("shop_lon", SHOP_LON);
    }

    private LocationManager locationHost() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    private static Location fix(double lat) {
        // Longitude stays at the shop's, so the distance depends only on the latitude given.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(SHOP_LON);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private void background(boolean inBackground) {
        // Reports this app's process as cached or foreground through the shadow ActivityManager.
        RunningAppProcessInfo p = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), new String[]{app.getPackageName()});
        p.importance = inBackground ? RunningAppProcessInfo.IMPORTANCE_CACHED : RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(p));
    }

    /** バッジを受けるランチャーのある端末 */
    private void launcher() {
        // Puts a home activity and a receiver for the badge action in one package, the package the
        // badge broadcast must target.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName home = new ComponentName("host.launcher", "host.launcher.Home");
        pm.addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, homeFilter);
        ComponentName badge = new ComponentName("host.launcher", "host.launcher.Badge");
        pm.addReceiverIfNotPresent(badge);
        pm.addIntentFilterForReceiver(badge, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** 通信できない端末: 接続を受けないプロキシしか通れない */
    static void noNetwork() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a free loopback port with nothing listening,
        // so connections through it are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        throughProxy(port);
    }

    /** 端末の通信をすべて 127.0.0.1:port のプロキシに通す */
    private static void throughProxy(int port) {
        // Only the default ProxySelector changes, and restore resets it after each test.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, java.io.IOException e) {
            }
        });
    }

    /** 端末のタイムゾーンを、いまがその時刻になるものにする */
    private static void localTime(int hour, int minute) {
        // ofDay is the UTC time of day in ms, and offset is the shift that makes local time equal
        // hour:minute, wrapped into one day and then into -12 h to +12 h. Example: at 15:00 UTC a
        // target of 10:30 gives -4.5 h, floorMod makes it 19.5 h, and since that exceeds 12 h it
        // becomes -4.5 h.
        long ofDay = Math.floorMod(System.currentTimeMillis(), 86400000L);
        long offset = Math.floorMod(hour * 3600000L + minute * 60000L - ofDay, 86400000L);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "host"));
    }

    private int waiting() {
        // Each registered NetworkConnectionReceiver counts as one push still waiting for the
        // network.
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof NetworkConnectionReceiver) {
                n++;
            }
        }
        return n;
    }

    private NotificationManager nm() {
        return app.getSystemService(NotificationManager.class);
    }

    private Notification notification(int id) throws Exception {
        // Waits until the notification with this id is posted.
        Host.until(() -> shadowOf(nm()).getNotification(id) != null);
        return shadowOf(nm()).getNotification(id);
    }

    private Intent started() throws Exception {
        // Peeks first so the wait does not consume the intent, then takes it.
        Host.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent broadcast(String action) {
        // Returns the first broadcast with the action, or null.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void call(Object bridge, String method, String... args) throws Exception {
        // Looks up a public method taking one String per argument and invokes it, as page script
        // would call the bridge.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /** script が受け取ったフォームのうち、(キー, 値) の組がすべて合うものの数 */
    private static int posted(String script, String... pairs) {
        try {
            JSONArray forms = StubServer.posts(script);
            int n = 0;
            // The labelled continue skips a form at its first mismatched pair, and a missing key
            // reads as empty through optString, so it matches only an empty expected value.
            next:
            for (int i = 0; i < forms.length(); i++) {
                for (int k = 0; k < pairs.length; k += 2) {
                    if (!pairs[k + 1].equals(forms.getJSONObject(i).optString(pairs[k]))) {
                        continue next;
                    }
                }
                n++;
            }
            return n;
        } catch (Exception e) {
            // Failures reading the stub's records are rethrown unchecked so the helper can be used
            // inside lambdas.
            throw new RuntimeException(e);
        }
    }
}
