/*
 * Watches for the device to come within a set distance of a shop and, once it does, fetches a
 * message from the server and shows it to the user. onReceive reads the shop position, radius,
 * expiry and interval from the intent extras. While the message has not expired, it first tries a
 * recent last-known fix, then falls back to a live GPS or network fix that a timer cuts off. A fix
 * inside the radius triggers a form POST whose JSON reply builds a notification and, in some
 * cases, opens the app or a popup or dialog screen. With no fix in range, or no provider enabled,
 * setAlermManager sends the same extras back to this receiver after the interval, so the check
 * repeats until expiry.
 */
package jp.ixveza.app.docomoshop;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.webkit.WebView;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance both takes the broadcast and listens for its own location requests, so fields set
 * in onReceive are read back in onLocationChanged, the timer tasks and the HTTP callbacks.
 */
public class GPSLocationReceiver extends BroadcastReceiver implements LocationListener {

    private Context mContext;
    private String mProvider;
    private LocationManager mLocationManager;
    /**
     * Starts true and is cleared only when neither GPS nor network is enabled, which makes
     * onReceive schedule the next check instead of asking for a location.
     */
    private boolean providerAvailable = true;

    private String mMessageID;
    /**
     * The message stays active while the current time is at most mSendDate + mExpirationTime, both
     * in milliseconds.
     */
    private long mSendDate;
    private long mExpirationTime;
    /**
     * Radius in metres, compared directly with Location.distanceTo, which also returns metres.
     */
    private long mSearchDistance;
    /**
     * Milliseconds used twice: as the delay before the next alarm and, when larger than
     * CommonConst.LAST_KNOWN_LOCATION_TIME, as the longest age a last-known fix may have.
     */
    private long mLocationIntervalTime;
    /**
     * Boxed Doubles that hold NaN when the extras are missing; they are unboxed when passed to
     * setLongitude and setLatitude.
     */
    private Double mShopLon;
    private Double mShopLat;
    private Intent mIntent;
    /**
     * Bounds one live location request; either the timeout task cancels it or the first fix
     * cancels it in onLocationChanged.
     */
    private Timer mLocationTimer;

    private int mVersionCode;
    private String mAuthId;
    private String mErrorMessage;
    private String mNotifyMsgMethod;
    private String mShopName;
    private String mMessageTitle;
    /**
     * getLastLocation returns this flag; it is true once a request has been enqueued, and the HTTP
     * callbacks change it only after that method has returned.
     */
    private boolean mSendSts;
    /**
     * Captured once in onReceive, so the reply handling uses the notification setting, foreground
     * state and screen state from the time of the broadcast, not from the time the server answers.
     */
    private boolean areNotificationsEnabled;
    private boolean isAppBackground;
    private boolean isScreenOnFlg;

    /**
     * Every member of the JSON reply is stored here as a string. The reply handling reads sts,
     * notify_msg_method, shop_name, msg_title, msg_body, msg_url, send_type, skey and
     * screen_shot_flg.
     */
    private final HashMap<String,String> mResponse = new HashMap<>();

    private OkHttpClient mClient;
    private NotificationCompat.Builder mBuilder;

