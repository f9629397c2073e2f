/*
 * Turns each incoming push message into a notice notification. Both entry points,
 * onMessageReceived and handleIntent, hand a string map to sendNotification, which types the
 * payload fields into a per-message map. If the device is offline, it passes the payload to a
 * connectivity receiver and stops. Otherwise it posts user and app info, sets the launcher badge,
 * and fetches the full notice by msg_id. The fetch callbacks build the notification, either from
 * the fetched notice or, on failure, from the push payload, and may then start a message activity.
 * The fields mContext and mVersionCode are rewritten on every message, while all other per-message
 * state is captured by the callbacks.
 */
package jp.ixveza.app.docomoshop;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of the app's messaging service that overrides both delivery paths so that all messages
 * take the same notification route.
 */
public class GCMIntentService extends MyFirebaseMessagingService {

    /**
     * Application context, reassigned at the start of every sendNotification call and read later
     * by the notification builders inside the asynchronous callbacks.
     */
    private Context mContext;
    /**
     * Version code from the package manager, sent as appver; if the lookup fails it keeps its
     * previous value, or 0 before any successful lookup.
     */
    private int mVersionCode;

    @Override
    public void handleIntent(Intent intent) {
        // After the action check, every intent falls through to the extras conversion, so the
        // extras of a NEW_TOKEN intent also reach sendNotification.
        String action = intent.getAction();
        // Normal and direct-boot receive actions need no extra step and go straight to the shared
        // conversion below.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action) || "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT".equals(action)) {
            // メッセージ受信はこの後の共通処理で扱う
        } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)){
            String token = intent.getStringExtra("token");
            // The token extra is forwarded to onNewToken before the extras are flattened.
            onNewToken(token);
        } else {
            String eName = String.valueOf(intent.getAction());
            Log.d("FirebaseMessaging","Unknown intent action: ".concat(eName));
        }
        // Extrasを文字列のマップに変換して通知処理へ渡す
    	Bundle b = intent.getExtras();
    	Map<String ,String> data = new HashMap<>();
    	// Each extra is stored as its toString form, so a numeric extra such as 3600 becomes
    	// "3600"; the flat-map parsing in sendNotification expects exactly this.
    	for (String key :  b.keySet()){
    		data.put(key,b.get(key).toString());
		}
    	sendNotification(data);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        mContext = getApplicationContext();
        // The message data map is passed on unchanged, so its values are already strings.
        sendNotification(remoteMessage.getData());
    }
      
    /**
     * Parses the payload, returns early when offline or when search_distance is missing, and
     * otherwise starts two independent asynchronous POSTs; only the second one produces the
     * notification.
     */
    private void sendNotification(Map<String, String> messageBundle) {

		// 受信内容、取得結果、通知とそのときの画面の状態はメッセージごとに持つ（続けて届いたメッセージに上書きされない）
		final HashMap<String, Object> mPushResponse = new HashMap<>();
		// Filled by the notice-fetch callback with every top-level key of the JSON response, each
		// as a string.
		final HashMap<String, String> mResponse = new HashMap<>();
		mContext = getApplicationContext();
				
		// Both IDs are sent as auth_id and auth_id2 in each request, and the first is also passed
		// to the popup activity.
		IdGeneration idg = new IdGeneration(GCMIntentService.this);
		String authId = idg.getID();
    	String authId2 = idg.getID2();
		String notificationsStatus;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Read once when the message arrives, so the callbacks decide with the state at receive
        // time rather than at response time.
        final boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();

        // true unless a foreground-importance process lists this package; see isBackgroundRunning.
        final boolean isAppBackground = isBackgroundRunning(this);

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        // スクリーンON,OFFのチェック
        final boolean isScreenOnFlg = pm.isInteractive();

		// Notification permission state is encoded for the server as "1" (enabled) or "2"
		// (disabled) in and_alert_sts.
		if (areNotificationsEnabled) {
            //アプリの通知がON
            notificationsStatus = "1";
        } else {
            //アプリの通知がOFF
            notificationsStatus = "2";
        }

        /********** アプリバージョンの取得 *********/
        PackageManager pManager = getPackageManager();
        PackageInfo pInfo;
        try{
            // Only versionCode is used; the GET_ACTIVITIES flag does not affect it.
            pInfo = pManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            mVersionCode = pInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        // Two payload shapes are accepted: a JSON string under this key, or flat string pairs;
        // both give the same typing, with expiration_time and location_interval_time as Long,
        // shop_lat and shop_lon as Double, and every other key as String.
        if (messageBundle.containsKey("com.nifty.Data")){
        	try{
        		// If the key is present with a null value, requireNonNull throws a
        		// NullPointerException, which the JSONException catch does not handle.
        		JSONObject obj = new JSONObject(Objects.requireNonNull(messageBundle.get("com.nifty.Data")));
        		Iterator<?> iterator = obj.keys();

        		while (iterator.hasNext()){
        			String key = iterator.next().toString();
        			// Example: {"expiration_time":3600,"msg_id":12} stores the Long 3600 and the
        			// String "12"; a JSONException ends the loop, and keys stored before it
        			// remain.
        			if (key.equals("expiration_time") || key.equals("location_interval_time")){
        				Long tempVal = obj.getLong(key);
                        mPushResponse.put(key,tempVal);	//putで対象のvalue値をmPushResponseに格納
        			}else if (key.equals("shop_lat") || key.equals("shop_lon")){
        				Double tempVal = obj.getDouble(key);
                        mPushResponse.put(key,tempVal);
        			}else{
        				String tempVal = obj.getString(key);
                        mPushResponse.put(key,tempVal);
            		}
            	}
        	}catch(JSONException jE){
        	}
        }else{
            // Only the flat path records basic info and each raw key/value pair in the exception
            // handler.
            MyUncaughtExceptionHandler exceptionHandler = new MyUncaughtExceptionHandler(this);
            exceptionHandler.addBasicInfo();
            // キー名とデータをマップに追加
            Set<String> keys = messageBundle.keySet();
            for (String key : keys) {
                String value = messageBundle.get(key);
                exceptionHandler.addOriginalData(key,value);
                if (key.equals("expiration_time") || key.equals("location_interval_time")){
                    // A null value becomes 0L; a non-numeric string throws NumberFormatException,
                    // which is not caught in this method.
                    long tempVal = 0L;
                    if (value != null){
                        tempVal = Long.parseLong(value);
                    }
                    mPushResponse.put(key, tempVal);
                }else if (key.equals("shop_lat") || key.equals("shop_lon")){
                    // A null coordinate becomes 0.0, the same as the long case above.
                    double tempVal = 0;
                    if (value != null){
                        tempVal = Double.parseDouble(value);
                    }
                    mPushResponse.put(key,tempVal);
                }else{
                    mPushResponse.put(key,messageBundle.get(key));
                }
            }
        }

        // ネットワークに接続できない場合は、接続回復時に処理するレシーバーを登録する
        NetworkInfo networkInfo = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A connection that is still being set up counts as connected, so the requests below may
        // be started before the network is usable.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting() ;
        if (!isConnected){
            NetworkConnectionReceiver receiverHandler = new NetworkConnectionReceiver();

            Bundle b = new Bundle();
            // Every key read here must be present or requireNonNull throws; send_date and
            // search_distance are still strings at this point and are parsed here, while the typed
            // values parse through toString, e.g. Long 3600 becomes "3600" and then 3600.
            b.putString("msg_id"							, Objects.requireNonNull(mPushResponse.get("msg_id")).toString());
			b.putLong	("send_date"						, Long.parseLong(Objects.requireNonNull(mPushResponse.get("send_date")).toString()));
			b.putLong	("expiration_time"					, Long.parseLong(Objects.requireNonNull(mPushResponse.get("expiration_time")).toString()));
			b.putLong	("search_distance"					, Long.parseLong(Objects.requireNonNull(mPushResponse.get("search_distance")).toString()));
			b.putLong	("location_interval_time"		, Long.parseLong(Objects.requireNonNull(mPushResponse.get("location_interval_time")).toString()));
			b.putDouble	("shop_lon"						, Double.parseDouble(Objects.requireNonNull(mPushResponse.get("shop_lon")).toString()));
			b.putDouble	("shop_lat"						, Double.parseDouble(Objects.requireNonNull(mPushResponse.get("shop_lat")).toString()));
			// msg_body and msg_title are renamed to message and title for the receiver.
			b.putString("message"						, Objects.requireNonNull(mPushResponse.get("msg_body")).toString());
            b.putString("title"							, Objects.requireNonNull(mPushResponse.get("msg_title")).toString());
            receiverHandler.putData(b);
            receiverHandler.setReceiver(receiverHandler);
            IntentFilter receiverFilter = new IntentFilter();
            receiverFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // The receiver is registered on the application context for CONNECTIVITY_ACTION and
            // holds the bundle until a connectivity change arrives.
            getApplicationContext().registerReceiver(receiverHandler, receiverFilter);
            // When offline, nothing more is sent and no notification is shown for this message
            // now.
            return;
        }

		// A payload without search_distance gets no user-info post, no badge and no notification.
		if(mPushResponse.get("search_distance") == null) {
			// 以降の処理は実行しない
			return;
		}

        /********** パラメータセット *********/
        FormBody formBody = new FormBody.Builder()
				.add("auth_id"		, authId)
				.add("auth_id2"		, authId2)
				.add("and_alert_sts", notificationsStatus)
				.add("appver"		, String.valueOf(mVersionCode))
				.build();

        // The first POST reports the IDs, the notification status and the app version.
        String sendUrl =    "https://api.example/myshopapp/comm/set_user_info.php";

        Request request = new Request.Builder()							// Request インスタンスの作成
    			.url(sendUrl)
    			.header("User-Agent",System.getProperty("http.agent"))	//User-Agent指定
    			.post(formBody)
    			.build();

        OkHttpClient client = new OkHttpClient();					// HttpClient インスタンス作成
    	Call call = client.newCall(request);						// Call インスタンスのセットアップ
    	// The outcome is ignored; onResponse only closes the response so that its connection is
    	// released.
    	call.enqueue(new Callback() {								// 通信を非同期で行う
    		@Override
				public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) {
				response.close();
			}
    	});

        // バッジの件数を設定
        ShortcutBadger.applyCount(GCMIntentService.this,1);

    	/******************************* お知らせ取得 API *******************************/

		FormBody formBody2 = new FormBody.Builder()
				.add("auth_id"	, authId)
				.add("auth_id2"	, authId2)
				.add("msg_id"	, Objects.requireNonNull(mPushResponse.get("msg_id")).toString())
				.build();
		
		// The second POST returns the notice details for msg_id as a flat JSON object, which
		// drives the notification.
		sendUrl =   	"https://api.example/myshopapp/comm/notification_message.php";
		
		request = new Request.Builder()							// Request インスタンスの作成
		  .url(sendUrl)
		  .header("User-Agent",System.getProperty("http.agent"))	//User-Agent指定
		  .post(formBody2)
		  .build();

		// A separate client instance is used; the two calls run independently and finish in any
		// order.
		client = new OkHttpClient();					// HttpClient インスタンス作成
		call = client.newCall(request);						// Call インスタンスのセットアップ
		call.enqueue(new Callback() {								// 通信を非同期で行う
			@Override
			public void onFailure(Call call, IOException e) { 
				// 取得に失敗した場合はプッシュで受け取った内容で通知する
                Intent intent = new Intent(GCMIntentService.this, DocomoShopAppActivity.class);
                // On fetch failure the notification is built from the push payload alone, so
                // msg_id, msg_title and shop_name must all be present.
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("intent_type","pushNotify");
                // The tap intent opens the main activity in a cleared task, with the type
                // pushNotify and the message identifiers.
                intent.putExtra("msg_id", Objects.requireNonNull(mPushResponse.get("msg_id")).toString());
                intent.putExtra("msg_title", Objects.requireNonNull(mPushResponse.get("msg_title")).toString());
                intent.putExtra("shop_name", Objects.requireNonNull(mPushResponse.get("shop_name")).toString());

                // The channel is recreated each time; re-creating an existing channel ID keeps the
                // user's existing settings for that channel.
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                // Notification ChannelのId
                String CHANNEL_ID = getString(R.string.channel_id);
                // Android 8.0以上に対応する
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Notification Channelの名前
                    CharSequence name = getString(R.string.channel_name);

                    // Notification Channelの設定
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);

                    // Notification Channel のLockscreenでの表示設定
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    // Notification Channelの登録
                    notificationManager.createNotificationChannel(mChannel);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( 
						mContext, CHANNEL_ID);
                // The ticker and the title are both "<shop_name>からのお知らせ", and msg_title is the
                // text.
                mBuilder.setTicker(Objects.requireNonNull(mPushResponse.get("shop_name")).toString() + "からのお知らせ");

                mBuilder.setSmallIcon(R.drawable.notification_icon);	// ステータスバーに表示するアイコン

                // オリジナルアイコン設定
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                mBuilder.setLargeIcon(largeIcon);

				// タイトル
                mBuilder.setContentTitle(Objects.requireNonNull(mPushResponse.get("shop_name")).toString() + "からのお知らせ");

                // 本文
                mBuilder.setContentText(Objects.requireNonNull(mPushResponse.get("msg_title")).toString());

				// ステータスバーから自動的に削除する場合（既読扱い）
                mBuilder.setAutoCancel(true);

                PendingIntent pendingIntent = null;
                // msg_id must be a decimal int; it is the request code here and the notification
                // ID below, so msg_id "42" gives code 42, and a later message 42 replaces the
                // notification. API 23 and later use FLAG_IMMUTABLE; older versions use
                // FLAG_UPDATE_CURRENT, which refreshes the extras of a matching PendingIntent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntent = PendingIntent.getActivity(GCMIntentService.this,
                            Integer.parseInt(Objects.requireNonNull(mPushResponse.get("msg_id")).toString()),
                            intent,
                            PendingIntent.FLAG_IMMUTABLE
                            );
				} else {
                    pendingIntent = PendingIntent.getActivity(GCMIntentService.this,
                            Integer.parseInt(Objects.requireNonNull(mPushResponse.get("msg_id")).toString()),
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

				// タップでアクティビティが起動する pendingIntentを指定する
                mBuilder.setContentIntent(pendingIntent);

                // MSG_IDを通知IDとして扱う
                notificationManager.notify(Integer.parseInt(Objects.requireNonNull(mPushResponse.get("msg_id")).toString()), mBuilder.build());
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {

				try {
					// Runs on an OkHttp worker thread; each top-level value is read with
					// getString, so nested or numeric values are stored as their string form.
					JSONObject obj = new JSONObject(response.body().string());
					Iterator<?> iterator = obj.keys();
						
					while (iterator.hasNext()) {
						String key = iterator.next().toString();
				    	String value = obj.getString(key);	

				    	mResponse.put(key, value);
					}
					
					String mErrorMessage = null;
					// An empty object or sts "NG" ends the callback without any notification.
					if(mResponse.size() == 0){
						mErrorMessage = "お知らせの取得に失敗しました。\n時間を置いてから再度実行して下さい。";
					} else if(Objects.equals(mResponse.get("sts"), "NG")){
                        mErrorMessage = "お知らせの取得に失敗しました。\n時間を置いてから再度実行して下さい。";
                    }

                    if (mErrorMessage != null){
                        return;
                    }

                    // A missing key yields null; notify_msg_method is dereferenced at least in the
                    // launch check below, so the response must carry it.
                    String mNotifyMsgMethod = mResponse.get("notify_msg_method");
                    String mShopName 		= mResponse.get("shop_name");
                    String mMessageTitle 	= mResponse.get("msg_title");

					// Unlike the fallback intent, this one carries only intent_type and msg_id.
					Intent intent = new Intent(GCMIntentService.this, DocomoShopAppActivity.class);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("intent_type","pushNotify");
                    intent.putExtra("msg_id", Objects.requireNonNull(mPushResponse.get("msg_id")).toString());
					NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                    // Notification ChannelのId
					String CHANNEL_ID = getString(R.string.channel_id);
					// Android 8.0以上に対応する
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// Notification Channelの名前
						CharSequence name = getString(R.string.channel_name);

						// Notification Channelの設定
						NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);

						// Notification Channel のLockscreenでの表示設定
						mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

						// Notification Channelの登録
						notificationManager.createNotificationChannel(mChannel);
					}

					// The same channel, icons, auto-cancel and PendingIntent request code as the
					// fallback are used, but the shop name and title come from the fetched
					// response.
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( 
							mContext, CHANNEL_ID);
					mBuilder.setTicker(mShopName + "からのお知らせ");
					mBuilder.setSmallIcon(R.drawable.notification_icon);	// ステータスバーに表示するアイコン
					
                    // オリジナルアイコン設定
                    Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                    mBuilder.setLargeIcon(largeIcon);

                    // タイトル
			        mBuilder.setContentTitle(mShopName + "からのお知らせ");

                    // 本文
			        mBuilder.setContentText(mMessageTitle);

					// ステータスバーから自動的に削除する場合（既読扱い）
                    mBuilder.setAutoCancel(true);

                    PendingIntent pendingIntent = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        pendingIntent = PendingIntent.getActivity(GCMIntentService.this,
                                Integer.parseInt(Objects.requireNonNull(mPushResponse.get("msg_id")).toString()),
                                intent,
                                PendingIntent.FLAG_IMMUTABLE
                                );

					} else {
                        pendingIntent = PendingIntent.getActivity(GCMIntentService.this,
                                Integer.parseInt(Objects.requireNonNull(mPushResponse.get("msg_id")).toString()),
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                    }

					// タップでアクティビティが起動する pendingIntentを指定する
                    mBuilder.setContentIntent(pendingIntent);

                    // カスタムレイアウトの選択
		            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		                // Layout choice: on API 29 and later status_bar is always used; on API 28,
		                // status_bar is used when notify_msg_method is "2" or the screen was on;
		                // otherwise status_bar2 is used. The time shown is the device's local time
		                // at build, formatted as month/day hour:minute.
		                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		                Date date = new Date(System.currentTimeMillis());
		                // The RemoteViews package name is a literal, so it must match the package
		                // that owns the layout resources.
		                RemoteViews contentView = new RemoteViews("jp.ixveza.app.docomoshop", R.layout.status_bar);
		                String title = (mShopName + "からのお知らせ");
		                String body = mMessageTitle;
		                String time = sdf.format(date);
		                contentView.setTextViewText(R.id.status_title, title);
		                contentView.setTextViewText(R.id.status_body, body);
		                contentView.setTextViewText(R.id.status_time, time);
		                mBuilder.setContent(contentView);
		            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (mNotifyMsgMethod.equals("2") || isScreenOnFlg)) {
		                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		                Date date = new Date(System.currentTimeMillis());
		                RemoteViews contentView = new RemoteViews("jp.ixveza.app.docomoshop", R.layout.status_bar);
		                String title = (mShopName + "からのお知らせ");
		                String body = mMessageTitle;
		                String time = sdf.format(date);
		                contentView.setTextViewText(R.id.status_title, title);
		                contentView.setTextViewText(R.id.status_body, body);
		                contentView.setTextViewText(R.id.status_time, time);
		                mBuilder.setContent(contentView);
		            } else {
		                // Reached below API 28, or on API 28 when the method is not "2" and the
		                // screen was off.
		                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		                Date date = new Date(System.currentTimeMillis());
		                RemoteViews contentView = new RemoteViews("jp.ixveza.app.docomoshop", R.layout.status_bar2);
		                String title = (mShopName + "からのお知らせ");
		                String body = mMessageTitle;
		                String time = sdf.format(date);
		                contentView.setTextViewText(R.id.status_title, title);
		                contentView.setTextViewText(R.id.status_body, body);
		                contentView.setTextViewText(R.id.status_time, time);
		                mBuilder.setContent(contentView);
		            }

		            // MSG_IDを通知IDとして扱う
		            notificationManager.notify(Integer.parseInt(Objects.requireNonNull(mPushResponse.get("msg_id")).toString()), mBuilder.build());

		            // Used only by the foreground branch below.
		            Intent mIntent = new Intent();

					// Only method "1" launches an activity, and only when notifications are
					// enabled and the screen was off at receipt; in every other case the
					// notification alone is shown.
					if(mNotifyMsgMethod.equals("1")){
						if(isAppBackground && areNotificationsEnabled && !isScreenOnFlg) {
							// バックグラウンド時はメッセージ表示用Activityを起動する
                            Intent bgIntent = new Intent(Intent.ACTION_MAIN);
                            if (mResponse.get("send_type") != null) {
                                // The match is by substring, and POPUP is checked first, so a
                                // value containing both words opens the popup; a missing or
                                // unmatched send_type also opens the popup.
                                if (mResponse.get("send_type").contains("POPUP")) {
                                    bgIntent.setClass(getApplicationContext(), MessagePopUpActivity.class);
                                }else if (mResponse.get("send_type").contains("DIALOG")) {
                                    bgIntent.setClass(getApplicationContext(), MessageDialogActivity.class);
                                } else {
                                    bgIntent.setClass(getApplicationContext(), MessagePopUpActivity.class);
                                }
                            } else {
                                // send_typeが無い場合はPOPUPを使う
                                bgIntent.setClass(getApplicationContext(), MessagePopUpActivity.class);
                            }

                            // A service context can start an activity only with NEW_TASK; the
                            // extra keys here are uppercase, unlike the lowercase keys in the main
                            // activity intents.
                            bgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            bgIntent.putExtra("THEME",android.R.style.Theme_Wallpaper_NoTitleBar);
                            bgIntent.putExtra("INTENT_TYPE", "pushNotify");
                            bgIntent.putExtra("MSG_ID", Objects.requireNonNull(mPushResponse.get("msg_id")).toString());
                            bgIntent.putExtra("MSG_URL", mResponse.get("msg_url"));
                            bgIntent.putExtra("MSG_DETAIL", mResponse.get("msg_detail_flg"));
                            bgIntent.putExtra("STARTACTIVITY", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
                            bgIntent.putExtra("SUBJECT", mResponse.get("msg_title"));
                            bgIntent.putExtra("MESSAGE", mResponse.get("msg_body"));
                            bgIntent.putExtra("AUTHID", authId);
                            bgIntent.putExtra("SKEY", mResponse.get("skey"));
                            bgIntent.putExtra("SCREEN_SHOT_FLG", mResponse.get("screen_shot_flg"));
                            bgIntent.putExtra("SHOP_NAME", mResponse.get("shop_name"));

                            startActivity(bgIntent);
                        } else if (!isAppBackground && areNotificationsEnabled &&!isScreenOnFlg){
							// フォアグラウンド時はメイン画面を起動する
							mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
							// The foreground case opens the main activity directly with the same
							// extras as the notification tap intent.
							mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
							mIntent.putExtra("intent_type", "pushNotify");
                            mIntent.putExtra("msg_id", Objects.requireNonNull(mPushResponse.get("msg_id")).toString());
							startActivity(mIntent);
						}
					}
				} catch (JSONException e) {
					// A body that is not a JSON object only logs the stack trace; no notification
					// is shown for that message.
					e.printStackTrace();
				}

			}
		});

    }


    /*******************************
     * 
     *  バックグラウンド判定
     * 
     *  <Arguments>
     *   Context context		: コンテキスト
     * <Return>   
     * 		boolean				: 判定結果（TRUE:BG / FALSE:FG）
     * 
     *******************************/
	public static boolean isBackgroundRunning(Context context) {
        // Returns false as soon as any foreground-importance process lists this package, and true
        // otherwise, including when no process is in the foreground.
        final ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String pkgName : processInfo.pkgList) {
                    if (pkgName.equals(context.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