    /**
     * Passed to RuntimePermissionUtils; onReceive stops when that check reports the permissions
     * are not granted.
     */
    private final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Entry point for every alarm. Nothing here reschedules on the permission or expiry paths, so
     * the repeating chain ends when permission is refused or the message expires.
     */
    @Override
    public void onReceive(Context context, Intent intent){
        mContext = context;
        // Receivers start activities outside an Activity context, so the error screen needs a new task.
        mIntent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Missing long extras default to Long.MIN_VALUE and missing coordinates to NaN; the same
        // keys are written back in setAlermManager, so every later alarm carries identical values.
        mMessageID = intent.getStringExtra("msg_id");
        mSendDate = intent.getLongExtra("send_date",Long.MIN_VALUE);
        mExpirationTime = intent.getLongExtra("expiration_time",Long.MIN_VALUE);
        mSearchDistance = intent.getLongExtra("search_distance",Long.MIN_VALUE);
        mLocationIntervalTime = intent.getLongExtra("location_interval_time",Long.MIN_VALUE);
        mShopLon = intent.getDoubleExtra("shop_lon",Double.NaN);
        mShopLat = intent.getDoubleExtra("shop_lat",Double.NaN);

        // Sets the http.agent property to the WebView user agent so the User-Agent header on each
        // POST matches the browser's. Creating a WebView needs the main thread, which is where
        // onReceive runs.
        System.setProperty("http.agent",new WebView(mContext).getSettings().getUserAgentString());

        PackageManager pm = mContext.getPackageManager();
        try {
            // If the package lookup fails, mVersionCode stays 0 and the POST sends appver as "0".
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            mVersionCode = pi.versionCode;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The three snapshots feed the final decision in the reply handling: the app or a popup is
        // launched only when notifications are enabled and the screen is off.
        areNotificationsEnabled = NotificationManagerCompat.from(mContext).areNotificationsEnabled();
        isAppBackground = isBackgroundRunning(mContext);
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        isScreenOnFlg = powerManager.isInteractive();

        // Below Android M, location permissions are granted at install time, so the runtime check
        // is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!RuntimePermissionUtils.hasSelfPermissions(mContext, PERMISSIONS)) {
                return;
            }
        }
        long now = System.currentTimeMillis();
        // For example, send_date 1,000,000 and expiration_time 600,000 keep the check running
        // while now is at most 1,600,000. If both extras are missing, MIN_VALUE + MIN_VALUE wraps
        // to 0; if only one is missing, the sum stays hugely negative. Either way the test fails
        // and the receiver does nothing.
        if(now <= mSendDate + mExpirationTime) {

            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // GPS is preferred over network. With neither enabled, the only action is to schedule
            // the next alarm.
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mProvider = LocationManager.GPS_PROVIDER;
            } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mProvider = LocationManager.NETWORK_PROVIDER;
            } else {
                providerAvailable = false;
                setAlermManager();
            }
            if (providerAvailable) {
                // A recent cached fix is tried first. A live request is made only if that did not
                // lead to a server request, and the providers are checked again because either may
                // have changed since the choice above.
                Boolean requestSent = getLastLocation(mProvider);
                if (!requestSent) {
                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        getGPSLocation();
                    } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        getNETLocation();
                    }
                }
            }
        }
    }

    /**
     * Starts live GPS updates and a timeout. If no fix arrives in CommonConst.LOCATION_DELAY_TIME,
     * it stops listening and either falls back to a network fix or schedules the next alarm.
     */
    public void getGPSLocation() {
        // A minimum time of 1 ms and a minimum distance of 1 m ask for the first fix as soon as
        // possible. With no looper given, callbacks come through this thread's looper, so
        // onLocationChanged cannot run before mLocationTimer is assigned below.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
        // Bound to the calling thread's looper, so the timeout work runs there and not on the
        // Timer's own thread.
        final Handler handler = new Handler();
        // 指定された時間後にバックグランド測位停止する。
        mLocationTimer = new Timer(true);
        mLocationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    mLocationManager.removeUpdates(GPSLocationReceiver.this);
                    mLocationTimer.cancel();
                    // A network fallback is tried only for radii of 1000 m or more. For example, a
                    // 1500 m radius switches to a network fix after the GPS timeout, while a 300 m
                    // radius just waits for the next alarm.
                    if(mSearchDistance >= 1000 ) {
                        getNETLocation();
                    }else{
                        setAlermManager();
                    }
                });
            }
        }, CommonConst.LOCATION_DELAY_TIME);
    }

    /**
     * Same as getGPSLocation, but uses the network provider and has no further fallback: the
     * timeout always schedules the next alarm.
     */
    public void getNETLocation() {
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, this);
        final Handler handler = new Handler();
        // 指定された時間後にバックグランド測位停止する。
        mLocationTimer = new Timer(true);
        mLocationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    mLocationManager.removeUpdates(GPSLocationReceiver.this);
                    mLocationTimer.cancel();
                    setAlermManager();
                });
            }
        }, CommonConst.LOCATION_DELAY_TIME);
    }

    /**
     * Uses the provider's cached fix without waiting for a new one. The server is contacted only
     * if the fix is recent enough and lies inside the radius. It returns true when that request
     * was enqueued and false otherwise, including when there is no cached fix.
     */
    public Boolean getLastLocation(String provider) {
        // Reset first so that a null or stale fix, or one out of range, returns false and lets
        // onReceive request a live fix.
        mSendSts = false;
        long sita_jikan = 0;
        long sa_jikan=0;
        Location location = mLocationManager.getLastKnownLocation(provider);
        if (location != null) {
            Location shopLocation = new Location("shop_location");
            shopLocation.setLongitude(mShopLon);
            shopLocation.setLatitude(mShopLat);
            float distance =location.distanceTo(shopLocation);

            // The age limit is the larger of mLocationIntervalTime and
            // CommonConst.LAST_KNOWN_LOCATION_TIME. sa_jikan is the fix time minus the earliest
            // accepted time. For example, with now 100,000 and a window of 60,000, a fix at 50,000
            // gives 10,000 and is accepted, while a fix at 30,000 gives -10,000 and is rejected.
            if(mLocationIntervalTime > CommonConst.LAST_KNOWN_LOCATION_TIME) {
                sita_jikan = mLocationIntervalTime;
                sa_jikan = location.getTime() - (System.currentTimeMillis() - sita_jikan);
            }else{
                sa_jikan = location.getTime() - (System.currentTimeMillis() - CommonConst.LAST_KNOWN_LOCATION_TIME);
            }
            // Both the age test and the radius test must pass; distance 850.5 m with a 1000 m
            // radius passes.
            if (sa_jikan >= 0 && mSearchDistance >= distance) {
                // Set before the asynchronous call so this method returns true and onReceive does
                // not also start a live request.
                mSendSts = true;
                IdGeneration idGeneration = new IdGeneration(mContext);
                mAuthId = idGeneration.getID();
                // The POST identifies the device with the IdGeneration value, the message with
                // msg_id, and the build with the version code.
                RequestBody formBody = new FormBody.Builder()
                        .add("auth_id", mAuthId)
                        .add("msg_id", mMessageID)
                        .add("appver", String.valueOf(mVersionCode))
                        .build();
                Request request = new Request.Builder()
                        .url("https://shop-notice.example/myshopapp/comm/notification_message.php")
                        .header("User-Agent", System.getProperty("http.agent"))
                        .post(formBody)
                        .build();

                mClient = new OkHttpClient();
                // enqueue returns at once, and the callbacks run later on an OkHttp worker thread.
                // That is why mSendSts is returned before any reply is known.
                mClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // A network failure opens ErrorActivity through mIntent, which already
                        // carries FLAG_ACTIVITY_NEW_TASK from onReceive.
                        mErrorMessage = "お知らせの取得に失敗しました。\n時間を置いてから再度実行して下さい。";
                        mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                        mIntent.putExtra("error_message",mErrorMessage);
                        mContext.startActivity(mIntent);
                        mSendSts = false;
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException{
                        try {
                            // Values are stringified with getString, so numbers and booleans in
                            // the reply become strings, such as "1" for notify_msg_method.
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            Iterator<String> keyIterator = jsonObject.keys();
                            while(keyIterator.hasNext()) {
                                String key = keyIterator.next();
                                String value = jsonObject.getString(key);
                                mResponse.put(key, value);
                            }
                            // An empty object or sts equal to "NG" is treated as failure; any
                            // other reply, including one without sts, goes on to the notification.
                            if (mResponse.size() == 0) {
                                mErrorMessage = "お知らせの取得に失敗しました。\n時間を置いてから再度実行して下さい。";
                            } else if (Objects.equals(mResponse.get("sts"), "NG")) {
                                mErrorMessage = "お知らせの取得に失敗しました。\n時間を置いてから再度実行して下さい。";
                            }
                            if (mErrorMessage != null) {
                                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                                mIntent.putExtra("error_message",mErrorMessage);
                                mContext.startActivity(mIntent);
                                mSendSts = false;
                                return;
                            }

                            mNotifyMsgMethod = mResponse.get("notify_msg_method");
                            mShopName = mResponse.get("shop_name");
                            mMessageTitle = mResponse.get("msg_title");

                            Intent notificationIntent = new Intent(mContext, DocomoShopAppActivity.class);
                            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            notificationIntent.putExtra("intent_type", "pushNotify");
                            notificationIntent.putExtra("msg_id", mMessageID);

                            // On Android O and later a notification needs a channel. Creating a
                            // channel whose ID already exists leaves that channel in place, so
                            // repeating this on every reply does not add duplicates.
                            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            final String channel_id =  mContext.getString(R.string.channel_id);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                final String channel_name =  mContext.getString(R.string.channel_name);
                                NotificationChannel channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH);
                                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                                manager.createNotificationChannel(channel);
                            }

                            mBuilder =  new NotificationCompat.Builder(mContext.getApplicationContext(),channel_id);
                            mBuilder.setTicker(mShopName + "からのお知らせ");
                            mBuilder.setSmallIcon(R.drawable.notification_icon);
                            Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
                            mBuilder.setLargeIcon(largeIcon);
                            mBuilder.setContentTitle(mShopName + "からのお知らせ");
                            mBuilder.setContentText(mMessageTitle);
                            mBuilder.setAutoCancel(true);

                            PendingIntent pendingIntent;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The request code is msg_id parsed as an int, so msg_id must be a
                                // decimal integer string. The same number is the notification ID
                                // given to manager.notify below, so a repeated msg_id replaces the earlier notification.
                                pendingIntent = PendingIntent.getActivity(mContext,Integer.parseInt(mMessageID), notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                            }else{
                                pendingIntent = PendingIntent.getActivity(mContext,Integer.parseInt(mMessageID), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            mBuilder.setContentIntent(pendingIntent);

                            // Layout choice: Q and later always use status_bar. P uses status_bar
                            // when notify_msg_method is "2" or the screen was on, and status_bar2
                            // otherwise. Versions before P always use status_bar2.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                DateFormat df = new SimpleDateFormat("MM/dd HH:mm");
                                Date date = new Date(System.currentTimeMillis());
                                RemoteViews remoteViews = new RemoteViews("jp.ixveza.app.docomoshop", R.layout.status_bar);
                                remoteViews.setTextViewText(R.id.status_title, mShopName + "からのお知らせ");
                                remoteViews.setTextViewText(R.id.status_body, mMessageTitle);
                                remoteViews.setTextViewText(R.id.status_time, df.format(date));
                                mBuilder.setContent(remoteViews);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                // The response must carry notify_msg_method, because the equals
                                // calls here and below dereference it.
                                if ((mNotifyMsgMethod.equals("2")) || (isScreenOnFlg)) {
                                    DateFormat df = new SimpleDateFormat("MM/dd HH:mm");
                                    Date date = new Date(System.currentTimeMillis());
                                    RemoteViews remoteViews = new RemoteViews("jp.ixveza.app.docomoshop", R.layout.status_bar);
                                    remoteViews.setTextViewText(R.id.status_title, mShopName + "からのお知らせ");
                                    remoteViews.setTextViewText(R.id.status_body, mMessageTitle);
                                    remoteViews.setTextViewText(R.id.status_time, df.format(date));
                                    mBuilder.setContent(remoteViews);
                                }else{
                                    DateFormat df = new SimpleDateFormat("MM/dd HH:mm");
                                    Date date = new Date(System.currentTimeMillis());
                                    RemoteViews remoteViews = new RemoteViews("jp.ixveza.app.docomoshop", R.layout.status_bar2);
                                    remoteViews.setTextViewText(R.id.status_title, mShopName + "からのお知らせ");
                                    remoteViews.setTextViewText(R.id.status_body, mMessageTitle);
                                    remoteViews.setTextViewText(R.id.status_time, df.format(date));
                                    mBuilder.setContent(remoteViews);
                                }
                            }else{
                                DateFormat df = new SimpleDateFormat("MM/dd HH:mm");
                                Date date = new Date(System.currentTimeMillis());
                                RemoteViews remoteViews = new RemoteViews("jp.ixveza.app.docomoshop", R.layout.status_bar2);
                                remoteViews.setTextViewText(R.id.status_title, mShopName + "からのお知らせ");
                                remoteViews.setTextViewText(R.id.status_body, mMessageTitle);
                                remoteViews.setTextViewText(R.id.status_time, df.format(date));
                                mBuilder.setContent(remoteViews);
                            }
                            // Showing the notification happens for every successful reply,
                            // whatever the launch decision below.
                            manager.notify(Integer.parseInt(mMessageID), mBuilder.build());

                            // A fresh intent drops the NEW_TASK flag and error extra of the old
                            // one, so the branch below adds the flag itself before starting the
                            // activity.
                            mIntent = new Intent();

                            // Extra screens open only when notify_msg_method is "1", notifications
                            // are enabled and the screen was off. A foreground app is brought up
                            // directly; otherwise a popup or dialog screen carries the whole
                            // message.
                            if (mNotifyMsgMethod.equals("1")  && (areNotificationsEnabled)  && (!isScreenOnFlg)) {
                                if (!isAppBackground) {
                                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
                                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mIntent.putExtra("intent_type", "pushNotify");
                                    mIntent.putExtra("msg_id", mMessageID);
                                    mContext.startActivity(mIntent);
                                } else {
                                    Intent push_intent = new Intent(Intent.ACTION_MAIN);
                                    // POPUP is tested before DIALOG, so a send_type containing
                                    // both opens the popup, and a missing or unmatched send_type
                                    // also falls back to the popup.
                                    if(mResponse.get("send_type") != null) {
                                        if(mResponse.get("send_type").contains("POPUP")) {
                                            push_intent.setClass(mContext, MessagePopUpActivity.class);
                                        }else if(mResponse.get("send_type").contains("DIALOG")) {
                                            push_intent.setClass(mContext, MessageDialogActivity.class);
                                        }else{
                                            push_intent.setClass(mContext, MessagePopUpActivity.class);
                                        }
                                    }else{
                                        push_intent.setClass(mContext, MessagePopUpActivity.class);
                                    }

                                    push_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // The extras pass the server's message fields to the popup or
                                    // dialog, along with the class name of the activity to open
                                    // next.
                                    push_intent.putExtra("THEME", android.R.style.Theme_Wallpaper_NoTitleBar);
                                    push_intent.putExtra("INTENT_TYPE", "pushNotify");
                                    push_intent.putExtra("MSG_ID", mMessageID);
                                    push_intent.putExtra("MSG_URL", mResponse.get("msg_url"));
                                    push_intent.putExtra("STARTACTIVITY", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
                                    push_intent.putExtra("SUBJECT", mResponse.get("msg_title"));
                                    push_intent.putExtra("MESSAGE", mResponse.get("msg_body"));
                                    push_intent.putExtra("AUTHID", mAuthId);
                                    push_intent.putExtra("SKEY", mResponse.get("skey"));
                                    push_intent.putExtra("SCREEN_SHOT_FLG", mResponse.get("screen_shot_flg"));
                                    push_intent.putExtra("SHOP_NAME", mResponse.get("shop_name"));
                                    mContext.startActivity(push_intent);
                                }
                                // The flag is set again here only on this launch path, after the
                                // caller has long since read it.
                                mSendSts = true;
                            }
                        } catch (JSONException e) {
                            // A reply body that is not a JSON object, or a member that cannot be
                            // read as a string, ends in the same error screen as a failed request.
                            e.printStackTrace();
                            mErrorMessage = "お知らせの取得に失敗しました。\n時間を置いてから再度実行して下さい。";
                            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                            mIntent.putExtra("error_message",mErrorMessage);
                            mContext.startActivity(mIntent);
                            mSendSts = false;
                        }
                    }
                });
            }
        }
        // The result reflects only whether the request was enqueued; what happens after the reply
        // does not change the outcome for onReceive.
        return mSendSts;
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Cancelling first keeps the timeout task from also running its fallback or scheduling
        // another alarm after this fix.
        mLocationTimer.cancel();

        Location shopLocation = new Location("shop_location");
        shopLocation.setLongitude(mShopLon);
        shopLocation.setLatitude(mShopLat);
        float distance =location.distanceTo(shopLocation);
        // Unlike getLastLocation, there is no age test here, because the fix was just delivered.
        if(mSearchDistance >= distance) {
            mSendSts = true;
            IdGeneration idGeneration = new IdGeneration(mContext);
            mAuthId = idGeneration.getID();
            RequestBody formBody = new FormBody.Builder()
                    .add("auth_id", mAuthId)
                    .add("msg_id", mMessageID)
                    .add("appver", String.valueOf(mVersionCode))
                    .build();
        Request request = new Request.Builder()
                .url("https://shop-notice.example/myshopapp/comm/notification_message.php")
                .header("User-Agent", System.getProperty("http.agent"))
                .post(formBody)
                .build();

        mClient = new OkHttpClient();
        // The reply handling matches the one in getLastLocation, except for two details noted
        // below.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mErrorMessage = "お知らせの取得に失敗しました。\n時間を置いてから再度実行して下さい。";
                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                mIntent.putExtra("error_message",mErrorMessage);
                mContext.startActivity(mIntent);
                mSendSts = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException{
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Iterator<String> keyIterator = jsonObject.keys();
                    while(keyIterator.hasNext()) {
                        String key = keyIterator.next();
                        String value = jsonObject.getString(key);
                        mResponse.put(key, value);
                    }
                    if (mResponse.size() ==0) {
                        mErrorMessage = "お知らせの取得に失敗しました。\n時間を置いてから再度実行して下さい。";
                    } else if (Objects.equals(mResponse.get("sts"), "NG")) {
                        mErrorMessage = "お知らせの取得に失敗しました。\n時間を置いてから再度実行して下さい。";
                    }
                    if (mErrorMessage != null) {
                        mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                        mIntent.putExtra("error_message",mErrorMessage);
                        mContext.startActivity(mIntent);
                        mSendSts = false;
                        return;
                    }
                    mNotifyMsgMethod = mResponse.get("notify_msg_method");
                    mShopName = mResponse.get("shop_name");
                    mMessageTitle = mResponse.get("msg_title");
                    Intent notificationIntent = new Intent(mContext, DocomoShopAppActivity.class);
                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    notificationIntent.putExtra("intent_type", "pushNotify");
                    notificationIntent.putExtra("msg_id", mMessageID);
                    // Only notifications built from a live fix carry notification_type "1"; the
                    // last-known-fix path leaves it out.
                    notificationIntent.putExtra("notification_type", "1");

                    NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    final String channel_id =  mContext.getString(R.string.channel_id);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        final String channel_name =  mContext.getString(R.string.channel_name);
                        NotificationChannel channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        manager.createNotificationChannel(channel);
                    }

                    mBuilder =  new NotificationCompat.Builder(mContext.getApplicationContext(),channel_id);
                    mBuilder.setTicker(mShopName + "からのお知らせ");
                    mBuilder.setSmallIcon(R.drawable.notification_icon);
                    Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
                    mBuilder.setLargeIcon(largeIcon);
                    mBuilder.setContentTitle(mShopName + "からのお知らせ");
                    mBuilder.setContentText(mMessageTitle);
                    mBuilder.setAutoCancel(true);

                    PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        pendingIntent = PendingIntent.getActivity(mContext,Integer.parseInt(mMessageID), notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    }else{
                        pendingIntent = PendingIntent.getActivity(mContext,Integer.parseInt(mMessageID), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    mBuilder.setContentIntent(pendingIntent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        DateFormat df = new SimpleDateFormat("MM/dd HH:mm");
                        Date date = new Date(System.currentTimeMillis());
                        RemoteViews remoteViews = new RemoteViews("jp.ixveza.app.docomoshop", R.layout.status_bar);
                        remoteViews.setTextViewText(R.id.status_title, mShopName + "からのお知らせ");
                        remoteViews.setTextViewText(R.id.status_body, mMessageTitle);
                        remoteViews.setTextViewText(R.id.status_time, df.format(date));
                        mBuilder.setContent(remoteViews);
                    } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (mNotifyMsgMethod.equals("2"))) {
                        DateFormat df = new SimpleDateFormat("MM/dd HH:mm");
                        Date date = new Date(System.currentTimeMillis());
                        RemoteViews remoteViews = new RemoteViews("jp.ixveza.app.docomoshop", R.layout.status_bar);
                        remoteViews.setTextViewText(R.id.status_title, mShopName + "からのお知らせ");
                        remoteViews.setTextViewText(R.id.status_body, mMessageTitle);
                        remoteViews.setTextViewText(R.id.status_time, df.format(date));
                        mBuilder.setContent(remoteViews);
                    }else{
                        DateFormat df = new SimpleDateFormat("MM/dd HH:mm");
                        Date date = new Date(System.currentTimeMillis());
                        RemoteViews remoteViews = new RemoteViews("jp.ixveza.app.docomoshop", R.layout.status_bar2);
                        remoteViews.setTextViewText(R.id.status_title, mShopName + "からのお知らせ");
                        remoteViews.setTextViewText(R.id.status_body, mMessageTitle);
                        remoteViews.setTextViewText(R.id.status_time, df.format(date));
                        mBuilder.setContent(remoteViews);
                    }
                    manager.notify(Integer.parseInt(mMessageID), mBuilder.build());

                    mIntent = new Intent();

                    if (mNotifyMsgMethod.equals("1") && (areNotificationsEnabled) && (!isScreenOnFlg)) {
                        if (!isAppBackground) {
                            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mIntent.putExtra("intent_type", "pushNotify");
                            mIntent.putExtra("msg_id", mMessageID);
                            mContext.startActivity(mIntent);
                        } else {
                            Intent push_intent = new Intent(Intent.ACTION_MAIN);
                            if(mResponse.get("send_type") != null) {
                                if (mResponse.get("send_type").contains("POPUP")) {
                                    push_intent.setClass(mContext, MessagePopUpActivity.class);
                                } else if (mResponse.get("send_type").contains("DIALOG")) {
                                    push_intent.setClass(mContext, MessageDialogActivity.class);
                                } else {
                                    push_intent.setClass(mContext, MessagePopUpActivity.class);
                                }
                            }else {
                                push_intent.setClass(mContext, MessagePopUpActivity.class);
                            }
                            push_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            push_intent.putExtra("THEME", android.R.style.Theme_Wallpaper_NoTitleBar);
                            push_intent.putExtra("INTENT_TYPE", "pushNotify");
                            push_intent.putExtra("MSG_ID", mMessageID);
                            push_intent.putExtra("MSG_URL", mResponse.get("msg_url"));
                            push_intent.putExtra("STARTACTIVITY", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
                            push_intent.putExtra("SUBJECT", mResponse.get("msg_title"));
                            push_intent.putExtra("MESSAGE", mResponse.get("msg_body"));
                            push_intent.putExtra("AUTHID", mAuthId);
                            push_intent.putExtra("SKEY", mResponse.get("skey"));
                            push_intent.putExtra("SCREEN_SHOT_FLG", mResponse.get("screen_shot_flg"));
                            push_intent.putExtra("SHOP_NAME", mResponse.get("shop_name"));
                            mContext.startActivity(push_intent);
                        }
                        mSendSts = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mErrorMessage = "お知らせの取得に失敗しました。\n時間を置いてから再度実行して下さい。";
                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                    mIntent.putExtra("error_message",mErrorMessage);
                    mContext.startActivity(mIntent);
                    mSendSts = false;
                }
             }
            });
        }else{
            // An out-of-range fix defers to the next alarm rather than waiting for more fixes.
            setAlermManager();
       }
        // Runs right after the request is enqueued, not after the reply, so no second fix can
        // start a duplicate request.
        mLocationManager.removeUpdates(this);
   }

    /**
     * Schedules the next check by broadcasting the same extras back to this receiver after
     * mLocationIntervalTime. Request code 0 with FLAG_UPDATE_CURRENT maps every call to one
     * PendingIntent, and setting an alarm for an existing PendingIntent replaces the earlier
     * alarm, so only one pending check exists.
     */
    public void setAlermManager() {
        Intent notificationIntent = new Intent(mContext, GPSLocationReceiver.class);
        notificationIntent.putExtra("msg_id", mMessageID);
        notificationIntent.putExtra("send_date",mSendDate);
        notificationIntent.putExtra("expiration_time",mExpirationTime);
        notificationIntent.putExtra("search_distance",mSearchDistance);
        notificationIntent.putExtra("location_interval_time",mLocationIntervalTime);
        notificationIntent.putExtra("shop_lon",mShopLon);
        notificationIntent.putExtra("shop_lat",mShopLat);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE is used where available; FLAG_UPDATE_CURRENT still refreshes the extras
        // on the shared PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Equal to System.currentTimeMillis(). For example, with an interval of 300,000 the alarm
        // fires five minutes from now and wakes the device.
        long when_time = calendar.getTimeInMillis();
        // the trigger time is wall-clock based, so an RTC alarm type is used
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, when_time + mLocationIntervalTime, pendingIntent);
            } else {
                // set() is inexact and needs no exact-alarm permission, so the chain goes on.
                alarmManager.set(AlarmManager.RTC_WAKEUP, when_time + mLocationIntervalTime, pendingIntent);
            }
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, when_time + mLocationIntervalTime, pendingIntent);
        }

    }

    /**
     * Returns false as soon as a process with foreground importance lists this app's package. It
     * returns true otherwise, including when no process is listed as foreground.
     */
    public static boolean isBackgroundRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String pkgName : process.pkgList) {
                        if (pkgName.equals(context.getPackageName())) {
                            return false;
                        }
                }
            }
        }
        return true;
    }

    /**
     * Status changes are ignored; a provider that never delivers a fix is handled by the timeout
     * in getGPSLocation and getNETLocation.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {

    }

    /**
     * Disabling a provider mid-request is not handled here; the timer still ends the request and
     * schedules the next step.
     */
    @Override
    public void onProviderDisabled(@NonNull String provider) {

    }
}
